/*
 * Checks WebViewActivity's browser screen through Robolectric's WebView shadow. Each test builds a
 * resumed activity, then drives the toolbar buttons, the WebViewClient and WebChromeClient
 * callbacks or the back key. It reads back visibility, window flags, requested orientation,
 * toolbar drawables and the shadow's recorded loads and history calls. The back-key tests depend
 * on the static backPressed flag, so setUp clears it before every build.
 */
package com.dradato.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dradato.m.R;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	ActivityController<WebViewActivity> controller;
	WebViewActivity activity;
	ShadowWebView webView;

	@Before
	public void setUp() {
		WebViewActivity.backPressed = false;
		controller = Robolectric.buildActivity(WebViewActivity.class).setup();
		activity = controller.get();
		webView = shadowOf(activity.webView);
	}

	void click(int id) {
		activity.findViewById(id).performClick();
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	boolean windowFullscreen() {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/**
	 * Gives the drawable resource id that a view's background was made from, which is how enabled
	 * and disabled toolbar art are told apart.
	 */
	int art(int id) {
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	void pressBack() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void opensHomePageWithSettingsAndToolbars() {
		assertEquals("http://mobile-home.example/", webView.getLastLoadedUrl());
		RoboWebSettings settings = (RoboWebSettings) activity.webView.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertTrue(settings.getDomStorageEnabled());
		assertTrue(settings.getDatabaseEnabled());
		// Database and app cache share one folder, webcache under the files directory.
		String cachePath = activity.getFilesDir().getAbsolutePath() + "/webcache";
		assertEquals(cachePath, settings.getDatabasePath());
		assertEquals(cachePath, settings.getAppCachePath());
		assertTrue(settings.getAppCacheEnabled());
		assertTrue(shown(R.id.topBar) && shown(R.id.bottomBar));
		assertFalse(shown(R.id.image_expand));
		assertFalse(windowFullscreen());
		// Runs the remaining lifecycle steps to show that pause, resume and teardown complete
		// without throwing.
		controller.pause().resume().pause().stop().destroy();
	}

	@Test
	public void linksLoadInTheSameWebView() {
		// Returning true means the activity loads the link in its own WebView instead of handing
		// it on.
		assertTrue(webView.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "http://mobile-home.example/a"));
		assertEquals("http://mobile-home.example/a", webView.getLastLoadedUrl());
	}

	@Test
	public void toolbarButtonsActOnTheWebView() {
		final boolean[] stopped = {false};
		webView.pushEntryToHistory("http://mobile-home.example/");
		webView.pushEntryToHistory("http://mobile-home.example/a");
		click(R.id.button_back);
		click(R.id.button_forward);
		click(R.id.button_reload);
		// Loading another page first makes the home button's load the last one recorded.
		activity.webView.loadUrl("http://mobile-home.example/b");
		click(R.id.button_home);
		assertEquals(1, webView.getGoBackInvocations());
		assertEquals(1, webView.getGoForwardInvocations());
		assertEquals(1, webView.getReloadInvocations());
		assertEquals("http://mobile-home.example/", webView.getLastLoadedUrl());
		// The stop button reaches stopLoading through the webView field at click time, so swapping
		// the field lets the override record the call.
		activity.webView = new WebView(activity) {
			@Override
			public void stopLoading() {
				stopped[0] = true;
			}
		};
		click(R.id.button_stop);
		assertTrue(stopped[0]);
	}

	@Test
	public void progressShowsStopWhileLoadingAndReloadWhenDone() {
		WebChromeClient chrome = webView.getWebChromeClient();
		webView.pushEntryToHistory("http://mobile-home.example/");
		webView.pushEntryToHistory("http://mobile-home.example/a");
		// 40 is below 100, so the bar and stop button show and reload hides; with two history
		// entries at index 1, back is enabled and forward is not.
		chrome.onProgressChanged(activity.webView, 40);
		assertEquals(40, activity.progressBar.getProgress());
		assertTrue(shown(R.id.progressBar) && shown(R.id.button_stop));
		assertFalse(shown(R.id.button_reload));
		assertEquals(R.drawable.toolbar_back, art(R.id.button_back));
		assertEquals(R.drawable.toolbar_forward_disabled, art(R.id.button_forward));

		// Going back to index 0 swaps which arrow is enabled, and progress 100 ends loading.
		activity.webView.goBack();
		chrome.onProgressChanged(activity.webView, 100);
		assertFalse(shown(R.id.progressBar) || shown(R.id.button_stop));
		assertTrue(shown(R.id.button_reload));
		assertEquals(R.drawable.toolbar_back_disabled, art(R.id.button_back));
		assertEquals(R.drawable.toolbar_forward, art(R.id.button_forward));

		// A new load after completion brings the bar and stop button back.
		chrome.onProgressChanged(activity.webView, 10);
		assertTrue(shown(R.id.progressBar) && shown(R.id.button_stop));
	}

	@Test
	public void toggleHidesToolbarsAndExpandIconBringsThemBack() {
		// One click hides both bars, sets FLAG_FULLSCREEN and shows the expand icon; clicking that
		// icon undoes all three.
		click(R.id.button_toggle);
		assertFalse(shown(R.id.topBar) || shown(R.id.bottomBar));
		assertTrue(shown(R.id.image_expand));
		assertTrue(windowFullscreen());

		click(R.id.image_expand);
		assertTrue(shown(R.id.topBar) && shown(R.id.bottomBar));
		assertFalse(shown(R.id.image_expand));
		assertFalse(windowFullscreen());
	}

	@Test
	public void clearCacheDeletesDatabasesAndCacheFolders() throws Exception {
		// Both databases and both cache folders are created first so that the settings button's
		// clearing can be seen.
		activity.openOrCreateDatabase("webview.db", 0, null).close();
		activity.openOrCreateDatabase("webviewCache.db", 0, null).close();
		File webCache = new File(activity.getFilesDir(), "webcache/sub");
		File viewCache = new File(activity.getCacheDir(), "webviewCache");
		assertTrue(webCache.mkdirs() && viewCache.mkdirs());
		assertTrue(new File(webCache, "page").createNewFile() && new File(viewCache, "page").createNewFile());

		click(R.id.button_settings);
		assertEquals(0, activity.databaseList().length);
		// The whole webcache folder is removed, not only its contents.
		assertFalse(webCache.getParentFile().exists());
		assertFalse(viewCache.exists());
	}

	@Test
	public void videoFullscreenShowsAndHides() {
		WebChromeClient chrome = webView.getWebChromeClient();
		View video = new View(activity);
		final int[] hidden = {0};
		WebChromeClient.CustomViewCallback callback = () -> hidden[0]++;
		chrome.onShowCustomView(video, callback);
		assertTrue(shown(R.id.videoContainer));
		assertSame(video, activity.videoContainer.getChildAt(0));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue(windowFullscreen());

		View second = new View(activity);
		// Showing a second view while one is shown calls the first callback once and still leaves
		// a single child in the container.
		chrome.onShowCustomView(second, callback);
		assertEquals(1, hidden[0]);
		assertEquals(1, activity.videoContainer.getChildCount());

		// Hiding calls the callback, restores portrait and drops the custom view; the second hide
		// below finds nothing and leaves the count at 2.
		chrome.onHideCustomView();
		assertEquals(2, hidden[0]);
		assertFalse(shown(R.id.videoContainer));
		assertEquals(0, activity.videoContainer.getChildCount());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertFalse(windowFullscreen());
		assertNull(activity.customView);

		chrome.onHideCustomView();
		assertEquals(2, hidden[0]);
	}

	@Test
	public void backKeyLeavesVideoFullscreenBeforeCountingTowardsExit() {
		final int[] hidden = {0};
		webView.getWebChromeClient().onShowCustomView(new View(activity), () -> hidden[0]++);
		// Back while a video is fullscreen only leaves fullscreen: there is no exit toast and
		// backPressed stays false.
		pressBack();
		assertEquals(1, hidden[0]);
		assertFalse(shown(R.id.videoContainer));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertFalse(windowFullscreen());
		assertFalse(WebViewActivity.backPressed);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() {
		pressBack();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// After 2000 ms the first press no longer counts, so the next press opens a new window and
		// only a third press within it finishes.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		pressBack();
		assertFalse(activity.isFinishing());
		pressBack();
		assertTrue(activity.isFinishing());
	}
}
