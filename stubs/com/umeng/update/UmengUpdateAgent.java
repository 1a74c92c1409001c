/*
 * Stand-in for the update-check SDK, which no registry serves; its update server is not rebuilt.
 * It contacts nothing and never offers an update.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void update(Context context) {
	}

	/**
	 * Ignores its flag, unlike the Umeng SDK, which with true checks for updates only over Wi-Fi.
	 */
	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
	}
}
