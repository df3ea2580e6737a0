package com.drarivio.sdk.services.exceptions;

/**
 * The device's position is not available: no permission, or no provider has a position.
 */
public class NoLocationException extends Exception {
    public NoLocationException(String message) {
        super(message);
    }
}
