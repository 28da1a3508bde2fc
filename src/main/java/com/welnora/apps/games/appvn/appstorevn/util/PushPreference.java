/*
 * Keeps the push registration id in a private SharedPreferences file named by
 * NEWS_ADS_PREFERENCES; reads fall back to an empty string when a key has never been stored.
 */
package com.welnora.apps.games.appvn.appstorevn.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;

public class PushPreference implements Serializable{

	private static final long serialVersionUID = 1L;
	public static final String NEWS_ADS_PREFERENCES = "adv_pref";
	public static final String ADV_REG_ID = "ADV_REG_ID";
	
	public static String getRegId(Context ctx) {
		return getStringValue(ADV_REG_ID, ctx);
	}
	public static void putRegId(String value, Context ctx) {
		putStringValue(ADV_REG_ID, value, ctx);
	}
 
	public static String getStringValue(String key, Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(NEWS_ADS_PREFERENCES, Context.MODE_PRIVATE);
		// A missing key gives "", never null.
		return pref.getString(key, "");
	}

	public static void putStringValue(String key, String s, Context ctx) {

		SharedPreferences pref = ctx.getSharedPreferences(NEWS_ADS_PREFERENCES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, s);
		// commit writes synchronously before returning, so a value stored here can be read back
		// straight away.
		editor.commit();
	}
}
