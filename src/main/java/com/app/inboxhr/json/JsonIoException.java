package com.app.inboxhr.json;

import java.io.IOException;

/**
 * Exception for errors while handling JSON input or output.
 */
public final class JsonIoException extends IOException {


    /**
     * Construct an exception with the specified detail message.
     */
    public JsonIoException(String detailMessage) {
        // As an IOException, this is caught alongside other stream failures.
        super(detailMessage);
    }
}
