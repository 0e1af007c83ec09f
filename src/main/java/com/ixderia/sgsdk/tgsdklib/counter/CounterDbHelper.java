/*
 * Opens the counter queue's SQLite file at schema version 1, and onCreate and onUpgrade do nothing
 * because CounterQueue creates the counter_queue table itself with CREATE TABLE IF NOT EXISTS.
 */
package com.ixderia.sgsdk.tgsdklib.counter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class CounterDbHelper extends SQLiteOpenHelper {
    public CounterDbHelper(Context context) {
        super(context, "tgsdk_counter.db", null, 1);
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
    }

    @Override
    public final void onOpen(SQLiteDatabase database) {
        super.onOpen(database);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
