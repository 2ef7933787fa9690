/*
 * Logs the opened push intent's extras under the tag "com.parse.push". It does not call the
 * superclass, so the default open handling is skipped.
 */
package com.jalreren.guide.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.parse.ParsePushBroadcastReceiver;

public class ParseCustomBroadcastReceiver extends ParsePushBroadcastReceiver {
	   
	@Override protected void onPushOpen(Context context, Intent intent) {
	    Log.d("com.parse.push", "Push has been received." + intent.getExtras().toString());
	}
}
