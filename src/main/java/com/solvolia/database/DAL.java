package com.solvolia.database;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.solvolia.core.AppInfo;
import com.solvolia.core.PLog;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Database Access Layer (DAL)
 */
public class DAL {
    /**
     * Lazily created under the class lock by instance(). The constructor opens the database, so
     * the first call pays for that.
     */
    private static final String TAG = "DAL";
    private static DAL _instance = null;

    /**
     * open() retries on every call while this is null, so it stays null only after a failed open
     * or after close().
     */
    private SQLiteDatabase _database;                       // Reference to open database (null if not open)
    private final OpenHelper _dbHelper = new OpenHelper();  // Initialize helper class to manage database updates            

    //
    // Data used for performing SQL statements in a thread
    //
    private static final LinkedList<ArrayList<String>> _execSqlQueue = new LinkedList<ArrayList<String>>();

    // Get the one and only instance of this class
    public final static synchronized DAL instance() {
        if (_instance == null) {
            _instance = new DAL();
        }
        return _instance;
    }

    private DAL() {
        open();
    }

    public synchronized void close() {
        if (_dbHelper != null) {
            _dbHelper.close();
        }

        // Clearing the reference makes the next open() ask the helper for a writable database
        // again instead of reusing the closed one.
        _database = null;
    }

    public void ExecSql(ArrayList<String> statements) {
        ExecSql(statements, false); // By default do not wait until transaction is complete
    }

    /**
     * Queues a batch to run as one transaction on a background thread. A batch stays at the head
     * of the queue until it has run, so an empty queue means no worker is alive. That is why the
     * caller that finds the queue empty starts exactly one worker.
     */
    public void ExecSql(ArrayList<String> statements, boolean waitUntilComplete) {
        boolean sqlExecutorWasIdle;

        // Synchronized update of the SQL queue and determine if SqlExecutor must be launched
        synchronized (_execSqlQueue) {
            sqlExecutorWasIdle = _execSqlQueue.isEmpty();
            _execSqlQueue.add((ArrayList<String>) statements.clone()); // Clone the list so that the data does not require synchronization
        }

        // If the former queue was empty then there is no threaded SqlExecutor in progress so start one
        if (sqlExecutorWasIdle) {
            processQueuedSqlCommands();
        }

        // Waits for the whole queue to drain, not just this batch. Returns quietly after 100
        // seconds or on interrupt, even if work remains.
        if (waitUntilComplete) {
            waitUntilTransactionsComplete();
        }
    }

    public void ExecSql(String statement) 
    {
        ExecSql(statement, false /*waitUntilComplete*/);
    }

    public void ExecSql(String statement, boolean waitUntilComplete)
    {
        ArrayList<String> statements = new ArrayList<String>();
        statements.add(statement);
        ExecSql(statements, waitUntilComplete);
    }

    /**
     * Returns column 0 of the first row, or defValue when the query yields no rows or raises
     * SQLException.
     */
    public int getIntValue(String SQL, int defValue) {
        int result = defValue;

        Cursor cur = null;
        try {
            cur = instance().open().rawQuery(SQL, null);
            if (cur.moveToFirst()) {
                result = cur.getInt(0);
            }
            cur.close();
        } catch (SQLException e) {
        	PLog.e(TAG, "SQL Error: " + e.toString());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return result;
    }

    /**
     * Same rules as getIntValue, for a string column.
     */
    public String getStringValue(String SQL, String defValue) {
        String result = defValue;

        Cursor cur = null;
        try {
            cur = instance().open().rawQuery(SQL, null);
            if (cur.moveToFirst()) {
                result = cur.getString(0);
            }
            cur.close();
        } catch (SQLException e) {
        	PLog.e(TAG, "SQL Error: " + e.toString());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return result;
    }

    //
    // Notifications ...
    //

    public void notifyChange() {
        // Only the shows base URI and the two episode base URIs are signalled. Cursors on USER_URI
        // are not told of changes made through ExecSql.
        ContentResolver cr = AppInfo.getInstance().getApplicationContext().getContentResolver();
        cr.notifyChange(DtvApi.SHOWS_URI, null);
        cr.notifyChange(DtvApi.EPISODES_BY_SHOW_URI, null);
        cr.notifyChange(DtvApi.EPISODE_URI, null);
    }


    //
    // Database methods
    //

    /**
     * Open method for accessing the database. Database is only opened if it isn't currently open.
     */
    public synchronized SQLiteDatabase open() {
        if (_database == null) {
            try {
                _database = _dbHelper.getWritableDatabase();
            } catch (SQLException e) {
                PLog.e(TAG, "Open error: " + e);
                _database = null;
            }
        }
        return _database;
    }

    /** 
     * Helper method for processing queued SQL statements in a background thread. 
     */
    private void processQueuedSqlCommands() {
        // The database is opened before the thread starts. The worker asks open() for it again for
        // each batch, since close() may have run in the meantime.
        if(_database == null) {
            open();
        }
        Thread thread = new Thread(new Runnable() {
            public void run() {
                boolean needToNotifyChange = false;
                boolean batchIsAvailable = true;

                // Each queued batch is executed in its own transaction, one after the other.

                while(batchIsAvailable) {
                    ArrayList<String> statements = null;

                    // Get the first batch in the queue
                    synchronized(_execSqlQueue) {
                        // Peek rather than remove: the batch must stay queued while it runs, so
                        // ExecSql sees the worker as busy and waitUntilTransactionsComplete keeps
                        // waiting.
                        statements = _execSqlQueue.peekFirst();
                    }

                    // Launch an SQL transaction. A batch that finds no database is dropped like a
                    // failing one, so the batches behind it still run.
                    SQLiteDatabase database = open();
                    if (database != null && statements != null && !statements.isEmpty()) {
                        String statement = "";

                        // A failing statement skips setTransactionSuccessful, so the whole batch
                        // rolls back. It is logged, then dropped below and never retried.
                        try
                        {
                            database.beginTransaction();

                            // Execute all of the commands in the batch inside a transaction.
                            // A leading '#' marks a statement that does not require a change notification.
                            for (String s : statements) {
                                // needToNotifyChange is set before the statement runs, so it stays
                                // set even if the batch then rolls back.
                                if (s.startsWith("#")) {
                                    statement = s.substring(1);
                                } else {
                                    statement = s;
                                    needToNotifyChange = true;
                                }
                                database.execSQL(statement);
                            }
                            database.setTransactionSuccessful();
                        } catch(SQLException e) {
                            PLog.e(TAG, String.format("SQL error on statement[%s]. Ignoring query.\nError: %s", statement, e));
                        } finally {
                            database.endTransaction();
                        }
                    }

                    // Remove the processed batch from the queue and check whether more batches are waiting
                    synchronized(_execSqlQueue) {
                        // A null or empty batch is removed here too. The empty check and the
                        // removal share one lock with ExecSql's check-and-add, so a batch added
                        // now is either picked up by this loop or starts a new worker.
                        _execSqlQueue.removeFirst();
                        if(!_execSqlQueue.isEmpty()){
                            batchIsAvailable = true;
                        } else {
                            batchIsAvailable = false;
                        }
                    }
                }

                // One notification after the queue drains, not one per batch.
                if(needToNotifyChange) {
                    notifyChange();
                }
            }          
        });

        thread.setPriority(Thread.MIN_PRIORITY);
        thread.setName("DAL_Update");
        thread.start();
    }

    /**
     * Wrapper around query builder, run against the open database.
     * 
     * @param query
     * @param columns
     * @param selection
     * @param selectionArgs
     * @param groupBy
     * @param having
     * @param sortOrder
     */    

    public Cursor query(SQLiteQueryBuilder query,  String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder) {
        SQLiteDatabase db = open();
        return query.query(db, columns, selection, selectionArgs, groupBy, having, sortOrder);
    }

    public Cursor rawQuery(String sql) {
        return rawQuery(sql, null);
    }

    public Cursor rawQuery(String sql, String[] args) {
        SQLiteDatabase db = open();
        return db.rawQuery(sql, args);
    }

    public void waitUntilTransactionsComplete() {
        // 1000*100 ms = 100 s, polled every 100 ms, so at most about 1000 checks.
        final int   MAX_WAIT_TIME = 1000*100;
        int         totalWaitTime = 0;

        for (;;) {
            synchronized(_execSqlQueue) {
                if (_execSqlQueue.isEmpty()) {
                    break;
                }
            }

            if (totalWaitTime >= MAX_WAIT_TIME) {
                break;
            }

            int sleepTime = 100; 
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                break;
            }

            totalWaitTime += sleepTime;
        }
    }
}
