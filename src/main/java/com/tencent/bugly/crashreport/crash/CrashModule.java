/*
 * Owns the local crash database. init must run first, since getInstance returns null before it,
 * and calling init again replaces the instance with a new connection. saveCrash stores the JSON
 * from CrashManager.toJson in one row and writes the new row id back to the bean.
 */
package com.tencent.bugly.crashreport.crash;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.bugly.proguard.BuglyLogger;

public final class CrashModule {
    public static int logcatSize = 10000;

    private static volatile CrashModule instance;

    private final SQLiteDatabase database;

    private CrashModule(Context context) {
        database = context.openOrCreateDatabase("crash_record.db", Context.MODE_PRIVATE, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS crash (_id INTEGER PRIMARY KEY AUTOINCREMENT, record TEXT)");
    }

    public static void init(Context context) {
        instance = new CrashModule(context);
    }

    public static CrashModule getInstance() {
        return instance;
    }

    public void saveCrash(CrashDetailBean bean) {
        try {
            ContentValues values = new ContentValues();
            values.put("record", CrashManager.toJson(bean).toString());
            // insert returns -1 on failure, so id can stay negative even without an exception.
            bean.id = database.insert("crash", null, values);
        } catch (Exception e) {
            BuglyLogger.logThrowable(e);
        }
    }
}
