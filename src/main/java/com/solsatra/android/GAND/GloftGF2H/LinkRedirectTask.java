/*
 * Run on its own thread: resolves a redirect and opens the result externally with any "link:"
 * removed. If resolution returns null, the original URL is used.
 */
package com.solsatra.android.GAND.GloftGF2H;

final class LinkRedirectTask implements Runnable
{
	private String url;
	private IgpWebViewClient owner;

	LinkRedirectTask(IgpWebViewClient owner, String url)
	{
		this.owner = owner;
		this.url = url;
	}

	public final void run()
	{
		String finalUrl = IGPFreemiumActivity.resolveRedirect(url);
		if (finalUrl == null) finalUrl = url;
		owner.openUrl(finalUrl.replace("link:", ""));
	}
}
