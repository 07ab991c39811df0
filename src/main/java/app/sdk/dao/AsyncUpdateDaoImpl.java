/*
 * Stores and reads AsyncUpdate rows through Room. The three write methods and clearAll each run
 * inside their own transaction, while each query runs one SQL statement, maps the cursor and
 * closes it. Writes go through adapters built once in the constructor and then reused; queries
 * acquire a pooled RoomSQLiteQuery and release it in finally. Rows of type 4 or 10 are read
 * together with no limit, while other rows come back oldest first, 100 at a time, so the same
 * first 100 keep returning until some are deleted.
 */
package app.sdk.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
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

public final class AsyncUpdateDaoImpl implements AsyncUpdateDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AsyncUpdate> __insertionAdapterOfAsyncUpdate;

  private final EntityDeletionOrUpdateAdapter<AsyncUpdate> __deletionAdapterOfAsyncUpdate;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  /**
   * Builds the three write statements once so their prepared statements are reused across calls.
   */
  public AsyncUpdateDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAsyncUpdate = new EntityInsertionAdapter<AsyncUpdate>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends an id of 0 as NULL, which leaves the key to the database, as for a
        // new AsyncUpdate whose id is still 0. A nonzero id such as 42 is written as 42, and OR
        // REPLACE then overwrites any row that conflicts with it.
        return "INSERT OR REPLACE INTO `AsyncUpdate` (`type`,`url`,`entityId`,`payload`,`id`,`createdOn`) VALUES (?,?,?,?,nullif(?, 0),?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AsyncUpdate value) {
        // Positions 1 to 6 follow the column list in createQuery. The nullable strings bind NULL
        // explicitly because bindString does not accept null.
        stmt.bindLong(1, value.getType());
        if (value.getUrl() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUrl());
        }
        if (value.getEntityId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEntityId());
        }
        if (value.getPayload() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getPayload());
        }
        stmt.bindLong(5, value.getId());
        stmt.bindLong(6, value.getCreatedOn());
      }
    };
    this.__deletionAdapterOfAsyncUpdate = new EntityDeletionOrUpdateAdapter<AsyncUpdate>(__db) {
      @Override
      public String createQuery() {
        // Deletes by id only; an AsyncUpdate whose id matches no row deletes nothing and raises no
        // error.
        return "DELETE FROM `AsyncUpdate` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AsyncUpdate value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM AsyncUpdate";
        return _query;
      }
    };
  }

  /**
   * Returns an empty list because every column maps straight to an int, long or String, so no type
   * converter is needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Uses one transaction for the whole list: if any row throws, endTransaction runs without
   * setTransactionSuccessful and none of the list is kept. An empty list commits nothing.
   */
  @Override
  public void insertAll(List<AsyncUpdate> locations) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAsyncUpdate.insert(locations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(AsyncUpdate location) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAsyncUpdate.insert(location);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes each entity by id within the one transaction, so a batch removes all matching rows or
   * none.
   */
  @Override
  public void delete(List<AsyncUpdate> locations) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAsyncUpdate.handleMultiple(locations);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released only after
    // endTransaction, and the finally block returns it even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public int getCount() {
    final String _sql = "SELECT COUNT(1) from AsyncUpdate";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(1) yields exactly one row, so the fallback 0 applies only if the cursor unexpectedly
      // has no row.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countByEntityId(String entityId) {
    final String _sql = "SELECT COUNT(1) from AsyncUpdate WHERE entityId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null entityId binds NULL, and since entityId = NULL is never true in SQL, the count is 0,
    // not the number of rows with no entityId.
    if (entityId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, entityId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int countPriority() {
    // Counts the same type 4 and 10 set that getPriorityUpdates returns, so the two agree when
    // nothing writes between the calls.
    final String _sql = "SELECT COUNT(1) from AsyncUpdate WHERE type IN (4, 10)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AsyncUpdate> getPriorityUpdates() {
    // No ORDER BY or LIMIT: every type 4 or 10 row is returned, in whatever order SQLite yields
    // them, and the list grows with the table.
    final String _sql = "SELECT * from AsyncUpdate WHERE type IN (4, 10)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the mapping does not depend on the column order of
      // SELECT *; a missing column throws IllegalArgumentException.
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfEntityId = CursorUtil.getColumnIndexOrThrow(_cursor, "entityId");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "createdOn");
      // Presized to the cursor's row count; moveToNext starts before the first row, so an empty
      // result gives an empty list, never null.
      final List<AsyncUpdate> _result = new ArrayList<AsyncUpdate>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AsyncUpdate _item;
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpUrl;
        // url, entityId and payload keep NULL as null, while type, id and createdOn are read as
        // primitives.
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final String _tmpEntityId;
        if (_cursor.isNull(_cursorIndexOfEntityId)) {
          _tmpEntityId = null;
        } else {
          _tmpEntityId = _cursor.getString(_cursorIndexOfEntityId);
        }
        final String _tmpPayload;
        if (_cursor.isNull(_cursorIndexOfPayload)) {
          _tmpPayload = null;
        } else {
          _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
        }
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpCreatedOn;
        _tmpCreatedOn = _cursor.getLong(_cursorIndexOfCreatedOn);
        _item = new AsyncUpdate(_tmpType,_tmpUrl,_tmpEntityId,_tmpPayload,_tmpId,_tmpCreatedOn);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AsyncUpdate> getOtherUpdates() {
    // For example, with 250 such rows the first call returns the 100 with the oldest createdOn,
    // and later calls return the same 100 until some are deleted.
    final String _sql = "SELECT * from AsyncUpdate WHERE type NOT IN (4, 10) ORDER BY createdOn LIMIT 100";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Uses the same row mapping as getPriorityUpdates, so any change to AsyncUpdate's columns
      // must be made in both methods.
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfEntityId = CursorUtil.getColumnIndexOrThrow(_cursor, "entityId");
      final int _cursorIndexOfPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "payload");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreatedOn = CursorUtil.getColumnIndexOrThrow(_cursor, "createdOn");
      final List<AsyncUpdate> _result = new ArrayList<AsyncUpdate>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AsyncUpdate _item;
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final String _tmpEntityId;
        if (_cursor.isNull(_cursorIndexOfEntityId)) {
          _tmpEntityId = null;
        } else {
          _tmpEntityId = _cursor.getString(_cursorIndexOfEntityId);
        }
        final String _tmpPayload;
        if (_cursor.isNull(_cursorIndexOfPayload)) {
          _tmpPayload = null;
        } else {
          _tmpPayload = _cursor.getString(_cursorIndexOfPayload);
        }
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final long _tmpCreatedOn;
        _tmpCreatedOn = _cursor.getLong(_cursorIndexOfCreatedOn);
        _item = new AsyncUpdate(_tmpType,_tmpUrl,_tmpEntityId,_tmpPayload,_tmpId,_tmpCreatedOn);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
