/*
 * Handler the back-key logic posts a delayed message to; when it arrives, the shared static
 * backPressed flag is cleared, so a later press shows the hint again instead of exiting.
 */
package com.dradato.mobile.activity;

import android.os.Handler;
import android.os.Message;

class ExitHintHandler extends Handler{
	
	final WebViewActivity activity;

	ExitHintHandler(WebViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// 超过两秒后，则将backPressed的值置为：false ,将不退出程序
		WebViewActivity.backPressed = false;
	}
}
