/*
 * Carries a StatusCode and an optional detail; the shorter constructors supply
 * INTERNAL_SERVER_ERROR and a null detail, and the detail shows only in toString, never in
 * getMessage.
 */
package com.norvatia.ml.wrapper.exception;

/**
 * The one checked exception of the library. Without a status code it is an internal error.
 */
public class MLException extends Exception {

    private final StatusCode statusCode;
    private final String detail;

    public MLException(String message, Throwable cause) {
        this(StatusCode.INTERNAL_SERVER_ERROR, message, cause);
    }

    public MLException(StatusCode statusCode, String message, Throwable cause) {
        this(statusCode, message, null, cause);
    }

    public MLException(StatusCode statusCode, String message, String detail, Throwable cause) {
        super(message, cause);
        this.statusCode = statusCode;
        this.detail = detail;
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        // For message "x" and detail "y" this gives the class name followed by ": x (y)"; with no
        // detail it is the plain Throwable form.
        return detail == null ? super.toString() : super.toString() + " (" + detail + ")";
    }
}
