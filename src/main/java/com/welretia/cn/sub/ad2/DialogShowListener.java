/*
 * When the ad dialog appears, posts a show report to the view's secondary endpoint, saves the
 * activity's requested orientation in the view, and then fixes the orientation to match the
 * current rotation, so the screen does not rotate while the ad is shown.
 */
package com.welretia.cn.sub.ad2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.Surface;

final class DialogShowListener
  implements DialogInterface.OnShowListener
{
  private AdView adView;
  private Context context;
  
  DialogShowListener(AdView adView, Context context)
  {
    this.adView = adView;
    this.context = context;
  }
  
  @Override
  public final void onShow(DialogInterface dialog)
  {
    AdView.reportShow(this.adView, this.adView.adRequest, this.adView.adData, 0, 1, 0, this.adView.secondaryUrl);
    // The context must be an Activity, or this cast throws. The old value is saved before the
    // orientation is changed.
    this.adView.savedOrientation = ((Activity)this.context).getRequestedOrientation();
    // Each rotation maps to its matching fixed orientation; for example, ROTATION_90 gives
    // landscape and ROTATION_180 gives reverse portrait.
    switch (((Activity)context).getWindowManager().getDefaultDisplay().getRotation()) {
    case Surface.ROTATION_0:
		((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		break;
    case Surface.ROTATION_90:
    	((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		break;
    case Surface.ROTATION_180:
  		((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		break;
    case Surface.ROTATION_270:
    	((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    	break;
    }
  }
}
