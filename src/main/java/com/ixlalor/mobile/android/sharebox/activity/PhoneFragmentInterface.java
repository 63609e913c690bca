package com.ixlalor.mobile.android.sharebox.activity;

/**
 * Marks the fragments laid out for phones.
 */
public interface PhoneFragmentInterface {
}
