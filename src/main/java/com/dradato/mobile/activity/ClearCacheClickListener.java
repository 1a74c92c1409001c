/*
 * Click handler that hands off to the activity's clearWebCache, which removes the WebView
 * databases and cache directories.
 */
package com.dradato.mobile.activity;

import android.view.View;

class ClearCacheClickListener implements View.OnClickListener {
	
	final WebViewActivity activity;

	ClearCacheClickListener(WebViewActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		activity.clearWebCache();
	}
}
