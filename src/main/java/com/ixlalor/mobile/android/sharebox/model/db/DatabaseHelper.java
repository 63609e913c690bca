/*
 * Opens the app's OrmLite SQLite database and keeps one DAO per bean type for callers. onCreate
 * makes a table for each class in TABLES. onUpgrade drops those same tables and then calls
 * onCreate, so any version change rebuilds the schema empty. The DAO getters create their DAO on
 * first use under the helper's lock and return that same object afterwards. SQL failures in any of
 * these paths are rethrown unchecked as IllegalStateException.
 */
package com.ixlalor.mobile.android.sharebox.model.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.InstantUploadFile;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;

import java.sql.SQLException;

/**
 * The app's SQLite database: tables item, album and instant_upload_file, made from the annotated beans.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "sharebox.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops every table along
     * with its rows.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * onCreate and onUpgrade both walk this array, so a bean added here is both created and
     * dropped.
     */
    private static final Class<?>[] TABLES = { Item.class, Album.class, InstantUploadFile.class };

    private Dao<Item, Integer> itemDAO;
    private Dao<Album, Integer> albumDAO;
    private Dao<InstantUploadFile, Integer> instantUploadFileDAO;

    public DatabaseHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase database, final ConnectionSource connectionSource) {
        try {
            for (final Class<?> table : TABLES) {
                // An existing table is left as it is, so running onCreate over a partly built
                // schema does not fail.
                TableUtils.createTableIfNotExists(connectionSource, table);
            }
        } catch (final SQLException e) {
            throw new IllegalStateException("cannot create tables", e);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final ConnectionSource connectionSource, final int oldVersion,
            final int newVersion) {
        try {
            for (final Class<?> table : TABLES) {
                // The true argument makes OrmLite ignore errors, so a missing table does not stop
                // the remaining ones from being dropped.
                TableUtils.dropTable(connectionSource, table, true);
            }
        } catch (final SQLException e) {
            throw new IllegalStateException("cannot drop tables", e);
        }
        onCreate(database, connectionSource);
    }

    /**
     * synchronized so that two threads asking at the same time share one DAO instead of each
     * creating its own.
     */
    public synchronized Dao<Item, Integer> getItemDAO() {
        if (itemDAO == null) {
            itemDAO = dao(Item.class);
        }
        return itemDAO;
    }

    public synchronized Dao<Album, Integer> getAlbumDAO() {
        if (albumDAO == null) {
            albumDAO = dao(Album.class);
        }
        return albumDAO;
    }

    public synchronized Dao<InstantUploadFile, Integer> getInstantUploadFileDAO() {
        if (instantUploadFileDAO == null) {
            instantUploadFileDAO = dao(InstantUploadFile.class);
        }
        return instantUploadFileDAO;
    }

    /**
     * Turns OrmLite's checked SQLException into an IllegalStateException that names the bean, so
     * the getters need no throws clause.
     */
    private <T> Dao<T, Integer> dao(final Class<T> clazz) {
        try {
            return getDao(clazz);
        } catch (final SQLException e) {
            throw new IllegalStateException("cannot get dao of " + clazz.getSimpleName(), e);
        }
    }
}
