package com.norvatia.ml.wrapper.exception;

/**
 * Tells a caller's mistake (BAD_REQUEST) from a failure of the library or the services it uses.
 */
public enum StatusCode {
    BAD_REQUEST,
    INTERNAL_SERVER_ERROR
}
