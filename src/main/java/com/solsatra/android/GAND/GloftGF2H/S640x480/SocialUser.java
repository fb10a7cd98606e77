/*
 * Declares a final, concrete subclass of GraphUser adding no behaviour.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

import com.solsatra.android2d.socialnetwork.GraphUser;

public final class SocialUser extends GraphUser {
   public SocialUser() {
   }
}
