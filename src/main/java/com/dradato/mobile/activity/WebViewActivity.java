/*
 * A single-screen browser around one WebView. onCreate binds the layout, opens the screen
 * windowed, loads the home page and wires up the helper listener classes, all of which reach back
 * into this activity's package-private fields. Those fields are the shared state: webView and the
 * toolbar views for the click handlers; videoContainer, customView and customViewCallback for HTML
 * fullscreen video; progressDialog, downloadTask, contentLength, downloadedBytes and handler for
 * downloads. handler is swapped between an exit-hint handler and a download-progress handler as
 * the download dialog opens and closes, and both the back key and the copy loop post to whichever
 * is current.
 */
package com.dradato.mobile.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dradato.m.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WebViewActivity extends Activity {
	private static final String TAG = WebViewActivity.class.getSimpleName();

	// 记录程序是否进入手机的全屏模式。
	Boolean fullscreen = true;

	// 主容器
	FrameLayout videoContainer = null;

	// 主要修正的对象，记录全屏时Webview全屏视频播放的那块区域，
	// 当全屏时，页面回调执行隐藏除此控件外的所有Activity上的控件以达到全屏效果。
	View customView = null;

	/**
	 * Set in onCreate and nulled in onDestroy; every listener calls it directly.
	 */
	WebView webView;
	ProgressBar progressBar;
	/**
	 * Set to this in onCreate; used for toasts, the progress dialog and DownloadTask's messages.
	 */
	Context context;
	private Button backButton;
	private Button forwardButton;
	private Button clearCacheButton;
	private Button toggleButton;
	private Button homeButton;
	Button reloadButton;
	Button stopButton;
	LinearLayout topBar;
	LinearLayout bottomBar;
	ImageView expandIcon;
	/**
	 * Server-reported size of the current download, written by DownloadTask before copying and
	 * read by the completion check and the progress percentage.
	 */
	long contentLength;
	/**
	 * Created by showDownloadDialog and nulled by dismissDownloadDialog; while it is non-null, no
	 * new dialog is created.
	 */
	ProgressDialog progressDialog;
	
	// 记录是否已按过一次"返回"键。
	static boolean backPressed = false;
	/**
	 * Starts as the exit-hint handler and is replaced by the progress handler while a download
	 * dialog is shown.
	 */
	Handler handler = new ExitHintHandler(this);
	
	/**
	 * Byte count of the copy in progress, reset to 0 when copying starts and increased by each
	 * chunk written.
	 */
	int downloadedBytes = 0;
	/**
	 * Latest task started by DownloadStartListener; the cancel button and the copy loop's
	 * isCancelled check both go through this field.
	 */
	DownloadTask downloadTask;
	
	/**
	 * 全屏自定义视图的回调，退出全屏时通知WebView。
	 */
	WebChromeClient.CustomViewCallback customViewCallback = null;

	/*
	 * 适用于打开各种类型的文件
	 */
	public Intent createOpenIntent(File file) {
		Uri data = Uri.fromFile(file);
		String type = getMimeType(file);
		Log.i("tag", "type=" + type);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(data, type);
		return intent;
	}

	private String getMimeType(File file) {
		String type = "*/*";
		String fileName = file.getName();
		String end = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
		if (end.equals("pdf")) {
			type = "application/pdf";
		} else if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") || end.equals("xmf")
				|| end.equals("ogg") || end.equals("wav")) {
			type = "audio/*";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video/*";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg")
				|| end.equals("bmp")) {
			type = "image/*";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		}
		return type;
	}

	/**
	 * Shows the download progress dialog and switches the handler to track the progress
	 */
	final void showDownloadDialog() {
		// Guard that stops a second call from stacking dialogs or replacing the handler again.
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage("文件下载中...");
			// Back cannot dismiss it, so the cancel button, which also cancels the task, is the
			// user's only way out.
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setButton("取消", new CancelDownloadListener(this));
			progressDialog.show();
			// From here on, the copy loop's messages reach the progress dialog.
			handler = new DownloadProgressHandler(this);
		}
	}
	
	final void dismissDownloadDialog() {
		// A second call does nothing because progressDialog is already null; putting back the
		// exit-hint handler lets the double-press exit work again.
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
			handler = new ExitHintHandler(this);
		}
	}
	
	/**
	 * Sets or clears only the window fullscreen flag and records the state in fullscreen; callers
	 * show or hide the toolbars themselves.
	 */
	void setFullscreen(boolean fullscreenEnabled) {
		if(fullscreenEnabled) {
			// 打开全屏开关
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(params);
			fullscreen = true;
		} else {
			// 关闭全屏开关
			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs);
			fullscreen = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the call in onPause so the analytics agent sees each resume and pause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The WebView is blanked, stopped, stripped of its clients and destroyed, so none of the
		// helper clients reach this activity afterwards; webView is null from here on.
		videoContainer.removeAllViews();
		webView.loadUrl("about:blank");
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.destroy();
		webView = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Landscape orientation serves as the marker of HTML fullscreen video, because only
		// onShowCustomView requests it; the back key then undoes that view the same way
		// onHideCustomView does.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// 如果点击返回键时是全屏模式，则退出全屏模式，还原正常模式
			if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {

				// 关闭全屏开关
				WindowManager.LayoutParams attrs = getWindow().getAttributes();
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				getWindow().setAttributes(attrs);

				// 竖屏显示
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

				// 将全屏的主控件删除并释放掉，同时将videoContainer设置为不可见的
				videoContainer.removeView(customView);
				customView = null;
				videoContainer.setVisibility(View.GONE);
				customViewCallback.onCustomViewHidden();
			} else {
				handleBackKey();
			}
		}
		return false;
	}

	/**
	 * The first press sets the static flag, shows a hint toast and posts a message that clears the
	 * flag 2000 ms later; a second press before then finishes the activity. E.g. presses at 0 s
	 * and 1.5 s exit, while presses at 0 s and 3 s show the hint twice.
	 */
	private void handleBackKey() {
		// 普通模式下，连续点击两次"返回"键，退出程序
		if (!backPressed) {
			backPressed = true;

			Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_LONG).show();
			handler.sendEmptyMessageDelayed(0, 2000);
		} else {
			finish();
		}
	}

	/**
	 * 匹配前进或后退按钮的状态
	 */
	final void updateNavButtons() {
		// set back button's status
		if (webView.canGoBack()) {
			// Only the background drawable changes; the buttons stay enabled in both states.
			backButton.setBackgroundResource(R.drawable.toolbar_back);
		} else {
			backButton.setBackgroundResource(R.drawable.toolbar_back_disabled);
		}
		// set forward button's status
		if (webView.canGoForward()) {
			forwardButton.setBackgroundResource(R.drawable.toolbar_forward);
		} else {
			forwardButton.setBackgroundResource(R.drawable.toolbar_forward_disabled);
		}
	}
	
	/**
	 * Deletes the WebView databases by name, then the webviewCache folder under the cache dir and
	 * the webcache folder under the files dir, which is the path onCreate gives the WebView for
	 * its database and app cache. A failure in deleteDatabase is logged and the folder deletions
	 * still run.
	 */
	public void clearWebCache() {
		try {
			deleteDatabase("webview.db");
			deleteDatabase("webviewCache.db");
		} catch (Exception e) {
			e.printStackTrace();
		}
		File webCache = new File(getFilesDir().getAbsolutePath() + "/webcache");
		File file = new File(getCacheDir().getAbsolutePath() + "/webviewCache");

		// 删除webviewCache目录
		if (file.exists()) {
			deleteRecursively(file);
		}
		// 删除webcache目录
		if (webCache.exists()) {
			deleteRecursively(webCache);
		}
	}

	/**
	 * Copies the stream into fileName under the external storage root in 2048-byte chunks and
	 * posts an update message to the current handler after each chunk. The mounted state is
	 * checked again here; when storage is not mounted, the method only logs. On cancel or an I/O
	 * error it posts the failed message, closes the output and deletes the file.
	 */
	public void saveToSdCard(String fileName, InputStream is) {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File root = Environment.getExternalStorageDirectory();
			File target = new File(root, fileName);
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(target);
				byte[] b = new byte[2048];
				int count = 0;
				downloadedBytes = 0;
				while ((count = is.read(b)) != -1) {
					// Checked on every chunk; cancel(true) from the dialog button makes this
					// throw, which leads into the cleanup below.
					if (downloadTask.isCancelled())
						throw new IOException("Download cancelled.");
					downloadedBytes += count;
					fos.write(b, 0, count);
					handler.sendEmptyMessage(DownloadProgressHandler.MSG_UPDATE);
				}
				// Completed is posted only when the count equals the reported length exactly, e.g.
				// 5000 bytes copied of a 5000-byte entity.
				if(downloadedBytes == contentLength)
					handler.sendEmptyMessage(DownloadProgressHandler.MSG_COMPLETED);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				handler.sendEmptyMessage(DownloadProgressHandler.MSG_FAILED);
				e.printStackTrace();
				try {
					fos.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
				// Removing the file makes DownloadTask find no target and return null.
				target.delete();
			}
		} else
			Log.i("tag", "NO SDCard.");
	}

	/**
	 * Depth-first: children are deleted before their directory, because File.delete fails on a
	 * non-empty directory. A path that does not exist is only logged.
	 */
	public void deleteRecursively(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteRecursively(files[i]);
				}
			}
			file.delete();
		} else {
			Log.e(TAG, "delete file no exists " + file.getAbsolutePath());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Starts an update check through the update agent and allows it over any network, not only
		// Wi-Fi.
		UmengUpdateAgent.update(this);
		UmengUpdateAgent.setUpdateOnlyWifi(false);
		// Stored for the listeners and for DownloadTask, which use it for toasts and the progress
		// dialog.
		context = this;
		webView = (WebView) findViewById(R.id.webView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		videoContainer = (FrameLayout) findViewById(R.id.videoContainer);
		topBar = (LinearLayout) findViewById(R.id.topBar);
		bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
		expandIcon = (ImageView) findViewById(R.id.image_expand);
		backButton = (Button) findViewById(R.id.button_back);
		forwardButton = (Button) findViewById(R.id.button_forward);
		reloadButton = (Button) findViewById(R.id.button_reload);
		stopButton = (Button) findViewById(R.id.button_stop);
		clearCacheButton = (Button) findViewById(R.id.button_settings);
		toggleButton = (Button) findViewById(R.id.button_toggle);
		homeButton = (Button) findViewById(R.id.button_home);
		// fullscreen starts true, so this branch clears the window flag and shows both bars: the
		// screen opens windowed with the expand icon hidden and the field then false.
		if (fullscreen) {
			setFullscreen(false);
			topBar.setVisibility(View.VISIBLE);
			bottomBar.setVisibility(View.VISIBLE);
			expandIcon.setVisibility(View.GONE);
		} else {
			setFullscreen(true);
			topBar.setVisibility(View.GONE);
			bottomBar.setVisibility(View.GONE);
			expandIcon.setVisibility(View.VISIBLE);
		}
		
	    // JavaScript is on for loaded pages. The clients set next keep every link inside this
	    // WebView, drive progress and fullscreen video, and send downloads to DownloadTask.
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.loadUrl("http://mobile-home.example/");
        webView.setWebViewClient(new LinkOpeningWebViewClient(this));
	    webView.setWebChromeClient(new FullscreenChromeClient(this));
        webView.setDownloadListener(new DownloadStartListener(this));

		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setDomStorageEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// The same folder holds the WebView databases and its app cache, and clearWebCache deletes
		// it.
		final String cacheDirPath = getFilesDir().getAbsolutePath() + "/webcache";
		webView.getSettings().setDatabasePath(cacheDirPath);
		webView.getSettings().setAppCachePath(cacheDirPath);
		webView.getSettings().setAppCacheEnabled(true);
		
		// initialize button status
		updateNavButtons();
		
		// The toggle button and the expand icon get separate listeners with the same toggling
		// logic.
		backButton.setOnClickListener(new BackClickListener(this));
		forwardButton.setOnClickListener(new ForwardClickListener(this));
		reloadButton.setOnClickListener(new ReloadClickListener(this));
		stopButton.setOnClickListener(new StopClickListener(this));
		clearCacheButton.setOnClickListener(new ClearCacheClickListener(this));
		homeButton.setOnClickListener(new HomeClickListener(this));
		toggleButton.setOnClickListener(new ImageToggleListener(this));
		expandIcon.setOnClickListener(new ToolbarToggleListener(this));
	}
}
