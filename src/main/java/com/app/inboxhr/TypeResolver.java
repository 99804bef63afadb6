package com.app.inboxhr;

/**
 * Argument checks for reflect.TypeToken.
 */
public final class TypeResolver {

    private TypeResolver() {
    }

    public static <T> T checkNotNull(T object) {
        if (object == null)
            throw new NullPointerException();
        return object;
    }
}
