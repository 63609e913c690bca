/*
 * Collects stateless file helpers: classifying files by extension or by selection makeup, copying
 * streams and files, recursive delete and size, unique naming, MIME lookup, opening a file in
 * another app, SHA-1 hashing and a free-space check. Each method works only on its arguments and
 * the file system. The recursive operations walk subdirectories depth first, through
 * deleteDirectory for removal and through the directory overload of length for sizes.
 */
package com.ixlalor.mobile.android.sharebox.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.log.ShareBoxLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Utility class used to manage files.
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    public enum FileCollectionType {
        /** Only one directory is selected */
        ONE_DIR,
        /** Only files are selected */
        ONLY_FILES,
        /** Any other cases */
        OTHER;
    }

    /**
     * Lower-case suffixes that isThumbnailable checks against the lower-cased file name.
     */
    private static final String[] THUMBNAILABLE_EXTENSIONS = { ".jpg", ".jpeg", ".gif", ".avi", ".mpeg", ".png", ".mp4" };

    /**
     * Returns only the regular files directly inside dir, skipping subdirectories, in a new
     * mutable list.
     */
    public static List<File> listFirstLevelFiles(final File dir) {
        return new ArrayList<File>(Arrays.asList(dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile();
            }
        })));
    }

    /**
     * Matches the lower-cased name's suffix in a fixed order and returns the first matching
     * drawable, falling back to the unknown-type icon, e.g. "Report.DOCX" gives the text icon.
     */
    public static int getIconResourceByExtension(final String name) {
        final String lower = name.toLowerCase();
        if (lower.endsWith(".doc") || lower.endsWith(".docx")) {
            return R.drawable.ic_type_text;
        } else if (lower.endsWith(".xls") || lower.endsWith(".xlsx")) {
            return R.drawable.ic_type_excel;
        } else if (lower.endsWith(".ppt") || lower.endsWith(".pptx")) {
            return R.drawable.ic_type_ppt;
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif") || lower.endsWith(".ai")
                || lower.endsWith(".png")) {
            return R.drawable.ic_type_img;
        } else if (lower.endsWith(".pdf")) {
            return R.drawable.ic_type_pdf;
        } else if (lower.endsWith(".avi") || lower.endsWith(".mp4")) {
            return R.drawable.ic_type_video;
        }
        return R.drawable.ic_type_unknown;
    }

    public static boolean isThumbnailable(final File file) {
        final String lower = file.getName().toLowerCase();
        for (final String ext : THUMBNAILABLE_EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Simple Copy Stream implementation.
     * 
     * @param input
     * @param output
     * @return number of bytes copied
     * @throws IOException
     */
    public static int copy(final InputStream input, final OutputStream output) throws IOException {
        // Reads into an 8 KB buffer until read returns -1 and writes each chunk as it arrives,
        // counting the bytes; neither stream is closed here, so the caller keeps ownership of
        // both.
        int n;
        int total = 0;
        final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            total += n;
        }
        return total;
    }

    private static final int DEFAULT_BUFFER_SIZE = 1024 * 8;

    /**
     * Simple File copy implementation.
     * 
     * @param from
     *            source file
     * @param to
     *            destination file
     */
    public static void copy(final File from, final File to) throws IOException {
        FileInputStream ins = null;
        FileOutputStream fos = null;
        try {
            // Both streams are closed in finally even when opening the destination or copying
            // fails; an existing target is overwritten.
            ins = new FileInputStream(from);
            fos = new FileOutputStream(to);
            copy(ins, fos);
        } finally {
            IoUtils.closeSilently(ins);
            IoUtils.closeSilently(fos);
        }
    }

    public static void clearDirectory(final File targetDir) {
        // Removes everything inside targetDir but keeps the directory itself; a path that can't be
        // listed yields null, and then nothing happens.
        File[] files = targetDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            delete(file);
        }
    }

    /**
     * Exactly one directory and no files is ONE_DIR, at least one file and no directory is
     * ONLY_FILES, and anything else, including an empty set or two directories, is OTHER.
     */
    public static FileCollectionType getCollectionType(final Set<File> files) {
        int countDirs = 0;
        int countFiles = 0;
        for (final File file : files) {
            if (file.isDirectory()) {
                countDirs++;
            } else {
                countFiles++;
            }
        }
        if (countDirs == 1 && countFiles <= 0) {
            return FileCollectionType.ONE_DIR;
        } else if (countDirs == 0 && countFiles >= 1) {
            return FileCollectionType.ONLY_FILES;
        } else {
            return FileCollectionType.OTHER;
        }
    }

    public static String getFormattedDate(final Context context, final File file) {
        // Uses the file's last-modified time; a missing file reports 0, which formats as the
        // epoch.
        final Date date = new Date(file.lastModified());
        return FormatUtils.formatDate(context, date) + " " + FormatUtils.formatTime(context, date);
    }

    /**
     * Appends "(1)", "(2)" and so on to the whole path, after any extension, until a name is free
     * or maxRenaming tries are used up; e.g. with "a.jpg" and "a.jpg(1)" taken, the result is
     * "a.jpg(2)". When every try is taken, the last candidate is returned even though it exists.
     */
    public static File getUniqueFile(File file, final int maxRenaming) {
        final String fullPath = file.getPath();
        int index = 1;
        while (file.exists() && index <= maxRenaming) {
            file = new File(fullPath + "(" + index + ")");
            index++;
        }
        return file;
    }

    public static String getMimeType(final String url) {
        String type = null;
        // Takes everything after the last '.', or the whole string when there is none, and asks
        // MimeTypeMap; an unknown extension returns null.
        String extension = url.substring(url.lastIndexOf('.') + 1);
        if (extension != null) {
            extension = extension.toLowerCase();
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        ShareBoxLogger.d(TAG, "mimetype " + type + " for " + extension);
        return type;
    }

    /**
     * Files are deleted directly, while directories are first emptied recursively, since
     * File.delete only removes empty ones.
     */
    public static boolean delete(final File file) {
        if (file.isDirectory()) {
            return deleteDirectory(file);
        } else {
            return file.delete();
        }
    }

    /**
     * The result reflects only the final delete of this directory, so a child that couldn't be
     * removed shows up here as false because the directory is still not empty. A directory that
     * doesn't exist also returns false.
     */
    private static boolean deleteDirectory(final File directory) {
        if (directory.exists()) {
            final File[] files = directory.listFiles();
            if (null == files) {
                return directory.delete();
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (directory.delete());
    }

    /**
     * Sums file sizes in bytes recursively. A missing, empty or unlistable directory counts as 0,
     * and so does a plain file passed here, because listFiles returns null for it.
     */
    public static long length(final File directory) {
        if (directory.exists()) {
            final File[] files = directory.listFiles();
            if (files == null || files.length == 0) {
                return 0;
            }
            long length = 0;
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    length += length(files[i]);
                } else {
                    length += files[i].length();
                }
            }
            return length;
        }
        return 0;
    }

    /**
     * Regular files add their own length and directories go through the recursive overload above;
     * null or empty input gives 0.
     */
    public static long length(final List<File> files) {
        if (files == null || files.isEmpty()) {
            return 0;
        }
        long length = 0;
        for (final File file : files) {
            if (file.isDirectory()) {
                length += length(file);
            } else {
                length += file.length();
            }
        }
        return length;
    }

    /**
     * Returns false when no MIME type is known or when starting the activity throws, for instance
     * because no installed app handles the type.
     */
    public static boolean openWithDefault(final Context context, final File file) {
        try {
            final Intent openIntent = getOpenIntent(context, file);
            if (openIntent == null) {
                return false;
            }
            context.startActivity(openIntent);
            return true;
        } catch (Exception e) {
            ShareBoxLogger.i(context, "no application for " + file, e);
            return false;
        }
    }

    /**
     * Builds a VIEW intent on a content URI from FileProvider, with the MIME type taken from the
     * file's extension; read permission is granted so the receiving app can open that URI. Returns
     * null for an unknown extension.
     */
    public static Intent getOpenIntent(final Context context, final File file) {
        final Uri uri = FileProvider.getUriForFile(context, "com.example.cloudapp.FileProvider", file);
        final String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());

        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        if (mimeType == null) {
            return null;
        }

        final Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        openIntent.setDataAndType(uri, mimeType);
        return openIntent;
    }

    public static void touch(final File file) {
        try {
            // Creates an empty file when none exists; an existing file is left as it is, and its
            // timestamp isn't changed.
            file.createNewFile();
        } catch (IOException e) {
            ShareBoxLogger.i(TAG, "cannot touch " + file, e);
        }
    }

    /**
     * Feeds the whole file through a DigestInputStream one byte at a time over a buffered stream,
     * then returns the SHA-1 digest as Base64 without line breaks; a read error or a missing
     * algorithm gives null.
     */
    public static String sha1(final File file) {
        DigestInputStream din = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            din = new DigestInputStream(new BufferedInputStream(new FileInputStream(file)), md);

            // Read the entire stream even if the result is discarded
            while ((din.read()) != -1)
                ;

            byte[] digest = md.digest();
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            ShareBoxLogger.i(TAG, "cannot sha1 " + file, e);
        } catch (IOException e) {
            ShareBoxLogger.i(TAG, "cannot sha1 " + file, e);
        } finally {
            if (din != null) {
                try {
                    din.close();
                } catch (IOException ignore) {
                }
            }
        }
        return null;
    }

    public static long remainingLocalStorage() {
        StatFs stat;
        final File path = Environment.getDataDirectory();
        stat = new StatFs(path.getAbsolutePath());
        // Bytes free for apps on the data partition, as available blocks times block size, with
        // both values taken as longs.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}
