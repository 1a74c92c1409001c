/*
 * Click handler that stops the current page load; the chrome client shows this button only while
 * progress is below 100.
 */
package com.dradato.mobile.activity;

import android.view.View;

class StopClickListener implements View.OnClickListener {
	
	final WebViewActivity activity;

	StopClickListener(WebViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.webView.stopLoading();
	}
}
