/*
 * Click handler that loads the fixed home page URL into the activity's WebView, the same page
 * loaded at startup.
 */
package com.dradato.mobile.activity;

import android.view.View;

class HomeClickListener implements View.OnClickListener {
	
	final WebViewActivity activity;

	HomeClickListener(WebViewActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.webView.loadUrl("http://mobile-home.example/");
	}
}
