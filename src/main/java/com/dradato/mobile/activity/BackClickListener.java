/*
 * Toolbar click handler that steps the activity's shared WebView one entry back in its history.
 */
package com.dradato.mobile.activity;

import android.view.View;

class BackClickListener implements View.OnClickListener {
	final WebViewActivity activity;
	BackClickListener(WebViewActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		activity.webView.goBack();
	}
}
