/*
 * Reads two existing app databases without creating or changing their schema. One maps a given set
 * of server IDs to local document IDs; the other finds the active user's ID. Each public method
 * opens its database through a private helper whose initDB must succeed before getDB is used, runs
 * one query, and closes the helper once the database has opened. If the database cannot be opened
 * or the query fails, the result is an empty set or null rather than an exception.
 */
package com.renreria.mate.cloud.zushi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

public class MigrationHelper {

    private static final String TAG = "MigrationHelper";

    private static final boolean DEBUG = false;

    private static final String TABLE_DOCUMENT_BASE = "document_base";
    private static final String COLUMN_LOCAL_ID = "local_id";
    private static final String COLUMN_SERVER_ID = "server_id";

    public static final String TABLE_USER = "user";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_ACTIVE_USER = "is_active_user";


    /**
     * Scans every row of document_base and keeps the local_id of each row whose server_id is in
     * ids. With ids {7} and rows (1,7) and (2,9), the result is {1}. An empty set comes back when
     * the database cannot be opened, the query throws, or nothing matches.
     */
    public static Set<Long> getMigratedLocalIDs(Context context, Set<Long> ids) {
        Set<Long> migratedLocalIDs = new HashSet<>();
        InkSpaceSyncDBHelper dbHelper = new InkSpaceSyncDBHelper(context);
        boolean isOpen = dbHelper.initDB();
        if (!isOpen) return migratedLocalIDs;

        Cursor documents = null;
        try {
            SQLiteDatabase db = dbHelper.getDB();
            String columns[] = {COLUMN_LOCAL_ID, COLUMN_SERVER_ID};
            documents = db.query(TABLE_DOCUMENT_BASE, columns, null, null, null, null, null);
        } catch (SQLiteException ignored) {
        }

        if (documents != null) {
            if (documents.moveToFirst()) {
                do {
                    long localID = documents.getLong(documents.getColumnIndex(COLUMN_LOCAL_ID));
                    long serverID = documents.getLong(documents.getColumnIndex(COLUMN_SERVER_ID));
                    if (ids.contains(serverID)) {
                        migratedLocalIDs.add(localID);
                    }
                } while (documents.moveToNext());
            }
            documents.close();
        }
        dbHelper.close();
        return migratedLocalIDs;
    }


    /**
     * Returns user_id from the rows whose is_active_user is positive, taking the one with the
     * smallest such value because of the ascending order. With values 3 and 1, the row with 1
     * wins. Null comes back when the database cannot be opened, the query fails or no row
     * qualifies.
     */
    public static String getLastLoggedInUserId(Context context) {
        InkSpaceDBHelper dbHelper = new InkSpaceDBHelper(context);
        boolean isOpen = dbHelper.initDB();
        if (!isOpen) return null;

        Cursor documents = null;
        try {
            SQLiteDatabase db = dbHelper.getDB();
            String columns[] = {COLUMN_USER_ID, COLUMN_ACTIVE_USER};
            String selection = COLUMN_ACTIVE_USER + " > 0";
            String orderBy = COLUMN_ACTIVE_USER + " ASC ";
            documents = db.query(TABLE_USER, columns, selection, null, null, null, orderBy);
        } catch (SQLiteException ignored) {
        }

        if (documents != null) {
            if (documents.moveToFirst()) {
                String userId = documents.getString(documents.getColumnIndex(COLUMN_USER_ID));
                documents.close();
                dbHelper.close();
                return userId;
            }
            documents.close();
        }
        dbHelper.close();
        return null;
    }


    /**
     * Opens inkspace_sync.db at version 1 with empty onCreate and onUpgrade, so a missing file
     * yields a database without document_base. The query then throws SQLiteException, which the
     * caller swallows.
     */
    private static class InkSpaceSyncDBHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "inkspace_sync.db";
        private static final String TAG = "InkSpaceSyncDBHelper";
        private static final int VERSION = 1;

        private SQLiteDatabase mDB;

        public InkSpaceSyncDBHelper(Context context) {
            super(context, DATABASE_NAME, null, VERSION);
        }

        private SQLiteDatabase getDB() {
            return mDB;
        }

        /**
         * Stores the readable database in mDB and returns true. Any exception while opening is
         * swallowed and reported as false, which leaves mDB null.
         */
        private boolean initDB() {
            boolean isOpen = false;
            try {
                mDB = getReadableDatabase();
                isOpen = true;
            } catch (Exception e) {
            }

            return isOpen;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Follows the same open-only pattern for inkspace.db, which holds the user table queried by
     * getLastLoggedInUserId.
     */
    static class InkSpaceDBHelper extends SQLiteOpenHelper {

        private static final String TAG = "InkSpaceDBHelper";

        private static final String DATABASE_NAME = "inkspace.db";
        private static final int VERSION = 1;

        public static final String TABLE_DOCUMENT_BASE = "document_base";
        public static final String COLUMN_LOCAL_ID = "local_id";
        public static final String COLUMN_SERVER_ID = "server_id";

        private SQLiteDatabase mDB;

        public InkSpaceDBHelper(Context context) {
            super(context, DATABASE_NAME, null, VERSION);
        }

        private SQLiteDatabase getDB() {
            return mDB;
        }

        private boolean initDB() {
            boolean isOpen = false;
            try {
                mDB = getReadableDatabase();
                isOpen = true;
            } catch (Exception e) {
            }

            return isOpen;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
