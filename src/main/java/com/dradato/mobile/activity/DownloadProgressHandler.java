/*
 * Main-thread handler that the activity installs while the download dialog is shown. saveToSdCard
 * posts update, completed or failed codes to it from the background thread, and it turns them into
 * dialog progress or dismissal.
 */
package com.dradato.mobile.activity;

import android.os.Handler;
import android.os.Message;

class DownloadProgressHandler extends Handler {
	
	final static int MSG_FAILED = 272;
	final static int MSG_UPDATE = 265;
	final static int MSG_COMPLETED = 264;
	final WebViewActivity activity;
	
	DownloadProgressHandler(WebViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_UPDATE:
			// Percentage of bytes copied so far over the server's reported length, multiplied in
			// long arithmetic before dividing; e.g. 512 of 2048 bytes gives 51200 / 2048 = 25.
			int percent = (int) (activity.downloadedBytes * 100L / activity.contentLength);
			activity.progressDialog.setProgress(percent);
			break;
		case MSG_COMPLETED:
			activity.progressDialog.dismiss();
			break;
		case MSG_FAILED:
			// dismissDownloadDialog nulls progressDialog, so by the time this failure message
			// arrives the field may already be null.
			if(activity.progressDialog != null)
			activity.progressDialog.dismiss();
			break;
		}
	}
}
