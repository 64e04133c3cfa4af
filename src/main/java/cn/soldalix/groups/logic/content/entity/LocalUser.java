package cn.soldalix.groups.logic.content.entity;

import android.content.Context;

import cn.soldalix.groups.logic.content.ContentQueries;

/** The signed-in user as stored on the device (User table). */
public final class LocalUser {

    private LocalUser() {
    }

    /** The user's avatar, or null when the user is not stored. */
    public static String getAvatar(Context context, String userId) {
        ContentQueries.UserProfile profile = ContentQueries.UserProfile.findByUserId(context, userId);
        return profile == null ? null : profile.getAvatar();
    }
}
