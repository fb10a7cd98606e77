package com.solsatra.android.GAND.GloftGF2H;

import android.app.Activity;
import android.os.Bundle;

public class TigerActivity extends Activity
{
	public static Activity currentActivity;
	
	private static boolean flagOne = false;
	private static boolean flagTwo = false;	

	protected void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		
		// Keeps a static reference to this instance until it is destroyed; it finishes
		// immediately afterwards.
		currentActivity = this;
		finish();
	}

	protected void onDestroy()
	{
		super.onDestroy();
		if (currentActivity == this)
			currentActivity = null;
	}
}
