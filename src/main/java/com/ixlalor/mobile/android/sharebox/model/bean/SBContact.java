package com.ixlalor.mobile.android.sharebox.model.bean;

/**
 * A contact of the account, as the server's contact search returns it.
 */
public class SBContact {

    public String email;
    public String firstName;
    public String lastName;
}
