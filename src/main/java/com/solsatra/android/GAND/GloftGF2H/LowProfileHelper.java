/*
 * Puts an activity's window into low-profile system UI mode with a visibility listener attached,
 * and later detaches it and restores visible bars. The listener and the activity it was built for
 * are held statically. Repeated enable calls for the same activity reuse that listener, while a
 * different activity gets a new one.
 */
package com.solsatra.android.GAND.GloftGF2H;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;

public final class LowProfileHelper
{
        private static OnSystemUiVisibilityChangeListener listener = null;
        /** The activity the listener was built for. */
        private static Activity lastActivity = null;
 
        public static void enableLowProfile(Activity activity)
        {
            // Any exception from window access is swallowed, so callers never see a failure.
            try
            {
                // Below API level 11, both methods do nothing.
                if (Build.VERSION.SDK_INT >= 11)
                {
                    // Low profile dims the system bars.
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

                    // a new listener is created whenever the activity changes
                    if (listener == null || lastActivity != activity)
                    {
                            lastActivity = activity;
                            
                            Log.d("LowProfileListener", "data/USE_LOW_PROFILE_MENU/src_callback_functions\\LowProfileListener.java: 45 : Register Low Profile Listener");
                            
                            // The listener is bound to this activity.
                            listener = new SystemUiVisibilityListener(activity);
                    }

                    // Attached on every call, including when the existing listener is reused.
                    activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(listener);
                }
            }
            catch(Exception x)
            {
            }
        }
        
        public static void disableLowProfile(Activity activity)
        {
            if (Build.VERSION.SDK_INT >= 11)
            {
                try
                {
                    Log.d("LowProfileListener", "data/USE_LOW_PROFILE_MENU/src_callback_functions\\LowProfileListener.java: 79 : Unregister Low Profile Listener");
                    
                    // The listener is removed before visibility is restored, so it is not attached
                    // when the flags change.
                    activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
                    // Restores normal system bar visibility.
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
                catch(Exception x)
                {
                }
            }
        }
}
