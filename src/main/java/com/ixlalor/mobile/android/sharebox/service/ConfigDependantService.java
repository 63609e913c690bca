package com.ixlalor.mobile.android.sharebox.service;

import com.ixlalor.mobile.android.sharebox.model.bean.Config;

import java.io.File;

/**
 * What the account's Config allows: whether a file fits in the account's free space, and whether
 * its name is short enough for the server.
 */
public class ConfigDependantService {

    /** The longest file name the server keeps. */
    private static final int MAX_NAME_LENGTH = 255;

    private final PreferencesService preferencesService;

    public ConfigDependantService(final PreferencesService preferencesService) {
        this.preferencesService = preferencesService;
    }

    public boolean checkFileSize(final File file) {
        final Config config = preferencesService.getConfig();
        return config == null || file.length() <= config.maxSpace - config.usedSpace;
    }

    public boolean checkNameLength(final File file) {
        return file.getName().length() <= MAX_NAME_LENGTH;
    }
}
