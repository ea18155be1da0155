/*
 * Stores and reads certificate handover records in the `certificate_handovers` SQLite table through the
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
        // row holding the second call's values. The column list, the nineteen placeholders and the
        // indexes in `bind` must stay in the same order.
        return "INSERT OR REPLACE INTO `certificate_handovers` (`studentId`,`tenthGivenDate`,`tenthGivenTo`,`certDate`,`certBy`,`marksheetGivenDate`,`marksheetGivenTo`,`migrationDate`,`migrationBy`,`clcGivenDate`,`clcGivenTo`,`notes`,`updatedAt`,`remoteId`,`dlGivenDate`,`dlGivenTo`,`krgiSaralIdGivenDate`,`krgiSaralIdGivenTo`,`handedBy`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final HandoverEntity entity) {
        // Bind indexes are 1-based and follow the column list above: `studentId` is 1, `updatedAt`
        // is 13 and `remoteId` is 14.
        statement.bindLong(1, entity.getStudentId());
        // The eleven text columns from `tenthDate` through `notes` are bound with no null branch,
        // unlike `remoteId`, so the code treats them as always present.
        statement.bindString(2, entity.getTenthGivenDate());
        statement.bindString(3, entity.getTenthGivenTo());
        statement.bindString(4, entity.getCertDate());
        statement.bindString(5, entity.getCertBy());
        statement.bindString(6, entity.getMarksheetGivenDate());
        statement.bindString(7, entity.getMarksheetGivenTo());
        statement.bindString(8, entity.getMigrationDate());
        statement.bindString(9, entity.getMigrationBy());
        statement.bindString(10, entity.getClcGivenDate());
        statement.bindString(11, entity.getClcGivenTo());
        statement.bindString(12, entity.getNotes());
        statement.bindLong(13, entity.getUpdatedAt());
        // `remoteId` is the only column with an explicit null path; SQL NULL written here is
        // turned back into a Java null by the `isNull` checks in the readers.
        if (entity.getRemoteId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getRemoteId());
        }
        statement.bindString(15, entity.getDlGivenDate());
        statement.bindString(16, entity.getDlGivenTo());
        statement.bindString(17, entity.getKrgiSaralIdGivenDate());
        statement.bindString(18, entity.getKrgiSaralIdGivenTo());
        statement.bindString(19, entity.getHandedBy());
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

  // Runs the interface's body: the row is copied with `updatedAt` set to `stamp` and written
  // through `upsert` above.
  @Override
  public Object upsertStamped(final HandoverEntity row, final long stamp,
      final Continuation<? super Unit> $completion) {
    return HandoverDao.DefaultImpls.upsertStamped(this, row, stamp, $completion);
  }

  // Returns a Flow that emits the whole table once when collected and again after each write that
  // invalidates `certificate_handovers`. The `false` flag means each re-query runs outside a
  // transaction.
  @Override
  public Flow<List<HandoverEntity>> observeAll() {
    final String _sql = "SELECT * FROM certificate_handovers";
    // One pooled statement serves every re-run of the flow, so it is not released after a query.
    // It is released only in `finalize`, once the callable itself is discarded.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"certificate_handovers"}, new Callable<List<HandoverEntity>>() {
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
          final int _cursorIndexOfTenthGivenDate = CursorUtil.getColumnIndexOrThrow(_cursor, "tenthGivenDate");
          final int _cursorIndexOfTenthGivenTo = CursorUtil.getColumnIndexOrThrow(_cursor, "tenthGivenTo");
          final int _cursorIndexOfCertDate = CursorUtil.getColumnIndexOrThrow(_cursor, "certDate");
          final int _cursorIndexOfCertBy = CursorUtil.getColumnIndexOrThrow(_cursor, "certBy");
          final int _cursorIndexOfMarksheetGivenDate = CursorUtil.getColumnIndexOrThrow(_cursor, "marksheetGivenDate");
          final int _cursorIndexOfMarksheetGivenTo = CursorUtil.getColumnIndexOrThrow(_cursor, "marksheetGivenTo");
          final int _cursorIndexOfMigrationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "migrationDate");
          final int _cursorIndexOfMigrationBy = CursorUtil.getColumnIndexOrThrow(_cursor, "migrationBy");
          final int _cursorIndexOfClcGivenDate = CursorUtil.getColumnIndexOrThrow(_cursor, "clcGivenDate");
          final int _cursorIndexOfClcGivenTo = CursorUtil.getColumnIndexOrThrow(_cursor, "clcGivenTo");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteId");
          final int _cursorIndexOfDlGivenDate = CursorUtil.getColumnIndexOrThrow(_cursor, "dlGivenDate");
          final int _cursorIndexOfDlGivenTo = CursorUtil.getColumnIndexOrThrow(_cursor, "dlGivenTo");
          final int _cursorIndexOfKrgiSaralIdGivenDate = CursorUtil.getColumnIndexOrThrow(_cursor, "krgiSaralIdGivenDate");
          final int _cursorIndexOfKrgiSaralIdGivenTo = CursorUtil.getColumnIndexOrThrow(_cursor, "krgiSaralIdGivenTo");
          final int _cursorIndexOfHandedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "handedBy");
          // Sized to the row count; an empty table yields an empty list, never null.
          final List<HandoverEntity> _result = new ArrayList<HandoverEntity>(_cursor.getCount());
          // The cursor starts before the first row, so `moveToNext` visits each row exactly once
          // and returns false after the last.
          while (_cursor.moveToNext()) {
            final HandoverEntity _item;
            final long _tmpStudentId;
            _tmpStudentId = _cursor.getLong(_cursorIndexOfStudentId);
            final String _tmpTenthGivenDate;
            _tmpTenthGivenDate = _cursor.getString(_cursorIndexOfTenthGivenDate);
            final String _tmpTenthGivenTo;
            _tmpTenthGivenTo = _cursor.getString(_cursorIndexOfTenthGivenTo);
            final String _tmpCertDate;
            _tmpCertDate = _cursor.getString(_cursorIndexOfCertDate);
            final String _tmpCertBy;
            _tmpCertBy = _cursor.getString(_cursorIndexOfCertBy);
            final String _tmpMarksheetGivenDate;
            _tmpMarksheetGivenDate = _cursor.getString(_cursorIndexOfMarksheetGivenDate);
            final String _tmpMarksheetGivenTo;
            _tmpMarksheetGivenTo = _cursor.getString(_cursorIndexOfMarksheetGivenTo);
            final String _tmpMigrationDate;
            _tmpMigrationDate = _cursor.getString(_cursorIndexOfMigrationDate);
            final String _tmpMigrationBy;
            _tmpMigrationBy = _cursor.getString(_cursorIndexOfMigrationBy);
            final String _tmpClcGivenDate;
            _tmpClcGivenDate = _cursor.getString(_cursorIndexOfClcGivenDate);
            final String _tmpClcGivenTo;
            _tmpClcGivenTo = _cursor.getString(_cursorIndexOfClcGivenTo);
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
            _item = new HandoverEntity(_tmpStudentId,_tmpTenthGivenDate,_tmpTenthGivenTo,_tmpCertDate,_tmpCertBy,_tmpMarksheetGivenDate,_tmpMarksheetGivenTo,_tmpMigrationDate,_tmpMigrationBy,_tmpClcGivenDate,_tmpClcGivenTo,_tmpNotes,_tmpUpdatedAt,_tmpRemoteId,_cursor.getString(_cursorIndexOfDlGivenDate),_cursor.getString(_cursorIndexOfDlGivenTo),_cursor.getString(_cursorIndexOfKrgiSaralIdGivenDate),_cursor.getString(_cursorIndexOfKrgiSaralIdGivenTo),_cursor.getString(_cursorIndexOfHandedBy));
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
    final String _sql = "SELECT * FROM certificate_handovers WHERE studentId = ?";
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
          final int _cursorIndexOfTenthGivenDate = CursorUtil.getColumnIndexOrThrow(_cursor, "tenthGivenDate");
          final int _cursorIndexOfTenthGivenTo = CursorUtil.getColumnIndexOrThrow(_cursor, "tenthGivenTo");
          final int _cursorIndexOfCertDate = CursorUtil.getColumnIndexOrThrow(_cursor, "certDate");
          final int _cursorIndexOfCertBy = CursorUtil.getColumnIndexOrThrow(_cursor, "certBy");
          final int _cursorIndexOfMarksheetGivenDate = CursorUtil.getColumnIndexOrThrow(_cursor, "marksheetGivenDate");
          final int _cursorIndexOfMarksheetGivenTo = CursorUtil.getColumnIndexOrThrow(_cursor, "marksheetGivenTo");
          final int _cursorIndexOfMigrationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "migrationDate");
          final int _cursorIndexOfMigrationBy = CursorUtil.getColumnIndexOrThrow(_cursor, "migrationBy");
          final int _cursorIndexOfClcGivenDate = CursorUtil.getColumnIndexOrThrow(_cursor, "clcGivenDate");
          final int _cursorIndexOfClcGivenTo = CursorUtil.getColumnIndexOrThrow(_cursor, "clcGivenTo");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteId");
          final int _cursorIndexOfDlGivenDate = CursorUtil.getColumnIndexOrThrow(_cursor, "dlGivenDate");
          final int _cursorIndexOfDlGivenTo = CursorUtil.getColumnIndexOrThrow(_cursor, "dlGivenTo");
          final int _cursorIndexOfKrgiSaralIdGivenDate = CursorUtil.getColumnIndexOrThrow(_cursor, "krgiSaralIdGivenDate");
          final int _cursorIndexOfKrgiSaralIdGivenTo = CursorUtil.getColumnIndexOrThrow(_cursor, "krgiSaralIdGivenTo");
          final int _cursorIndexOfHandedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "handedBy");
          final HandoverEntity _result;
          // Only the first row is read, and any further matches are ignored. With no match, for
          // example `get(42)` when no row has studentId 42, the result is null.
          if (_cursor.moveToFirst()) {
            final long _tmpStudentId;
            _tmpStudentId = _cursor.getLong(_cursorIndexOfStudentId);
            final String _tmpTenthGivenDate;
            _tmpTenthGivenDate = _cursor.getString(_cursorIndexOfTenthGivenDate);
            final String _tmpTenthGivenTo;
            _tmpTenthGivenTo = _cursor.getString(_cursorIndexOfTenthGivenTo);
            final String _tmpCertDate;
            _tmpCertDate = _cursor.getString(_cursorIndexOfCertDate);
            final String _tmpCertBy;
            _tmpCertBy = _cursor.getString(_cursorIndexOfCertBy);
            final String _tmpMarksheetGivenDate;
            _tmpMarksheetGivenDate = _cursor.getString(_cursorIndexOfMarksheetGivenDate);
            final String _tmpMarksheetGivenTo;
            _tmpMarksheetGivenTo = _cursor.getString(_cursorIndexOfMarksheetGivenTo);
            final String _tmpMigrationDate;
            _tmpMigrationDate = _cursor.getString(_cursorIndexOfMigrationDate);
            final String _tmpMigrationBy;
            _tmpMigrationBy = _cursor.getString(_cursorIndexOfMigrationBy);
            final String _tmpClcGivenDate;
            _tmpClcGivenDate = _cursor.getString(_cursorIndexOfClcGivenDate);
            final String _tmpClcGivenTo;
            _tmpClcGivenTo = _cursor.getString(_cursorIndexOfClcGivenTo);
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
            _result = new HandoverEntity(_tmpStudentId,_tmpTenthGivenDate,_tmpTenthGivenTo,_tmpCertDate,_tmpCertBy,_tmpMarksheetGivenDate,_tmpMarksheetGivenTo,_tmpMigrationDate,_tmpMigrationBy,_tmpClcGivenDate,_tmpClcGivenTo,_tmpNotes,_tmpUpdatedAt,_tmpRemoteId,_cursor.getString(_cursorIndexOfDlGivenDate),_cursor.getString(_cursorIndexOfDlGivenTo),_cursor.getString(_cursorIndexOfKrgiSaralIdGivenDate),_cursor.getString(_cursorIndexOfKrgiSaralIdGivenTo),_cursor.getString(_cursorIndexOfHandedBy));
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
    final String _sql = "SELECT * FROM certificate_handovers";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<HandoverEntity>>() {
      @Override
      @NonNull
      public List<HandoverEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfStudentId = CursorUtil.getColumnIndexOrThrow(_cursor, "studentId");
          final int _cursorIndexOfTenthGivenDate = CursorUtil.getColumnIndexOrThrow(_cursor, "tenthGivenDate");
          final int _cursorIndexOfTenthGivenTo = CursorUtil.getColumnIndexOrThrow(_cursor, "tenthGivenTo");
          final int _cursorIndexOfCertDate = CursorUtil.getColumnIndexOrThrow(_cursor, "certDate");
          final int _cursorIndexOfCertBy = CursorUtil.getColumnIndexOrThrow(_cursor, "certBy");
          final int _cursorIndexOfMarksheetGivenDate = CursorUtil.getColumnIndexOrThrow(_cursor, "marksheetGivenDate");
          final int _cursorIndexOfMarksheetGivenTo = CursorUtil.getColumnIndexOrThrow(_cursor, "marksheetGivenTo");
          final int _cursorIndexOfMigrationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "migrationDate");
          final int _cursorIndexOfMigrationBy = CursorUtil.getColumnIndexOrThrow(_cursor, "migrationBy");
          final int _cursorIndexOfClcGivenDate = CursorUtil.getColumnIndexOrThrow(_cursor, "clcGivenDate");
          final int _cursorIndexOfClcGivenTo = CursorUtil.getColumnIndexOrThrow(_cursor, "clcGivenTo");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfRemoteId = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteId");
          final int _cursorIndexOfDlGivenDate = CursorUtil.getColumnIndexOrThrow(_cursor, "dlGivenDate");
          final int _cursorIndexOfDlGivenTo = CursorUtil.getColumnIndexOrThrow(_cursor, "dlGivenTo");
          final int _cursorIndexOfKrgiSaralIdGivenDate = CursorUtil.getColumnIndexOrThrow(_cursor, "krgiSaralIdGivenDate");
          final int _cursorIndexOfKrgiSaralIdGivenTo = CursorUtil.getColumnIndexOrThrow(_cursor, "krgiSaralIdGivenTo");
          final int _cursorIndexOfHandedBy = CursorUtil.getColumnIndexOrThrow(_cursor, "handedBy");
          // Presized to the row count; an empty table returns an empty list rather than null.
          final List<HandoverEntity> _result = new ArrayList<HandoverEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final HandoverEntity _item;
            final long _tmpStudentId;
            _tmpStudentId = _cursor.getLong(_cursorIndexOfStudentId);
            final String _tmpTenthGivenDate;
            _tmpTenthGivenDate = _cursor.getString(_cursorIndexOfTenthGivenDate);
            final String _tmpTenthGivenTo;
            _tmpTenthGivenTo = _cursor.getString(_cursorIndexOfTenthGivenTo);
            final String _tmpCertDate;
            _tmpCertDate = _cursor.getString(_cursorIndexOfCertDate);
            final String _tmpCertBy;
            _tmpCertBy = _cursor.getString(_cursorIndexOfCertBy);
            final String _tmpMarksheetGivenDate;
            _tmpMarksheetGivenDate = _cursor.getString(_cursorIndexOfMarksheetGivenDate);
            final String _tmpMarksheetGivenTo;
            _tmpMarksheetGivenTo = _cursor.getString(_cursorIndexOfMarksheetGivenTo);
            final String _tmpMigrationDate;
            _tmpMigrationDate = _cursor.getString(_cursorIndexOfMigrationDate);
            final String _tmpMigrationBy;
            _tmpMigrationBy = _cursor.getString(_cursorIndexOfMigrationBy);
            final String _tmpClcGivenDate;
            _tmpClcGivenDate = _cursor.getString(_cursorIndexOfClcGivenDate);
            final String _tmpClcGivenTo;
            _tmpClcGivenTo = _cursor.getString(_cursorIndexOfClcGivenTo);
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
            _item = new HandoverEntity(_tmpStudentId,_tmpTenthGivenDate,_tmpTenthGivenTo,_tmpCertDate,_tmpCertBy,_tmpMarksheetGivenDate,_tmpMarksheetGivenTo,_tmpMigrationDate,_tmpMigrationBy,_tmpClcGivenDate,_tmpClcGivenTo,_tmpNotes,_tmpUpdatedAt,_tmpRemoteId,_cursor.getString(_cursorIndexOfDlGivenDate),_cursor.getString(_cursorIndexOfDlGivenTo),_cursor.getString(_cursorIndexOfKrgiSaralIdGivenDate),_cursor.getString(_cursorIndexOfKrgiSaralIdGivenTo),_cursor.getString(_cursorIndexOfHandedBy));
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
