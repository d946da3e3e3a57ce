/*
 * Builds and shows a native ad inside this view: a scheduled LoadTask fills an AdRequest with app
 * and device details, and the inherited request task fetches the ad and hands the result to
 * handleMessage. On success, handleMessage runs AdLoader, which calls createAdView to build a
 * child layout for the ad type and then fills in the image, HTML or animated title text. Touches
 * on the built views, the close button and the HTML renderer's callbacks lead to click reporting,
 * URL opening or close events for the listener. The flags loading, firstLoad and windowVisible
 * control when another load may be scheduled. impressed makes sure a shown ad is reported once.
 */
package com.welretia.cn.sub.ad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welretia.cn.sub.AdBase;
import com.welretia.cn.sub.web.AdHtmlRenderer;
import com.welretia.cn.sub.web.listener.AdCallback;
import com.welretia.cn.sub.web.listener.AdListener;
import com.welretia.cn.sub.obj.AdData;
import com.welretia.cn.sub.obj.AdRequest;
import com.welretia.cn.sub.util.AdUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class NativeAdView extends AdBase implements View.OnTouchListener, AdListener, AdCallback {
	private ArrayList activeViews = null;
	private AdRequest bidInfo = null;
	
	private String imagePath = null;
	
	/**
	 * Runs the private constructor and then clears manual, so an ad built through this constructor
	 * reports its impression as soon as AdLoader shows it.
	 */
	public NativeAdView(Context context, String appId, int adType, int adMode) {
        this(context, appId, adType, adMode, -1);
        manual = false;
    }
	
	/**
	 * Field initializers run after super(context) and before this body, so the body's values
	 * replace them: refreshSeconds ends at -1, not 30, and adType ends as the argument, not 998.
	 * The base class's adType gets adMode instead.
	 */
	private NativeAdView(Context context, String appId, int adType, int adMode, int disable) {
		super(context);
		
		manual = true;
        destroyed = false;
        super.adType = adMode;

		// adWidth and adHeight must be set here, because the placeholder child and this view's own
		// layout params below use adHeight.
		calcAdSize();
		
		refreshSeconds = -1;
		this.adType = adType;
        destroyed = false;
        this.appId = appId;
        windowVisible = true;
        firstLoad = true;

        if (activeViews == null) {
            activeViews = new ArrayList();
        }
		// Called with 0, so firstLoad stays true; loading is false at this point, so a LoadTask(0)
		// is queued and loading becomes true.
		scheduleLoad(0);

		// Holds the view at the ad's height until AdLoader removes all children and builds the
		// real content.
		addView(new RelativeLayout(getContext()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adHeight));

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, adHeight));

        invalidate();
	}
	
	private int count = 1;
	/**
	 * Selects the request URL and the spread type in LoadTask; 998 is only the initial value
	 * before the constructor sets it.
	 */
	private int adType = 998;
	
	/**
	 * Builds the views for one fetched AdData and fills them with content. It is made fresh for
	 * each message that reports a received ad.
	 */
	final class AdLoader {

		private NativeAdView owner = NativeAdView.this;
		private AdData adData = null;

		private String adTitle = null;
		private String adText = null;

		private WebView bannerView = null;
		private WebView webView = null;
		private TextView titleView = null;
	
		public AdLoader(AdData adData) {
			this.adData = adData;
		}
	
		/**
		 * Order matters here: children are cleared, createAdView adds the new children to this
		 * view, and the views are found by their fixed ids before any content is loaded into them.
		 */
		public final void load() {
            owner.removeAllViews();

			// Gives 0 to 5, but unevenly: a random value of 0.73 gives 7.3 % 6 = 1.3, so 1. Values
			// 0 to 3 each cover two tenths of the range and 4 and 5 only one tenth each.
			int scheme = (int) ((Math.random() * 10.0D) % 6.0D);
            HashMap colors = getColorScheme(scheme);

            View view = createAdView(adData, colors);

            // The close button uses id 10006, which onTouch checks to tell a close tap from an ad
            // tap. Its side is a third of adHeight, so with adHeight 150 it is 50 by 50.
            if (owner.closeEnabled) {
                ImageView close = new ImageView(owner.getContext());
                close.setId(10006);
                BitmapDrawable closeImg = AdUtils.assetDrawable("/assets/close_ad_btn.png");

                close.setClickable(true);
                close.setOnTouchListener(owner);
                close.setBackgroundDrawable(closeImg);

                RelativeLayout.LayoutParams closeLayout = new RelativeLayout.LayoutParams(
                        owner.adHeight / 3,
                        owner.adHeight / 3);

                closeLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                closeLayout.addRule(RelativeLayout.CENTER_VERTICAL);

                owner.addView(close, closeLayout);
            }

            // These ids are the ones createAdView gives its views; a view the chosen type did not
            // add is returned as null, which the checks below allow for.
            bannerView = ((WebView) view.findViewById(20003));
            webView = ((WebView) view.findViewById(10001));
            titleView = ((TextView) view.findViewById(10002));

			// Only types 1 and 2 take a title and subtitle; for type 1 the title is the ad title,
			// and for type 2 it is the ad text.
			switch (adData.getType()) {
			case 1: {
                adTitle = adData.getAdTitle();
                adText = adData.getAdSubtitle();
				break;
			}
			case 2: {
                adTitle = adData.getAdText();
                adText = adData.getAdSubtitle();
				break;
			}
			}

            if (adData.getType() == 4) {
                if (bannerView != null && adData.getHtml() != null) {
                    // An HTML value that starts with http is loaded as a page; anything else is
                    // loaded as markup.
                    if (!adData.getHtml().startsWith("http")) {
                        bannerView.loadData(adData.getHtml(), "text/html; charset=UTF-8", null);
                    } else {
                        bannerView.loadUrl(adData.getHtml());
                    }
                }
            } else {
                if (webView != null && owner.imagePath != null) {
                    String html = AdHtmlRenderer.imageHtml;
                    html = html.replace("image_path", owner.imagePath.substring(owner.imagePath.lastIndexOf("/") + 1, owner.imagePath.length()))
                            .replace("bitmap_width", "" + owner.adWidth)
                            .replace("bitmap_height", "" + owner.adHeight);

                    webView.loadDataWithBaseURL("file://" + owner.imagePath.substring(0, owner.imagePath.lastIndexOf("/") + 1), html, "text/html", "UTF-8", "");
                }

                // Font size follows title length: under 10 characters gives 18, 10 to 14 gives 16,
                // 15 to 20 gives 14 and longer gives 12, so a 12-character title is shown at 16.
                if (adTitle != null && titleView != null && adTitle.length() > 0) {
                    if (adTitle.length() < 10) {
                        titleView.setTextSize(18);
                    } else if (adTitle.length() > 9 && adTitle.length() <= 14) {
                        titleView.setTextSize(16);
                    } else if (adTitle.length() > 14 && adTitle.length() <= 20) {
                        titleView.setTextSize(14);
                    } else {
                        titleView.setTextSize(12);
                    }

                    // Text inside curly braces is shown in the scheme's keyword color.
                    titleView.setText(AdUtils.highlightKeywords(adTitle, "\\{([^\\}]*)\\}", Color.parseColor((String) colors.get("keyword"))));

                    if (adText != null && adText.trim().length() > 0) {
                        // The static animOffset is set from this ad's height, so the slide
                        // distance used by every TextAnimator follows the ad that loaded last.
                        animOffset = owner.adHeight - 1;
                        // After three seconds the title slides up by animOffset and fades out over
                        // 300 ms; the TextAnimator then keeps swapping title and subtitle.
                        AnimationSet animationSet = createAnimation(0, 0, 0, 0 - animOffset, 1.0f, 0.0f, 300, 3000);
                        animationSet.setAnimationListener(owner.new TextAnimator(titleView, adTitle, adText, Color.parseColor((String) colors.get("keyword")), 0, 0, 0));

                        titleView.setAnimation(animationSet);
                        titleView.startAnimation(animationSet);
                    }
                }
            }

			owner.loading = false;
            // refreshSeconds is -1 after construction, so this queues a LoadTask(-1), which
            // returns without a request and without clearing loading.
            owner.scheduleLoad(owner.refreshSeconds);

            // Only ads from the public constructor report here; others wait for sendImpression
            // from a visibility change.
            if (!owner.manual) {
                owner.impressed = false;
                owner.sendImpression();
            }
		
			owner.invalidate();
		}
		
	}
	
	/**
	 * Adds the ad's children directly to this view and returns this view, or returns null for null
	 * data or a type other than 0, 1, 2 or 4.
	 */
	private View createAdView(AdData adData, HashMap colors) {
		if (adData == null) {
			return null;
		}
		
		// The density chooses how big the logo and icon badges are drawn below.
		double density = AdUtils.getDensity(getContext());
		
		AdHtmlRenderer htmlRenderer = new AdHtmlRenderer(getContext(), this, this, false);
		WebView htmlWebView = htmlRenderer.getWebView();
		
		RelativeLayout adLayout = new RelativeLayout(getContext());
		
		int width = adWidth <= 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : adWidth;
		
		BitmapDrawable titleBackground = null;
		BitmapDrawable descBackground = null;
		
		// A missing or unreadable logo or icon file is ignored, which leaves that badge null and
		// keeps it out of the layout.
		try {
			if (!TextUtils.isEmpty(logoPath)) {
				if (logoPath.startsWith("/assets")) {
					titleBackground = AdUtils.assetDrawable(logoPath);
				} else {
					titleBackground = new BitmapDrawable(logoPath);
				}
			}
			
			if (!TextUtils.isEmpty(iconPath)) {
				if (iconPath.startsWith("/assets")) {
					descBackground = AdUtils.assetDrawable(iconPath);
				} else {
					descBackground = new BitmapDrawable(iconPath);
				}
			}
		} catch (Exception e) {
		}
		
		RelativeLayout.LayoutParams layoutParmas = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The action icon is 60 percent of the ad height, rounded down in tenths: adHeight 150
        // gives 15 * 6 = 90.
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(adHeight / 10 * 6, adHeight / 10 * 6);
        RelativeLayout.LayoutParams headParams = new RelativeLayout.LayoutParams(adWidth, adHeight);
        RelativeLayout.LayoutParams adLogoParams = new RelativeLayout.LayoutParams(adWidth, adHeight);
        RelativeLayout.LayoutParams defaultParams = new RelativeLayout.LayoutParams(adWidth, adHeight);
        RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(adHeight, adHeight);
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(adHeight, adHeight);
        RelativeLayout.LayoutParams defaultContentParams = new RelativeLayout.LayoutParams(adWidth, adHeight);
		
		RelativeLayout.LayoutParams titleLogoParams;
        RelativeLayout.LayoutParams descLogoParams;
		
		// At density 2 the badge keeps its bitmap size, at 3 it is scaled by 1.5, above 3 by 3,
		// and at any other density by three quarters.
		if (density == 2.0D) {
            if (titleBackground != null) {
            	titleLogoParams = new RelativeLayout.LayoutParams(titleBackground.getBitmap().getWidth(), titleBackground.getBitmap().getHeight());
            } else {
            	titleLogoParams = null;
            }
			
			if (descBackground != null) {
				descLogoParams = new RelativeLayout.LayoutParams(descBackground.getBitmap().getWidth(), descBackground.getBitmap().getHeight());
            } else {
            	descLogoParams = null;
            }
		} else if (density == 3.0D) {
            if (titleBackground != null) {
            	titleLogoParams = new RelativeLayout.LayoutParams((int) (titleBackground.getBitmap().getWidth() * 1.5D), (int) (titleBackground.getBitmap().getHeight() * 1.5D));
            } else {
            	titleLogoParams = null;
            }
			
			if (descBackground != null) {
				descLogoParams = new RelativeLayout.LayoutParams((int) (descBackground.getBitmap().getWidth() * 1.5D), (int) (descBackground.getBitmap().getHeight() * 1.5D));
            } else {
            	descLogoParams = null;
            }
		} else if (density > 3.0D) {
            if (titleBackground != null) {
            	titleLogoParams = new RelativeLayout.LayoutParams((int) (titleBackground.getBitmap().getWidth() * 3.0D), (int) (titleBackground.getBitmap().getHeight() * 3.0D));
            } else {
            	titleLogoParams = null;
            }
			
			if (descBackground != null) {
				descLogoParams = new RelativeLayout.LayoutParams((int) (descBackground.getBitmap().getWidth() * 3.0D), (int) (descBackground.getBitmap().getHeight() * 3.0D));
            } else {
            	descLogoParams = null;
            }
		} else {
            // Divides before multiplying, so a 90-pixel bitmap gives 90 / 4 * 3 = 66, not 67.
            if (titleBackground != null) {
            	titleLogoParams = new RelativeLayout.LayoutParams(titleBackground.getBitmap().getWidth() / 4 * 3, titleBackground.getBitmap().getHeight() / 4 * 3);
            } else {
            	titleLogoParams = null;
            }
			
			if (descBackground != null) {
				descLogoParams = new RelativeLayout.LayoutParams(descBackground.getBitmap().getWidth() / 4 * 3, descBackground.getBitmap().getHeight() / 4 * 3);
            } else {
            	descLogoParams = null;
            }
		}
		
		WebView titleWebView = new WebView(getContext());
		TextView adTextView = new TextView(getContext());
		TextView subText = new TextView(getContext());
		ImageView logoImageView = new ImageView(getContext());
		RelativeLayout titleLayout = new RelativeLayout(getContext());
		RelativeLayout contentLayout = new RelativeLayout(getContext());
		RelativeLayout adLayout2 = new RelativeLayout(getContext());
		ImageView logoLeft = new ImageView(getContext());
		ImageView logoRight = new ImageView(getContext());
		
		if (titleBackground != null) {
            logoLeft.setBackgroundDrawable(titleBackground);
        }
		if (descBackground != null) {
            logoRight.setBackgroundDrawable(descBackground);
        }
		
		headParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		adLogoParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		if (titleBackground != null) {
			titleLogoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			titleLogoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
		if (descBackground != null) {
			descLogoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			descLogoParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
		
		// AdLoader finds these views by id, so the ids must stay in step with the lookups there
		// and with the close button's 10006 in onTouch.
		htmlWebView.setId(20003);
		titleWebView.setId(10001);
		adTextView.setId(10002);
		subText.setId(10003);
		logoImageView.setId(10004);
		titleLayout.setId(10005);
		contentLayout.setId(10008);
		adLayout2.setId(10009);
		setId(10007);
		
		subText.setVisibility(View.GONE);
		
		// Software layers are set only from Honeycomb on, since setLayerType does not exist on
		// older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            htmlWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
		
		htmlWebView.setBackgroundColor(Color.TRANSPARENT);
		titleWebView.setBackgroundColor(Color.TRANSPARENT);
		titleWebView.setVerticalScrollBarEnabled(false);
		titleWebView.setHorizontalScrollBarEnabled(false);
		
		adTextView.setTextSize(14.0F);
		subText.setTextSize(12.0F);
		adTextView.setMaxLines(2);
		subText.setMaxLines(2);
		adTextView.setEllipsize(TextUtils.TruncateAt.END);
		subText.setEllipsize(TextUtils.TruncateAt.END);
		
		// A color sent with the ad wins over the random scheme; an empty string counts as not
		// sent.
		if ((adData.getTitleColor() != null) && (!adData.getTitleColor().equals(""))) {
            adTextView.setTextColor(Color.parseColor(adData.getTitleColor()));
        } else {
            adTextView.setTextColor(Color.parseColor((String) colors.get("title")));
        }
		
		subText.setTextColor(Color.parseColor((adData.getSubtitleColor() != null) && (!adData.getSubtitleColor().equals("")) ? adData.getSubtitleColor() : (String) colors.get("subtitle")));
		
		switch (adData.getType()) {
		// Type 0 is a full-size image page with badges on top, and this view handles its touches.
		case 0: {
			addView(titleWebView, adLogoParams);
			if (titleBackground != null) {
                addView(logoLeft, titleLogoParams);
            }
			if (descBackground != null) {
                addView(logoRight, descLogoParams);
            }
			titleWebView.setOnTouchListener(this);
			break;
		}
		
		// Types 1 and 2 put an icon box on the left, the title text in the middle and a square
		// action box of adHeight on the right.
		case 1:
		case 2: {
			// Without a downloaded icon the icon box gets no background.
			if (imagePath != null) {
                contentLayout.setBackgroundColor(
                        Color.parseColor((adData.getBackgroundColor() != null) && (!adData.getBackgroundColor().equals("")) ? adData.getBackgroundColor() : (String) colors.get("icon")));
            }
			titleLayout.setBackgroundColor(Color.parseColor((adData.getBackgroundColor() != null) && (!adData.getBackgroundColor().equals("")) ? adData.getBackgroundColor() : (String) colors.get("parent")));
			adTextView.setTextColor(Color.parseColor((adData.getTitleColor() != null) && (!adData.getTitleColor().equals("")) ? adData.getTitleColor() : (String) colors.get("title")));
			subText.setTextColor(Color.parseColor((adData.getSubtitleColor() != null) && (!adData.getSubtitleColor().equals("")) ? adData.getSubtitleColor() : (String) colors.get("subtitle")));

            adLayout2.setBackgroundColor(
            		Color.parseColor((adData.getActionColor() != null ) && (!adData.getActionColor().equals("")) ? adData.getActionColor() : (String) colors.get("behave")));

            RelativeLayout.LayoutParams params;

            // The icon page is 80 percent of the ad height on each side, so adHeight 150 gives
            // 120.
            int w = adHeight * 8 / 10;
            int h = adHeight * 8 / 10;

            params = new RelativeLayout.LayoutParams(w, h);
            contentLayout.setGravity(Gravity.CENTER);
            contentLayout.addView(titleWebView, params);

            String iconName;
            // Action types are single bit values from 1 to 64; any other value falls back to the
            // web icon.
            int type = adData.getActionType().intValue();
            switch (type) {
                case 1:
                    iconName = "icon_web.png";
                    break;
                case 2:
                    iconName = "icon_down.png";
                    break;
                case 4:
                    iconName = "icon_maps.png";
                    break;
                case 8:
                    iconName = "icon_ems.png";
                    break;
                case 16:
                    iconName = "icon_email.png";
                    break;
                case 32:
                    iconName = "icon_call.png";
                    break;
                case 64:
                    iconName = "icon_video.png";
                    break;
                default:
                    iconName = "icon_web.png";
                    break;
            }

            logoImageView.setBackgroundDrawable(AdUtils.assetDrawable("/assets/" + iconName));

            textParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            adLayout2.addView(logoImageView, textParams);

            logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            titleLayout.addView(adLayout2, logoParams);

            // This first width is replaced by one of the widths set below.
            layoutParmas.width = width - adHeight;
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            if (imagePath != null) {
                layoutParmas.addRule(RelativeLayout.RIGHT_OF, contentLayout.getId());
            } else {
                layoutParmas.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }

            layoutParmas.setMargins(adWidth / 64, 0, 0, 0);

            if (imagePath != null) {
                // With an icon both square boxes and a gap are subtracted: adWidth 640 and
                // adHeight 100 give 640 - 200 - 20 = 420; without an icon it is 640 - 100 - 20 =
                // 520.
                layoutParmas.width = width - (adHeight << 1) - adWidth / 32;
                contentParams.width = width - (adHeight << 1) - adWidth / 32;
            } else {
            	layoutParmas.width = width - adHeight - adWidth / 32;
            	contentParams.width = width - adHeight - adWidth / 32;
            }

            adTextView.setGravity(Gravity.CENTER_VERTICAL);
            titleLayout.addView(contentLayout, webParams);
            titleLayout.addView(adTextView, layoutParmas);

            // adLayout is added after titleLayout and covers the same area, so it lies on top and
            // receives the touches that lead to a click.
            addView(titleLayout, headParams);
            addView(adLayout, defaultContentParams);
            adLayout.setOnTouchListener(this);

            if (titleBackground != null) {
            	addView(logoLeft, titleLogoParams);
            }
            if (descBackground != null) {
            	addView(logoRight, descLogoParams);
            }
            break;
		}
		// Type 4 renders HTML through the renderer; its listener gets the ad, the config and the
		// current request for its callbacks.
		case 4: {
			htmlRenderer.loadAd(getContext(), adData);
			
			htmlRenderer.setRenderListener(new HtmlAdListener(this, getContext(), adData, adConfig, bidInfo, adData));

			addView(htmlRenderer, defaultParams);
			if (titleBackground != null) {
                addView(logoLeft, titleLogoParams);
            }
			if (descBackground != null) {
                addView(logoRight, descLogoParams);
            }
			break;
		}
		// Any other type produces no view.
		default:
			return null;
		}
		
		return this;
	}
	
	/**
	 * Shared by all instances, because it is static; load sets it to the ad height minus one
	 * before an animation starts.
	 */
	private static int animOffset = 30;
	
	/**
	 * Drives a four-step loop on one label: title out, subtitle in, subtitle out, title in, and
	 * again. Each step starts when the previous animation ends.
	 */
	final class TextAnimator implements Animation.AnimationListener {
		private String subtitle;
        private String title;
        private int color;
        private int offsetX;
        private int offsetY;
        private int type;
        private NativeAdView owner = NativeAdView.this;
        private TextView label;

        /**
         * offsetX, offsetY and type always start at 0, whatever values are passed, so the loop
         * starts at step 0, which follows the title leaving.
         */
        public TextAnimator(TextView label, String title, String subtitle, int color, int offsetX, int offsetY, int type) {
            this.label = label;
            this.title = title;
            this.subtitle = subtitle;
            this.offsetX = 0;
            this.offsetY = 0;
            this.type = 0;
            this.color = color;
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            AnimationSet animationSet = null;
            String text = "";

            // Steps 0 and 2 bring text in after 100 ms; steps 1 and 3 hold it for 3.1 s before
            // moving it out. The subtitle moves below the resting place and the title above it.
            switch (type) {
                case 0:
                    animationSet = createAnimation(offsetX, offsetX, offsetY + animOffset, offsetY, 0.0f, 1.0f, 300, 100);
                    text = subtitle;
                    type = 1;
                    adjustTextSize(label, subtitle.length());
                    break;
                case 1:
                    animationSet = createAnimation(offsetX, offsetX, offsetY, offsetY + animOffset, 1.0f, 0.0f, 300, 3100);
                    text = subtitle;
                    type = 2;
                    adjustTextSize(label, subtitle.length());
                    break;
                case 2:
                    animationSet = createAnimation(offsetX, offsetX, offsetY - animOffset, offsetY, 0.0f, 1.0f, 300, 100);
                    text = title;
                    type = 3;
                    adjustTextSize(label, title.length());
                    break;
                case 3:
                    animationSet = createAnimation(offsetX, offsetX, offsetY, offsetY - animOffset, 1.0f, 0.0f, 300, 3100);
                    text = title;
                    type = 0;
                    adjustTextSize(label, title.length());
                    break;
                default:
            }
            
			// The text is set before the next animation starts, so the label already shows the
			// text that is moving in.
			label.setText(AdUtils.highlightKeywords(text, "\\{([^\\}]*)\\}", color));
			
			if (animationSet != null) {
				// Registering itself again keeps the loop going for as long as the label animates.
				animationSet.setAnimationListener(this);
				label.setAnimation(animationSet);
				label.startAnimation(animationSet);
			}
		}

        @Override
		public final void onAnimationRepeat(Animation animation) {
		}

	}
	
	/**
	 * Moves and fades together: both parts use the same duration and start offset. The false
	 * argument lets each part keep its own interpolator.
	 */
	private static AnimationSet createAnimation(int offsetX1,int offsetX2, int offsetY1, int offsetY2, float alpha1, float alpha2, int duration, int delay) {

		AnimationSet animationSet = null;
		
		try {
			animationSet = new AnimationSet(false);
			AlphaAnimation alphaAnimation = new AlphaAnimation(alpha1, alpha2);
			TranslateAnimation translateAnimation = new TranslateAnimation(offsetX1, offsetX2, offsetY1, offsetY2);
			alphaAnimation.setStartOffset(delay);
			alphaAnimation.setDuration(duration);
			translateAnimation.setDuration(duration);
			translateAnimation.setStartOffset(delay);
			animationSet.addAnimation(translateAnimation);
			animationSet.addAnimation(alphaAnimation);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return animationSet;
	}
	
	// Shorter texts get a larger font
	private static void adjustTextSize(TextView view, int length) {
		// For example a length of 15 gives 14; the bands match those load uses for the first
		// title.
		view.setTextSize(length < 10 ? 18.0F : length > 9 && length <= 14 ? 16.0F : length > 14 && length <= 20 ? 14.0F : 12.0F);
	}
	
	/**
	 * Read only when AdLoader builds an ad, so a change takes effect on the next load.
	 */
	private boolean closeEnabled = true;
	
    public final void disableCloseButton(boolean disabled) {
        closeEnabled = !disabled;
    }
	
	private boolean hidden = false;
	private boolean windowVisible = false;
	private boolean firstLoad = true;
	/**
	 * True from the moment a load is queued until a result, a failure or a hidden window clears
	 * it; while true, scheduleLoad does nothing.
	 */
	private boolean loading = false;
	/**
	 * Becomes true only after reportShow succeeds, so a failed report is tried again on a later
	 * visibility change.
	 */
	private boolean impressed = false;
	/**
	 * True while the private constructor runs; the public constructor then sets it to false.
	 */
	boolean manual;
	private boolean destroyed;
	
	private int refreshSeconds = 30;
	
	/**
	 * A nonzero delay clears firstLoad, which lets later window visibility changes schedule
	 * reloads. The loading check keeps a second load from being queued while one is pending.
	 */
	private void scheduleLoad(int delay) {
		if (delay != 0) {
            firstLoad = false;
        }
		
		if (loading) {
            return;
        }
		
		scheduler.schedule(new LoadTask(delay), delay, TimeUnit.SECONDS);
		loading = true;
	}
	
	/**
	 * Runs on the scheduler thread and decides whether to request now, retry later or stop. It
	 * then builds the request and queues the request task.
	 */
	final class LoadTask implements Runnable {
		private int delay = 0;
		private NativeAdView owner = NativeAdView.this;
        public LoadTask(int delay) {
			this.delay = delay;
		}

		@Override
        public final void run() {
            // The scheduler is built again if it is missing or terminated, for example after the
            // screen-lock branch below has shut it down.
            if (scheduler == null || scheduler.isTerminated()) {
                scheduler = Executors.newScheduledThreadPool(1);
            }

            // Clearing loading lets onWindowVisibilityChanged queue a new load when the window is
            // shown again.
            if (!owner.windowVisible) {
                owner.loading = false;
                return;
            }

            // A delay of -1 means no refresh, so nothing is requested and loading stays as it is.
            if (delay == -1) {
                return;
            }

			// Without a network the load is retried after the same delay, or after 15 seconds when
			// the delay is 0 or less. loading is cleared first so that RetryTask's scheduleLoad is
			// not blocked.
			if (!AdUtils.isConnectInternet(owner.getContext())) {
                int retryDelay = delay;
                if (delay <= 0) {
                    retryDelay = 15;
                }
                owner.loading = false;
                scheduler.schedule(owner.new RetryTask(retryDelay), retryDelay, TimeUnit.SECONDS);
				return;
            }

			// A view that has already been active is dropped from activeViews and its scheduler is
			// stopped. A view that is not yet active tries again after twice the delay, but at
			// least 15 seconds: a delay of 10 gives 20 and 0 gives 15.
			if (AdUtils.isScreenLocked(owner.getContext())) {
				AdUtils.logInfo("isScreenLocked");
				if (owner.activeViews.contains(owner)) {
					for (int i = 0; i < owner.activeViews.size(); i++) {
						if (owner.activeViews.get(i).equals(owner)) {
                            scheduler.shutdownNow();
                            owner.activeViews.remove(i);
						}
					}
				} else {
					scheduler.schedule(owner.new LoadTask(Math.max(delay * 2, 15)), Math.max(delay * 2, 15), TimeUnit.SECONDS);
				}
				return;
			}

			// Registering here marks this view as active, which the screen-lock branch checks on
			// later runs.
			if (!owner.activeViews.contains(owner)) {
                owner.activeViews.add(owner);
            }

			String requestUrl = owner.getRequestUrl(owner.adType);

			long currentTime = System.currentTimeMillis() / 1000L;
			String[] detailedInfo = AdUtils.getCarrierInfo(owner.getContext());
			owner.bidInfo = new AdRequest();
			owner.bidInfo.setAppId(owner.appId);
			owner.bidInfo.setSystemType(1);
			owner.bidInfo.setRequestType(0);
			owner.bidInfo.setEncryptType(0);
			owner.bidInfo.setTestMode(0);
			owner.bidInfo.setSdkVersion(AdUtils.VERSION);
			owner.bidInfo.setAppName(AdUtils.getAppName(owner.getContext()));
			owner.bidInfo.setPackageName(owner.getContext().getPackageName());
			owner.bidInfo.setImei(AdUtils.getImei(owner.getContext()));
			owner.bidInfo.setDeviceId(AdUtils.getDeviceId(owner.getContext()));
			owner.bidInfo.setTime(String.valueOf(currentTime));

			// Only ad types 997, 998 and 996 set a spread type; other values leave it unset.
			if (owner.adType == 997) {
                owner.bidInfo.setSpreadType(0);
            } else if (owner.adType == 998) {
                owner.bidInfo.setSpreadType(1);
            } else if (owner.adType == 996) {
                owner.bidInfo.setSpreadType(2);
            }

			owner.bidInfo.setOsVersion(AdUtils.getOsVersion());
			owner.bidInfo.setDeviceModel(AdUtils.getDeviceModel());
			owner.bidInfo.setSource(27);
			owner.bidInfo.setNetType(AdUtils.getNetworkType(owner.getContext()));
			owner.bidInfo.setAppVersionCode(AdUtils.getAppVersionCode(owner.getContext()));

            // Carrier name and code are URL-encoded; when no carrier details are available both
            // are sent as empty strings.
            if (detailedInfo != null) {
                owner.bidInfo.setCarrierName(URLEncoder.encode(detailedInfo[0]));
                owner.bidInfo.setCarrierCode(URLEncoder.encode(detailedInfo[1]));
            } else {
            	owner.bidInfo.setCarrierName("");
            	owner.bidInfo.setCarrierCode("");
            }

			owner.bidInfo.setOrientation(0);
			owner.bidInfo.setAdSize(owner.adWidth + "x" + owner.adHeight);
			owner.bidInfo.setAdWidth(owner.adWidth);
			owner.bidInfo.setAdHeight(owner.adHeight);

			int[] cellLocation = AdUtils.getCellLocation(owner.getContext());

            // Cell area and cell id are set only when a location is available.
            if (cellLocation != null) {
            	owner.bidInfo.setLac(cellLocation[0] + "");
            	owner.bidInfo.setCid(cellLocation[1] + "");
            }

			int[] screenSize = AdUtils.getScreenSize(owner.getContext(), true);
			owner.bidInfo.setScreenSize(screenSize[0] + "x" + screenSize[1]);

			// The sign is computed from the request as filled so far, before the user agent, SDK
			// id and the fields below are added.
			owner.bidInfo.setSign(AdBase.createSign(owner.bidInfo));

			owner.bidInfo.setUserAgent(AdUtils.getUserAgent(owner.getContext()));
			owner.bidInfo.setSdkId(AdBase.sdkId);
			owner.bidInfo.setManufacturer(AdUtils.getManufacturer());

			owner.bidInfo.setDensity(Double.valueOf(AdUtils.getDensity(owner.getContext())));
			owner.bidInfo.setSdkType(Integer.valueOf(AdBase.sdkType));
			owner.bidInfo.setDeviceBrand(AdUtils.getDeviceBrand());
			owner.bidInfo.setCpuType(AdUtils.getCpuType());
			owner.bidInfo.setLocation(AdUtils.getLocation(owner.getContext()));
			// Builds the query string from the request's fields, passing only some of them through
			// encode. All spaces are then removed before the request task gets the string.
			String toSend = "bi=" + owner.bidInfo.getBi() + "&an=" + encode(owner.bidInfo.getAppName()) + "&aid=" + encode(owner.bidInfo.getAppId()) + "&sv=" + owner.bidInfo.getSv() + "&cv=" + owner.bidInfo.getCv() + "&sy=" + owner.bidInfo.getSy() + "&st=" + owner.bidInfo.getSt()
                    + "&as=" + owner.bidInfo.getAdSize() + "&ac=" + owner.bidInfo.getAc() + "&tm=" + owner.bidInfo.getTm() + "&se=" + owner.bidInfo.getSe() + "&ti=" + owner.bidInfo.getTime() + "&ud="
                    + owner.bidInfo.getUuid() + "&to=" + owner.bidInfo.getToken() + "&re=" + owner.bidInfo.getRe() + "&ro=" + owner.bidInfo.getRo() + "&dt=" + owner.bidInfo.getDt() + "&db=" + encode(owner.bidInfo.getDb())
                    + "&lat=" + owner.bidInfo.getLatitude() + "&lon=" + owner.bidInfo.getLongitude() + "&nt=" + owner.bidInfo.getNetType() + "&src=" + owner.bidInfo.getSrc() + "&du=" + owner.bidInfo.getDu() + "&gd="
                    + owner.bidInfo.getGd() + "&ua=" + encode(owner.bidInfo.getUserAgent()) + "&andid=" + owner.bidInfo.getAndroidId() + "&html5=" + owner.bidInfo.getHtml5() + "&deny=" + owner.bidInfo.getDeny() + "&blac="
                    + owner.bidInfo.getBlac() + "&cid=" + owner.bidInfo.getCid() + "&ov=" + encode(owner.bidInfo.getOv()) + "&mc=" + owner.bidInfo.getMac() + "&av=" + owner.bidInfo.getAv();

            // The request itself is run by the base class's task
            scheduler.schedule(owner.new AdRequestTask(toSend.replace(" ", ""), requestUrl), 0, TimeUnit.SECONDS);
		}
	}
	
	/**
	 * Defers to scheduleLoad, so the loading check still applies and a nonzero delay clears
	 * firstLoad.
	 */
	final class RetryTask implements Runnable {

		private NativeAdView owner = NativeAdView.this;
		private int delay = -1;

		public RetryTask(int delay) {
			this.delay = delay;
		}

		@Override
        public final void run() {
            owner.scheduleLoad(delay);
        }
	}
	
	/**
	 * Local file paths for the badges, set by loadAdResources and read by createAdView; they keep
	 * their old values when the next ad has no URL.
	 */
	private String logoPath;
	private String iconPath;
	private String appId;
	
	/**
	 * Runs with the inherited adData: a missing ad is reported as NO_FILL, what 0 shows the ad and
	 * what 1 reports a failure. Any exception is passed to the listener as text.
	 */
	@Override
    protected final void handleMessage(Message message) {
        try {
            if (adData == null) {

                if (adListener != null) {
                    adListener.onConnectFailed(this, "NO_FILL");
                }

                loading = false;
                // With refreshSeconds at -1 no new load is queued after an empty result.
                if (refreshSeconds != -1) {
                    scheduleLoad(refreshSeconds);
                }
                return;
            }

            switch (message.what) {
                case 0:
                    // built before the adapter shows it, so the impression is sent once, for the built ad
                    new AdLoader(adData).load();

                    if (adListener != null) {
                        adListener.onReceivedAd(this);
                    }
                    break;
                // For a failure the message object is turned into text, so null becomes "null" and
                // only an empty string becomes UNKNOW_ERROR.
                case 1:
                    String info = "";
                    try {
                        loading = false;
                        if (refreshSeconds != -1) {
                            scheduleLoad(refreshSeconds);
                        }
                        info = String.valueOf(message.obj);
                        if (info.equals("")) {
                            info = "UNKNOW_ERROR";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        info = e.toString();
                    } finally {
                        // In the finally block, so the listener hears of the failure even if the
                        // steps above threw.
                        if (adListener != null) {
                            adListener.onConnectFailed(this, info);
                        }
                    }
                    break;
                default:
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (adListener != null) {
                adListener.onConnectFailed(this, e.toString());
            }
        }
    }
	
	@Override
    public final void onReady() {
        System.out.println("");
    }

	@Override
    public final void handleUrl(String adUrl) {
		// mraid links are handled as commands; any other URL is opened only when the ad's click
		// type is above 0.
		if (adUrl.startsWith("mraid://")) {

			handleMraid(adUrl, this);
		} else {
			if (adData.getClickType() > 0) {
				openAdUrl(adUrl, adData, bidInfo, adConfig);
			}
		}
	}
	
	/**
	 * Downloads the main image before the ad is shown. Types 1 and 2 are always ready, since their
	 * icon is optional. For any other type the answer is whether imagePath is set, and type 4
	 * leaves imagePath as earlier calls set it.
	 */
	@Override
	protected final boolean checkReady(Object _adData) {

		AdData adData = (AdData) _adData;
		
		try {
			
			String imageUrl = null;
			String prefixImage[] = null;
			
			switch (adData.getType()) {
			
			case 1:
			case 2: {
				// A blank icon URL leaves imageUrl null, and that null is what goes to the
				// download.
				if ((adData.getIconUrl() != null) && (!adData.getIconUrl().trim().equals(""))) {

					imageUrl = adData.getBaseUrl() + adData.getIconUrl();
				}

				imagePath = (String) AdUtils.downloadFile(getContext(), imageUrl, 1);
				break;
			}
			
			// Type 0 lists its images separated by commas; each gets the base URL in front, but
			// only the first is downloaded. With no list, the loop throws, the exception is
			// caught, and imagePath keeps its old value.
			case 0: {
				if ((adData != null) && (adData.getImageUrls() != null)) {

					prefixImage = adData.getImageUrls().split(",");
				}
				
				for (int i = 0; i < prefixImage.length; i++) {
					prefixImage[i] = adData.getBaseUrl() + prefixImage[i];
				}

				imagePath = (String) AdUtils.downloadFile(getContext(), prefixImage[0], 1);
				break;
			}
			default:
				break;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		if ((adData.getType() != 1) && (adData.getType() != 2)) {
			return imagePath != null;
		} else {
			return true;
		}
	}
	
	/**
	 * Caches the logo and icon badges; the result is false only for null data.
	 */
	@Override
	protected final boolean loadAdResources(Object _adData) {
		
		AdData nativeAdData = (AdData) _adData;
		
		if (nativeAdData == null) {
			return false;
		}
		
		if (!TextUtils.isEmpty(nativeAdData.getAdLogoUrl())) {
			logoPath = (String) AdUtils.downloadFile(getContext(), nativeAdData.getAdLogoUrl(), 1);
		}

		if (!TextUtils.isEmpty(nativeAdData.getAdIconUrl())) {
			iconPath = (String) AdUtils.downloadFile(getContext(), nativeAdData.getAdIconUrl(), 1);
		}
		
		return true;
	}
	
	@Override
    protected final void onAdClick(MotionEvent event, int x, int y, String clickUrl) {
        // Clicks later than 1,200,000 ms, that is 20 minutes, after the ad arrived are dropped
        // without tracking or listener call.
        if (System.currentTimeMillis() - adData.getReceiveTime() > 1200000L) {
            AdUtils.logInfo("ad has expired");
            return;
        }
        trackClick(event, x, y, bidInfo, adData, adConfig);
        openAd(getContext(), adData, clickUrl);

        if (adListener != null) {
            adListener.onAdClicked(this);
        }
    }
	
	/**
	 * Both this and openClickUrl go through openAdUrl with the current ad, request and config;
	 * openLink opens the URL without them.
	 */
	@Override
    public final void openUrl(String url) {
        openAdUrl(url, adData, bidInfo, adConfig);
    }

	@Override
    public final void openClickUrl(String url) {
        openAdUrl(url, adData, bidInfo, adConfig);
    }

	@Override
    public final void openLink(String url) {
		AdUtils.openUrl(getContext(), url);
	}

	/**
	 * ACTION_DIAL opens the dialer without placing the call; the number string is parsed as a URI,
	 * so it needs a scheme such as tel:.
	 */
	@Override
    public final void dialNumber(String number) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(number));
        getContext().startActivity(intent);
    }

	@Override
    public final WebResourceResponse interceptRequest(String url) {
        return buildResponse(url, adData, bidInfo);
    }

	/**
	 * AttachTask is posted, so it runs on a later pass of the UI thread's message loop, after
	 * attaching has finished.
	 */
	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        post(new AttachTask(this));
    }

	/**
	 * Caps the size at the ad size when it is known: a parent offering exactly 1080 pixels of
	 * width with adWidth 640 yields an at-most 640 spec.
	 */
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpec = widthMeasureSpec;
        int heightSpec = heightMeasureSpec;

        if (adWidth > 0) {
            widthSpec = MeasureSpec.makeMeasureSpec(adWidth, MeasureSpec.AT_MOST);
        }

        if (adHeight > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(adHeight, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthSpec, heightSpec);
    }

	/**
	 * Returns true for a down event, so the up event is also delivered here. The click is decided
	 * on the up event.
	 */
	@Override
    public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		// The press position is stored in the ad for click reporting; errors, such as no ad yet,
		// are ignored.
		case MotionEvent.ACTION_DOWN: {
			try {
				adData.setDownX(Integer.valueOf((int) event.getX()));
				adData.setDownY(Integer.valueOf((int) event.getY()));
			} catch (Exception e) {
			}
			break;
		}
		
		case MotionEvent.ACTION_UP : {
			try {
				// Any view other than the close button counts as an ad tap; in config mode 1 a tap
				// opens the download page instead of the click path.
				if (v.getId() != 10006) {
					adData.setUpX(Integer.valueOf((int) event.getX()));
					adData.setUpY(Integer.valueOf((int) event.getY()));
					
					if (isClickable(adData)) {
						if (adConfig.getMode() == 1) {
							openDownloadPage(getContext(), adData, null, true);
						} else {
							onAdClick(event, adData.getUpX(), adData.getUpY(), null);
						}
					}
					return false;
				} else {
					if (adListener != null) {
						adListener.onAdClose(this);
					}
					return false;
				}

			} catch (Exception e) {
				e.printStackTrace();				
			}
			break;
		}
		
		default:
			return true;
		}
		
		return true;
	}
	
	/**
	 * Each visibility change tries to report the impression; sendImpression does nothing for a
	 * view that is not shown or already reported.
	 */
	@Override
    protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		sendImpression();
	}
	
	/**
	 * onDisplayed runs each time the checks pass until reportShow succeeds, so a failing report
	 * can notify the listener more than once.
	 */
	final void sendImpression() {
		Log.i("ssss", "sendImpression");
		if (!isShown() || impressed) {
			return;
		}
		
		if (adListener != null) {
			adListener.onDisplayed(this);
		}
		
		if (reportShow(adData, adConfig, bidInfo)) {

			Log.i("ssss", "isImpressioned =true");
			impressed = true;
		}
	}
	
	/**
	 * INVISIBLE leaves windowVisible as it is; only VISIBLE and GONE change it.
	 */
	@Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (visibility == View.VISIBLE) {
            windowVisible = true;

            // Before any nonzero delay has been scheduled, firstLoad is still true and the
            // constructor's load is left to run alone.
            if (!firstLoad) {
                scheduleLoad(refreshSeconds);
            }
        } else if (visibility == View.GONE) {
            windowVisible = false;
        }
    }
}
