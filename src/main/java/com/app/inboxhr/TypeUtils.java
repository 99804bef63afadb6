package com.app.inboxhr;

import java.lang.reflect.Type;

/**
 * The type helpers that reflect.TypeToken needs, handed on to Gson's public TypeToken.
 */
public final class TypeUtils {

    private TypeUtils() {
    }

    public static Type canonicalize(Type type) {
        return com.google.gson.reflect.TypeToken.get(type).getType();
    }

    public static Class<?> getRawType(Type type) {
        return com.google.gson.reflect.TypeToken.get(type).getRawType();
    }

    public static boolean equal(Type a, Type b) {
        return com.google.gson.reflect.TypeToken.get(a).equals(com.google.gson.reflect.TypeToken.get(b));
    }

    public static String typeToString(Type type) {
        return com.google.gson.reflect.TypeToken.get(type).toString();
    }
}
