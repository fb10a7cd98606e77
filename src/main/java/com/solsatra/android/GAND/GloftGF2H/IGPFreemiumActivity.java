/*
 * Shows a full-screen promotion page in a centered window. onCreate reads language, orientation
 * and game code from the launching intent, or keeps the static values when an instance is already
 * active. It then builds the views, configures a JavaScript-enabled WebView and calls startIgp.
 * startIgp fills device and locale values into a fixed URL, encrypts its query with QueryCrypto,
 * sizes the window to the screen and loads the URL. The static fields are shared by every instance
 * for the life of the process, and the activity finishes itself on pause, on Back when the page
 * cannot go back, or when ActivityHolder has no context.
 */
package com.solsatra.android.GAND.GloftGF2H;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solsatra.android.GAND.GloftGF2H.crypto.QueryCrypto;
import com.solsatra.android.wrapper.ActivityHolder;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class IGPFreemiumActivity extends Activity 
{
	/**
	 * Set true just before startIgp runs and cleared in closeIgp; while it is true, a new onCreate
	 * reuses the static language and onPause closes the activity.
	 */
	public static boolean active = false;
	/**
	 * Index into the parallel per-language arrays below, from 0 to 11; onCreate clamps
	 * out-of-range values to 0 before they are used.
	 */
	public static int language = 0;
	private static boolean isPortrait = false;
	private static String gameCode = "TEST";
	private static int screenWidth = 800, screenHeight = 480;
	/**
	 * Parallel tables indexed by language; entries 5 and 6 are both BR, so those two indexes share
	 * texts, codes and window art.
	 */
	public static int loadingTexts[] = {
		R.string.IGP_LOADING_EN, R.string.IGP_LOADING_DE,
		R.string.IGP_LOADING_FR, R.string.IGP_LOADING_IT,
		R.string.IGP_LOADING_SP, R.string.IGP_LOADING_BR,
		R.string.IGP_LOADING_BR, R.string.IGP_LOADING_JP,
		R.string.IGP_LOADING_CN, R.string.IGP_LOADING_KR,
		R.string.IGP_LOADING_RU, R.string.IGP_LOADING_TR
	}; 
	public static int netErrorTexts[] = {
		R.string.IGP_NET_ERROR_EN, R.string.IGP_NET_ERROR_DE,
		R.string.IGP_NET_ERROR_FR, R.string.IGP_NET_ERROR_IT,
		R.string.IGP_NET_ERROR_SP, R.string.IGP_NET_ERROR_BR,
		R.string.IGP_NET_ERROR_BR, R.string.IGP_NET_ERROR_JP,
		R.string.IGP_NET_ERROR_CN, R.string.IGP_NET_ERROR_KR,
		R.string.IGP_NET_ERROR_RU, R.string.IGP_NET_ERROR_TR
	};
	public static int okTexts[] = {
		R.string.IGP_OK_EN, R.string.IGP_OK_DE,
		R.string.IGP_OK_FR, R.string.IGP_OK_IT,
		R.string.IGP_OK_SP, R.string.IGP_OK_BR,
		R.string.IGP_OK_BR, R.string.IGP_OK_JP,
		R.string.IGP_OK_CN, R.string.IGP_OK_KR,
		R.string.IGP_OK_RU, R.string.IGP_OK_TR
	};
	/**
	 * Background art for the centered window, chosen in startIgp by the same language index.
	 */
	private static int windowBackgrounds[] = {
		R.drawable.window_en, R.drawable.window_de,
		R.drawable.window_fr, R.drawable.window_it,
		R.drawable.window_sp, R.drawable.window_br,
		R.drawable.window_br, R.drawable.window_jp,
		R.drawable.window_cn, R.drawable.window_kr,
		R.drawable.window_ru, R.drawable.window_tr
	};
	private Display display;
	private RelativeLayout rootLayout;
	private RelativeLayout windowLayout;
	private WebView webView;
	private ImageButton closeButton;
	/**
	 * Read by onKeyUp: while true, Back navigates the WebView history instead of closing the
	 * activity.
	 */
	boolean canGoBack = false;
    /**
     * Template whose upper-case placeholders startIgp replaces; VERSION appears twice, and
     * String.replace substitutes every occurrence, so both become 0.0.3.
     */
    private String baseUrl = "http://ads.publisher.example/redir/freemium/hdfreemium.php?from=GAME_CODE&country=COUNTRY_DETECTED&lg=LANG&udid=UDIDPHONE&ver=VERSION&d=DEVICE&f=FIRMWARE&game_ver=VERSION&os=android&igp_rev=1005";
    private String launchUrl = "";
    String signalBackUrl = "http://signal-back.com";
    String infoUrl = "http://ads.publisher.example/redir/android/index.php?page=gameinformation";
    String redirectPrefixUrl = "http://ads.publisher.example/redir/?from=";
    String pendingUrl = null;
    /**
     * Its length is the bound used when validating the language index.
     */
    private static String[] languageCodes = {"EN", "DE", "FR", "IT", "SP", "BR", "BR", "JP", "CN", "KR", "RU", "TR"};
	
    /**
     * Issues one GET without following redirects and returns the Location header, so a redirecting
     * link yields its target; a plain response, a malformed URL or any I/O error yields null, and
     * the connection is disconnected in every case.
     */
    static String resolveRedirect(String url){
		String linkResult = null;
		HttpURLConnection con = null;
		try {
			URL linkUrl = new URL(url);
			con = (HttpURLConnection) linkUrl.openConnection();
			con.setAllowUserInteraction(false);
			con.setInstanceFollowRedirects(false);
			con.setRequestMethod("GET");
			con.connect();
			linkResult = con.getHeaderField("Location");
		} catch (MalformedURLException e2) {
			linkResult = null;                                                               
		} catch (Exception e) {
			linkResult = null;
		} finally{
			if(con != null) con.disconnect();
		}
		System.gc();
		return linkResult;
	}

	// Opens the link in a matching app, or falls back to the YouTube web page when nothing handles it
	static void openYoutubeLink(IGPFreemiumActivity activity, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if(activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0)
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://www.youtube.com/watch?v=" + url.replace("vnd.youtube:", ""))));
		}
		else
		{
			activity.startActivity(intent);
		}
	}

	/**
	 * Must run after onCreate has set display and created webView, windowLayout, rootLayout and
	 * closeButton, since it reads and attaches all of them; a second call on one instance would
	 * re-add views that already have a parent, which Android rejects.
	 */
	private void startIgp(int language, String gameCode) 
    {
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 539 : Starting igp..");
    	String country_detected = "";
    	String device_detected = "";
    	String firmaware_detected = "";
    	String UDID_ = "";
    	IGPFreemiumActivity.language = language;
    	
    	getSystemService(TELEPHONY_SERVICE);
    	UDID_ = ActivityHolder.getDeviceId();
    	country_detected = Locale.getDefault().getCountry();
    	device_detected = Build.MANUFACTURER + "_" + Build.MODEL;
    	firmaware_detected = Build.VERSION.RELEASE;
    	
    	// Uses the secure ANDROID_ID only when the manufacturer or model contains kindle and the
    	// holder-supplied ID is empty or one character long.
    	if(device_detected.toLowerCase().contains("kindle") && UDID_.length() <= 1){
    		UDID_ = Settings.Secure.getString(getContentResolver(), 
    	            Settings.Secure.ANDROID_ID);
    	}
    	Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 555 : UDID = " + UDID_);
    	
    	Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 557 : device settings detected..");
    	// Each placeholder is replaced across the whole string in turn, so a value inserted
    	// earlier is also scanned by later calls; a model name containing FIRMWARE would itself be
    	// rewritten.
    	launchUrl = baseUrl.replace("LANG", languageCodes[IGPFreemiumActivity.language]);
    	launchUrl = launchUrl.replace("GAME_CODE", gameCode);
    	launchUrl = launchUrl.replace("COUNTRY_DETECTED", country_detected);
    	launchUrl = launchUrl.replace("UDIDPHONE", UDID_);
    	launchUrl = launchUrl.replace("DEVICE", device_detected);
    	launchUrl = launchUrl.replace("FIRMWARE", firmaware_detected);
    	launchUrl = launchUrl.replace("VERSION", "0.0.3");
    	// Removes spaces from every substituted value, e.g. a model Galaxy Tab becomes GalaxyTab
    	// in the d parameter.
    	launchUrl = launchUrl.replaceAll(" ", "");
    	Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 579 : +++++++++++++++++ K_LINK_IGP = " + launchUrl);
    	Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 580 : +++++++++++++++++ Encrypting query parameters......");
    	// The template has one '?', so index 1 is the whole query; only that part is encrypted and
    	// sent as data with enc=1. A '?' inside a substituted value would split the string again
    	// and drop everything after it.
    	String baseEncrypted[] = launchUrl.split("[?]");
    	launchUrl = baseEncrypted[0] + "?data=" + QueryCrypto.encrypt(baseEncrypted[1]) + "&enc=1";
    	
    	Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 583 : +++++++++++++++++ K_LINK_IGP encrypted: " + launchUrl);
    	
    	// Re-reads the display size after requesting the orientation, overwriting the values
    	// onCreate measured.
    	if (isPortrait)
    	{
           	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
           	screenHeight = display.getHeight();
           	screenWidth = display.getWidth();
    	}
        else
        {
           	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
           	screenHeight = display.getHeight();
           	screenWidth = display.getWidth();
        }
    	
    	// Reduces usable height by 48 pixels on API 11 and 12, or by 20 on kindle devices; the
    	// checks are exclusive, so a kindle on API 11 or 12 loses only 48.
    	if(Build.VERSION.SDK_INT == 11 || Build.VERSION.SDK_INT == 12)
    		screenHeight -= 48;
    	else if(device_detected.toLowerCase().contains("kindle"))
    		screenHeight -= 20;
    	
    	/**************************************RESIZE************************************/
    	boolean isTablet = false;
    	
    	// A user agent without the word mobile counts as a tablet, which changes the size limits
    	// below.
    	String userAgentString = webView.getSettings().getUserAgentString();
    	if(!userAgentString.toLowerCase().contains("mobile")){
    		isTablet = true;
    	}
    	Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 606 : isTablet = " + isTablet);
    	Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 607 : isPortrait = " + isPortrait);
    	int WIN_W = 0, WIN_H = 0;
    	int SCR_H = screenHeight, SCR_W = screenWidth;
    	int MAX_W = 0, MAX_H = 0;
		// 912 by 598 is the window's base size, swapped for portrait; every inset and button size
		// below is given in this base and multiplied by scale.
		if(isPortrait){
			WIN_W = 598;
			WIN_H = 912;
		}
		else{
			WIN_W = 912;
			WIN_H = 598;
		}
		float initialScaleWidth = (float)screenWidth/(float)WIN_W;
		float initialScaleheight = (float)screenHeight/(float)WIN_H;
		float scale = 0.0f;
		
		float scaled = 0.0f;
		int CURRENT_W = 0, CURRENT_H = 0;
		// Phones keep a total margin of 30 base pixels, scaled to the screen. For example,
		// landscape 800x480 gives 800/912 ≈ 0.877, so MAX_W = 800 - 26 = 774, and 480/598 ≈ 0.803,
		// so MAX_H = 480 - 24 = 456.
		MAX_W = SCR_W - (int)(initialScaleWidth*30f);
		MAX_H = SCR_H - (int)(initialScaleheight*30f);
		if(isTablet){
			// On tablets the limits become 67% of the screen but never less than the base size, so
			// the loop grows the window to about its base size or more.
			MAX_W = ((int)(SCR_W*0.67) > WIN_W) ? (int)(SCR_W*0.67) : WIN_W;
			MAX_H= ((int)(SCR_H*0.67) > WIN_H) ? (int)(SCR_H*0.67) : WIN_H;
			// grow the window in 1% steps while the next step still fits
			while((scaled + 0.01f)*WIN_W <= MAX_W && (scaled + 0.01f)*WIN_H <= MAX_H){					
				scaled += 0.01f;
				CURRENT_W = (int)(WIN_W * scaled);
				CURRENT_H = (int)(WIN_H * scaled);
				scale = scaled;
			}
		}
		else{
			// Continuing the 800x480 example: 0.77*598 = 460 exceeds 456 while 0.76*598 = 454
			// fits, so scale ends near 0.76 and the window is 693x454. If not even 0.01 fits,
			// scale and the window size stay 0.
			while((scaled + 0.01f)*WIN_W <= MAX_W && (scaled + 0.01f)*WIN_H <= MAX_H){
				scaled += 0.01f;
				CURRENT_W = (int)(WIN_W * scaled);
				CURRENT_H = (int)(WIN_H * scaled);
				scale = scaled;
			}
		}			
		// CURRENT_W and CURRENT_H were truncated to ints inside the loop, so the window can be a
		// pixel smaller than the base size times scale.
		WIN_W = CURRENT_W;
		WIN_H = CURRENT_H;
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 639 : SCR_W = " + SCR_W + "; SCR_H = " + SCR_H);
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 640 : WIN_W = " + WIN_W + "; WIN_H = " + WIN_H);
		Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 641 : scale = " + scale);
		windowLayout.setBackgroundResource(windowBackgrounds[IGPFreemiumActivity.language]);
		RelativeLayout.LayoutParams windowParams = new RelativeLayout.LayoutParams(WIN_W, WIN_H);
		windowParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// windowLayout gets the scaled size and is centered in rootLayout, which is the whole
		// content view.
		rootLayout.addView(windowLayout, windowParams);                                   
		
		RelativeLayout.LayoutParams webViewParams;
		if(!isPortrait)
		{
			// The WebView is inset 24 base pixels left and right, 93 at the top and 19 at the
			// bottom, in both orientations, and the same amounts are applied again as its padding;
			// at scale 0.76 it measures 693-36 by 454-85, i.e. 657x369.
			webViewParams = new RelativeLayout.LayoutParams(WIN_W - (int)(scale*48f), WIN_H - (int)(scale*112f));
			webViewParams.setMargins((int)(scale*24f), (int)(scale*93f), (int)(scale*24f), (int)(scale*19f));
			webView.setPadding((int)(scale*24f), (int)(scale*93f), (int)(scale*24f), (int)(scale*19f));
		}
		else
		{
			webViewParams = new RelativeLayout.LayoutParams(WIN_W - (int)(scale*48f), WIN_H - (int)(scale*112f));
			webViewParams.setMargins((int)(scale*24f), (int)(scale*93f), (int)(scale*24f), (int)(scale*19f));
			webView.setPadding((int)(scale*24f), (int)(scale*93f), (int)(scale*24f), (int)(scale*19f));
		}
		webViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		webViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		windowLayout.addView(webView, webViewParams);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setImageResource(R.drawable.close_but);
		closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
		closeButton.setPadding(0, 0, 0, 0);
		closeButton.setId(9876);
		// Touch handling is delegated to ImageButtonTouchListener, constructed with this activity.
		closeButton.setOnTouchListener(new ImageButtonTouchListener(this));
		RelativeLayout.LayoutParams close_params;
		if(!isPortrait)
		{
			// Size and offsets from the top-right corner differ per orientation but use the same
			// scale; e.g. 74x66 base becomes 56x50 at scale 0.76.
			close_params = new RelativeLayout.LayoutParams((int)(scale*74f), (int)(scale*66f));
			close_params.setMargins(0, (int)(scale*15f), (int)(scale*13f), 0);
		}
		else
		{
			close_params = new RelativeLayout.LayoutParams((int)(scale*69f), (int)(scale*62f));
			close_params.setMargins(0, (int)(scale*17f), (int)(scale*8f), 0);
		}
		close_params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		close_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		windowLayout.addView(closeButton, close_params);

        // Loading comes last, after every view is attached, and uses the encrypted URL.
        webView.loadUrl(launchUrl);
    }
	
	public final void closeIgp() 
	{
		try {
			// Cleared before finish so that the onPause that follows finishing does not call
			// closeIgp again; any exception from finish is swallowed.
			active = false;
			finish();
		} catch (Exception e) {}
	}
	
	/**
	 * Walks the tree depth first, detaching drawable callbacks and clearing background and image
	 * resources. Each step has its own try, so one failure does not stop the rest.
	 */
	private void recycleViews(View v)
	{
		if(v.getBackground() != null)
		{
			try {
				v.getBackground().setCallback(null);
				v.setBackgroundResource(0);
			} catch (Exception e) {e.printStackTrace();}
		}
		if(v instanceof ImageButton)
		{
			try {
				if(((ImageButton)v).getDrawable() != null)
				{
					((ImageButton)v).getDrawable().setCallback(null);
					((ImageButton)v).setImageResource(0);
				}
			} catch (Exception e) {e.printStackTrace();}			
		}
		if(v instanceof ViewGroup)
		{
			for(int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
			{
				// Children are visited before removeAllViews, because after removal they are no
				// longer reachable through the group.
				recycleViews(((ViewGroup)v).getChildAt(i));
			}
			
			try {
				((ViewGroup)v).removeAllViews();
			} catch (Exception e) {e.printStackTrace();}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Without a context from ActivityHolder, no views are built and the activity finishes at
		// once without reaching startIgp.
		if(ActivityHolder.getContext() != null)
		{
			display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			
			Intent intent = getIntent();
			int tempLanguage = 0;
	
			// When an instance is already active, the intent is ignored and the static language,
			// isPortrait and gameCode stay as they are.
			if(active) {
				tempLanguage = IGPFreemiumActivity.language;
			}
			else {
			
				if(intent.getExtras() != null) 
				{
					// An absent language key reads as 0.
					tempLanguage = intent.getExtras().getInt("language");
					
					if(tempLanguage < 0 || tempLanguage >= languageCodes.length)
					{
						tempLanguage = 0;
					}
					
					isPortrait = intent.getExtras().getBoolean("isPortrait");
	
					// A missing gamecode extra falls back to GF2H and replaces the static default.
					gameCode = intent.getExtras().getString("gamecode");
					if(gameCode == null)
						gameCode = "GF2H";
					
					Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 261 : ++++++++++++++++ getExtras():");
					Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 262 : ++++++++++++++++ isPortrait: " + isPortrait);
					Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 263 : ++++++++++++++++ lang: " + tempLanguage);
					
					if(isPortrait) 
					{	   				
				    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				    	screenHeight = display.getHeight();
				    	screenWidth = display.getWidth();
					}
					else
					{				
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						screenHeight = display.getHeight();
						screenWidth = display.getWidth();
					}
				} 
				else 
				{
					Log.d("IGP_FREEMIUM", "data/USE_IGP_FREEMIUM/src_callback_functions\\IGPFreemiumActivity.java: 280 : ++++++++++++++++ no extras bundle on intent");
					
					// Without extras, the last static language is kept and landscape is forced.
					tempLanguage = IGPFreemiumActivity.language;
					isPortrait = false;
					
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			    	screenHeight = display.getHeight();
			    	screenWidth = display.getWidth();
				}
			}
			
			rootLayout = new RelativeLayout(this);
			webView = new WebView(this);
			windowLayout = new RelativeLayout(this);
			closeButton = new ImageButton(this);
			
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAppCacheEnabled(false);
			webView.getSettings().setSupportZoom(false);
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			webView.getSettings().setLightTouchEnabled(true);
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

			// Requests software layer rendering through reflection on API 16 and later; if WebView
			// does not declare setLayerType itself or the call fails, a message is printed and the
			// default layer type stays.
			if(Build.VERSION.SDK_INT >= 16)
			{
				try {
					Class[] parameterTypes = new Class[2];
					parameterTypes[0] = Integer.TYPE;
					parameterTypes[1] = Paint.class;
	
					Method my_method = WebView.class.getDeclaredMethod("setLayerType", 
		    	        parameterTypes);
	
					if (!my_method.isAccessible()) {
						my_method.setAccessible(true);
					}
	
					Object[] myParammeters = new Object[2];
					myParammeters[0] = View.LAYER_TYPE_SOFTWARE;
					myParammeters[1] = null;
	
					my_method.invoke(webView, myParammeters);
				} 
				catch (Exception e) 
				{
					System.out.println("ERROR: IGPFreemium View.LAYER_TYPE_SOFTWARE");
				}
			}
			
			webView.setWebViewClient(new IgpWebViewClient(this));
			webView.setWebChromeClient(new WebConsoleClient(this));
			
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
	        webView.setHorizontalScrollBarEnabled(false);
	        webView.setBackgroundColor(Color.TRANSPARENT);
	        
			setContentView(rootLayout);
			
			// Checked again because the active branch takes the static language unvalidated, and
			// startIgp indexes arrays with it.
			if(tempLanguage < 0 || tempLanguage >= languageCodes.length)
				tempLanguage = 0;
	    	active = true;
	        startIgp(tempLanguage, gameCode);
		}
		else
		{
			closeIgp();
		}
    }
	
	@Override
	protected void onDestroy() {
		
		// rootLayout is null when onCreate finished without building views, so recycling is
		// skipped then.
		if(rootLayout != null) recycleViews(rootLayout);
		System.gc();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			// Tracking the Menu down event is what lets onKeyLongPress be delivered for it; other
			// keys return false and get default handling.
			event.startTracking();
			return true;
		}
		return false;
		
	}
	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		
		// Returns false for Menu, so its long press is not consumed, and true for any other key.
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			return false;
		}
		else
			return true;
		
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
    	// Back acts on key up: it steps back in the page history while canGoBack is true and
    	// closes otherwise; every other key up is consumed by returning true.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (canGoBack) {
                webView.goBack();
            } else {
            	closeIgp();
            }
            return false;
        }
    	return true;
    }
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Leaving the screen for any reason ends the promotion, since an active instance closes
		// itself on pause.
		if(active) closeIgp();	
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()  
	{
		super.onStop();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}
}
