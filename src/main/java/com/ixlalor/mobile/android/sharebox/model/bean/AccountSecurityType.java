package com.ixlalor.mobile.android.sharebox.model.bean;

/**
 * How the account's secure space is protected, as the server sends it with the Config. The app
 * reads none of its values yet; an unknown value reads as null.
 */
public enum AccountSecurityType {
}
