/*
 * Toolbar click handler that moves the activity's WebView one entry forward in its history.
 */
package com.dradato.mobile.activity;

import android.view.View;

class ForwardClickListener implements View.OnClickListener {
	final WebViewActivity activity;

	ForwardClickListener(WebViewActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		activity.webView.goForward();
	}
}
