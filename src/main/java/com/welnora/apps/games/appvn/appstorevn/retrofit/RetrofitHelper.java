/*
 * Builds one RestAdapter lazily on first use and caches the RemoteService proxy in a static field
 * for every later call.
 */
package com.welnora.apps.games.appvn.appstorevn.retrofit;

import com.welnora.apps.games.appvn.appstorevn.util.CommonUtils;

import retrofit.RestAdapter;

public class RetrofitHelper {

    private static RemoteService remoteServices;

    public static RemoteService getRemoteService() {
        if (remoteServices == null) {
            String endpoints = CommonUtils.HOST + ":" + CommonUtils.PORT;
            RestAdapter restAdapter = new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.NONE).setEndpoint(endpoints).build();
            remoteServices = restAdapter.create(RemoteService.class);
        }
        return remoteServices;
    }

}
