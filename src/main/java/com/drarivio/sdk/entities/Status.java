package com.drarivio.sdk.entities;

/**
 * The status the server answers with when a request fails.
 */
public class Status {
    public enum StatusType {
        SUCCESS,
        INVALID_API_KEY,
        INVALID_USER,
        INVALID_TOKEN,
        USER_ALREADY_EXISTS,
        NOT_FOUND,
        NO_LOCATION_FOUND,
        INSUFFICIENT_POINTS,
        ALREADY_REDEEMED,
        INVALID_REQUEST,
        UNKNOWN
    }

    /**
     * The kind of status
     */
    private StatusType statusType;
    /**
     * A message describing the status
     */
    private String message;

    public StatusType getStatusType() {
        return statusType != null ? statusType : StatusType.UNKNOWN;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "Status{statusType=" + statusType + ", message='" + message + "'}";
    }
}
