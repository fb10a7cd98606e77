/*
 * Handles results of federation requests. On HTTP 200, a coupon-redemption response goes to one of
 * two game front ends, chosen by the static resolution value; other codes turn into an error
 * dialog. An init result either marks federation initialized or clears GameSettings.ready. Dialogs
 * are posted through the current activity's runOnUiThread, so they are built on the UI thread
 * whatever thread delivers the result.
 */
package com.solsatra.android.wrapper;

import android.util.Log;

import com.solsatra.android.GAND.GloftGF2H.S480x320.Game;
import com.solsatra.android.GAND.GloftGF2H.S640x480.GameController;

import engine.core.config.GameSettings;

public final class FederationHandler {

	public static boolean federationReady;
	public static boolean federationInitialized = false;
	/**
	 * Selects the front end: 1 routes to the 480x320 Game, 2 to the 640x480 GameController; with
	 * any other value a successful response is only logged.
	 */
	public static short resolution = 2;

	public static void handleResponse(String result, String tag, int responseCode, String responseMessage) {
		Log.v("FED", "result =   " + result);
		Log.v("FED", "tag =   " + tag);
		Log.v("FED", "httpResponseCode =   " + String.valueOf(responseCode));
		Log.v("FED", "httpResponseMessage =   " + responseMessage);
		if (responseCode == 200) {
			Log.v("FED", "requestId_irisRedeemCoupon success.  resolution = " + resolution);
			switch (resolution) {
			case 1:
				Log.v("FED", "480x320ddCash_forResponse" + result);
				Game.processResponse(result);
				break;
			case 2:
				Log.v("FED", "640x480ddCash_forResponse" + result);
				GameController.processResponse(result);
				break;
			}
		} else if (responseCode == 404) {
			Log.v("FED", "requestId_irisRedeemCoupon fail.  httpResponseCode" + String.valueOf(responseCode));
			ActivityHolder.getActivity().runOnUiThread(new CodeErrorDialogRunnable());
		} else {
			ActivityHolder.getActivity().runOnUiThread(new ExchangeFailDialogRunnable());
		}
	}
	
    public static void handleInitResult(int responseCode) {
        if(responseCode == 200) {
            Log.v("FED", "requestId_federationInit success. resolution = " + resolution);
            federationInitialized = true;
        } else {
            Log.v("FED", "requestId_federationInit fail.");
            switch(resolution) {
                case 1:
                    GameSettings.ready = false;
                    break;
                case 2:
                	GameSettings.ready = false;
                    break;
            }
        }
    }
    
    public static void showBillingDialog() {
    	ActivityHolder.getActivity().runOnUiThread(new BillingDialogRunnable());
    }
}
