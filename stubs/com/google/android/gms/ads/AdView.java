/*
 * Stand-in for the ad service's banner view, which is not served here. It takes the layout's
 * place and shows no ad; loadAd only logs the request.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		Log.d("Ads", "banner ad requested");
	}
}
