/*
 * WebChromeClient that logs page console output and drives the toolbar progress bar and
 * stop/reload buttons from load progress. It also plays HTML video full screen. onShowCustomView
 * adds the page's view to videoContainer in landscape with the fullscreen window flag set,
 * recording the view and its callback on the activity. onHideCustomView reverses each step. The
 * activity's customView field marks whether a custom view is showing and is shared by both methods
 * and by the back-key handler.
 */
package com.dradato.mobile.activity;

import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

	class FullscreenChromeClient extends WebChromeClient {
	
		final WebViewActivity activity;
	
		FullscreenChromeClient(WebViewActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			Log.d("ZR", consoleMessage.message() + " at " + consoleMessage.sourceId() + ":"
					+ consoleMessage.lineNumber());
			return super.onConsoleMessage(consoleMessage);
		}
	
		@Override
		public void onHideCustomView() {
	
			// Nothing to undo when no custom view is showing, e.g. when the back key has already
			// removed it and nulled customView.
			if (activity.customView == null)
				return;
	
			WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
			// Clears only the fullscreen bit and keeps the other window flags.
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			activity.getWindow().setAttributes(attrs);
	
			// 竖屏显示
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	
			// 将全屏的主控件删除并释放掉，同时将videoContainer设置为不可见的
			activity.videoContainer.removeView(activity.customView);
			activity.customView = null;
			activity.videoContainer.setVisibility(View.GONE);
			// The WebView is told the view is gone only after it has been detached and the
			// container hidden.
			activity.customViewCallback.onCustomViewHidden();
		}
	
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Progress runs from 0 to 100; the navigation buttons are refreshed on every change so
			// their drawables follow the history as pages load.
			activity.progressBar.setProgress(newProgress);
			activity.updateNavButtons();
			// At 100 the bar and the stop button hide and reload shows; any lower value swaps them
			// back, e.g. 40 shows the bar and stop and hides reload.
			if (newProgress == 100) {
				activity.progressBar.setVisibility(View.GONE);
				activity.stopButton.setVisibility(View.GONE);
				activity.reloadButton.setVisibility(View.VISIBLE);
			} else {
				if (activity.progressBar.getVisibility() == View.GONE)
					activity.progressBar.setVisibility(View.VISIBLE);
				activity.stopButton.setVisibility(View.VISIBLE);
				activity.reloadButton.setVisibility(View.GONE);
			}
			super.onProgressChanged(view, newProgress);
		}
	
		/**
		 * 请求全屏时调用，主要是处理：响应HTML中的视频全屏播放请求。
		 */
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
	
			// 防止重复展开
			if (activity.customView != null) {
				// A second show request while one view is up is refused by reporting it hidden at
				// once, so the first view stays in place.
				callback.onCustomViewHidden();
				return;
			}
	
			// 打开全屏开关
			WindowManager.LayoutParams params = activity.getWindow().getAttributes();
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			activity.getWindow().setAttributes(params);
	
			// 横屏显示
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	
			// 设置videoContainer为可见的，并将可以显示全屏的自定义主控件（可能是视频播放的控件）添加至videoContainer
			activity.videoContainer.setVisibility(View.VISIBLE);
			activity.videoContainer.addView(view);
			activity.customView = view;
			activity.customViewCallback = callback;
		}
	}
