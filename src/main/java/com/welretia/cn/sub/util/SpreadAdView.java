/*
 * Builds a spread ad's views in code, places them in a RelativeLayout passed in by the caller, and
 * returns that same layout. bind must run first, because it stores the ad data, the size recorder
 * and the touch listener that buildLayout and its helper buildCtaLayout read later. buildLayout
 * clears the container, sizes the parts by showType, arranges them by layoutType, adds the
 * close-area row by actualCloseType, and then places floating images over the logo strip through
 * addImageView. For showType 2 the media image is replaced by an app card from buildCtaLayout,
 * which also records the card's pixel size. For showType 4 an HTML renderer view takes the media's
 * place instead.
 */
package com.welretia.cn.sub.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welretia.cn.sub.web.AdHtmlRenderer;
import com.welretia.cn.sub.web.listener.AdCallback;
import com.welretia.cn.sub.web.listener.AdListener;
import com.welretia.cn.sub.obj.AdData;
import com.welretia.cn.sub.obj.AdRequest;

/**
 * Builds the view hierarchy of a spread ad.
 */
public final class SpreadAdView extends RelativeLayout {

	/**
	 * Each buildLayout call replaces these view fields with new instances, and each buildCtaLayout
	 * call replaces appIcon, so they always refer to the most recent build.
	 */
	private ImageView mediaImage = null; // media图
	private ImageView logoImage = null; // logoImage
	private ImageView appIcon = null; // appIcon
	private TextView titleText = null; // Title文字
	private TextView adLabel = null; // 广告标记
	/**
	 * This stays null until bind runs, and passing null to setOnTouchListener leaves the views
	 * with no touch handler.
	 */
	private View.OnTouchListener touchListener = null;
	/**
	 * The constructor overwrites this value. Only addImageView reads it, to choose the floating
	 * image scale, while buildLayout looks up the density again on its own.
	 */
	private double density = 2.0;
	private AdData adInfo = null;
	/**
	 * buildCtaLayout writes the app card's width and height into this recorder. It must be set
	 * through bind before any showType 2 build, or that build fails on null.
	 */
	private AdRequest sizeTracker = null;

	public SpreadAdView(Context context) {
		super(context);
		density = AdUtils.getDensity(getContext());
	}

	/**
	 * Only references are stored here and nothing is laid out, so a later bind affects the next
	 * buildLayout and not views that were already built.
	 */
	public final void bind(AdData ad, AdRequest sizeTracker, View.OnTouchListener onTouchListener) {
		this.adInfo = ad;
		this.sizeTracker = sizeTracker;
		this.touchListener = onTouchListener;
	}

	/**
	 * Returns the relativeLayout argument itself once it is filled. Child views are created with
	 * the context argument, but the density lookups cast this view's own context to Activity, so
	 * that context must be an Activity. For showType 2, adInfo and sizeTracker must already be
	 * bound.
	 */
	public final ViewGroup buildLayout(RelativeLayout relativeLayout, Context context, int layoutType, int adWidth, int adHeight, int actualCloseType, boolean isImage, int showType, String bgImgPath, String bgIconPath, final AdListener adListener, final AdCallback adCallback) {
		int[] iScreenSize = AdUtils.getScreenSize(context, true);
		// Clearing the container first lets the same one be rebuilt without stacking a second copy
		// of the ad.
		relativeLayout.removeAllViews();
		context.getSharedPreferences("sp_spread_info", Context.MODE_PRIVATE);

		// 准备资源
		mediaImage = new ImageView(context);

		// This renderer is itself the view that showType 4 places in the content container.
		AdHtmlRenderer renderHtml = new AdHtmlRenderer(context, adListener, adCallback, true);
		WebView webView = renderHtml.render();

		// 底部（logo，Title）
		logoImage = new ImageView(context);
		titleText = new TextView(context);
		// 右上角的关闭按钮点击区域
		adLabel = new TextView(context);
		// web icon
		ImageView webIcon = new ImageView(context);

		RelativeLayout relativeLayoutContainer = new RelativeLayout(context);
		LinearLayout linearLayoutContainer = new LinearLayout(context);
		RelativeLayout relativeLayoutIcon = new RelativeLayout(context);
		LinearLayout linearLayoutTitle = new LinearLayout(context);

		webIcon.setImageDrawable(AdUtils.assetDrawable("/assets/icon_web.png"));
		// The padding is one forty-eighth of the first screen size, for example 1080 / 48 = 22
		// pixels on each side.
		webIcon.setPadding(iScreenSize[0] / 48, (iScreenSize[0] / 48), (iScreenSize[0] / 48), (iScreenSize[0] / 48));

		mediaImage.setScaleType(ImageView.ScaleType.MATRIX);

		// 内部容器
		RelativeLayout.LayoutParams relativeContainerParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		// 推广栏容器
		int barHeight = adHeight / 4;
		// barHeight is a quarter of the ad height, for example 400 for a 1600-pixel ad. The same
		// value later caps the height of the title row.
		LayoutParams relativeIconParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, barHeight);

		// 关闭按钮区域容器
		LayoutParams relativeadLabelParams = new RelativeLayout.LayoutParams(
		    android.widget.RelativeLayout.LayoutParams.FILL_PARENT,
		    android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);

		// 广告标志
		LayoutParams relativeparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relativeparams.addRule(RelativeLayout.ALIGN_PARENT_TOP); // 加到容器顶部
		relativeparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); // 加到容器右侧

		adLabel.setPadding(iScreenSize[0] / 48, iScreenSize[0] / 48, iScreenSize[0] / 48, iScreenSize[0] / 48);
		relativeparams.rightMargin = iScreenSize[0] / 48;
		relativeparams.topMargin = iScreenSize[0] / 48;

		// The logo strip has zero height unless isImage is set, so without an image its container
		// takes no space even though it is still added. With isImage it is a quarter of the first
		// screen size, for example 270 for 1080.
		int logoStripHeight = 0;
		if (isImage) {
			logoStripHeight = iScreenSize[0] / 4;
		}
		LinearLayout.LayoutParams relativeContentParams;
		LayoutParams relativeDetailParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, logoStripHeight);

		// share is a fifth of the second screen size, and the title row takes the smaller of
		// barHeight and share. For a 1600-pixel ad with 1920 as the second size, barHeight 400
		// exceeds share 384, so the row is 384 high.
		int share = iScreenSize[1] / 5;

		// 根据屏幕尺寸自适应
		LayoutParams relativeMediaParams;
		// showType 2 gives the title row zero height because the app card takes its place.
		// showType 4 narrows the row to adWidth and sets the media to the first screen size. Any
		// other value fills the width.
		switch (showType) {
			case 2:
			relativeContentParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0);
			relativeMediaParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			break;
			case 4:
			if (barHeight > share) {
				relativeContentParams = new LinearLayout.LayoutParams(adWidth, share);
			} else {
				relativeContentParams = new LinearLayout.LayoutParams(adWidth, barHeight);
			}
			relativeMediaParams = new RelativeLayout.LayoutParams(iScreenSize[0], android.widget.RelativeLayout.LayoutParams.FILL_PARENT);
			break;
			default:
			if (barHeight > share) {
				relativeContentParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, share);
			} else {
				relativeContentParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, barHeight);
			}
			relativeMediaParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			break;
		}

		// 内容标题
		LinearLayout.LayoutParams relativetitletextParams = new LinearLayout.LayoutParams(
		    LayoutParams.FILL_PARENT,
		    LayoutParams.FILL_PARENT, 1.0f);
		// The title text and the web icon share the row by layout weights 1 and 5, and the text
		// has a left margin of one twenty-fourth of the first screen size.
		relativetitletextParams.leftMargin = iScreenSize[0] / 24;
		LinearLayout.LayoutParams relativetitleimageParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 5.0f);

		linearLayoutTitle.addView(titleText, relativetitletextParams);
		linearLayoutTitle.addView(webIcon, relativetitleimageParams);

		// ID
		linearLayoutContainer.setId(70003);
		// These ids must be set before the layoutType switch, because the ABOVE and BELOW rules
		// there read getId() at the moment each rule is added. addImageView also looks up 70004 to
		// find the logo container.
		relativeLayoutContainer.setId(70004);
		linearLayoutTitle.setId(70006);
		renderHtml.setId(20007);
		webView.setId(70007);
		mediaImage.setId(70001);
		logoImage.setId(70002);
		titleText.setId(70005);
		adLabel.setId(70008);
		relativeLayoutIcon.setId(70009);

		relativeLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		// 根据屏幕尺寸自适应
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleText.setGravity(Gravity.CENTER_VERTICAL);
		titleText.setMaxLines(2);

		logoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		relativeLayout.setLayoutParams(relativeContainerParams);
		relativeLayoutContainer.setGravity(Gravity.CENTER);

		adLabel.setGravity(Gravity.CENTER);

		// Because of the cast, this view must be created with an Activity context, or a
		// ClassCastException is thrown here. The ad label size steps with density: 17sp at 3 or
		// above, 12sp below 2, and 14sp in between, so a density of 2.75 gets 14sp.
		double screenDensity = AdUtils.getDensity((Activity) getContext());

		// 广告标志的尺寸
		if (screenDensity >= 3) {
			adLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		} else if (screenDensity < 2) {
			adLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			adLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}
		adLabel.setTextColor(Color.WHITE);

		// 布局

		switch (layoutType) {
			// The media container is pinned to the top and the title row to the bottom, and no
			// logo strip is added. The title row is left out for showType 2 and 4, which bring
			// their own content.
			case -3: {
				relativeMediaParams.addRule(RelativeLayout.ALIGN_PARENT_TOP); // 加到容器顶部
				relativeIconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				switch (showType) {
					case 2:
					linearLayoutContainer.addView(buildCtaLayout());
					break;
					case 4:
					linearLayoutContainer.addView(renderHtml, relativeMediaParams);
					relativeMediaParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					break;
					default:
					linearLayoutContainer.addView(mediaImage);
					break;
				}
				relativeLayout.addView(linearLayoutContainer, relativeMediaParams);
				if (showType != 2 && showType != 4) {
					relativeLayout.addView(linearLayoutTitle, relativeIconParams);
				}
			}
			break;
			// For layoutType -1 and -2 the logo strip sits at the bottom. With isImage the title
			// row is stacked just above the strip, otherwise the row is also aligned to the
			// bottom.
			case -1:
			case -2: {

				relativeMediaParams.addRule(RelativeLayout.ALIGN_PARENT_TOP); // 加到容器顶部
				relativeDetailParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				if (isImage) {
					// 推广栏放在logo容器上方
					relativeIconParams.addRule(RelativeLayout.ABOVE, relativeLayoutContainer.getId());
				} else {
					relativeIconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}
				switch (showType) {
					case 2:
					linearLayoutContainer.addView(buildCtaLayout());
					break;
					case 4:
					linearLayoutContainer.addView(renderHtml, relativeMediaParams);
					relativeMediaParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					break;
					default:
					linearLayoutContainer.addView(mediaImage);
					break;
				}
				relativeLayoutContainer.addView(logoImage);

				relativeLayout.addView(linearLayoutContainer, relativeMediaParams);
				if (showType != 2 && showType != 4) {
					relativeLayout.addView(linearLayoutTitle, relativeIconParams);
				}
				relativeLayout.addView(relativeLayoutContainer, relativeDetailParams);
			}
			break;
			// Case 1 stacks the media and the title row vertically from the top. The break inside
			// the showType 2 branch leaves the whole layoutType switch, so once the card and the
			// logo strip are added, the later shared steps of this case are skipped.
			case 1: {
				linearLayoutContainer.setGravity(Gravity.TOP);
				relativeMediaParams.addRule(RelativeLayout.ALIGN_PARENT_TOP); // 加到容器顶部
				// 容器底部
				relativeDetailParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				linearLayoutContainer.setOrientation(LinearLayout.VERTICAL);

				if (showType == 2) {
					linearLayoutContainer.addView(buildCtaLayout());
					relativeLayoutContainer.addView(logoImage);
					relativeLayout.addView(linearLayoutContainer, relativeMediaParams);
					relativeLayout.addView(relativeLayoutContainer, relativeDetailParams);
					break;
				}
				if (showType == 4) {
					linearLayoutContainer.addView(renderHtml, relativeMediaParams);
					relativeMediaParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				} else {
					// An index of -1 appends the image after any children already present.
					linearLayoutContainer.addView(mediaImage, -1);
					linearLayoutContainer.addView(linearLayoutTitle, relativeContentParams);
				}

				relativeLayoutContainer.addView(logoImage);
				relativeLayout.addView(linearLayoutContainer, relativeMediaParams);
				relativeLayout.addView(relativeLayoutContainer, relativeDetailParams);
			}
			break;
			// Case 2 works like case 1 but centres the stacked content, and its showType 2 branch
			// also leaves the switch early.
			case 2: {
				linearLayoutContainer.setGravity(Gravity.CENTER);
				relativeMediaParams.addRule(RelativeLayout.ALIGN_PARENT_TOP); // 加到容器顶部
				relativeDetailParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				linearLayoutContainer.setOrientation(LinearLayout.VERTICAL);
				if (showType == 2) {
					linearLayoutContainer.addView(buildCtaLayout());
					relativeLayoutContainer.addView(logoImage);
					relativeLayout.addView(linearLayoutContainer, relativeMediaParams);
					relativeLayout.addView(relativeLayoutContainer, relativeDetailParams);
					break;
				} else if (showType == 4) {
					linearLayoutContainer.addView(renderHtml, relativeMediaParams);
					relativeMediaParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				} else {
					linearLayoutContainer.addView(mediaImage);
					linearLayoutContainer.addView(linearLayoutTitle, relativeContentParams);
				}
				relativeLayoutContainer.addView(logoImage);
				relativeLayout.addView(linearLayoutContainer, relativeMediaParams);
				relativeLayout.addView(relativeLayoutContainer, relativeDetailParams);
			}
			break;
			// Case 3 aligns the content to the bottom. With isImage the content sits just above
			// the logo strip. Without it, the content is aligned to the container's bottom and the
			// strip is not added.
			case 3: {
				linearLayoutContainer.setGravity(Gravity.BOTTOM);
				if (isImage) {
					relativeMediaParams.addRule(RelativeLayout.ABOVE, relativeLayoutContainer.getId());
				} else {
					relativeMediaParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}
				relativeDetailParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				linearLayoutContainer.setOrientation(LinearLayout.VERTICAL);
				if (showType == 2) {
					linearLayoutContainer.addView(buildCtaLayout());
				} else if (showType == 4) {
					linearLayoutContainer.addView(renderHtml, relativeMediaParams);
					relativeMediaParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				} else {
					linearLayoutContainer.addView(mediaImage);
					linearLayoutContainer.addView(linearLayoutTitle, relativeContentParams);
				}

				relativeLayoutContainer.addView(logoImage);

				relativeLayout.addView(linearLayoutContainer, relativeMediaParams);
				if (isImage) {
					relativeLayout.addView(relativeLayoutContainer, relativeDetailParams);
				}
			}
			break;
			// Case 4 wraps the content and the logo strip in an inner layout centred in the
			// container, and places the strip below the content through id 70003.
			case 4: {
				RelativeLayout screenContainer = new RelativeLayout(context);
				RelativeLayout.LayoutParams screenContainerParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				screenContainerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				linearLayoutContainer.setOrientation(LinearLayout.VERTICAL);
				if (showType == 2) {
					linearLayoutContainer.addView(buildCtaLayout());
				} else if (showType == 4) {
					linearLayoutContainer.addView(renderHtml, relativeMediaParams);
					linearLayoutContainer.setGravity(Gravity.CENTER_HORIZONTAL);
				} else {
					linearLayoutContainer.addView(mediaImage);
					linearLayoutContainer.addView(linearLayoutTitle, relativeContentParams);
				}

				relativeLayoutContainer.addView(logoImage);

				// a RelativeLayout, so the floating images can be placed above the strip inside it
				RelativeLayout.LayoutParams stripParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				stripParams.addRule(RelativeLayout.BELOW, linearLayoutContainer.getId());
				screenContainer.addView(linearLayoutContainer, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				screenContainer.addView(relativeLayoutContainer, stripParams);
				relativeLayout.addView(screenContainer, screenContainerParams);
			}
			break;
			// Any other layoutType shows only the logo strip at the bottom, with no media, title
			// row or card.
			default: {
				relativeLayoutContainer.addView(logoImage); // LogoImage
				relativeDetailParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				relativeLayout.addView(relativeLayoutContainer, relativeDetailParams);
			}
			break;
		}

		// The label is placed in its row only after the layout switch, which lets close type 3
		// remove it again and still add the empty row.
		relativeLayoutIcon.addView(adLabel, relativeparams);

		// 根据关闭按钮的类型
		switch (actualCloseType) {
			case 1:
			case 2: {
				relativeLayout.addView(relativeLayoutIcon, relativeadLabelParams);
				adLabel.setVisibility(View.GONE);
			}
			break;
			case 3: {
				relativeLayoutIcon.removeAllViews();
				relativeLayout.addView(relativeLayoutIcon, relativeadLabelParams);
			}
			break;
		}

		// The icon image is added on the left (side 0) before the background image is added on the
		// right (side 1). An empty or null path skips that image.
		if (!TextUtils.isEmpty(bgIconPath)) {
			addImageView(relativeLayout, 0, bgIconPath);
		}
		if (!TextUtils.isEmpty(bgImgPath)) {
			addImageView(relativeLayout, 1, bgImgPath);
		}

		// The title row and the media image get the touch listener only when the ad has a
		// non-empty click URL. The app card's button and body receive the listener in any case.
		if (adInfo != null && adInfo.getClickUrl() != null && adInfo.getClickUrl().length() > 0) {
			linearLayoutTitle.setOnTouchListener(this.touchListener);
			if (mediaImage != null) {
				mediaImage.setOnTouchListener(this.touchListener);
			}
		}
		return relativeLayout;

	}

	/**
	 * Any failure while loading or placing the image, such as a bitmap that cannot be read, is
	 * caught and printed. Because addView is the last step, no partial view is added.
	 */
	private void addImageView(ViewGroup relativeLayout, int side, String imagePath) {
		ImageView floatingImgView = null;
		try {
			BitmapDrawable drawable = null;
			// Paths that start with /assets are loaded through AdUtils.assetDrawable, and any
			// other path is read as a file path.
			if (imagePath.startsWith("/assets")) {
				drawable = AdUtils.assetDrawable(imagePath);
			} else {
				drawable = new BitmapDrawable(imagePath);
			}
			floatingImgView = new ImageView(getContext());
			floatingImgView.setBackgroundDrawable(drawable);
			LayoutParams layoutParams = null;
			// Scales the bitmap by the density from the constructor. For example, a 40x20 bitmap
			// becomes 80x40 below 2.0, stays 40x20 at exactly 2.0 and becomes 100x50 above 2.0 up
			// to 3.0.
			if (density < 2.0) {
				layoutParams = new LayoutParams((int) (drawable.getBitmap().getWidth() * 2.0),
				    (int) (drawable.getBitmap().getHeight() * 2.0));
			} else if (density == 2.0) {
				layoutParams = new LayoutParams(drawable.getBitmap().getWidth(),
				    drawable.getBitmap().getHeight());
			} else if (density <= 3.0) {
				layoutParams = new LayoutParams((int) (drawable.getBitmap().getWidth() * 2.5),
				    (int) (drawable.getBitmap().getHeight() * 2.5));
			} else if (density > 3.0) {
				layoutParams = new LayoutParams(
				    (int) (drawable.getBitmap().getWidth() * 3.50),
				    (int) (drawable.getBitmap().getHeight() * 3.50));
			} else {
				layoutParams = new LayoutParams(
				    (int) (drawable.getBitmap().getWidth() * 4.50),
				    (int) (drawable.getBitmap().getHeight() * 4.50));
			}
			// findViewById also searches nested children, so this finds the logo container (id
			// 70004) even when layoutType 4 wraps it in screenContainer; the image then goes into
			// the strip's own parent, where the rule names a sibling. The floating image sits just
			// above the logo strip, or at the bottom when that strip was never added (layoutType 3
			// without isImage, or an unlisted layoutType still adds it). Keep this id in step with
			// the setId call in buildLayout.
			if (relativeLayout.findViewById(70004) != null) {
				layoutParams.addRule(RelativeLayout.ABOVE, 70004);
				relativeLayout = (ViewGroup) relativeLayout.findViewById(70004).getParent();
			} else {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			}
			// side 0 pins the image to the left edge, and any other value pins it to the right.
			if (side == 0) {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
			relativeLayout.addView(floatingImgView, layoutParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 创建APPCTA 布局
	 */
	private LinearLayout buildCtaLayout() {
		// Builds the app card as a vertical stack: a top bar holding the icon, the title and an
		// optional subtitle, above a footer holding the text and a button. Every size comes from
		// the first screen size. On 1080 the card is 1080 by 900, the bar is 252 high and the icon
		// is 135 square.
		int[] iScreenSize = AdUtils.getScreenSize(getContext(), true);
		LinearLayout linearLayout = new LinearLayout(getContext());
		RelativeLayout topBar = new RelativeLayout(getContext());
		LinearLayout linearAppInfo = new LinearLayout(getContext());
		LinearLayout linearAppName = new LinearLayout(getContext());
		RelativeLayout linearFooter = new RelativeLayout(getContext());
		TextView appTitle = new TextView(getContext());
		Button btn = new Button(getContext());
		appIcon = new ImageView(getContext());
		TextView appSubtitle = new TextView(getContext());
		TextView appText = new TextView(getContext());

		// Layout
		LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(iScreenSize[0], iScreenSize[0] * 5 / 6);

		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, iScreenSize[0] * 140 / 600);
		RelativeLayout.LayoutParams appInfoParams = new RelativeLayout.LayoutParams(iScreenSize[0] / 10 * 9, LayoutParams.FILL_PARENT);
		appInfoParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iScreenSize[0] / 8, iScreenSize[0] / 8);
		// Integer division runs before the multiplication, so on 1080 the name column is 720 - 54
		// = 666 wide, with a left margin of 30.
		LinearLayout.LayoutParams appNameParams = new LinearLayout.LayoutParams(iScreenSize[0] / 3 * 2 - iScreenSize[0] / 20, LayoutParams.FILL_PARENT);
		appNameParams.leftMargin = iScreenSize[0] / 36;

		LinearLayout.LayoutParams appNameTextParams1 = new LinearLayout.LayoutParams(
		    LayoutParams.FILL_PARENT,
		    LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams appNameTextParams2 = new LinearLayout.LayoutParams(
		    LayoutParams.FILL_PARENT,
		    LayoutParams.WRAP_CONTENT);
		// The footer is nine tenths of the width, 972 on 1080, and is centred horizontally.
		LinearLayout.LayoutParams linearFooterParams = new LinearLayout.LayoutParams(iScreenSize[0] / 10 * 9, LayoutParams.FILL_PARENT);
		linearFooterParams.gravity = Gravity.CENTER_HORIZONTAL;

		// The text area gets what is left of the card height after the top bar, the button height
		// and the button margin. On a 1080-wide screen that is 900 - 252 - 120 - 72 = 456.
		RelativeLayout.LayoutParams laybtnParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
		    iScreenSize[0] * 5 / 6 - iScreenSize[0] * 140 / 600 - iScreenSize[0] / 9 - iScreenSize[0] / 15);
		// The button is two fifths of the width and a ninth high, 432 by 120 on 1080, and sits 72
		// above the footer's bottom edge.
		RelativeLayout.LayoutParams layBtnParams = new RelativeLayout.LayoutParams(iScreenSize[0] / 5 * 2, iScreenSize[0] / 9);
		layBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layBtnParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layBtnParams.bottomMargin = iScreenSize[0] / 15;

		// ID
		linearLayout.setId(20001);
		btn.setId(20005);
		// 监听
		btn.setOnTouchListener(this.touchListener);
		// 布局,LinearLayout为垂直布局
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearAppName.setOrientation(LinearLayout.VERTICAL);
		linearAppInfo.setOrientation(LinearLayout.HORIZONTAL);
		linearAppName.setGravity(Gravity.CENTER_VERTICAL);
		linearAppInfo.setGravity(Gravity.CENTER_VERTICAL);

		// id
		appIcon.setId(70010);
		linearAppName.addView(appTitle, appNameTextParams1);
		// The subtitle view is added only when the subtitle is non-empty, so otherwise the title
		// alone fills the name column.
		if (adInfo.getAdSubtitle() != null && adInfo.getAdSubtitle().length() > 0) {
			linearAppName.addView(appSubtitle, appNameTextParams2);
		}
		linearAppInfo.addView(appIcon, iconParams);
		linearAppInfo.addView(linearAppName, appNameParams);
		topBar.addView(linearAppInfo, appInfoParams);
		linearFooter.addView(appText, laybtnParams);
		linearFooter.addView(btn, layBtnParams);
		linearLayout.addView(topBar, layParams);
		linearLayout.addView(linearFooter, linearFooterParams);
		linearLayout.setLayoutParams(linearParams);
		topBar.setBackgroundDrawable(AdUtils.assetDrawable("/assets/mixed_bg.jpg"));

		double screenDensity = AdUtils.getDensity((Activity) getContext());

		// Text sizes follow density: exactly 1.5 gets the middle set, anything above 1.5 gets the
		// largest set, and anything below gets the smallest.
		if (screenDensity == 1.5) {
			appSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			appTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			appText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		} else if (screenDensity > 1.5) {
			appSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			appTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			appText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		} else {
			appSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			appTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			appText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		}

		appSubtitle.setMaxLines(1);
		appTitle.setMaxLines(1);
		appSubtitle.setEllipsize(TextUtils.TruncateAt.END);
		appTitle.setEllipsize(TextUtils.TruncateAt.END);
		appText.setGravity(Gravity.CENTER_VERTICAL);
		appSubtitle.setTextColor(Color.WHITE);
		appTitle.setTextColor(Color.WHITE);
		btn.setTextColor(Color.WHITE);
		appText.setTextColor(Color.parseColor("#3e3d3d"));
		linearLayout.setBackgroundColor(Color.parseColor("#ebe8e5"));

		appTitle.setText(adInfo.getAdTitle());
		if (adInfo.getAdSubtitle() != null && adInfo.getAdSubtitle().length() > 0) {
			appSubtitle.setText(adInfo.getAdSubtitle());
		}
		appText.setText(adInfo.getAdText());

		String btnContent = "免费查看";
		// buttonType 2 selects the download label, and every other value keeps the view label.
		switch (adInfo.getButtonType()) {
			case 2:
				btnContent = "免费下载";
				break;
			default:
				btnContent = "免费查看";
				break;
		}
		btn.setText(btnContent);
		btn.setBackgroundDrawable(AdUtils.createSolidDrawable(getContext(), "#2c91a6"));
		// The recorder receives the card's own layout size, not the ad size passed to buildLayout,
		// so on 1080 it gets 1080 and 900.
		sizeTracker.setAdWidth(linearParams.width);
		sizeTracker.setAdHeight(linearParams.height);
		// The same listener covers both the button and the whole card.
		linearLayout.setOnTouchListener(touchListener);
		return linearLayout;
	}
}
