/*
 * Handles a WebView for IGPFreemiumActivity. Each URL given to shouldOverrideUrlLoading is routed
 * by its prefix: to an installed app, to an external viewer, to closing, or to loading in the view
 * itself. A spinner dialog spans each page load, and load errors post an ErrorDialogTask to the UI
 * thread. The activity's canGoBack and pendingUrl are shared state. pendingUrl is saved for a PLAY
 * redirect and is used as the fallback when a later play: launch fails.
 */
package com.solsatra.android.GAND.GloftGF2H;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class IgpWebViewClient extends WebViewClient
{
	final IGPFreemiumActivity activity;
	/**
	 * Non-null only while a page is loading: it is created by onPageStarted and cleared by
	 * onPageFinished.
	 */
	private ProgressDialog progressDialog = null;

	IgpWebViewClient(IGPFreemiumActivity activity)
	{
		this.activity = activity;
	}

	public final void openUrl(String url)
	{
		// Null or empty URLs are ignored, and a failed start, such as no app able to handle the
		// URI, is printed and dropped.
		if ((url != null) && (url.length() > 0))
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(intent);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	public final void onPageFinished(WebView view, String url)
	{
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 1249 : " + "***************onPageFinished***********");
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 1250 : " + "***************URL:" + url + " *********");
		if (progressDialog != null)
		{
			try
			{
				progressDialog.dismiss();
			}
			catch (Exception ex)
			{
			}
			// Cleared even if dismiss threw, so the next page start creates a fresh dialog.
			progressDialog = null;
		}
	}

	public final void onPageStarted(WebView view, String url, Bitmap icon)
	{
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 1272 : " + "***************onPageStarted***********");
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 1273 : " + "***************URL:" + url + " *********");

		// canGoBack becomes true under infoUrl. It becomes false for URLs that contain the ads
		// host but do not start with redirectPrefixUrl. Any other URL leaves it unchanged.
		if (url.startsWith(activity.infoUrl))
		{
			activity.canGoBack = true;
		} 
		else if ((!url.startsWith(activity.redirectPrefixUrl)) && (url.indexOf("ads.publisher.example") != -1))
		{
			activity.canGoBack = false;
		}

		// A start during an ongoing load reuses the existing spinner instead of stacking a second
		// one.
		if (progressDialog == null)
		{
			try
			{
				progressDialog = new ProgressDialog(activity);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(activity.getString(IGPFreemiumActivity.loadingTexts[IGPFreemiumActivity.language], this));
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}
			catch (Exception ex)
			{
			}
		}
	}

	@SuppressWarnings("deprecation")
	public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	{
		// Posted to the UI thread because the task changes the view's visibility and shows a
		// dialog.
		activity.runOnUiThread(new ErrorDialogTask(this, view));
	}

	@SuppressWarnings("deprecation")
	public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		// The load is cancelled for every SSL error.
		handler.cancel();
	}

	@SuppressWarnings("deprecation")
	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 1090 : " + "***************shouldOverrideUrlLoading***********");
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 1091 : " + "***************URL:" + url + " *********");
		String currentUrl;
		
		if (url.startsWith("play:"))
		{
			try
			{
				// For example, play:com.a.b?x=1 becomes com.a.b: every "play:" is removed, then
				// everything from the first question mark on is dropped.
				currentUrl = url.replace("play:", "");
				currentUrl = currentUrl.split("[?]")[0];
				Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 1098 : " + "***************app to be launched: " + currentUrl);
				// This is null when the package is not installed, so addCategory throws and
				// control moves to the catch.
				Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(currentUrl);
				
				launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				activity.startActivity(launchIntent);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				if (activity.pendingUrl != null)
				{
					Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 1110 : " + "The game was not found on the device, proceeding to download page");
					openUrl(activity.pendingUrl);
					
					// Cleared so that the fallback download page opens only once.
					activity.pendingUrl = null;
				}
			}
		}
		else
		{
			if (url.startsWith("link:"))
			{
				currentUrl = url;
				currentUrl = currentUrl.replace("link:", "");
				
				openUrl(currentUrl);
				return true;
			}		
			
			// PLAY redirects save a rewritten copy as pendingUrl and then load in the view. Other
			// redirects are resolved on a new thread and opened externally.
			if ((url.startsWith("http://ads.publisher.example/redir/?from")) || (url.startsWith("http://ads.publisher.example/redir/index.php?from")))
			{	
				if (url.indexOf("ctg=PLAY") != -1)
				{
					activity.pendingUrl = url;
					// For example, t=bundle&ctg=PLAY becomes t=game&ctg=FRINSTALL&old_ctg=PLAY.
					activity.pendingUrl = activity.pendingUrl.replace("t=bundle", "t=game");
					activity.pendingUrl = activity.pendingUrl.replace("ctg=PLAY", "ctg=FRINSTALL&old_ctg=PLAY");
					
					view.loadUrl(url);
				}
				else
				{					
					new Thread(new LinkRedirectTask(this, url)).start();
				}
			}
			else
			{
				// signalBackUrl closes instead of navigating, and any URL not matched here loads
				// in place.
				if (url.startsWith(activity.signalBackUrl))
					activity.closeIgp();
				else if(url.startsWith("vnd.youtube:"))
					IGPFreemiumActivity.openYoutubeLink(activity, url);
				else if(url.startsWith("amzn://"))
					openUrl(url);
				else
				{
					view.loadUrl(url);
				}
			}
		}
		return true;
	}
}
