/*
 * Manages the SQLite database securidlogdb7 at version 1, which holds one logs table; getInstance
 * keeps a single shared helper, and any version change drops the table and its rows before
 * recreating it.
 */
package com.rsa.mfasecuridlib.internal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import shared.util.text.helpers.StringUtils;

public class LogDatabaseHelper extends SQLiteOpenHelper {
    public static LogDatabaseHelper instance = null;

    public LogDatabaseHelper(Context context) {
        super(context, "securidlogdb7", (SQLiteDatabase.CursorFactory) null, 1);
    }

    /**
     * Created on the first call with that call's context; contexts passed later are ignored.
     */
    public static LogDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LogDatabaseHelper(context);
        }
        return instance;
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onCreate(SQLiteDatabase database) {
        // Builds: create table logs (_ID integer PRIMARY KEY, MESSAGE text null, LEVEL integer not
        // null, then the CREATED_ON column as integer not null).
        StringBuilder sb = new StringBuilder();
        sb.append("create table logs (");
        sb.append("_ID");
        sb.append(" ");
        sb.append("integer");
        sb.append(" PRIMARY KEY, ");
        StringUtils.appendAll(sb, "MESSAGE", " ", "text", " null, ");
        StringUtils.appendAll(sb, "LEVEL", " ", "integer", " not null,");
        sb.append(LogColumn.CREATED_ON);
        sb.append(" ");
        sb.append("integer");
        sb.append(" not null);");
        database.execSQL(sb.toString());
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("DROP TABLE IF EXISTS logs");
        onCreate(database);
    }
}
