/*
 * Forwards each WebView console message to the debug log with its level and source line, and
 * returns true to mark it handled.
 */
package com.solsatra.android.GAND.GloftGF2H;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

final class WebConsoleClient extends WebChromeClient
{

	/**
	 * The activity argument is not kept.
	 */
	WebConsoleClient(IGPFreemiumActivity activity)
	{
		
	}

	public final boolean onConsoleMessage(ConsoleMessage cm)
	{
		Log.d("IGP_Console", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 338 : " + cm.messageLevel().toString() + ": " + cm.message() + " -- From line " + cm.lineNumber());
		return true;
	}
}
