package com.ixlalor.mobile.android.sharebox.activity.browser;

import com.ixlalor.mobile.android.sharebox.activity.ext.BaseShareboxActivity;

/**
 * Picks photos and videos of this device to upload; its screen comes with the uploads.
 */
public class BrowserMediaActivity extends BaseShareboxActivity {
}
