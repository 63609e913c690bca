package com.ixlalor.mobile.android.sharebox.model;

/**
 * Receives a value once it is ready.
 */
public interface ValueCallback<T> {

    void onCallBack(T value);
}
