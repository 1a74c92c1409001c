/*
 * Timer callback that opens WebViewActivity from the welcome screen and finishes the welcome
 * activity, so it is removed from the back stack.
 */
package com.dradato.mobile.activity;

import android.content.Intent;

import java.util.TimerTask;

class WelcomeTimerTask extends TimerTask {
	
	final WelcomeActivity activity;

	WelcomeTimerTask(WelcomeActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		Intent mainIntent = new Intent(activity.context, WebViewActivity.class);
		activity.startActivity(mainIntent);
		activity.finish();
	}
}
