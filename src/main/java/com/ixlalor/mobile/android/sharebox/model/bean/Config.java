/*
 * Holds account settings and quotas in plain public fields: user identity, the root item and its
 * id, storage and bin space, bin flags, security type, file size limits and the product.
 */
package com.ixlalor.mobile.android.sharebox.model.bean;

public class Config {

    public String userName;
    public String userFirstName;
    public String userLastName;
    public String userMail;
    public long userId;
    public Item rootItem;
    public int rootItemId;
    public long maxSpace;
    public long usedSpace;
    public long binSpace = 0;
    public boolean binAlreadyUsed;
    public boolean useBin;
    public boolean isPassphraseSet;
    public boolean paidAccount;
    public boolean paymentRequired;
    public AccountSecurityType securityType;
    public FileSizeLimits fileSizeLimits;
    public Product product;

    /**
     * Returns the product's size in gigabytes, or 0 when no product is set.
     */
    public int secureSizeInGb() {
        return product != null ? product.sizeInGb : 0;
    }

}
