package com.dalrotia.mp;

import android.content.Context;

/** The user id that the server gave this phone, kept in private preferences. */
public class User {

	private static final String PREFS = "mp_user";
	private static final String KEY_USER_ID = "userid";

	public String getUserId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_USER_ID, null);
	}

	public void setUserId(Context context, String userId) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_USER_ID, userId).commit();
	}
}
