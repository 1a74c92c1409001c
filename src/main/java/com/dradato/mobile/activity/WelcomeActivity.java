/*
 * Shows the welcome layout, then after 2000 ms runs a WelcomeTimerTask on a Timer thread;
 * WelcomeActivityTest expects WebViewActivity to open then.
 */
package com.dradato.mobile.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.dradato.m.R;

import java.util.Timer;

public class WelcomeActivity extends Activity {

	Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		context = this;
		new Timer().schedule(new WelcomeTimerTask(this), 2000);
	}
}
