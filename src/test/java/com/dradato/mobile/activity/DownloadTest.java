/*
 * Runs WebViewActivity's download path against a local HttpServer on a free port. Each test hands
 * a URL straight to the WebView's download listener, then polls the AsyncTask while idling the
 * main looper so the task's UI callbacks run. The server picks its reply from the name's prefix,
 * which covers success, 404, truncated and held-back bodies.
 */
package com.dradato.mobile.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	HttpServer server;
	/**
	 * A zero count lets every request through at once. The cancel test swaps in a count of one to
	 * hold the reply until the dialog is dismissed; the handler reads this field per request, so
	 * the swap must come before start.
	 */
	CountDownLatch gate = new CountDownLatch(0);
	/**
	 * Concurrent because the server thread adds while the test thread reads; a name enters only
	 * after its whole body was written.
	 */
	Set<String> servedWhole = ConcurrentHashMap.newKeySet();
	WebViewActivity activity;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring(1);
			try {
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			if (name.startsWith("missing")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				// A slow name gets a 20000000-byte body, so a download cancelled mid-transfer can
				// be shown never to reach servedWhole.
				byte[] bytes = name.startsWith("slow") ? new byte[20000000] : body(name);
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					// The full length was already declared, so a cut name sends only half of it
					// and the client receives a short body.
					out.write(bytes, 0, name.startsWith("cut") ? bytes.length / 2 : bytes.length);
				}
				servedWhole.add(name);
			}
			exchange.close();
		});
		server.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// backPressed is static and outlives each activity, so it is cleared before a fresh one is
		// built.
		WebViewActivity.backPressed = false;
		activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	static byte[] body(String name) {
		// Fills 2000 NUL chars and replaces each with the name; report.pdf, 10 chars, gives 20000
		// bytes.
		return new String(new char[2000]).replace("\0", name).getBytes();
	}

	void start(String name) {
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
		shadowOf(activity.webView).getDownloadListener().onDownloadStart(url, "", "", "", 0);
	}

	void download(String name) throws InterruptedException {
		start(name);
		awaitTask();
	}

	void awaitTask() throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about 10 seconds; idling the main looper each round lets the
		// task's main-thread steps finish.
		for (int i = 0; i < 1000 && activity.downloadTask.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	File onCard(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	@Test
	public void downloadIsSavedToTheCardAndOpened() throws Exception {
		download("report.pdf");
		assertArrayEquals(body("report.pdf"), Files.readAllBytes(onCard("report.pdf").toPath()));
		assertEquals("已保存到SD卡。", ShadowToast.getTextOfLatestToast());
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/pdf", open.getType());
		assertEquals(onCard("report.pdf").getAbsolutePath(), open.getData().getPath());
		assertNull(activity.progressDialog);
	}

	@Test
	public void errorsGiveTheirMessages() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start("song.mp3");
		assertEquals("需要SD卡。", ShadowToast.getTextOfLatestToast());
		assertNull(activity.downloadTask);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		download("missing.txt");
		assertEquals("连接错误！请稍后再试！", ShadowToast.getTextOfLatestToast());
		assertFalse(onCard("missing.txt").exists());

		// %2F is an encoded slash; the download must fail with the error toast, write no
		// escape.txt beside the card directory and open no viewer.
		download("..%2Fescape.txt");
		assertEquals("连接错误！请稍后再试！", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Environment.getExternalStorageDirectory().getParentFile(), "escape.txt").exists());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Only half the body arrives, so no partial file may stay on the card.
		download("cut.txt");
		assertEquals("连接错误！请稍后再试！", ShadowToast.getTextOfLatestToast());
		assertFalse(onCard("cut.txt").exists());
	}

	@Test
	public void viewerTypeFollowsTheExtension() {
		String[][] cases = {{"a.pdf", "application/pdf"}, {"b.MP3", "audio/*"}, {"c.mp4", "video/*"},
				{"d.jpeg", "image/*"}, {"e.apk", "application/vnd.android.package-archive"}, {"f.txt", "*/*"}, {"g", "*/*"}};
		for (String[] c : cases) {
			assertEquals(c[0], c[1], activity.createOpenIntent(new File(c[0])).getType());
		}
	}

	@Test
	public void progressOfLargeFilesIsRight() {
		activity.showDownloadDialog();
		// 24000000 × 100 is past Integer.MAX_VALUE, so this checks that the percentage still comes
		// out as 24000000 / 30000000 = 80.
		activity.contentLength = 30000000;
		activity.downloadedBytes = 24000000;
		activity.handler.sendEmptyMessage(DownloadProgressHandler.MSG_UPDATE);
		ShadowLooper.idleMainLooper();
		assertEquals(80, activity.progressDialog.getProgress());
	}

	@Test
	public void downloadAfterCancelShowsItsDialog() throws Exception {
		gate = new CountDownLatch(1);
		start("slow.bin");
		ProgressDialog first = activity.progressDialog;
		// The positive button dismisses the dialog and, as the later asserts show, cancels the
		// task while the server is still held at the gate.
		first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(first.isShowing());
		gate.countDown();
		awaitTask();
		assertTrue(activity.downloadTask.isCancelled());
		assertFalse(onCard("slow.bin").exists());

		start("next.bin");
		assertTrue(activity.progressDialog.isShowing());
		awaitTask();
		// The cancelled transfer of slow.bin must never have been written out in full.
		assertFalse(servedWhole.contains("slow.bin"));
	}

	@Test
	public void firstBackIsForgottenAfterADownload() throws Exception {
		download("notes.txt");
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// Moving the clock 2000 ms closes the double-back window, so the second press does not
		// finish the activity even though a download ran before it.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
	}
}
