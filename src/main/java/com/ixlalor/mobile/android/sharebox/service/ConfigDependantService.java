package com.ixlalor.mobile.android.sharebox.service;

import com.ixlalor.mobile.android.sharebox.model.bean.Config;

import java.io.File;

/**
 * Checks against the limits of the signed-in account, as its Config gives them.
 */
public class ConfigDependantService {

    /** Longest file name the server keeps. */
    static final int MAX_NAME_LENGTH = 255;

    private final PreferencesService preferencesService;

    public ConfigDependantService(PreferencesService preferencesService) {
        this.preferencesService = preferencesService;
    }

    /**
     * @return true when the account may hold a file of this size: no larger than its file size
     * limit, where it has one
     */
    public boolean checkFileSize(File file) {
        Config config = preferencesService.getConfig();
        if ( config == null || config.fileSizeLimits == null || config.fileSizeLimits.maxFileSize <= 0 ) {
            return true;
        }
        return file.length() <= config.fileSizeLimits.maxFileSize;
    }

    /**
     * @return true when the file's name is short enough for the server
     */
    public boolean checkNameLength(File file) {
        return file.getName().length() <= MAX_NAME_LENGTH;
    }
}
