/*
 * Declares an empty final subclass of GraphUser, adding no members.
 */
package com.solsatra.android.GAND.GloftGF2H.S480x320;

import com.solsatra.android2d.socialnetwork.GraphUser;

public final class SocialGraphUser extends GraphUser {
}
