package com.app.inboxhr.json;

/**
 * Token kinds of a JSON stream.
 */
public enum JsonToken {


    /**
     * The opening of a JSON array.
     */
    BEGIN_ARRAY,

    /**
     * The closing of a JSON array.
     */
    END_ARRAY,

    /**
     * The opening of a JSON object.
     */
    BEGIN_OBJECT,

    /**
     * The closing of a JSON object.
     */
    END_OBJECT,

    /**
     * A JSON object property name.
     */
    NAME,

    /**
     * A string value.
     */
    STRING,

    /**
     * A number value.
     */
    NUMBER,

    /**
     * A boolean value.
     */
    BOOLEAN,

    /**
     * A {@code null} value.
     */
    NULL,

    /**
     * The end of the current JSON document.
     */
    END_DOCUMENT
}
