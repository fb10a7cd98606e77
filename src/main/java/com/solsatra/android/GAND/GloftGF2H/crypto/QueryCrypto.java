package com.solsatra.android.GAND.GloftGF2H.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes the query of the "more games" page's address for its data parameter: URL-safe Base64 of
 * the UTF-8 bytes, without padding or line breaks.
 */
public final class QueryCrypto
{
	public static String encrypt(String query)
	{
		// A null query throws NullPointerException. URL_SAFE uses '-' and '_', and no '=' or
		// newline is added, so the result needs no escaping.
		return Base64.encodeToString(query.getBytes(StandardCharsets.UTF_8),
				Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
	}
}
