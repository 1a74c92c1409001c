/*
 * Receives the WebView's download requests. Only when external storage reports mounted does it
 * start a new DownloadTask for the URL, storing it on the activity so the cancel button and the
 * copy loop can reach it; otherwise it shows a centred toast and nothing is downloaded.
 */
package com.dradato.mobile.activity;

import android.os.Environment;
import android.view.Gravity;
import android.webkit.DownloadListener;
import android.widget.Toast;

	class DownloadStartListener implements DownloadListener {
		
		final WebViewActivity activity;
	
		DownloadStartListener(WebViewActivity activity) {
			this.activity = activity;
		}
	
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {
			String state = Environment.getExternalStorageState();
			if(!state.equals(Environment.MEDIA_MOUNTED)) {
				Toast toast = Toast.makeText(activity.context, "需要SD卡。", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				// start download
				activity.downloadTask = new DownloadTask(activity);
				// Only the URL is passed on; the user agent, content disposition, MIME type and
				// length from the WebView are ignored, and the task reads the length from its own
				// response.
				activity.downloadTask.execute(new String[]{url});
			}
		}
	}
