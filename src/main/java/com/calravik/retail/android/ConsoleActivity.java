/*
 * An activity that only inflates the console layout on creation; all console content comes from
 * that layout.
 */
package com.calravik.retail.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * A console for interactive debugging
 */

public final class ConsoleActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plot_console_activity);
	}
}
