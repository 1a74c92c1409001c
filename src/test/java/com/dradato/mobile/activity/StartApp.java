/*
 * Each round builds the activity named by the current intent through Robolectric, prints its view
 * tree and polls for the intent it starts next; the walk ends when a screen starts nothing within
 * 3 seconds.
 */
package com.dradato.mobile.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (README): runs it in its host, Robolectric, from the manifest's launcher intent,
 * follows the intent that the welcome screen starts and prints what each screen shows.
 * It is kept out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (intent != null) {
			Activity activity = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			System.out.println("== " + activity.getClass().getSimpleName());
			if (activity instanceof WebViewActivity) {
				System.out.println("loaded: " + shadowOf(((WebViewActivity) activity).webView).getLastLoadedUrl());
			}
			print(activity.findViewById(android.R.id.content), "");
			// Cleared first so that the loop below keeps polling until something is started.
			intent = null;
			// Polls every 100 ms for up to 3000 ms of real time, because the welcome screen's
			// Timer fires on its own thread after 2000 ms.
			for (int waited = 0; intent == null && waited < 3000; waited += 100) {
				Thread.sleep(100);
				intent = shadowOf(activity).getNextStartedActivity();
			}
			System.out.println(intent == null ? "stays" : "finishing: " + activity.isFinishing() + ", starts " + intent.getComponent().getClassName());
		}
	}

	private static void print(View view, String indent) {
		// A view without an id prints no name; otherwise its resource entry name comes before its
		// class name.
		String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + " ";
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		System.out.println(indent + id + view.getClass().getSimpleName() + text + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		// Recurses depth-first, adding two spaces of indent per level.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
