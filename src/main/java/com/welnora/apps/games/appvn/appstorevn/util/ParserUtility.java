/*
 * Converts data to a requested type through one shared Gson. A String is parsed as JSON, and any
 * other object is first serialized to JSON and then read back as the target type, for example a
 * map into a model class.
 */
package com.welnora.apps.games.appvn.appstorevn.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;

public class ParserUtility {
    /**
     * HTML escaping is off, so characters such as < and = appear literally in the JSON.
     */
    public static final Gson gsonMain = new GsonBuilder().disableHtmlEscaping().create();

    @SuppressWarnings("unchecked")
    public static <T> T parseData(Object data, Type classz) {
        T result = null;
        if (data instanceof String) {
            result = gsonMain.fromJson((String) data, classz);
        } else {
            // Null data becomes "null", which parses back to a null result.
            String tempJson = gsonMain.toJson(data);
            result = gsonMain.fromJson(tempJson, classz);
        }
        return result;
    }
}
