/*
 * Click handler that reloads the current page in the activity's WebView; the chrome client shows
 * this button only once loading has finished.
 */
package com.dradato.mobile.activity;

import android.view.View;

class ReloadClickListener implements View.OnClickListener {
	
	final WebViewActivity activity;

	ReloadClickListener(WebViewActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		activity.webView.reload();
	}
}
