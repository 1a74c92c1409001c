/*
 * Click handler for the toolbar toggle button that switches between windowed and fullscreen modes.
 * setFullscreen changes the window flag, and this handler shows or hides both bars and the expand
 * icon to match. ToolbarToggleListener runs the same logic.
 */
package com.dradato.mobile.activity;

import android.view.View;

class ImageToggleListener implements View.OnClickListener {
	final WebViewActivity activity;
	ImageToggleListener(WebViewActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onClick(View v) {
		// fullscreen is a Boolean that is unboxed here; onCreate leaves it false, so the first
		// click hides the bars.
		if (activity.fullscreen) {
			activity.setFullscreen(false);
			activity.topBar.setVisibility(View.VISIBLE);
			activity.bottomBar.setVisibility(View.VISIBLE);
			activity.expandIcon.setVisibility(View.GONE);
		} else {
			activity.setFullscreen(true);
			activity.topBar.setVisibility(View.GONE);
			activity.bottomBar.setVisibility(View.GONE);
			activity.expandIcon.setVisibility(View.VISIBLE);
		}
	}
}
