package com.ixlalor.mobile.android.sharebox.activity.browser;

import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;

/**
 * Picks files or a folder of this device to upload; its screen comes with the uploads.
 */
public class BrowserFileActivity extends BaseShareboxActivity {
}
