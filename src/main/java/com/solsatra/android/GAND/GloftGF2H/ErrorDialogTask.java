/*
 * Runs on the UI thread after a page load fails. It hides the WebView and shows an alert with a
 * localized network error message. Both its button and cancelling it lead to closeIgp, through the
 * two listeners that hold this task.
 */
package com.solsatra.android.GAND.GloftGF2H;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;

final class ErrorDialogTask implements Runnable
{
	final IgpWebViewClient owner;
	private WebView webView;
	

	ErrorDialogTask(IgpWebViewClient owner, WebView webView)
	{
		this.owner = owner;
		this.webView = webView;		
	}

	public final void run()
	{
		@SuppressWarnings("deprecation")
		AlertDialog dialog;

		// The failed page is hidden behind the dialog.
		webView.setVisibility(View.INVISIBLE);
	

		try
		{
			// Both strings are resource ids, picked from parallel arrays by the activity's static
			// language index.
			dialog = new AlertDialog.Builder(owner.activity)
			.setPositiveButton(owner.activity.getString(IGPFreemiumActivity.okTexts[IGPFreemiumActivity.language]), new ErrorClickListener(this))
			.setOnCancelListener(new ErrorCancelListener(this))
			.setMessage(owner.activity.getString(IGPFreemiumActivity.netErrorTexts[IGPFreemiumActivity.language])).create();

			// Taps outside the dialog do not dismiss it, so only the button or a cancel leads out.
			dialog.setCanceledOnTouchOutside(false);

			dialog.show();
		}
		catch (Exception ex)
		{
		}		
	}
}
