/*
 * Implements the EjecucionDao contract on a RoomDatabase for two tables: ejecuciones (runs) and
 * eventos_ejecucion (events linked to a run by ejecucionId). Writes go through insertion adapters
 * and a shared delete statement, each wrapped in an explicit transaction on Room's write path.
 * Reads acquire a one-argument RoomSQLiteQuery, bind it, and map each cursor row into an
 * EjecucionEntity or EventoEjecucionEntity, returning a single entity, null, a list or a Boolean.
 * Each public method takes a Continuation and returns Object, so Kotlin callers see them as
 * suspend functions.
 */
package com.lorrovo.frontend.features.rutinas.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EjecucionDao_Impl implements EjecucionDao {
  // Single database handle used by every query and transaction here. The same instance is given to
  // each adapter and to the shared statement so they compile against it.
  private final RoomDatabase db;

  // Writes whole ejecuciones rows. Because the SQL uses OR REPLACE, saving an entity that
  // conflicts on the primary key or a unique constraint deletes the old row and inserts the new
  // one instead of failing.
  private final EntityInsertionAdapter<EjecucionEntity> ejecucionInsertionAdapter;

  private final EntityInsertionAdapter<EventoEjecucionEntity> eventoEjecucionInsertionAdapter;

  // Compiled DELETE reused across calls through acquire/release rather than being recompiled each
  // time limpiarInvitado runs.
  private final SharedSQLiteStatement limpiarInvitadoStatement;

  public EjecucionDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.ejecucionInsertionAdapter = new EntityInsertionAdapter<EjecucionEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The nine placeholders are filled by bind below by position, so the column list here and
        // the index used for each getter there must stay in the same order.
        return "INSERT OR REPLACE INTO `ejecuciones` (`ejecucionId`,`ownerUid`,`rutinaId`,`snapshotJson`,`pasoActual`,`estado`,`esInvitado`,`startedAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EjecucionEntity entity) {
        // bindString does not accept null, so each nullable String field is bound as SQL NULL
        // explicitly. Whether NULL is then allowed depends on the table schema.
        if (entity.getEjecucionId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getEjecucionId());
        }
        if (entity.getOwnerUid() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getOwnerUid());
        }
        if (entity.getRutinaId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRutinaId());
        }
        if (entity.getSnapshotJson() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getSnapshotJson());
        }
        // pasoActual, startedAt and updatedAt come from primitive getters, so they need no null
        // branch.
        statement.bindLong(5, entity.getPasoActual());
        if (entity.getEstado() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getEstado());
        }
        // SQLite has no boolean type, so the flag is stored as 1 or 0. The DELETE in
        // limpiarInvitado matches esInvitado = 1 and paraSincronizar filters on esInvitado = 0, so
        // both rely on this exact encoding.
        final int _tmp = entity.getEsInvitado() ? 1 : 0;
        statement.bindLong(7, _tmp);
        statement.bindLong(8, entity.getStartedAt());
        statement.bindLong(9, entity.getUpdatedAt());
      }
    };
    // Writes event rows into eventos_ejecucion with the same replace-on-conflict behaviour as the
    // run adapter.
    this.eventoEjecucionInsertionAdapter = new EntityInsertionAdapter<EventoEjecucionEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Placeholder order here must match the bind indices 1 to 5 below.
        return "INSERT OR REPLACE INTO `eventos_ejecucion` (`eventId`,`ejecucionId`,`tipo`,`stepId`,`occurredAt`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EventoEjecucionEntity entity) {
        if (entity.getEventId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getEventId());
        }
        if (entity.getEjecucionId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getEjecucionId());
        }
        if (entity.getTipo() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getTipo());
        }
        if (entity.getStepId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getStepId());
        }
        // occurredAt is the sort key used by eventos, so the value stored here decides the order
        // in which events are read back.
        statement.bindLong(5, entity.getOccurredAt());
      }
    };
    this.limpiarInvitadoStatement = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes all guest runs for every owner at once, with no owner filter. This statement
        // only touches ejecuciones. Any rows in eventos_ejecucion are left alone by this code.
        final String _query = "DELETE FROM ejecuciones WHERE esInvitado = 1";
        return _query;
      }
    };
  }

  // Saves one run. The true flag runs the Callable in Room's transaction context. The explicit
  // begin, setTransactionSuccessful and end sequence commits only when insert returns normally. If
  // insert throws, endTransaction rolls back and the exception reaches the suspended caller.
  @Override
  public Object guardar(final EjecucionEntity ejecucion,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // An insert with the same key as an existing run overwrites it, so guardar serves both
          // for creating a run and for updating its progress.
          ejecucionInsertionAdapter.insert(ejecucion);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Saves one event with the same transaction pattern as guardar. This code does not check that
  // the event's ejecucionId matches an existing run.
  @Override
  public Object guardarEvento(final EventoEjecucionEntity evento,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          eventoEjecucionInsertionAdapter.insert(evento);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  // Deletes all guest runs inside a write transaction and completes with Unit. The number of
  // deleted rows is not reported back to the caller.
  @Override
  public Object limpiarInvitado(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired before the transaction opens and released in the outer
        // finally. It therefore goes back to its holder even when the update or the commit throws.
        final SupportSQLiteStatement _stmt = limpiarInvitadoStatement.acquire();
        try {
          db.beginTransaction();
          try {
            // executeUpdateDelete returns the affected row count, which is discarded here.
            // Deleting zero rows is not an error.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          limpiarInvitadoStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  // Returns the owner's non-guest runs, oldest first by startedAt, with ejecucionId breaking ties
  // so the order stays stable. For example, two rows with startedAt 100 and ids "b" and "a" come
  // back as "a", then "b". With a null ownerUid, NULL is bound, and ownerUid = NULL is never true
  // in SQL, so the list is empty.
  @Override
  public Object paraSincronizar(final String ownerUid,
      final Continuation<? super List<EjecucionEntity>> $completion) {
    final String _sql = "SELECT * FROM ejecuciones WHERE ownerUid = ? AND esInvitado = 0 ORDER BY startedAt, ejecucionId";
    // Takes a pooled query object sized for one argument. It must be released exactly once, which
    // the finally block in the Callable does after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (ownerUid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUid);
    }
    // Lets cancelling the calling coroutine cancel this read while it is still running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag marks this as a read that needs no transaction, so it is not placed on the
    // transaction path the writes use.
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<EjecucionEntity>>() {
      @Override
      @NonNull
      public List<EjecucionEntity> call() throws Exception {
        // The two trailing arguments to DBUtil.query are false for maybeCopy and null for the
        // signal.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the row loop. A column missing
          // from the result makes this throw instead of reading the wrong field.
          final int _cursorIndexOfEjecucionId = CursorUtil.getColumnIndexOrThrow(_cursor, "ejecucionId");
          final int _cursorIndexOfOwnerUid = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUid");
          final int _cursorIndexOfRutinaId = CursorUtil.getColumnIndexOrThrow(_cursor, "rutinaId");
          final int _cursorIndexOfSnapshotJson = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshotJson");
          final int _cursorIndexOfPasoActual = CursorUtil.getColumnIndexOrThrow(_cursor, "pasoActual");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfEsInvitado = CursorUtil.getColumnIndexOrThrow(_cursor, "esInvitado");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // The list is pre-sized to the row count. A query with no matches yields an empty list,
          // never null.
          final List<EjecucionEntity> _result = new ArrayList<EjecucionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EjecucionEntity _item;
            final String _tmpEjecucionId;
            if (_cursor.isNull(_cursorIndexOfEjecucionId)) {
              _tmpEjecucionId = null;
            } else {
              _tmpEjecucionId = _cursor.getString(_cursorIndexOfEjecucionId);
            }
            final String _tmpOwnerUid;
            if (_cursor.isNull(_cursorIndexOfOwnerUid)) {
              _tmpOwnerUid = null;
            } else {
              _tmpOwnerUid = _cursor.getString(_cursorIndexOfOwnerUid);
            }
            final String _tmpRutinaId;
            if (_cursor.isNull(_cursorIndexOfRutinaId)) {
              _tmpRutinaId = null;
            } else {
              _tmpRutinaId = _cursor.getString(_cursorIndexOfRutinaId);
            }
            final String _tmpSnapshotJson;
            if (_cursor.isNull(_cursorIndexOfSnapshotJson)) {
              _tmpSnapshotJson = null;
            } else {
              _tmpSnapshotJson = _cursor.getString(_cursorIndexOfSnapshotJson);
            }
            final int _tmpPasoActual;
            _tmpPasoActual = _cursor.getInt(_cursorIndexOfPasoActual);
            final String _tmpEstado;
            if (_cursor.isNull(_cursorIndexOfEstado)) {
              _tmpEstado = null;
            } else {
              _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            }
            final boolean _tmpEsInvitado;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEsInvitado);
            // Any nonzero stored value reads back as true, not only the 1 that the insert adapter
            // writes.
            _tmpEsInvitado = _tmp != 0;
            final long _tmpStartedAt;
            _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Constructor arguments are positional, so this order must match the EjecucionEntity
            // constructor: id, owner, routine, snapshot, step, state, guest flag, start and update
            // times.
            _item = new EjecucionEntity(_tmpEjecucionId,_tmpOwnerUid,_tmpRutinaId,_tmpSnapshotJson,_tmpPasoActual,_tmpEstado,_tmpEsInvitado,_tmpStartedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds the owner's most recently updated run whose estado is EN_CURSO or PAUSADA. For example,
  // a PAUSADA row with updatedAt 500 wins over an EN_CURSO row with updatedAt 300. Unlike
  // paraSincronizar, guest runs are not excluded here.
  @Override
  public Object ejecucionActiva(final String ownerUid,
      final Continuation<? super EjecucionEntity> $completion) {
    final String _sql = "SELECT * FROM ejecuciones WHERE ownerUid = ? AND estado IN ('EN_CURSO', 'PAUSADA') ORDER BY updatedAt DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (ownerUid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ownerUid);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<EjecucionEntity>() {
      @Override
      @Nullable
      public EjecucionEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfEjecucionId = CursorUtil.getColumnIndexOrThrow(_cursor, "ejecucionId");
          final int _cursorIndexOfOwnerUid = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUid");
          final int _cursorIndexOfRutinaId = CursorUtil.getColumnIndexOrThrow(_cursor, "rutinaId");
          final int _cursorIndexOfSnapshotJson = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshotJson");
          final int _cursorIndexOfPasoActual = CursorUtil.getColumnIndexOrThrow(_cursor, "pasoActual");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfEsInvitado = CursorUtil.getColumnIndexOrThrow(_cursor, "esInvitado");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final EjecucionEntity _result;
          // LIMIT 1 means at most one row. When moveToFirst finds none, the method completes with
          // null rather than throwing.
          if (_cursor.moveToFirst()) {
            final String _tmpEjecucionId;
            if (_cursor.isNull(_cursorIndexOfEjecucionId)) {
              _tmpEjecucionId = null;
            } else {
              _tmpEjecucionId = _cursor.getString(_cursorIndexOfEjecucionId);
            }
            final String _tmpOwnerUid;
            if (_cursor.isNull(_cursorIndexOfOwnerUid)) {
              _tmpOwnerUid = null;
            } else {
              _tmpOwnerUid = _cursor.getString(_cursorIndexOfOwnerUid);
            }
            final String _tmpRutinaId;
            if (_cursor.isNull(_cursorIndexOfRutinaId)) {
              _tmpRutinaId = null;
            } else {
              _tmpRutinaId = _cursor.getString(_cursorIndexOfRutinaId);
            }
            final String _tmpSnapshotJson;
            if (_cursor.isNull(_cursorIndexOfSnapshotJson)) {
              _tmpSnapshotJson = null;
            } else {
              _tmpSnapshotJson = _cursor.getString(_cursorIndexOfSnapshotJson);
            }
            final int _tmpPasoActual;
            _tmpPasoActual = _cursor.getInt(_cursorIndexOfPasoActual);
            final String _tmpEstado;
            if (_cursor.isNull(_cursorIndexOfEstado)) {
              _tmpEstado = null;
            } else {
              _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            }
            final boolean _tmpEsInvitado;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEsInvitado);
            _tmpEsInvitado = _tmp != 0;
            final long _tmpStartedAt;
            _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new EjecucionEntity(_tmpEjecucionId,_tmpOwnerUid,_tmpRutinaId,_tmpSnapshotJson,_tmpPasoActual,_tmpEstado,_tmpEsInvitado,_tmpStartedAt,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reports whether any run of the given routine, from any owner, has estado EN_CURSO. Runs in
  // PAUSADA do not count, unlike in ejecucionActiva.
  @Override
  public Object tieneActiva(final String routineId,
      final Continuation<? super Boolean> $completion) {
    // EXISTS yields exactly one row holding 0 or 1, so the query itself gives a definite true or
    // false.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM ejecuciones WHERE rutinaId = ? AND estado = 'EN_CURSO')";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (routineId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, routineId);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @Nullable
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final Boolean _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            // The single unnamed result column is read by position 0 because it has no column name
            // to look up.
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            // A non-null value maps to true when it is nonzero. Null is returned only if the
            // cursor were empty or the value NULL.
            _result = _tmp == null ? null : _tmp != 0;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Loads one run by ejecucionId, or null when no row has that id. A null id binds NULL, which
  // matches nothing, so the result is null.
  @Override
  public Object buscar(final String id, final Continuation<? super EjecucionEntity> $completion) {
    final String _sql = "SELECT * FROM ejecuciones WHERE ejecucionId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<EjecucionEntity>() {
      @Override
      @Nullable
      public EjecucionEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfEjecucionId = CursorUtil.getColumnIndexOrThrow(_cursor, "ejecucionId");
          final int _cursorIndexOfOwnerUid = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUid");
          final int _cursorIndexOfRutinaId = CursorUtil.getColumnIndexOrThrow(_cursor, "rutinaId");
          final int _cursorIndexOfSnapshotJson = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshotJson");
          final int _cursorIndexOfPasoActual = CursorUtil.getColumnIndexOrThrow(_cursor, "pasoActual");
          final int _cursorIndexOfEstado = CursorUtil.getColumnIndexOrThrow(_cursor, "estado");
          final int _cursorIndexOfEsInvitado = CursorUtil.getColumnIndexOrThrow(_cursor, "esInvitado");
          final int _cursorIndexOfStartedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "startedAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final EjecucionEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpEjecucionId;
            if (_cursor.isNull(_cursorIndexOfEjecucionId)) {
              _tmpEjecucionId = null;
            } else {
              _tmpEjecucionId = _cursor.getString(_cursorIndexOfEjecucionId);
            }
            final String _tmpOwnerUid;
            if (_cursor.isNull(_cursorIndexOfOwnerUid)) {
              _tmpOwnerUid = null;
            } else {
              _tmpOwnerUid = _cursor.getString(_cursorIndexOfOwnerUid);
            }
            final String _tmpRutinaId;
            if (_cursor.isNull(_cursorIndexOfRutinaId)) {
              _tmpRutinaId = null;
            } else {
              _tmpRutinaId = _cursor.getString(_cursorIndexOfRutinaId);
            }
            final String _tmpSnapshotJson;
            if (_cursor.isNull(_cursorIndexOfSnapshotJson)) {
              _tmpSnapshotJson = null;
            } else {
              _tmpSnapshotJson = _cursor.getString(_cursorIndexOfSnapshotJson);
            }
            final int _tmpPasoActual;
            _tmpPasoActual = _cursor.getInt(_cursorIndexOfPasoActual);
            final String _tmpEstado;
            if (_cursor.isNull(_cursorIndexOfEstado)) {
              _tmpEstado = null;
            } else {
              _tmpEstado = _cursor.getString(_cursorIndexOfEstado);
            }
            final boolean _tmpEsInvitado;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEsInvitado);
            _tmpEsInvitado = _tmp != 0;
            final long _tmpStartedAt;
            _tmpStartedAt = _cursor.getLong(_cursorIndexOfStartedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new EjecucionEntity(_tmpEjecucionId,_tmpOwnerUid,_tmpRutinaId,_tmpSnapshotJson,_tmpPasoActual,_tmpEstado,_tmpEsInvitado,_tmpStartedAt,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns all events of one run in ascending occurredAt order, or an empty list when there are
  // none. Events with equal occurredAt have no defined relative order, since it is the only sort
  // key.
  @Override
  public Object eventos(final String id,
      final Continuation<? super List<EventoEjecucionEntity>> $completion) {
    final String _sql = "SELECT * FROM eventos_ejecucion WHERE ejecucionId = ? ORDER BY occurredAt";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<EventoEjecucionEntity>>() {
      @Override
      @NonNull
      public List<EventoEjecucionEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Event columns are resolved by name once per query, as in the run queries, and the
          // lookup throws if any column is missing.
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfEjecucionId = CursorUtil.getColumnIndexOrThrow(_cursor, "ejecucionId");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfStepId = CursorUtil.getColumnIndexOrThrow(_cursor, "stepId");
          final int _cursorIndexOfOccurredAt = CursorUtil.getColumnIndexOrThrow(_cursor, "occurredAt");
          final List<EventoEjecucionEntity> _result = new ArrayList<EventoEjecucionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EventoEjecucionEntity _item;
            final String _tmpEventId;
            if (_cursor.isNull(_cursorIndexOfEventId)) {
              _tmpEventId = null;
            } else {
              _tmpEventId = _cursor.getString(_cursorIndexOfEventId);
            }
            final String _tmpEjecucionId;
            if (_cursor.isNull(_cursorIndexOfEjecucionId)) {
              _tmpEjecucionId = null;
            } else {
              _tmpEjecucionId = _cursor.getString(_cursorIndexOfEjecucionId);
            }
            final String _tmpTipo;
            if (_cursor.isNull(_cursorIndexOfTipo)) {
              _tmpTipo = null;
            } else {
              _tmpTipo = _cursor.getString(_cursorIndexOfTipo);
            }
            final String _tmpStepId;
            if (_cursor.isNull(_cursorIndexOfStepId)) {
              _tmpStepId = null;
            } else {
              _tmpStepId = _cursor.getString(_cursorIndexOfStepId);
            }
            final long _tmpOccurredAt;
            _tmpOccurredAt = _cursor.getLong(_cursorIndexOfOccurredAt);
            // Arguments follow the EventoEjecucionEntity constructor order: event id, run id,
            // type, step id, time.
            _item = new EventoEjecucionEntity(_tmpEventId,_tmpEjecucionId,_tmpTipo,_tmpStepId,_tmpOccurredAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list because every column here maps directly to String, int, long or boolean,
  // so no type converters are involved.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
