package com.welromex.dbs.mobile.data

import android.content.Context

/**
 * The signed-in session (tokens, device id, restaurant and staff member) plus the device's
 * one-time gates, in plain SharedPreferences. Every read goes to the preferences, so a value
 * written on one thread is seen by the next read on any other.
 */
class TokenStore(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences("welromex_session", Context.MODE_PRIVATE)

    /** Signed in as long as an access token is stored; an expired one is refreshed on 401. */
    val isSignedIn: Boolean get() = accessToken != null

    /**
     * None of these are cached, so a token saved by the authenticator is seen by the next read.
     */
    val accessToken: String? get() = prefs.getString(KEY_ACCESS_TOKEN, null)
    val refreshToken: String? get() = prefs.getString(KEY_REFRESH_TOKEN, null)
    val deviceId: String? get() = prefs.getString(KEY_DEVICE_ID, null)
    val restaurantName: String? get() = prefs.getString(KEY_RESTAURANT_NAME, null)
    val restaurantBranch: String? get() = prefs.getString(KEY_RESTAURANT_BRANCH, null)
    val userName: String? get() = prefs.getString(KEY_USER_NAME, null)
    val userEmail: String? get() = prefs.getString(KEY_USER_EMAIL, null)
    val userRole: String? get() = prefs.getString(KEY_USER_ROLE, null)

    /**
     * Epoch millis after which a stored session is dropped at start, or null for a session that
     * was remembered and never expires on its own.
     */
    val sessionExpiresAt: Long?
        get() = if (prefs.contains(KEY_EXPIRES_AT)) prefs.getLong(KEY_EXPIRES_AT, 0L) else null

    /**
     * saveSession never touches this gate, so a new login keeps it; only clear resets it.
     */
    val isDeviceRegistered: Boolean get() = prefs.getBoolean(KEY_DEVICE_REGISTERED, false)

    fun setDeviceRegistered(registered: Boolean) {
        prefs.edit().putBoolean(KEY_DEVICE_REGISTERED, registered).apply()
    }

    /**
     * Like the registration gate, this survives a new login and is dropped only by clear.
     */
    var hasSeenBackgroundReliabilityPrompt: Boolean
        get() = prefs.getBoolean(KEY_SEEN_RELIABILITY_PROMPT, false)
        set(value) {
            prefs.edit().putBoolean(KEY_SEEN_RELIABILITY_PROMPT, value).apply()
        }

    /**
     * Stores a fresh login. Without [rememberMe] the session lasts one shift
     * ([UNREMEMBERED_SESSION_MS]) and is dropped at the first start after that.
     */
    fun saveSession(
        accessToken: String,
        refreshToken: String,
        deviceId: String,
        restaurantId: String,
        restaurantName: String,
        restaurantBranch: String?,
        userEmail: String,
        userName: String,
        userRole: String,
        rememberMe: Boolean,
    ) {
        // All keys go into one editor and are applied together, so a reader sees either the whole
        // new session or none of it.
        val editor = prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putString(KEY_DEVICE_ID, deviceId)
            .putString(KEY_RESTAURANT_ID, restaurantId)
            .putString(KEY_RESTAURANT_NAME, restaurantName)
            .putString(KEY_RESTAURANT_BRANCH, restaurantBranch)
            .putString(KEY_USER_EMAIL, userEmail)
            .putString(KEY_USER_NAME, userName)
            .putString(KEY_USER_ROLE, userRole)
        // Removing the key matters: a remembered login must not keep the expiry of an earlier
        // unremembered one. Unremembered: now plus 43,200,000 ms.
        if (rememberMe) editor.remove(KEY_EXPIRES_AT)
        else editor.putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + UNREMEMBERED_SESSION_MS)
        editor.apply()
    }

    /** Replaces both tokens after a refresh; the rest of the session is kept. */
    fun saveTokens(accessToken: String, refreshToken: String) {
        // Device id, restaurant, user and expiry are left as they are.
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .apply()
    }

    /** Forgets everything stored here, the device gates included. */
    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_RESTAURANT_ID = "restaurant_id"
        const val KEY_RESTAURANT_NAME = "restaurant_name"
        const val KEY_RESTAURANT_BRANCH = "restaurant_branch"
        const val KEY_USER_EMAIL = "user_email"
        const val KEY_USER_NAME = "user_name"
        const val KEY_USER_ROLE = "user_role"
        const val KEY_EXPIRES_AT = "session_expires_at"
        const val KEY_DEVICE_REGISTERED = "device_registered"
        const val KEY_SEEN_RELIABILITY_PROMPT = "seen_background_reliability_prompt"

        /** One twelve-hour shift. */
        const val UNREMEMBERED_SESSION_MS = 12L * 60 * 60 * 1000
    }
}
