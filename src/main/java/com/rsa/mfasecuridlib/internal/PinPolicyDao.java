/*
 * Room data access for the pin_policy table, mapping each row's seven columns onto a
 * ServerParameters object. The insert and update adapters bind the object's fields in the column
 * order of their SQL, and getById and getAll read them back by column name in the same order. A
 * change to the field-to-column mapping therefore has to be made in all four places. Writes run in
 * a transaction that is marked successful only after the statement returns, and reads close their
 * cursor and release their query in finally blocks. Every method first checks that it is not
 * inside a suspending transaction.
 */
package com.rsa.mfasecuridlib.internal;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class PinPolicyDao implements TokenDao7 {

    public final RoomDatabase database;

    public final EntityInsertionAdapter<ServerParameters> insertAdapter;

    public final EntityDeletionOrUpdateAdapter<ServerParameters> updateAdapter;

    /**
     * A prepared delete reused across calls; each acquire must be matched by a release so the
     * statement can be handed out again.
     */
    public final SharedSQLiteStatement deleteByAuthenticatorIdStatement;

    public class InsertAdapter extends EntityInsertionAdapter {
        public InsertAdapter(RoomDatabase database) {
            super(database);
        }

        @Override
        public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, Object item) {
            ServerParameters policy = (ServerParameters) item;
            // Positions 1–7 follow the column list in createQuery. Position 1 passes through
            // nullif, so a value of 0 lets the database choose the id.
            statement.bindLong(1, policy.oo);
            statement.bindLong(2, policy.r);
            statement.bindLong(3, policy.i);
            statement.bindLong(4, policy.w);
            statement.bindLong(5, policy.ee);
            statement.bindLong(6, policy.ss);
            statement.bindLong(7, policy.f);
        }

        @Override
        public String createQuery() {
            // INSERT OR ABORT fails the statement on a constraint conflict instead of replacing
            // the existing row.
            return "INSERT OR ABORT INTO `pin_policy` (`id`,`authenticator_id`,`pin_required`,`pin_min_length`,`pending_disablement`,`pending_enablement`,`policy_sync_expiration`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
        }
    }

    public class UpdateAdapter extends EntityDeletionOrUpdateAdapter {
        public UpdateAdapter(RoomDatabase database) {
            super(database);
        }

        @Override
        public void bind(androidx.sqlite.db.SupportSQLiteStatement statement, Object item) {
            ServerParameters policy = (ServerParameters) item;
            statement.bindLong(1, policy.oo);
            statement.bindLong(2, policy.r);
            statement.bindLong(3, policy.i);
            statement.bindLong(4, policy.w);
            statement.bindLong(5, policy.ee);
            statement.bindLong(6, policy.ss);
            statement.bindLong(7, policy.f);
            // Position 8 binds the same field as position 1 and feeds the WHERE clause, so an
            // update rewrites the row whose id the object already holds.
            statement.bindLong(8, policy.oo);
        }

        @Override
        public String createQuery() {
            return "UPDATE OR ABORT `pin_policy` SET `id` = ?,`authenticator_id` = ?,`pin_required` = ?,`pin_min_length` = ?,`pending_disablement` = ?,`pending_enablement` = ?,`policy_sync_expiration` = ? WHERE `id` = ?";
        }
    }

    public PinPolicyDao(final RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new InsertAdapter(database);
        // Adapters and statements are built once per DAO and reused by every call.
        this.updateAdapter = new UpdateAdapter(database);
        new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM pin_policy";
            }
        };
        this.deleteByAuthenticatorIdStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM pin_policy WHERE authenticator_id = ?";
            }
        };
    }

    @Override
    public ServerParameters getById(int authenticatorId) {
        // Matches on authenticator_id, not on the id column, with a single bind argument.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM pin_policy WHERE authenticator_id = ?", 1);
        query.bindLong(1, authenticatorId);
        this.database.assertNotSuspendingTransaction();
        ServerParameters policy = null;
        Cursor cursor = androidx.room.util.DBUtil.query(this.database, query, false, null);
        try {
            int idIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int authenticatorIdIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "authenticator_id");
            int pinRequiredIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "pin_required");
            int pinMinLengthIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "pin_min_length");
            int pendingDisablementIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "pending_disablement");
            int pendingEnablementIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "pending_enablement");
            int policySyncExpirationIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "policy_sync_expiration");
            // Only the first matching row is read, and other rows with the same authenticator_id
            // are ignored. With no match the method returns null.
            if (cursor.moveToFirst()) {
                policy = new ServerParameters();
                policy.oo = cursor.getInt(idIndex);
                policy.r = cursor.getInt(authenticatorIdIndex);
                policy.i = cursor.getInt(pinRequiredIndex);
                policy.w = cursor.getInt(pinMinLengthIndex);
                policy.ee = cursor.getInt(pendingDisablementIndex);
                policy.ss = cursor.getInt(pendingEnablementIndex);
                // policy_sync_expiration is read as a long; the other six columns are read as
                // ints.
                policy.f = cursor.getLong(policySyncExpirationIndex);
            }
            return policy;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public void delete(int authenticatorId) {
        this.database.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction begins and released in finally after it
        // ends, even if the delete throws.
        androidx.sqlite.db.SupportSQLiteStatement statement = this.deleteByAuthenticatorIdStatement.acquire();
        statement.bindLong(1, authenticatorId);
        this.database.beginTransaction();
        try {
            // Removes every row with this authenticator_id; no matching row is not an error.
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
            this.deleteByAuthenticatorIdStatement.release(statement);
        }
    }

    @Override
    public long insert(ServerParameters policy) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Returns the id of the new row; a thrown insert is rolled back by endTransaction.
            long insertAndReturnId = this.insertAdapter.insertAndReturnId(policy);
            this.database.setTransactionSuccessful();
            return insertAndReturnId;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<Long> insertAll(ServerParameters... policies) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Ids come back in argument order, and one failing object rolls back the whole batch.
            List<Long> insertAndReturnIdsList = this.insertAdapter.insertAndReturnIdsList(policies);
            this.database.setTransactionSuccessful();
            return insertAndReturnIdsList;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<ServerParameters> getAll() {
        // Returns every row with the same mapping as getById; an empty table gives an empty list.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM pin_policy", 0);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = androidx.room.util.DBUtil.query(this.database, query, false, null);
        try {
            int idIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "id");
            int authenticatorIdIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "authenticator_id");
            int pinRequiredIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "pin_required");
            int pinMinLengthIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "pin_min_length");
            int pendingDisablementIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "pending_disablement");
            int pendingEnablementIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "pending_enablement");
            int policySyncExpirationIndex = androidx.room.util.CursorUtil.getColumnIndexOrThrow(cursor, "policy_sync_expiration");
            // Sized to the row count up front, so adding rows never grows the list.
            ArrayList<ServerParameters> policies = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                ServerParameters policy = new ServerParameters();
                policy.oo = cursor.getInt(idIndex);
                policy.r = cursor.getInt(authenticatorIdIndex);
                policy.i = cursor.getInt(pinRequiredIndex);
                policy.w = cursor.getInt(pinMinLengthIndex);
                policy.ee = cursor.getInt(pendingDisablementIndex);
                policy.ss = cursor.getInt(pendingEnablementIndex);
                policy.f = cursor.getLong(policySyncExpirationIndex);
                policies.add(policy);
            }
            return policies;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public void update(ServerParameters... policies) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Each object is matched by the value bound at positions 1 and 8; objects with no
            // matching row change nothing and raise no error.
            this.updateAdapter.handleMultiple(policies);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
