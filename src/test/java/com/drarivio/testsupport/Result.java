package com.drarivio.testsupport;

import com.drarivio.sdk.services.Callback;

/**
 * A callback that keeps what an SDK call answered, for a test to await.
 */
public class Result<T> implements Callback<T> {
    public T value;
    public Throwable error;
    private boolean done;

    @Override
    public void onSuccess(T result) {
        value = result;
        done = true;
    }

    @Override
    public void onFailure(Throwable t) {
        error = t;
        done = true;
    }

    public Result<T> await() {
        AppTestCase.waitFor(() -> done);
        return this;
    }
}
