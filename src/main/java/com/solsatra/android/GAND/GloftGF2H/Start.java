/*
 * Runs once at launch. It assigns static display and game settings, then builds a ScreenAdapter
 * with resolution and model lists and has it adapt to the default display. The activity requests
 * its own finish at the end of onCreate. GameSettings.ready is assigned last, after every other
 * setting and the screen adaptation.
 */
package com.solsatra.android.GAND.GloftGF2H;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.solsatra.android.wrapper.ScreenAdapter;
import com.solsatra.android.wrapper.WrapperConfig;

public class Start extends Activity
{
	/**
	 * Passes results straight to the base class without handling any request code.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected void onDestroy() 
	{
		super.onDestroy();
	}	
	
	protected void onResume() 
	{					
		super.onResume(); 

		try
		{
			Thread.sleep(1000);
		}catch(Exception exception){}			
	}
		
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

                // setup base game params
                engine.core.display.DisplayConfig.setScale(1.000000f, 1.000000f);
                // Both wrapper options are turned off before the screen adapter is built.
                WrapperConfig.primaryOption = false;
                WrapperConfig.secondaryOption = false;
                // The display is marked as not landscape, and touch input is turned off.
                engine.core.display.DisplayConfig.setLandscape(false);
                engine.core.display.DisplayConfig.setTouchEnabled(false);
                engine.core.display.DisplayConfig.setOffsetX(-7);
                engine.core.display.DisplayConfig.setOffsetY(-8);
                
                // setup startup flags
                engine.core.display.StartupFlags.configure(false, false);

                // setup advanced game config
                engine.core.config.GameSettings.debugMode         = false;
                // These are plain static assignments; none of them is read again within this
                // activity.
                engine.core.config.GameSettings.testMode          = false;
                engine.core.config.GameSettings.showSplash        = false;
                engine.core.config.GameSettings.enableAds         = false;
                engine.core.config.GameSettings.enableSound       = false;
                engine.core.config.GameSettings.enableLogs        = true;
                engine.core.config.GameSettings.useCache          = true;
                engine.core.config.GameSettings.useNetwork        = false;
                engine.core.config.GameSettings.useOverlay        = false;
                engine.core.config.GameSettings.autoStart         = true;
                engine.core.config.GameSettings.allowRotate       = false;
                engine.core.config.GameSettings.forceOffline      = false;
                engine.core.config.GameSettings.iapMode           = "USE_IAP_GL_SHOP";
                engine.core.config.GameSettings.skipIntro         = false;
                engine.core.config.GameSettings.skipLogin         = false;
                engine.core.config.GameSettings.useProxy          = false;
                engine.core.config.GameSettings.customConfig      = null;
                engine.core.config.GameSettings.retryCount        = 0;
                engine.core.config.GameSettings.wideLayout        = false;
                engine.core.config.GameSettings.fullScreen        = false;
                engine.core.config.GameSettings.vibrate           = true;
                engine.core.config.GameSettings.cacheEnabled      = false;
                engine.core.config.GameSettings.trackEvents       = true;
                engine.core.config.GameSettings.checkUpdates      = true;
                engine.core.config.GameSettings.localeOverride    = false;
                engine.core.config.GameSettings.lowMemory         = false;
                engine.core.config.GameSettings.releaseBuild      = true;
                engine.core.config.GameSettings.platform          = "GAND";
                engine.core.config.GameSettings.gameCode          = "GF2H";
                engine.core.config.GameSettings.VERSION           = "105";
		
		// Set before the adapter is constructed and before adaptToScreen is called.
		ScreenAdapter.useEntryScale = false;
		
		float scaleTolerance = 0.01f;

		// Split on commas; a string with no comma yields a one-element array that holds the whole
		// string.
		String[] optimizedResolutions = ("${env.RESOLUTION_OPTIMIZE}").split(",");

                // Split the same way into a list of models.
                String resOptimize = "${env.PHONE_LIST_OPTIMIZE}";
                String[] optimizedModels = resOptimize.split(",");
		
		// Resolution scale factors
		String resDesc = "0,25,50,75,100,125,150,175,200,225,250,275,300,325,350,375,400";
		// Splitting gives 17 entries, 0 through 400 in steps of 25; for example, entry 4 is "100".
		String[] resolutionDesc = (resDesc).split(",");

		// The instance is not stored here; the static adaptToScreen call comes only after
		// construction with these lists and the package name.
		new ScreenAdapter(this, scaleTolerance, resolutionDesc, optimizedModels, optimizedResolutions, "com.solsatra.android.GAND.GloftGF2H");

		ScreenAdapter.adaptToScreen(getPackageManager(), ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay());
                // finish only requests that the activity end, so the statement after it still runs
                // in this call.
                finish();
                engine.core.config.GameSettings.ready = true;
    }
}
