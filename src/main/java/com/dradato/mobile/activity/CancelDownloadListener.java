/*
 * Button handler for the download progress dialog: it cancels the running download task and then
 * dismisses the dialog.
 */
package com.dradato.mobile.activity;

import android.content.DialogInterface;

class CancelDownloadListener implements DialogInterface.OnClickListener {
	
	final WebViewActivity activity;

	CancelDownloadListener(WebViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// cancel download task
		activity.downloadTask.cancel(true);
		// cancel(true) makes the copy loop in saveToSdCard see isCancelled on its next chunk, so
		// it stops and deletes the partial file.
		activity.progressDialog.dismiss();
	}
}
