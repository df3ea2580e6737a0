// Stand-in for the Facebook SDK: no real sign-in service can be reached here; see README.
package com.facebook;

public interface FacebookCallback<T> {

    void onSuccess(T result);

    void onCancel();

    void onError(FacebookException error);
}
