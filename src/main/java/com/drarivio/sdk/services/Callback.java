package com.drarivio.sdk.services;

/**
 * Receives the result of an asynchronous SDK call, on the main thread.
 */
public interface Callback<T> {
    void onSuccess(T result);

    void onFailure(Throwable t);
}
