package com.solsatra.android.GAND.GloftGF2H;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;

/**
 * The low-profile listener that LowProfileHelper registers: when the system bars come back, it dims
 * them again.
 */
final class SystemUiVisibilityListener implements OnSystemUiVisibilityChangeListener
{
	private final Activity activity;

	SystemUiVisibilityListener(Activity activity)
	{
		this.activity = activity;
	}

	public final void onSystemUiVisibilityChange(int visibility)
	{
		// This only acts when the low-profile bit is cleared. Setting the flag reports the bit as
		// set, so the reset does not trigger itself again.
		if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0)
		{
			Log.d("LowProfileListener", "System bars came back, low profile set again");
			activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}
}
