package com.welromex.dbs.mobile.data.audio

/**
 * Log tag shared by announcement code in this file.
 */
private const val TAG = "AnnouncementService"
