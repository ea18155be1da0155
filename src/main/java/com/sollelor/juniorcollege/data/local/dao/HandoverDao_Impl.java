/*
 * Stores and reads document handover records in the `document_handover` SQLite table through the
 * Room library. Writes go through one insertion adapter, which `upsert` runs inside a transaction
 * on Room's coroutine executor. Three read paths map every column back into `HandoverEntity`
 * objects: `observeAll` re-runs whenever the table changes, while `get` and `getAllForSync` run
 * once. All methods share the single `RoomDatabase` held by the instance. Each query is prepared
 * and its arguments bound on the caller's thread, before the work is handed to Room.
 */
package com.sollelor.juniorcollege.data.local.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.sollelor.juniorcollege.data.local.entity.HandoverEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class HandoverDao_Impl implements HandoverDao {
  // Database handle shared by the insertion adapter and every query; transactions and the
  // table-change notifications behind `observeAll` both go through it.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every `upsert` call, so the INSERT text and
  // binding logic live in one place.
  private final EntityInsertionAdapter<HandoverEntity> __insertionAdapterOfHandoverEntity;

  public HandoverDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // The adapter supplies the SQL via `createQuery` and fills its placeholders from an entity via
    // `bind`; `insert` in `upsert` drives both.
    this.__insertionAdapterOfHandoverEntity = new EntityInsertionAdapter<HandoverEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means a row that collides with an existing row's unique or primary key
        // deletes the old row and inserts the new one, so two upserts with the same key leave one
        // row holding the second call's values. The column list, the fourteen placeholders and the
        // indexes in `bind` must stay in the same order.
        return "INSERT OR REPLACE INTO `document_handover` (`studentId`,`tenthDate`,`tenthBy`,`certDate`,`certBy`,`marksheetDate`,`marksheetBy`,`migrationDate`,`migrationBy`,`clcDate`,`clcBy`,`notes`,`updatedAt`,`remoteId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final HandoverEntity entity) {
        // Bind indexes are 1-based and follow the column list above: `studentId` is 1, `updatedAt`
        // is 13 and `remoteId` is 14.
        statement.bindLong(1, entity.getStudentId());
        // The eleven text columns from `tenthDate` through `notes` are bound with no null branch,
        // unlike `remoteId`, so the code treats them as always present.
        statement.bindString(2, entity.getTenthDate());
        statement.bindString(3, entity.getTenthBy());
        statement.bindString(4, entity.getCertDate());
        statement.bindString(5, entity.getCertBy());
        statement.bindString(6, entity.getMarksheetDate());
        statement.bindString(7, entity.getMarksheetBy());
        statement.bindString(8, entity.getMigrationDate());
        statement.bindString(9, entity.getMigrationBy());
        statement.bindString(10, entity.getClcDate());
        statement.bindString(11, entity.getClcBy());
        statement.bindString(12, entity.getNotes());
        statement.bindLong(13, entity.getUpdatedAt());
        // `remoteId` is the only column with an explicit null path; SQL NULL written here is
        // turned back into a Java null by the `isNull` checks in the readers.
        if (entity.getRemoteId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getRemoteId());
        }
      }
    };
  }

  // Seen from Java this is a suspend function: the returned Object is either `Unit` or the
  // coroutine-suspended marker. The `true` flag tells Room the block runs in a transaction, so it
  // is scheduled on the transaction executor.
  @Override
  public Object upsert(final HandoverEntity row, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The transaction is kept only if `setTransactionSuccessful` runs before `endTransaction`.
        // If `insert` throws, the finally block ends the transaction unmarked and the insert is
        // rolled back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfHandoverEntity.insert(row);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Returns a Flow that emits the whole table once when collected and again after each write that
  // invalidates `document_handover`. The `false` flag means each re-query runs outside a
  // transaction.
  @Override
  public Flow<List<HandoverEntity>> observeAll() {
    final String _sql = "SELECT * FROM document_handover";
    // One pooled statement serves every re-run of the flow, so it is not released after a query.
    // It is released only in `finalize`, once the callable itself is discarded.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"document_handover"}, new Callable<List<HandoverEntity>>() {
      @Override
      @NonNull
      public List<HandoverEntity> call() throws Exception {
        // Each emission opens a fresh cursor over the whole table; the finally block closes it
        // even when mapping a row throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run instead of once per row.
          // `getColumnIndexOrThrow` throws when a column is missing, so a schema mismatch fails
          // loudly rather than reading the wrong column.
          final int _cursorIndexOfStudentId = CursorUtil.getColumnIndexOrThrow(_cursor, "studentId");
          final int _cursorIndexOfTenthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "tenthDate");
          final int _cursorIndexOfTenthBy = CursorUtil.getColumnIndexOrThrow(_cursor, "tenthBy");
          final int _cursorIndexOfCertDate = CursorUtil.getColumnIndexOrThrow(_cursor, "certDate");
          final int _cursorIndexOfCertBy = CursorUtil.getColumnIndexOrThrow(_cursor, "certBy");
          final int _cursorIndexOfMarksheetDate = CursorUtil.getColumnIndexOrThrow(_cursor, "marksheetDate");
          final int _cursorIndexOfMarksheetBy = CursorUtil.getColumnIndexOrThrow(_cursor, "marksheetBy");
          final int _cursorIndexOfMigrationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "migrationDate");
          final int _cursorIndexOfMigrationBy = CursorUtil.getColumnIndexOrThrow(_cursor, "migrationBy");
          final int _cursorIndexOfClcDate = CursorUtil.getColumnIndexOrThrow(_cursor, "clcDate");
          final int _cursorIndexOfClcBy = CursorUtil.getColumnIndexOrThrow(_cursor, "clcBy");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteId");
          // Sized to the row count; an empty table yields an empty list, never null.
          final List<HandoverEntity> _result = new ArrayList<HandoverEntity>(_cursor.getCount());
          // The cursor starts before the first row, so `moveToNext` visits each row exactly once
          // and returns false after the last.
          while (_cursor.moveToNext()) {
            final HandoverEntity _item;
            final long _tmpStudentId;
            _tmpStudentId = _cursor.getLong(_cursorIndexOfStudentId);
            final String _tmpTenthDate;
            _tmpTenthDate = _cursor.getString(_cursorIndexOfTenthDate);
            final String _tmpTenthBy;
            _tmpTenthBy = _cursor.getString(_cursorIndexOfTenthBy);
            final String _tmpCertDate;
            _tmpCertDate = _cursor.getString(_cursorIndexOfCertDate);
            final String _tmpCertBy;
            _tmpCertBy = _cursor.getString(_cursorIndexOfCertBy);
            final String _tmpMarksheetDate;
            _tmpMarksheetDate = _cursor.getString(_cursorIndexOfMarksheetDate);
            final String _tmpMarksheetBy;
            _tmpMarksheetBy = _cursor.getString(_cursorIndexOfMarksheetBy);
            final String _tmpMigrationDate;
            _tmpMigrationDate = _cursor.getString(_cursorIndexOfMigrationDate);
            final String _tmpMigrationBy;
            _tmpMigrationBy = _cursor.getString(_cursorIndexOfMigrationBy);
            final String _tmpClcDate;
            _tmpClcDate = _cursor.getString(_cursorIndexOfClcDate);
            final String _tmpClcBy;
            _tmpClcBy = _cursor.getString(_cursorIndexOfClcBy);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpRemoteId;
            // Mirrors the null branch in `bind`, so a row written with a null `remoteId` reads
            // back as null.
            if (_cursor.isNull(_cursorIndexOfRemoteId)) {
              _tmpRemoteId = null;
            } else {
              _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
            }
            // Constructor arguments follow the same order as the columns. Reordering or adding a
            // field in `HandoverEntity` means changing this call in all three readers and in
            // `bind`.
            _item = new HandoverEntity(_tmpStudentId,_tmpTenthDate,_tmpTenthBy,_tmpCertDate,_tmpCertBy,_tmpMarksheetDate,_tmpMarksheetBy,_tmpMigrationDate,_tmpMigrationBy,_tmpClcDate,_tmpClcBy,_tmpNotes,_tmpUpdatedAt,_tmpRemoteId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Runs only when the garbage collector reclaims the callable after the flow is no longer
      // collected, so the statement returns to the pool at an unpredictable later time.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // One-shot lookup of a single student's row. The cancellation signal lets Room abort the running
  // SQLite query when the calling coroutine is cancelled; `false` means no transaction.
  @Override
  public Object get(final long studentId, final Continuation<? super HandoverEntity> $completion) {
    final String _sql = "SELECT * FROM document_handover WHERE studentId = ?";
    // The `1` is the number of `?` placeholders; the statement comes from Room's pool and must be
    // released after use.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Bound before scheduling, so the query is fixed at call time even though it executes later on
    // a background thread.
    _statement.bindLong(_argIndex, studentId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<HandoverEntity>() {
      @Override
      @Nullable
      public HandoverEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStudentId = CursorUtil.getColumnIndexOrThrow(_cursor, "studentId");
          final int _cursorIndexOfTenthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "tenthDate");
          final int _cursorIndexOfTenthBy = CursorUtil.getColumnIndexOrThrow(_cursor, "tenthBy");
          final int _cursorIndexOfCertDate = CursorUtil.getColumnIndexOrThrow(_cursor, "certDate");
          final int _cursorIndexOfCertBy = CursorUtil.getColumnIndexOrThrow(_cursor, "certBy");
          final int _cursorIndexOfMarksheetDate = CursorUtil.getColumnIndexOrThrow(_cursor, "marksheetDate");
          final int _cursorIndexOfMarksheetBy = CursorUtil.getColumnIndexOrThrow(_cursor, "marksheetBy");
          final int _cursorIndexOfMigrationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "migrationDate");
          final int _cursorIndexOfMigrationBy = CursorUtil.getColumnIndexOrThrow(_cursor, "migrationBy");
          final int _cursorIndexOfClcDate = CursorUtil.getColumnIndexOrThrow(_cursor, "clcDate");
          final int _cursorIndexOfClcBy = CursorUtil.getColumnIndexOrThrow(_cursor, "clcBy");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteId");
          final HandoverEntity _result;
          // Only the first row is read, and any further matches are ignored. With no match, for
          // example `get(42)` when no row has studentId 42, the result is null.
          if (_cursor.moveToFirst()) {
            final long _tmpStudentId;
            _tmpStudentId = _cursor.getLong(_cursorIndexOfStudentId);
            final String _tmpTenthDate;
            _tmpTenthDate = _cursor.getString(_cursorIndexOfTenthDate);
            final String _tmpTenthBy;
            _tmpTenthBy = _cursor.getString(_cursorIndexOfTenthBy);
            final String _tmpCertDate;
            _tmpCertDate = _cursor.getString(_cursorIndexOfCertDate);
            final String _tmpCertBy;
            _tmpCertBy = _cursor.getString(_cursorIndexOfCertBy);
            final String _tmpMarksheetDate;
            _tmpMarksheetDate = _cursor.getString(_cursorIndexOfMarksheetDate);
            final String _tmpMarksheetBy;
            _tmpMarksheetBy = _cursor.getString(_cursorIndexOfMarksheetBy);
            final String _tmpMigrationDate;
            _tmpMigrationDate = _cursor.getString(_cursorIndexOfMigrationDate);
            final String _tmpMigrationBy;
            _tmpMigrationBy = _cursor.getString(_cursorIndexOfMigrationBy);
            final String _tmpClcDate;
            _tmpClcDate = _cursor.getString(_cursorIndexOfClcDate);
            final String _tmpClcBy;
            _tmpClcBy = _cursor.getString(_cursorIndexOfClcBy);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpRemoteId;
            if (_cursor.isNull(_cursorIndexOfRemoteId)) {
              _tmpRemoteId = null;
            } else {
              _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
            }
            _result = new HandoverEntity(_tmpStudentId,_tmpTenthDate,_tmpTenthBy,_tmpCertDate,_tmpCertBy,_tmpMarksheetDate,_tmpMarksheetBy,_tmpMigrationDate,_tmpMigrationBy,_tmpClcDate,_tmpClcBy,_tmpNotes,_tmpUpdatedAt,_tmpRemoteId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Unlike `observeAll`, this statement serves one run only, so it goes back to the pool
          // here and must not be touched afterwards.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reads the same full table as `observeAll`, but once, as a suspend call. It returns a snapshot
  // taken when the query runs; later writes are not reflected in the returned list.
  @Override
  public Object getAllForSync(final Continuation<? super List<HandoverEntity>> $completion) {
    final String _sql = "SELECT * FROM document_handover";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<HandoverEntity>>() {
      @Override
      @NonNull
      public List<HandoverEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStudentId = CursorUtil.getColumnIndexOrThrow(_cursor, "studentId");
          final int _cursorIndexOfTenthDate = CursorUtil.getColumnIndexOrThrow(_cursor, "tenthDate");
          final int _cursorIndexOfTenthBy = CursorUtil.getColumnIndexOrThrow(_cursor, "tenthBy");
          final int _cursorIndexOfCertDate = CursorUtil.getColumnIndexOrThrow(_cursor, "certDate");
          final int _cursorIndexOfCertBy = CursorUtil.getColumnIndexOrThrow(_cursor, "certBy");
          final int _cursorIndexOfMarksheetDate = CursorUtil.getColumnIndexOrThrow(_cursor, "marksheetDate");
          final int _cursorIndexOfMarksheetBy = CursorUtil.getColumnIndexOrThrow(_cursor, "marksheetBy");
          final int _cursorIndexOfMigrationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "migrationDate");
          final int _cursorIndexOfMigrationBy = CursorUtil.getColumnIndexOrThrow(_cursor, "migrationBy");
          final int _cursorIndexOfClcDate = CursorUtil.getColumnIndexOrThrow(_cursor, "clcDate");
          final int _cursorIndexOfClcBy = CursorUtil.getColumnIndexOrThrow(_cursor, "clcBy");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteId");
          // Presized to the row count; an empty table returns an empty list rather than null.
          final List<HandoverEntity> _result = new ArrayList<HandoverEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final HandoverEntity _item;
            final long _tmpStudentId;
            _tmpStudentId = _cursor.getLong(_cursorIndexOfStudentId);
            final String _tmpTenthDate;
            _tmpTenthDate = _cursor.getString(_cursorIndexOfTenthDate);
            final String _tmpTenthBy;
            _tmpTenthBy = _cursor.getString(_cursorIndexOfTenthBy);
            final String _tmpCertDate;
            _tmpCertDate = _cursor.getString(_cursorIndexOfCertDate);
            final String _tmpCertBy;
            _tmpCertBy = _cursor.getString(_cursorIndexOfCertBy);
            final String _tmpMarksheetDate;
            _tmpMarksheetDate = _cursor.getString(_cursorIndexOfMarksheetDate);
            final String _tmpMarksheetBy;
            _tmpMarksheetBy = _cursor.getString(_cursorIndexOfMarksheetBy);
            final String _tmpMigrationDate;
            _tmpMigrationDate = _cursor.getString(_cursorIndexOfMigrationDate);
            final String _tmpMigrationBy;
            _tmpMigrationBy = _cursor.getString(_cursorIndexOfMigrationBy);
            final String _tmpClcDate;
            _tmpClcDate = _cursor.getString(_cursorIndexOfClcDate);
            final String _tmpClcBy;
            _tmpClcBy = _cursor.getString(_cursorIndexOfClcBy);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            final String _tmpRemoteId;
            if (_cursor.isNull(_cursorIndexOfRemoteId)) {
              _tmpRemoteId = null;
            } else {
              _tmpRemoteId = _cursor.getString(_cursorIndexOfRemoteId);
            }
            _item = new HandoverEntity(_tmpStudentId,_tmpTenthDate,_tmpTenthBy,_tmpCertDate,_tmpCertBy,_tmpMarksheetDate,_tmpMarksheetBy,_tmpMigrationDate,_tmpMigrationBy,_tmpClcDate,_tmpClcBy,_tmpNotes,_tmpUpdatedAt,_tmpRemoteId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Released right after the single run, in the same finally block that closes the cursor,
          // so the pooled statement returns even if mapping throws.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list: every column maps directly to a `long` or a `String`, so no type
  // converters are needed for this table.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
