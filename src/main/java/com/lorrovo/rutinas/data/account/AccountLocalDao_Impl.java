/*
 * Keeps account rows in the `account_local` SQLite table through Room, keyed by the `ownerKey`
 * column. `save` upserts a whole `AccountLocalEntity`, `remove` deletes the row for one key, and
 * `clearAccount` deletes the rows for two keys in one statement. `get` and `observe` read the row
 * for a key back into an entity, or null when there is none. Each write runs as a suspending call
 * in its own transaction through `CoroutinesRoom.execute`. `observe` instead returns a Flow that
 * re-runs its query whenever Room sees `account_local` change. The insert's column order and the
 * readers' column names must stay in step with the entity's getters and constructor order.
 */
package com.lorrovo.rutinas.data.account;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

/**
 * Holds the database plus one insert adapter and two reusable delete statements, all built once in
 * the constructor and shared by every call on this instance.
 */
public final class AccountLocalDao_Impl implements AccountLocalDao {
  /**
   * Database every statement runs against; the write methods also use it directly to begin, mark
   * and end their transactions.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the upsert statement that `save` uses.
   */
  private final EntityInsertionAdapter<AccountLocalEntity> __insertionAdapterOfAccountLocalEntity;

  /**
   * Cached single-key delete; `acquire` hands out the compiled statement and `release` takes it
   * back, so each use must pair the two even when the delete throws.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemove;

  /**
   * Cached two-key delete used by `clearAccount`, with the same acquire/release pairing as the
   * single-key one.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearAccount;

  public AccountLocalDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAccountLocalEntity = new EntityInsertionAdapter<AccountLocalEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE makes SQLite delete any existing row that clashes on a unique or primary-key
        // constraint before inserting this one, so `save` acts as an upsert. The twelve
        // placeholders are filled by position in exactly this column order.
        return "INSERT OR REPLACE INTO `account_local` (`ownerKey`,`contactsConfigurationComplete`,`localPhoto`,`lastEmergencyCallAt`,`updatedAt`,`version`,`displayName`,`email`,`emailVerified`,`linkedName`,`pendingDeletion`,`syncConflict`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Nullable strings and the boxed Long are bound as SQL NULL when null. Each boolean is
      // stored as 1 or 0, because SQLite has no boolean type.
      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final AccountLocalEntity entity) {
        if (entity.getOwnerKey() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getOwnerKey());
        }
        // For example, a true flag is written as 1 and false as 0; the readers turn any nonzero
        // value back into true.
        final int _tmp = entity.getContactsConfigurationComplete() ? 1 : 0;
        statement.bindLong(2, _tmp);
        if (entity.getLocalPhoto() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getLocalPhoto());
        }
        // `lastEmergencyCallAt` is a boxed Long, so a missing time stays NULL instead of becoming
        // 0.
        if (entity.getLastEmergencyCallAt() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getLastEmergencyCallAt());
        }
        // `updatedAt` and `version` are primitive longs, so they are bound directly with no null
        // branch.
        statement.bindLong(5, entity.getUpdatedAt());
        statement.bindLong(6, entity.getVersion());
        if (entity.getDisplayName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getDisplayName());
        }
        if (entity.getEmail() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getEmail());
        }
        final int _tmp_1 = entity.getEmailVerified() ? 1 : 0;
        statement.bindLong(9, _tmp_1);
        if (entity.getLinkedName() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getLinkedName());
        }
        final int _tmp_2 = entity.getPendingDeletion() ? 1 : 0;
        statement.bindLong(11, _tmp_2);
        final int _tmp_3 = entity.getSyncConflict() ? 1 : 0;
        statement.bindLong(12, _tmp_3);
      }
    };
    this.__preparedStmtOfRemove = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM account_local WHERE ownerKey = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAccount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches rows whose key equals either argument; if `owner` and `guest` are equal, that
        // one row is simply deleted. A null argument binds NULL, which never equals anything in
        // SQL, so it matches no row.
        final String _query = "DELETE FROM account_local WHERE ownerKey IN (?, ?)";
        return _query;
      }
    };
  }

  /**
   * The true flag makes Room run the callable on its transaction path; the caller resumes with
   * Unit once the upsert has committed.
   */
  @Override
  public Object save(final AccountLocalEntity value,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // `setTransactionSuccessful` is only reached after the insert returns. If the insert
        // throws, the finally ends the transaction unmarked and the write is rolled back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfAccountLocalEntity.insert(value);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Deletes the row for one key; a key with no row still completes normally with nothing changed.
   */
  @Override
  public Object remove(final String owner, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is bound before the try. The outer finally releases it after the inner
        // finally has closed the transaction, so it is returned to the cache even on failure.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemove.acquire();
        int _argIndex = 1;
        // A null owner binds NULL, and `ownerKey = NULL` is never true in SQL, so `remove(null)`
        // deletes nothing.
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, owner);
        }
        try {
          __db.beginTransaction();
          try {
            // The returned count of deleted rows is ignored, so callers cannot tell whether
            // anything was removed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfRemove.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Removes the rows for two keys in a single statement and a single transaction, so either both
   * deletions commit or neither does.
   */
  @Override
  public Object clearAccount(final String owner, final String guest,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAccount.acquire();
        int _argIndex = 1;
        if (owner == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, owner);
        }
        // Position 2 is the second `?` inside IN (?, ?), matching the argument order `owner`,
        // `guest`.
        _argIndex = 2;
        if (guest == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, guest);
        }
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearAccount.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * The query is acquired and bound once, here, and the same bound statement is reused for every
   * re-run of the Flow. It is therefore released in `finalize` rather than after each run.
   */
  @Override
  public Flow<AccountLocalEntity> observe(final String owner) {
    final String _sql = "SELECT * FROM account_local WHERE ownerKey = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (owner == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, owner);
    }
    // The table array tells Room's invalidation tracker which table to watch. Any write to
    // `account_local`, even for another owner, re-runs the query and emits the current row again.
    // The false flag means the read is not wrapped in a transaction.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"account_local"}, new Callable<AccountLocalEntity>() {
      @Override
      public AccountLocalEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name, so the order of SELECT * does not matter; a missing
          // column makes `getColumnIndexOrThrow` throw.
          final int _cursorIndexOfOwnerKey = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerKey");
          final int _cursorIndexOfContactsConfigurationComplete = CursorUtil.getColumnIndexOrThrow(_cursor, "contactsConfigurationComplete");
          final int _cursorIndexOfLocalPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "localPhoto");
          final int _cursorIndexOfLastEmergencyCallAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEmergencyCallAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          final int _cursorIndexOfEmailVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "emailVerified");
          final int _cursorIndexOfLinkedName = CursorUtil.getColumnIndexOrThrow(_cursor, "linkedName");
          final int _cursorIndexOfPendingDeletion = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingDeletion");
          final int _cursorIndexOfSyncConflict = CursorUtil.getColumnIndexOrThrow(_cursor, "syncConflict");
          final AccountLocalEntity _result;
          // Only the first row is read; with no matching row the Flow emits null.
          if (_cursor.moveToFirst()) {
            final String _tmpOwnerKey;
            if (_cursor.isNull(_cursorIndexOfOwnerKey)) {
              _tmpOwnerKey = null;
            } else {
              _tmpOwnerKey = _cursor.getString(_cursorIndexOfOwnerKey);
            }
            final boolean _tmpContactsConfigurationComplete;
            final int _tmp;
            // Stored integers become booleans by comparison with zero, for example 1 gives true
            // and 0 gives false.
            _tmp = _cursor.getInt(_cursorIndexOfContactsConfigurationComplete);
            _tmpContactsConfigurationComplete = _tmp != 0;
            final String _tmpLocalPhoto;
            if (_cursor.isNull(_cursorIndexOfLocalPhoto)) {
              _tmpLocalPhoto = null;
            } else {
              _tmpLocalPhoto = _cursor.getString(_cursorIndexOfLocalPhoto);
            }
            final Long _tmpLastEmergencyCallAt;
            // Checking `isNull` first keeps a stored NULL as a null Long, distinct from a stored
            // 0.
            if (_cursor.isNull(_cursorIndexOfLastEmergencyCallAt)) {
              _tmpLastEmergencyCallAt = null;
            } else {
              _tmpLastEmergencyCallAt = _cursor.getLong(_cursorIndexOfLastEmergencyCallAt);
            }
            final long _tmpUpdatedAt;
            // `updatedAt` and `version` are read without a null check because the entity takes
            // them as primitive longs.
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpVersion;
            _tmpVersion = _cursor.getLong(_cursorIndexOfVersion);
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final String _tmpEmail;
            if (_cursor.isNull(_cursorIndexOfEmail)) {
              _tmpEmail = null;
            } else {
              _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            }
            final boolean _tmpEmailVerified;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfEmailVerified);
            _tmpEmailVerified = _tmp_1 != 0;
            final String _tmpLinkedName;
            if (_cursor.isNull(_cursorIndexOfLinkedName)) {
              _tmpLinkedName = null;
            } else {
              _tmpLinkedName = _cursor.getString(_cursorIndexOfLinkedName);
            }
            final boolean _tmpPendingDeletion;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfPendingDeletion);
            _tmpPendingDeletion = _tmp_2 != 0;
            final boolean _tmpSyncConflict;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfSyncConflict);
            _tmpSyncConflict = _tmp_3 != 0;
            // The arguments follow the entity's constructor order, which matches the INSERT column
            // order above.
            _result = new AccountLocalEntity(_tmpOwnerKey,_tmpContactsConfigurationComplete,_tmpLocalPhoto,_tmpLastEmergencyCallAt,_tmpUpdatedAt,_tmpVersion,_tmpDisplayName,_tmpEmail,_tmpEmailVerified,_tmpLinkedName,_tmpPendingDeletion,_tmpSyncConflict);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run; the bound statement is kept for the next
          // re-query.
          _cursor.close();
        }
      }

      // Returns the shared query to Room's pool once this callable, and with it the Flow, is
      // garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Performs a one-shot read of the row for a key, resuming with the entity or null. Unlike
   * `observe`, it releases its query right after the single run.
   */
  @Override
  public Object get(final String owner,
      final Continuation<? super AccountLocalEntity> $completion) {
    final String _sql = "SELECT * FROM account_local WHERE ownerKey = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (owner == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, owner);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AccountLocalEntity>() {
      @Override
      public AccountLocalEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfOwnerKey = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerKey");
          final int _cursorIndexOfContactsConfigurationComplete = CursorUtil.getColumnIndexOrThrow(_cursor, "contactsConfigurationComplete");
          final int _cursorIndexOfLocalPhoto = CursorUtil.getColumnIndexOrThrow(_cursor, "localPhoto");
          final int _cursorIndexOfLastEmergencyCallAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastEmergencyCallAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          final int _cursorIndexOfEmailVerified = CursorUtil.getColumnIndexOrThrow(_cursor, "emailVerified");
          final int _cursorIndexOfLinkedName = CursorUtil.getColumnIndexOrThrow(_cursor, "linkedName");
          final int _cursorIndexOfPendingDeletion = CursorUtil.getColumnIndexOrThrow(_cursor, "pendingDeletion");
          final int _cursorIndexOfSyncConflict = CursorUtil.getColumnIndexOrThrow(_cursor, "syncConflict");
          final AccountLocalEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpOwnerKey;
            if (_cursor.isNull(_cursorIndexOfOwnerKey)) {
              _tmpOwnerKey = null;
            } else {
              _tmpOwnerKey = _cursor.getString(_cursorIndexOfOwnerKey);
            }
            final boolean _tmpContactsConfigurationComplete;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfContactsConfigurationComplete);
            _tmpContactsConfigurationComplete = _tmp != 0;
            final String _tmpLocalPhoto;
            if (_cursor.isNull(_cursorIndexOfLocalPhoto)) {
              _tmpLocalPhoto = null;
            } else {
              _tmpLocalPhoto = _cursor.getString(_cursorIndexOfLocalPhoto);
            }
            final Long _tmpLastEmergencyCallAt;
            if (_cursor.isNull(_cursorIndexOfLastEmergencyCallAt)) {
              _tmpLastEmergencyCallAt = null;
            } else {
              _tmpLastEmergencyCallAt = _cursor.getLong(_cursorIndexOfLastEmergencyCallAt);
            }
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final long _tmpVersion;
            _tmpVersion = _cursor.getLong(_cursorIndexOfVersion);
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            final String _tmpEmail;
            if (_cursor.isNull(_cursorIndexOfEmail)) {
              _tmpEmail = null;
            } else {
              _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
            }
            final boolean _tmpEmailVerified;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfEmailVerified);
            _tmpEmailVerified = _tmp_1 != 0;
            final String _tmpLinkedName;
            if (_cursor.isNull(_cursorIndexOfLinkedName)) {
              _tmpLinkedName = null;
            } else {
              _tmpLinkedName = _cursor.getString(_cursorIndexOfLinkedName);
            }
            final boolean _tmpPendingDeletion;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfPendingDeletion);
            _tmpPendingDeletion = _tmp_2 != 0;
            final boolean _tmpSyncConflict;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfSyncConflict);
            _tmpSyncConflict = _tmp_3 != 0;
            _result = new AccountLocalEntity(_tmpOwnerKey,_tmpContactsConfigurationComplete,_tmpLocalPhoto,_tmpLastEmergencyCallAt,_tmpUpdatedAt,_tmpVersion,_tmpDisplayName,_tmpEmail,_tmpEmailVerified,_tmpLinkedName,_tmpPendingDeletion,_tmpSyncConflict);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Releasing here is safe because this callable runs only once; `observe` cannot do the
          // same because it re-runs its query.
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns an empty list because every column maps directly to a SQLite type, so no type
   * converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
