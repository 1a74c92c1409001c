/*
 * Keeps link navigation inside the app's WebView: every URL is loaded into the same view, and
 * returning true stops the default handling of the link.
 */
package com.dradato.mobile.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

	class LinkOpeningWebViewClient extends WebViewClient {
		
		final WebViewActivity activity;
		
		LinkOpeningWebViewClient(WebViewActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
