/*
 * Stores and loads note entities in a SQLite database through one shared manager that runs every
 * database operation on a single background thread. Callers get the manager from getInstance, then
 * call save or loadNotes. Each wraps its work in a Transaction subclass, gives it the writable
 * database and a Handler for the caller's looper, queues it, and blocks until the queue drains so
 * it can return the outcome directly. Transaction.run wraps the work in a SQLite transaction and
 * also reports the result to an optional listener. dispose queues the close behind pending work
 * and clears the singleton.
 */
package com.renreria.mate.migration.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renreria.mate.util.Holder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Singleton to deal with queries, transactions and other operations on this database.
 *
 */
public class SQLPersistenceManager {

    /**
     * Passed to SQLiteOpenHelper together with the version below; a stored version lower than 5
     * triggers NoteTableAdapter.onUpgrade, and a higher one reaches onDowngrade.
     */
    private static final String DATABASE_NAME = "notes.db";
    private static final int DATABASE_VERSION = 5;
    /**
     * Current version for first launch of the application.
     */
    private static final int DB_VERSION_LAUNCH = 5;

    private static final String TAG = "persistence";

    private static final boolean DEBUG = false;

    static int NO_ID = -1;

    /**
     * Shared manager; getInstance sets it and dispose resets it to null.
     */
    private static SQLPersistenceManager instance;

    private final SQLiteOpenHelper openHelper;

    /**
     * A single thread runs queued transactions one at a time in submission order, which
     * awaitPendingTransactions relies on.
     */
    private final ExecutorService persistenceExecutorService;

    /**
     * Opened lazily by getDatabase and handed to each transaction; null after dispose.
     */
    private SQLiteDatabase database;

    private SQLPersistenceManager(Context context) {
        persistenceExecutorService = Executors.newSingleThreadExecutor();

        openHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                NoteTableAdapter.onCreate(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                NoteTableAdapter.onUpgrade(db, oldVersion, newVersion);
            }

            @Override
            public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Only logs; no schema change is made here.
                Log.e(TAG, String.format("Unexpected database downgrade from version %s to version %s.", oldVersion, newVersion));
            }
        };
        // Opening here means schema creation or upgrade runs on the thread that first calls
        // getInstance, not on the executor.
        getDatabase();
    }

    /**
     * Retrieve the singleton instance to manage the persistence layer
     */
    public static SQLPersistenceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SQLPersistenceManager.class) {
                // Checked again inside the lock so two threads racing on first use build only one
                // manager.
                if (instance == null) {
                    instance = new SQLPersistenceManager(context);
                }
            }
        }
        return instance;
    }

    private SQLiteDatabase getDatabase() {
        if (database == null) {
            database = openHelper.getWritableDatabase();
        }
        return database;
    }

    /**
     * Close database. This method should be called when the application is closed.
     */
    public void dispose() {
        if (database != null) {
            // Captured locally because the field is cleared below, before the queued close task
            // gets to run.
            SQLiteDatabase closingDatabase = database;
            // Closing runs on the executor, after the transactions already queued.
            persistenceExecutorService.submit(() -> {
                closingDatabase.close();
                openHelper.close();
            });
            database = null;

            // shutdown still lets the already queued transactions and the close task finish; it
            // only refuses new submissions.
            persistenceExecutorService.shutdown();
            // The next getInstance builds a new manager with its own executor.
            instance = null;
        }
    }

    /**
     * Updates the row whose _id matches the note's id; if no row matches, nothing is written but
     * the result is still true. Returns false only if the transaction threw.
     */
    public boolean save(MBNoteEntity noteEntity, DatabaseTransactionListener<MBNoteEntity> listener) {
        Transaction<MBNoteEntity> transaction = new SaveNoteTransaction(listener, noteEntity);
        executeTransaction(transaction);
        // Blocking here makes the result readable. If save runs on the main thread, the listener
        // callback posted to the main looper fires only after save returns.
        awaitPendingTransactions();
        return transaction.isTransactionSuccessful();
    }

    public List<MBNoteEntity> loadNotes(DatabaseTransactionListener<List<MBNoteEntity>> listener) {
        Transaction<List<MBNoteEntity>> transaction = new LoadNotesTransaction(listener);
        executeTransaction(transaction);
        awaitPendingTransactions();
        // Returns null rather than a partial list when the query failed.
        return transaction.isTransactionSuccessful() ? transaction.getTransactionResult() : null;
    }

    /**
     * On a single-threaded executor an empty task completes only after every earlier task, so
     * waiting on it waits for them. Exceptions from the transactions stay in their own futures and
     * are not seen here. An interrupt ends the wait early and restores the interrupt flag.
     */
    private void awaitPendingTransactions() {
        try {
            persistenceExecutorService.submit(() -> { }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            Log.e(TAG, "Waiting for transactions failed", e);
        }
    }

    private void executeTransaction(Transaction<?> transaction) {
        transaction.setDatabase(getDatabase());

        Looper looper;
        // Callbacks go to the calling thread's looper when it has one, otherwise to the main
        // looper, so a background caller without a looper still gets its callback.
        transaction.setHandler(new Handler((looper = Looper.myLooper()) != null ? looper : Looper.getMainLooper()));

        persistenceExecutorService.submit(transaction);
    }

    private static class SaveNoteTransaction extends Transaction<MBNoteEntity> {

        private final MBNoteEntity note;

        SaveNoteTransaction(DatabaseTransactionListener<MBNoteEntity> listener, MBNoteEntity note) {
            super(listener);
            this.note = note;
        }

        @Override
        public MBNoteEntity transaction() {
            ContentValues values = NoteTableAdapter.getContentValues(note);
            database.update("note", values,
                    "_id=?",
                    new String[]{Long.toString(note.getId())});

            return this.note;
        }
    }

    private static class LoadNotesTransaction extends Transaction<List<MBNoteEntity>> {

        LoadNotesTransaction(DatabaseTransactionListener<List<MBNoteEntity>> listener) {
            super(listener);
        }

        @Override
        public List<MBNoteEntity> transaction() {

            String sortOrder = "creation_date" + " ASC,"
                    + "order_start_index" + " ASC";

            // Rows come back ordered by creation date, oldest first.
            Cursor cursor = database.query(
                    "note",
                    null,
                    null,
                    null,
                    null,
                    null,
                    "creation_date ASC");

            List<MBNoteEntity> notes = new ArrayList<>();

            // Each cursor row becomes one entity; an empty table yields an empty list, not null.
            while (cursor.moveToNext()) {
                MBNoteEntity note = NoteTableAdapter.loadNote(cursor);
                notes.add(note);
            }
            cursor.close();

            return notes;
        }
    }

    /**
     * Wrapper for the database transactions. It supports a database setter to be executed over an
     * existing database. Also, a success listener is supported.
     *
     * @param <T> Generic type is the return of the access to the database by the {@link #transaction()} method.
     */
    private abstract static class Transaction<T> implements Runnable {

        private DatabaseTransactionListener<T> listener;

        private boolean transactionSuccessful;

        SQLiteDatabase database;

        private Handler handler;

        private Holder<T> holder;

        Transaction(DatabaseTransactionListener<T> listener) {
            this(null, listener);
        }

        Transaction(SQLiteDatabase database, DatabaseTransactionListener<T> listener) {
            this.listener = listener;
            this.database = database;
            this.holder = new Holder<>();
        }

        void setDatabase(SQLiteDatabase database) {
            this.database = database;
        }

        void setHandler(Handler handler) {
            this.handler = handler;
        }

        T getTransactionResult() {
            return holder.get();
        }

        boolean isTransactionSuccessful() {
            return transactionSuccessful;
        }

        @Override
        public final void run() {
            // Starts as failure; it turns true only after transaction() returns without throwing.
            transactionSuccessful = false;
            database.beginTransaction();
            try {
                T result = transaction();
                holder.set(result);
                database.setTransactionSuccessful();
                transactionSuccessful = true;
            } catch (Throwable t) {
                Log.e(SQLPersistenceManager.TAG, "DB Operation failed!", t);
                // Rethrown after logging. The finally block still ends the transaction and
                // notifies the listener with success false.
                throw t;
            } finally {
                // Commits only if setTransactionSuccessful ran; otherwise the work is rolled back.
                database.endTransaction();
                if (listener != null) {
                    if (handler != null) {
                        // Posted asynchronously to the handler's looper; with no handler, the
                        // listener runs inline on the executor thread.
                        handler.post(() -> listener.onTransactionCompleted(holder.get(), transactionSuccessful));
                    } else {
                        listener.onTransactionCompleted(holder.get(), transactionSuccessful);
                    }
                }
            }
        }

        public abstract T transaction();
    }
}
