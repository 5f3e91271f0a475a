package com.json.lib;

import com.google.gson.Gson;

/**
 * Stand-in for the app's JSON library, which no registry serves: parsing is handed on to Gson.
 */
public class Json {
    public static <T> T parse(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }
}
