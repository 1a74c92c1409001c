/*
 * Downloads one URL into the external storage root in the background, with a modal progress dialog
 * around it. onPreExecute shows the dialog, which also swaps in the progress handler.
 * doInBackground fetches the file and streams it through the activity's saveToSdCard.
 * onPostExecute or onCancelled then dismisses the dialog, and a non-null result opens the saved
 * file with a view intent. The activity's contentLength, downloadedBytes, downloadTask and handler
 * fields are shared between these steps and the copy loop.
 */
package com.dradato.mobile.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class DownloadTask extends AsyncTask {
	
	final WebViewActivity activity;
	
	public DownloadTask(WebViewActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Returns the saved file name. It returns null when the name resolves outside the storage
	 * root, when the status is not 200, when an exception is thrown or when no file exists
	 * afterwards. An existing file of the same name is returned without downloading again.
	 */
	protected String downloadFile(String... params) {
		String downloadUrl = params[0];
		HttpClient client = null;
		HttpGet get = null;
		HttpResponse response = null;
		InputStream is = null;
		// The name is the URL-decoded text after the last slash, e.g. .../docs/a%20b.pdf gives "a
		// b.pdf". Decoding can produce separators or dot segments, which is why the resolved
		// target is checked next.
		String fileName = URLDecoder.decode(downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1));
		Log.i("tag", "fileName=" + fileName);
		File root = Environment.getExternalStorageDirectory();
		File target = new File(root, fileName);
		if (!isInside(root, target)) {
			fileName = null;
		} else if (target.exists()) {
			Log.i("777777", "The file has already exists.");
		} else {
			try {
				client = new DefaultHttpClient();
				get = new HttpGet(downloadUrl);
				response = client.execute(get);
				if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
					HttpEntity entity = response.getEntity();
					// Stored on the activity before copying so that saveToSdCard's completion test
					// and the handler's percentage can read it. HttpEntity reports a negative
					// length when the size is unknown, and then the byte count never matches it.
					activity.contentLength = entity.getContentLength();
					is = entity.getContent();
					// Blocks this background thread until the stream ends, the task is cancelled
					// or an I/O error occurs; I/O errors there are caught inside saveToSdCard and
					// do not reach the catch below.
					activity.saveToSdCard(fileName, is);
					if (isCancelled())
						get.abort();
					is.close();
					// A cancelled or failed copy deletes its file, so a missing target turns the
					// result into null.
					if (!target.exists())
						fileName = null;
				} else {
					fileName = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				fileName = null;
			}
		}
		return fileName;
	}

	/**
	 * Compares canonical paths, so symlinks and .. segments are resolved first. The added trailing
	 * separator keeps a sibling such as /sdcard2 from matching a root of /sdcard. Any I/O error
	 * counts as outside.
	 */
	private static boolean isInside(File root, File target) {
		try {
			String base = root.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Runs on the main thread via onPostExecute. A null result shows an error toast. Otherwise it
	 * shows a saved toast and rebuilds the file under the storage root for createOpenIntent, whose
	 * extension-based type picks the viewer app.
	 */
	protected void showResult(String result) {
		super.onPostExecute(result);
		activity.dismissDownloadDialog();
		if (result == null) {
			Toast.makeText(activity.context, "连接错误！请稍后再试！", Toast.LENGTH_LONG).show();
		} else {

			// We have downloaded a file.
			Toast.makeText(activity.context, "已保存到SD卡。", Toast.LENGTH_LONG).show();

			File root = Environment.getExternalStorageDirectory();
			File target = new File(root, result);
			Log.i("tag", "Path=" + target.getAbsolutePath());
			Intent startIntent = activity.createOpenIntent(target);
			activity.startActivity(startIntent);
			
		}
	}

	protected void updateProgress(Void... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected Object doInBackground(Object... params) {
		// AsyncTask is used raw, so the Object varargs are cast to String[]; this works because
		// DownloadStartListener passes a String[] array to execute.
		return downloadFile((String[]) params);
	}

	/**
	 * After cancel(true), onPostExecute is not called, so the dialog is closed here after a user
	 * cancel.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		activity.dismissDownloadDialog();
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((String) result);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Showing the dialog also replaces the activity's handler with a DownloadProgressHandler,
		// which the copy loop then posts to.
		activity.showDownloadDialog();
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		updateProgress((Void[]) values);
	}

}
