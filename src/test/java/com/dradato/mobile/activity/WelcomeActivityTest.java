/*
 * Starts the app from the manifest's launcher intent and confirms that it lands on WelcomeActivity
 * with nothing started yet. It then waits in real time for the welcome timer to open
 * WebViewActivity and finish the welcome screen.
 */
package com.dradato.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void launcherShowsWelcomeThenOpensBrowserScreen() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dradato.m");
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity welcome = Robolectric.buildActivity(launcher, launch).setup().get();
		assertEquals(WelcomeActivity.class, welcome.getClass());
		assertNull(shadowOf(welcome).peekNextStartedActivity());

		// The Timer runs on a real thread, so the test sleeps past its 2000 ms delay instead of
		// advancing the Robolectric clock.
		Thread.sleep(2500);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(welcome.isFinishing());
	}
}
