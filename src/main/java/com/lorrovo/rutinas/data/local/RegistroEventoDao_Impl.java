/*
 * Implements RegistroEventoDao over a Room database with two operations: one writes a single event
 * row into registros_evento, and the other reads back every row for one execution, sorted by
 * momento. Both suspend through CoroutinesRoom.execute, which runs the blocking SQLite work
 * through Room's coroutine support and resumes the caller with the result or the exception. The
 * shared roomTypeConverters instance turns TipoEvento into a string and Instant into a Long on the
 * way in, and back again on the way out, so the column values and the converter pairs must stay in
 * step.
 */
package com.lorrovo.rutinas.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.lorrovo.rutinas.domain.model.TipoEvento;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class RegistroEventoDao_Impl implements RegistroEventoDao {
  private final RoomDatabase __db;

  /**
   * One converter instance serves both directions: bind uses fromTipoEvento and fromInstant, and
   * the read loop uses toTipoEvento and toInstant.
   */
  private final RoomTypeConverters roomTypeConverters = new RoomTypeConverters();

  /**
   * Built once in the constructor and reused by every insertar call; it prepares the INSERT
   * statement from createQuery and calls bind for each entity before running it.
   */
  private final EntityInsertionAdapter<RegistroEventoEntity> __insertionAdapterOfRegistroEventoEntity;

  public RegistroEventoDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // The adapter is tied to __db so that it prepares its statement against this same database.
    this.__insertionAdapterOfRegistroEventoEntity = new EntityInsertionAdapter<RegistroEventoEntity>(__db) {
      @Override
      protected String createQuery() {
        // INSERT OR ABORT, as @Insert declares: inserting the same event twice fails rather than
        // overwriting it.
        return "INSERT OR ABORT INTO `registros_evento` (`id`,`ejecucionId`,`tipo`,`pasoId`,`momento`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final RegistroEventoEntity entity) {
        // Parameters are 1-based and follow the column list in createQuery: id=1, ejecucionId=2,
        // tipo=3, pasoId=4, momento=5. A null value is bound with bindNull instead of bindString,
        // so the column receives SQL NULL.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getId());
        }
        if (entity.getEjecucionId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getEjecucionId());
        }
        // tipo is stored as the string that fromTipoEvento returns; a null result is stored as
        // NULL.
        final String _tmp = roomTypeConverters.fromTipoEvento(entity.getTipo());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp);
        }
        if (entity.getPasoId() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getPasoId());
        }
        // momento is stored as the Long that fromInstant returns, so the ORDER BY momento in
        // obtenerPorEjecucion sorts numerically on this converted value.
        final Long _tmp_1 = roomTypeConverters.fromInstant(entity.getMomento());
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp_1);
        }
      }
    };
  }

  @Override
  public Object insertar(final RegistroEventoEntity evento,
      final Continuation<? super Unit> $completion) {
    // Passing true tells CoroutinesRoom the block runs a transaction; the explicit begin and end
    // calls below still open and close it.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The row commits only if setTransactionSuccessful runs. If insert throws, for example on
        // a constraint failure under OR ABORT, endTransaction in the finally block rolls back and
        // the exception reaches the caller's continuation.
        __db.beginTransaction();
        try {
          __insertionAdapterOfRegistroEventoEntity.insert(evento);
          __db.setTransactionSuccessful();
          // The suspend function returns Unit, so the callable hands back the Unit singleton
          // instead of a value.
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object obtenerPorEjecucion(final String ejecucionId,
      final Continuation<? super List<RegistroEventoEntity>> $completion) {
    final String _sql = "SELECT * FROM registros_evento WHERE ejecucionId = ? ORDER BY momento";
    // acquire takes a pooled query object sized for one argument; the finally block in call
    // returns it with release after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null ejecucionId binds NULL. Since ejecucionId = NULL is never true in SQL, that call
    // returns an empty list.
    if (ejecucionId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ejecucionId);
    }
    // The signal is handed to CoroutinesRoom.execute so that cancelling the calling coroutine can
    // cancel the query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<RegistroEventoEntity>>() {
      @Override
      public List<RegistroEventoEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow
          // throws if the result has no such column.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEjecucionId = CursorUtil.getColumnIndexOrThrow(_cursor, "ejecucionId");
          final int _cursorIndexOfTipo = CursorUtil.getColumnIndexOrThrow(_cursor, "tipo");
          final int _cursorIndexOfPasoId = CursorUtil.getColumnIndexOrThrow(_cursor, "pasoId");
          final int _cursorIndexOfMomento = CursorUtil.getColumnIndexOrThrow(_cursor, "momento");
          // The list is presized to the row count. An execution with no events gives an empty
          // list, never null.
          final List<RegistroEventoEntity> _result = new ArrayList<RegistroEventoEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RegistroEventoEntity _item;
            final String _tmpId;
            // Each column is read null-safely: a NULL stays null and goes to the entity
            // constructor unchanged.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getString(_cursorIndexOfId);
            }
            final String _tmpEjecucionId;
            if (_cursor.isNull(_cursorIndexOfEjecucionId)) {
              _tmpEjecucionId = null;
            } else {
              _tmpEjecucionId = _cursor.getString(_cursorIndexOfEjecucionId);
            }
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfTipo)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfTipo);
            }
            // The stored string is turned back into TipoEvento by the same converter object that
            // produced it in bind.
            final TipoEvento _tmpTipo = roomTypeConverters.toTipoEvento(_tmp);
            final String _tmpPasoId;
            if (_cursor.isNull(_cursorIndexOfPasoId)) {
              _tmpPasoId = null;
            } else {
              _tmpPasoId = _cursor.getString(_cursorIndexOfPasoId);
            }
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfMomento)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfMomento);
            }
            final Instant _tmpMomento = roomTypeConverters.toInstant(_tmp_1);
            // Constructor arguments come in the same order as the insert columns: id, ejecucionId,
            // tipo, pasoId, momento.
            _item = new RegistroEventoEntity(_tmpId,_tmpEjecucionId,_tmpTipo,_tmpPasoId,_tmpMomento);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed and the statement is released back to the pool whether the loop
          // finishes or throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * This DAO needs no converter classes supplied from outside, because it creates its own
   * RoomTypeConverters; the list is always empty.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
