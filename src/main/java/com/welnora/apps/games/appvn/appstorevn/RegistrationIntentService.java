/*
 * Handles registration for push messages on a background thread. It first checks that the device
 * supports GCM, then requests a registration id if none exists. An id that already exists is sent
 * to the server and saved in PushPreference when the server returns 1.
 */
package com.welnora.apps.games.appvn.appstorevn;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.welnora.apps.games.appvn.appstorevn.retrofit.RetrofitHelper;
import com.welnora.apps.games.appvn.appstorevn.util.CommonUtils;
import com.welnora.apps.games.appvn.appstorevn.util.PushPreference;
import com.google.android.gcm.GCMRegistrar;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationIntentService extends IntentService {
	private static final String TAG = "RegistrationIntentService";
	public RegistrationIntentService() {
		super(TAG);
		Log.i(TAG, "Start service |==============>> " );
	}
	
	@Override
    protected void onHandleIntent(Intent intent) {
        // A string literal is interned, so every instance locks the same object and these
        // registration steps run one at a time.
        synchronized ("RegistrationIntentService") {
        	GCMRegistrar.checkDevice(this);
        	String gcmToken = GCMRegistrar.getRegistrationId(this);
         	// When no id exists yet, register only starts the request. gcmToken stays empty, so
         	// nothing reaches the server on this pass, and the new id arrives later through a
         	// GCMBaseIntentService's onRegistered.
         	if(gcmToken.equals("")) {
         		GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
         	}
        	Log.i(TAG, "GCM Registration Token: " + gcmToken);
         	if (gcmToken != null && !gcmToken.equals("")) {
				updateGoogleToken(gcmToken);
			} 
        }
    }
	private void updateGoogleToken(final String regId) {
		Log.i(TAG, "Start sending to server " + regId );
		RetrofitHelper.getRemoteService().registerPush(
				CommonUtils.getImei(this),
				CommonUtils.ANDROID_OS,
				regId,
				new Callback<Integer>() {

					@Override
					public void failure(RetrofitError error) {
						Log.e(TAG, error.toString());
					}

					@Override
					public void success(Integer result, Response response) {

						if (result.intValue() == 1) {
							System.out.println("Save token to server successfully");
							PushPreference.putRegId(regId, RegistrationIntentService.this);
						}
					}
				});
	}
}
