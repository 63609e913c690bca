package com.ixlalor.mobile.android.sharebox.model.bean;

/**
 * The offer the account has subscribed to.
 */
public class Product {

    public int sizeInGb;
}
