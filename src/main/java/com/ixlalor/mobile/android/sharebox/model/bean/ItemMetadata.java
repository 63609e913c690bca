package com.ixlalor.mobile.android.sharebox.model.bean;

import java.util.HashMap;

/**
 * Free metadata the server sends with an item ("properties"), kept in memory only.
 */
public class ItemMetadata extends HashMap<String, Object> {
}
