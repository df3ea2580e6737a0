package com.drarivio.sdk.services;

import com.drarivio.sdk.entities.Status;

/**
 * An error answer from the server: its HTTP code and the {@link Status} it carried.
 */
public class StatusCodeException extends Exception {
    private final int statusCode;
    private final Status status;

    public StatusCodeException(int statusCode, Status status) {
        super(status != null && status.getMessage() != null ? status.getMessage() : "HTTP " + statusCode);
        this.statusCode = statusCode;
        this.status = status;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Status getStatus() {
        return status;
    }
}
