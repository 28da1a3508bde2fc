/*
 * Shared constants for the server endpoint, push broadcast actions and integer OS codes, plus
 * helpers to broadcast a message and read the device id.
 */
package com.welnora.apps.games.appvn.appstorevn.util;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.io.Serializable;

public class CommonUtils implements Serializable{ 

	private static final long serialVersionUID = 1L;
	/**
	 * RetrofitHelper appends ":" and PORT to this to form the REST endpoint.
	 */
	public static final String HOST = "http://appstore.example";
	public static final String PORT = "8081";
    // label to display gcm messages
    public static final String EXTRA_MESSAGE = "message";

    // Issue the GCM Receiver
    public static final String DISPLAY_MESSAGE_ACTION = "com.welnora.apps.games.appvn.appstorevn.DISPLAY_MESSAGE";
    public static final String GCM_RECEIVED_ACTION = "GCM_RECEIVED_ACTION";
    // Project Number On Android Console Management
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    
    static final String TAG = "GCMDemo";
    
    public static final String TOKEN_GCM = "TOKEN_GCM";
    
    /**
     * Integer codes for the two operating systems, 0 and 1.
     */
    public static int ANDROID_OS = 0;
    public static int I_OS = 1;

    /**
     * Sends a broadcast with DISPLAY_MESSAGE_ACTION and the text under EXTRA_MESSAGE; only
     * receivers registered for that action get it.
     */
    public static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
    
    /**
     * Returns TelephonyManager.getDeviceId, which needs the READ_PHONE_STATE permission and can be
     * null on devices without telephony.
     */
    public static String getImei(Context ctx) {
    	TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }
}
