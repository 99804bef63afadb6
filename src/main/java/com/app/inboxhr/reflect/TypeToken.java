/*
 * Captures a generic Java type at runtime, either from the type argument of an anonymous subclass
 * or from a given Type or Class, and stores its canonical form, raw class and hash. Equality and
 * the string form delegate to Gson's internal type helpers, so two tokens for the same
 * parameterized type are equal.
 */
package com.app.inboxhr.reflect;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.$Gson$Types;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class TypeToken<T> {

    final Type type;
    final Class<? super T> rawType;
    final int hash;

    protected TypeToken() {
        // For new TypeToken<List<String>>() {} the superclass is TypeToken<List<String>>, so type
        // is List<String> and rawType is List.
        this.type = resolveSuperclassArgument(getClass());
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(type);
        this.hash = type.hashCode();
    }

    TypeToken(Type type) {
        this.type = $Gson$Types.canonicalize($Gson$Preconditions.checkNotNull(type));
        this.rawType = (Class<? super T>) $Gson$Types.getRawType(this.type);
        this.hash = this.type.hashCode();
    }

    public static TypeToken<?> fromType(Type type) {
        return new TypeToken<>(type);
    }

    static Type resolveSuperclassArgument(Class<?> subclass) {
        Type superclass = subclass.getGenericSuperclass();
        // A subclass that extends TypeToken without a type argument has a plain Class superclass
        // and is rejected.
        if (superclass instanceof Class<?>)
            throw new RuntimeException("Missing type parameter.");

        return $Gson$Types.canonicalize(((ParameterizedType) superclass).getActualTypeArguments()[0]);
    }

    public static <T> TypeToken<T> fromClass(Class<T> clazz) {
        return new TypeToken<T>(clazz);
    }

    public final Class<? super T> getRawType() {
        return rawType;
    }

    public final Type getType() {
        return type;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof TypeToken
                && $Gson$Types.equals(type, ((TypeToken<?>) o).type);
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }

    @Override
    public final String toString() {
        return $Gson$Types.typeToString(type);
    }
}
