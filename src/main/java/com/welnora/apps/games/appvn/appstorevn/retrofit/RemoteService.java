/*
 * Retrofit interface with one form-encoded POST to the push registration path; the call returns at
 * once and the Integer result reaches the Callback later.
 */
package com.welnora.apps.games.appvn.appstorevn.retrofit;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface RemoteService {

	@FormUrlEncoded
	@POST("/adv/ws/push/register")
	void registerPush(@Field("imei") String imei, @Field("os") int deviceType, @Field("t") String pusherToken,
                      Callback<Integer> cb);
	
	
}
