/*
 * Installs XMCrashHandler once per process, with the application context, before any activity is
 * created.
 */
package com.branerix.xm.android.activity;

import android.app.Application;

import com.branerix.xm.android.common.XMCrashHandler;

public class XMApplication extends Application
{
	@Override
	public void onCreate() {
		super.onCreate();
		XMCrashHandler xmCrashHandler = XMCrashHandler.instance();
		xmCrashHandler.init(getApplicationContext());
	}
}
