package com.app.inboxhr;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Turns the models and the cached lists into JSON and back, field by field, for the local caches.
 * Hands the work on to Gson.
 */
public class JsonMapper {

    private final Gson gson = new Gson();

    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
