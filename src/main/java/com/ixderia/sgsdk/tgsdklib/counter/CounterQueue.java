/*
 * Keeps a bounded, persistent first-in-first-out queue of QueuedRequest objects, stored as JSON
 * text in the counter_queue table. init must be called with a Context before getInstance returns
 * anything but null. The constructor reads the size limit, opens the database and counts the
 * existing rows. enqueue appends a request and evicts the oldest once the count reaches the limit,
 * while dequeue removes and returns the oldest row. If opening the database fails, helper stays
 * null and both methods do nothing.
 */
package com.ixderia.sgsdk.tgsdklib.counter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixderia.sgsdk.tgsdklib.TGSDK;
import com.ixderia.sgsdk.tgsdklib.TGSDKUtil;
import com.ixderia.sgsdk.tgsdklib.request.QueuedRequest;

import org.json.JSONException;

public final class CounterQueue {
    /**
     * Static, and overwritten by each construction from the "counterLimit" config: "50" gives 50,
     * while a missing, empty or non-numeric value such as "abc" gives 100.
     */
    private static int limit = 100;
    private static CounterQueue instance = null;
    private CounterDbHelper helper = null;
    private SQLiteDatabase database = null;
    /**
     * In-memory mirror of the row total, counted once at startup and then adjusted by enqueue and
     * dequeue instead of being queried again.
     */
    private int count = 0;

    private CounterQueue(Context context) {
        String limitConfig = TGSDK.getSDKConfig("counterLimit");
        if (limitConfig == null || limitConfig.length() <= 0) {
            limit = 100;
        } else {
            try {
                limit = Integer.parseInt(limitConfig);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                limit = 100;
            }
        }
        Cursor cursor = null;
        try {
            if (this.helper == null) {
                this.helper = new CounterDbHelper(context);
                this.database = this.helper.getWritableDatabase();
                this.database.execSQL("CREATE TABLE IF NOT EXISTS counter_queue (id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT);");
            }
            this.database.beginTransaction();
            // The count comes from the number of rows returned by a full select.
            cursor = this.database.rawQuery("SELECT * FROM counter_queue", null);
            if (cursor != null) {
                this.count = cursor.getCount();
            }
            this.database.setTransactionSuccessful();
            this.database.endTransaction();
            TGSDKUtil.debug("counter_queue count : " + this.count);
            // Reset the autoincrement counter once the queue is empty
            if (this.count == 0) {
                // With the sequence row removed, the next insert into the empty table gets id 1
                // again.
                this.database.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = 'counter_queue'");
            }
        } catch (Exception e) {
            // Clearing helper turns enqueue and dequeue into no-ops, but the singleton is still
            // created and returned.
            this.helper = null;
            this.database = null;
            this.count = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static synchronized CounterQueue getInstance() {
        return instance;
    }

    /**
     * Later calls are ignored once an instance exists, even when they pass a different Context.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new CounterQueue(context);
        }
    }

    public final void enqueue(QueuedRequest queuedRequest) {
        // Non-persistent requests are silently left out of the queue.
        if (this.helper != null && queuedRequest.persistent) {
            try {
                // Drop the oldest entry when the queue is full
                if (this.count >= limit) {
                    // The evicted request is discarded. With limit 100 and count 100, the lowest
                    // id is removed, count drops to 99, and the insert brings it back to 100.
                    dequeue();
                }
                this.database.beginTransaction();
                ContentValues contentValues = new ContentValues();
                contentValues.put("content", queuedRequest.toJson());
                // The new row's id is stored on the request, or -1 if the insert fails.
                queuedRequest.rowId = this.database.insert("counter_queue", null, contentValues);
                this.database.setTransactionSuccessful();
                this.database.endTransaction();
                // Any exception is swallowed, and count only rises when every step above completes
                // without throwing.
                this.count++;
            } catch (Exception e) {
            }
        }
    }

    public final QueuedRequest dequeue() {
        QueuedRequest queuedRequest = null;
        if (this.helper != null) {
            Cursor cursor = null;
            QueuedRequest parsedRequest = null;
            try {
                this.database.beginTransaction();
                // The lowest id is the oldest entry, because ids only grow under AUTOINCREMENT.
                cursor = this.database.rawQuery("SELECT * FROM counter_queue ORDER BY id ASC LIMIT ?", new String[]{"1"});
                this.database.setTransactionSuccessful();
                this.database.endTransaction();
                // A row whose content is not valid JSON is deleted but not returned, so it does not
                // block the rows behind it.
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                    int id = cursor.getInt(cursor.getColumnIndex("id"));
                    String content = cursor.getString(cursor.getColumnIndex("content"));
                    try {
                        parsedRequest = QueuedRequest.fromJson(content);
                        parsedRequest.persistent = true;
                        parsedRequest.rowId = id;
                        this.database.beginTransaction();
                        // The row is deleted only after its JSON has parsed.
                        this.database.execSQL("DELETE FROM counter_queue WHERE id = " + id);
                        this.database.setTransactionSuccessful();
                        this.database.endTransaction();
                        // Keeps count from going below zero if it has drifted from the real number
                        // of rows.
                        if (this.count > 0) {
                            this.count--;
                        }
                        queuedRequest = parsedRequest;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        this.database.delete("counter_queue", "id = ?", new String[]{String.valueOf(id)});
                        if (this.count > 0) {
                            this.count--;
                        }
                    }
                }
            } catch (Exception e) {
                // A request that was already read is still returned if removing it failed
                queuedRequest = parsedRequest;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return queuedRequest;
    }
}
