package com.welretia.cn.sub.ad2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

final class DialogShowListener
  implements DialogInterface.OnShowListener
{
  private AdView adView;
  private Context context;
  
  DialogShowListener(AdView paramAdView, Context paramContext)
  {
    this.adView = paramAdView;
    this.context = paramContext;
  }
  
  @Override
  public final void onShow(DialogInterface dialog)
  {
    AdView.reportShow(this.adView, this.adView.adRequest, this.adView.adData, 0, 1, 0, this.adView.secondaryUrl);
    this.adView.savedOrientation = ((Activity)this.context).getRequestedOrientation();
    switch (((Activity)context).getWindowManager().getDefaultDisplay().getRotation()) {
    case 0:
		((Activity)context).setRequestedOrientation(1);
		break;
    case 1:
    	((Activity)context).setRequestedOrientation(0);
		break;
    case 2:
  		((Activity)context).setRequestedOrientation(9);
		break;
    case 3:
    	((Activity)context).setRequestedOrientation(8);
    	break;
    }
  }
}
