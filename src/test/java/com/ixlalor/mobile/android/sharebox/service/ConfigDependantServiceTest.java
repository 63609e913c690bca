/*
 * Checks that ConfigDependantService's file-size check follows the Config held in
 * PreferencesService, and that its name-length check accepts 255 characters but not 256. The
 * service is built before any config is stored, so setting a config afterwards must still change
 * its answers.
 */
package com.ixlalor.mobile.android.sharebox.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.ixlalor.mobile.android.sharebox.model.bean.Config;
import com.ixlalor.mobile.android.sharebox.model.bean.FileSizeLimits;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ConfigDependantServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes `length` zero bytes into a new file in the rule's temporary folder, so
     * `file.length()` equals `length`. `newFile` throws if the same name is used twice in one
     * test.
     */
    private File fileOf(String name, int length) throws IOException {
        File file = folder.newFile(name);
        try ( FileOutputStream out = new FileOutputStream(file) ) {
            out.write(new byte[length]);
        }
        return file;
    }

    /** Files up to the account's limit pass; without a limit every size passes; names up to 255 pass. */
    @Test
    public void accountLimits() throws IOException {
        PreferencesService preferences = new PreferencesService(RuntimeEnvironment.getApplication());
        ConfigDependantService service = new ConfigDependantService(preferences);
        File small = fileOf("small", 10);
        File large = fileOf("large", 11);
        // No config has been stored yet, so an 11-byte file must pass.
        assertTrue(service.checkFileSize(large));

        Config config = new Config();
        config.fileSizeLimits = new FileSizeLimits();
        // With a limit of 10, the 10-byte file passes and the 11-byte one fails, so the bound is
        // inclusive.
        config.fileSizeLimits.maxFileSize = 10;
        preferences.setConfig(config);
        assertTrue(service.checkFileSize(small));
        assertFalse(service.checkFileSize(large));

        // `new char[255]` is filled with '\0', which `replace` turns into 255 'a' characters; the
        // next line does the same with 256.
        assertTrue(service.checkNameLength(new File(new String(new char[255]).replace('\0', 'a'))));
        assertFalse(service.checkNameLength(new File(new String(new char[256]).replace('\0', 'a'))));
    }
}
