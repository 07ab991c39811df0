/*
 * Gives Room the concrete database. createOpenHelper builds a RoomOpenHelper whose delegate
 * creates, drops, opens and validates the single AsyncUpdate table at version 4, then hands it to
 * the configured SQLite open helper factory. The invalidation tracker watches that one table,
 * clearAllTables empties it and compacts the file, and asyncUpdateDao lazily builds one DAO per
 * database instance. onOpen stores the connection and starts invalidation tracking before any
 * registered callback runs, so callbacks see a ready database.
 */
package sh.locus.lotr.sdk.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.sdk.dao.AsyncUpdateDao;
import app.sdk.dao.AsyncUpdateDaoImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database Room.databaseBuilder looks up: one AsyncUpdate table, schema version 4.
 */
public final class LotrSdkDatabase_Impl extends LotrSdkDatabase {
  /**
   * This field is volatile so that the unlocked null check in asyncUpdateDao sees a DAO fully
   * published by another thread.
   */
  private volatile AsyncUpdateDao _asyncUpdateDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Version 4 is compared with the version stored in the file. The hash passed twice at the end
    // must match the identity_hash row that createAllTables writes.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // id is the autoincrement key, and entityId is the only nullable column, so an update tied
        // to no entity stores null there.
        db.execSQL("CREATE TABLE IF NOT EXISTS `AsyncUpdate` (`type` INTEGER NOT NULL, `url` TEXT NOT NULL, `entityId` TEXT, `payload` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `createdOn` INTEGER NOT NULL)");
        // This composite index is ordered on type first and then createdOn, so it serves lookups
        // by type in creation order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_AsyncUpdate_type_createdOn` ON `AsyncUpdate` (`type`, `createdOn`)");
        // Lets queries filtered by entityId avoid a full table scan; SQLite also indexes rows
        // whose entityId is null.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_AsyncUpdate_entityId` ON `AsyncUpdate` (`entityId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The row with key 42 records the schema hash that RoomOpenHelper compares on later opens.
        // INSERT OR REPLACE keeps it a single row.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c16416af411bc07f047834d77ada530d')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Only the one table is dropped; callbacks are then told of the destructive migration on
        // the emptied schema.
        db.execSQL("DROP TABLE IF EXISTS `AsyncUpdate`");
        // The list is read once into a local variable before the loop. It is null when no
        // callbacks were registered, and the loop is then skipped.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The connection is kept before tracking starts, since the tracker and later queries go
        // through mDatabase.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Clears any FTS sync triggers before migrating; the schema here declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      /**
       * Checks the stored table against the entity: columns, nullability, primary key and indices.
       */
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // The expected columns mirror the CREATE TABLE statement: type name, NOT NULL flag and
        // primary key position. Only id has position 1; the other columns have 0.
        final HashMap<String, TableInfo.Column> _columnsAsyncUpdate = new HashMap<String, TableInfo.Column>(6);
        _columnsAsyncUpdate.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAsyncUpdate.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAsyncUpdate.put("entityId", new TableInfo.Column("entityId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAsyncUpdate.put("payload", new TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAsyncUpdate.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAsyncUpdate.put("createdOn", new TableInfo.Column("createdOn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The set is empty because the table declares no foreign keys, but the equality check
        // still compares it.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAsyncUpdate = new HashSet<TableInfo.ForeignKey>(0);
        // Both indices are non-unique and ascending, matching the two CREATE INDEX statements.
        final HashSet<TableInfo.Index> _indicesAsyncUpdate = new HashSet<TableInfo.Index>(2);
        _indicesAsyncUpdate.add(new TableInfo.Index("index_AsyncUpdate_type_createdOn", false, Arrays.asList("type", "createdOn"), Arrays.asList("ASC", "ASC")));
        _indicesAsyncUpdate.add(new TableInfo.Index("index_AsyncUpdate_entityId", false, Arrays.asList("entityId"), Arrays.asList("ASC")));
        final TableInfo _infoAsyncUpdate = new TableInfo("AsyncUpdate", _columnsAsyncUpdate, _foreignKeysAsyncUpdate, _indicesAsyncUpdate);
        // The table is compared as a whole, so one extra column, a changed nullability or a
        // missing index makes validation fail.
        final TableInfo _existingAsyncUpdate = TableInfo.read(db, "AsyncUpdate");
        if (!_infoAsyncUpdate.equals(_existingAsyncUpdate)) {
          // The message carries both descriptions so that a mismatch shows the expected schema
          // against the one found.
          return new RoomOpenHelper.ValidationResult(false, "AsyncUpdate(app.sdk.dao.AsyncUpdate).\n"
                  + " Expected:\n" + _infoAsyncUpdate + "\n"
                  + " Found:\n" + _existingAsyncUpdate);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c16416af411bc07f047834d77ada530d", "c16416af411bc07f047834d77ada530d");
    // The helper takes config.name and the RoomOpenHelper as its callback, so tables are created
    // or migrated when the database is first opened, not here.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables and no views, so change notifications cover only AsyncUpdate.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "AsyncUpdate");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because the delete, the checkpoint and VACUUM below all block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The delete goes through the database's own transaction methods, so the invalidation
      // tracker learns of the change when the transaction ends.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `AsyncUpdate`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint runs in finally, even after a failed delete. It moves WAL pages into the
      // main file so that VACUUM can shrink it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps the DAO class to the converters its implementation asks for, so Room can check the
    // converters it was given against them.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AsyncUpdateDao.class, AsyncUpdateDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // The schema declares no auto-migrations, so both this set and the list below are returned
    // empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public AsyncUpdateDao asyncUpdateDao() {
    // Once the DAO is built, this fast path returns it without locking. Inside the lock the null
    // check repeats, so two threads racing on first use still share one instance.
    if (_asyncUpdateDao != null) {
      return _asyncUpdateDao;
    } else {
      synchronized(this) {
        if(_asyncUpdateDao == null) {
          _asyncUpdateDao = new AsyncUpdateDaoImpl(this);
        }
        return _asyncUpdateDao;
      }
    }
  }
}
