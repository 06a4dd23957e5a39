/*
 * Defines the SQLite schema behind FastDao: two tables, loc_l keyed by iGroup and loca_item keyed
 * by iId, which are created, checked on open, cleared and watched for changes. createOpenHelper
 * wires a version-1 delegate into RoomOpenHelper. RoomOpenHelper calls createAllTables on a new
 * database, dropAllTables on a destructive migration, onValidateSchema to compare the live columns
 * with the expected ones, and onOpen to record the database and start invalidation tracking.
 * createInvalidationTracker names the same two tables so that queries on them can be observed.
 * Each DAO getter lazily builds one shared instance bound to this database.
 */
package vpn.fast.dao;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import vpn.fast.b.LocationItem;
import vpn.fast.b.LocationItemDao_Impl;
import vpn.fast.b.LocationList;
import vpn.fast.b.LocationListDao_Impl;

public final class FastDao_Impl extends FastDao {
    /**
     * Cached DAO instances. They are volatile so that the unlocked first check in each getter sees
     * a fully built object that another thread published.
     */
    public volatile LocationList.Dao listDao;

    public volatile LocationItem.Dao listItemDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Schema version 1. RoomOpenHelper invokes these callbacks; this class never calls them
        // directly.
        final RoomOpenHelper.Delegate rvDelegate = new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // IF NOT EXISTS lets this run on an existing file without error. The NOT NULL
                // flags here, with iconName required and groupName nullable, must agree with
                // onValidateSchema or every open fails.
                db
                        .execSQL("CREATE TABLE IF NOT EXISTS `loc_l` (`iGroup` INTEGER NOT NULL,"
                                + " `gIndex` INTEGER NOT NULL, `isFree` INTEGER NOT NULL, `iconName`"
                                + " TEXT NOT NULL, `groupName` TEXT, PRIMARY KEY(`iGroup`))");
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS `loca_item` (`iName` TEXT, `iId` INTEGER NOT"
                                + " NULL, `gId` INTEGER NOT NULL, `iRank` INTEGER NOT NULL,"
                                + " `ipList` TEXT, `iconName` TEXT NOT NULL, PRIMARY KEY(`iId`))");
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,"
                                + "identity_hash TEXT)");
                // Stores the identity hash in row 42. RoomOpenHelper compares it with the first
                // hash passed to its constructor below on later opens, so the two strings must
                // change together.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,"
                        + "identity_hash) VALUES(42, '45eb64d716ea990a9239accc220b0ddb')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `loc_l`");
                db.execSQL("DROP TABLE IF EXISTS `loca_item`");
                // Callbacks are notified only after both tables are dropped, so they see the
                // emptied schema.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database is recorded and the tracker initialised before any user callback
                // runs, so callbacks can already rely on both.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(
                    SupportSQLiteDatabase db) {
                // Expected loc_l shape. In each Column the boolean means NOT NULL, and the
                // following int is the column's position in the primary key, with 0 meaning it is
                // not part of the key. So iGroup is the only key column. The capacity of 5 matches
                // the five columns.
                final HashMap<String, TableInfo.Column> rvColumns =
                        new HashMap<String, TableInfo.Column>(5);
                rvColumns.put("iGroup", new TableInfo.Column("iGroup", "INTEGER", true, 1, null, 1));
                rvColumns.put("gIndex", new TableInfo.Column("gIndex", "INTEGER", true, 0, null, 1));
                rvColumns.put("isFree", new TableInfo.Column("isFree", "INTEGER", true, 0, null, 1));
                rvColumns.put(
                        "iconName", new TableInfo.Column("iconName", "TEXT", true, 0, null, 1));
                rvColumns.put(
                        "groupName", new TableInfo.Column("groupName", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> rvForeignKeys =
                        new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> rvIndices = new HashSet<TableInfo.Index>(0);
                final TableInfo rvInfo =
                        new TableInfo("loc_l", rvColumns, rvForeignKeys, rvIndices);
                final TableInfo rvExistingInfo =
                        TableInfo.read(db, "loc_l");
                // Returning at the first mismatch reports only loc_l, even if loca_item also
                // differs. A false result makes RoomOpenHelper fail the open with the
                // Expected/Found message built here.
                if (!rvInfo.equals(rvExistingInfo)) {
                    return new RoomOpenHelper.ValidationResult(
                            false, "loc_l(vpn.fast.b.LocationList).\n" + " Expected:\n" + rvInfo
                                    + "\n" + " Found:\n" + rvExistingInfo);
                }
                // The same check for loca_item. Here iId is the only key column, and iName and
                // ipList are the only nullable columns.
                final HashMap<String, TableInfo.Column> rvColumns2 =
                        new HashMap<String, TableInfo.Column>(6);
                rvColumns2.put(
                        "iName", new TableInfo.Column("iName", "TEXT", false, 0, null, 1));
                rvColumns2.put("iId", new TableInfo.Column("iId", "INTEGER", true, 1, null, 1));
                rvColumns2.put("gId", new TableInfo.Column("gId", "INTEGER", true, 0, null, 1));
                rvColumns2.put("iRank", new TableInfo.Column("iRank", "INTEGER", true, 0, null, 1));
                rvColumns2.put(
                        "ipList", new TableInfo.Column("ipList", "TEXT", false, 0, null, 1));
                rvColumns2.put(
                        "iconName", new TableInfo.Column("iconName", "TEXT", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> rvForeignKeys2 =
                        new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> rvIndices2 = new HashSet<TableInfo.Index>(0);
                final TableInfo rvInfo2 =
                        new TableInfo("loca_item", rvColumns2, rvForeignKeys2, rvIndices2);
                final TableInfo rvExistingInfo2 =
                        TableInfo.read(db, "loca_item");
                if (!rvInfo2.equals(rvExistingInfo2)) {
                    return new RoomOpenHelper.ValidationResult(
                            false, "loca_item(vpn.fast.b.LocationItem).\n" + " Expected:\n" + rvInfo2
                                    + "\n" + " Found:\n" + rvExistingInfo2);
                }
                // Both tables matched, so no message is needed.
                return new RoomOpenHelper.ValidationResult(true, null);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }
        };
        // The first hash must equal the one written in createAllTables. The second string is a
        // further identity that RoomOpenHelper also accepts when it compares room_master_table.
        final SupportSQLiteOpenHelper.Callback rvCallback = new RoomOpenHelper(config, rvDelegate,
                "45eb64d716ea990a9239accc220b0ddb", "6ff7a479038967b3c0e7b6c66b14c0f7");

        // The file name comes from config; under SupportSQLiteOpenHelper a null name gives an
        // in-memory database.
        final SupportSQLiteOpenHelper.Configuration rvConfiguration =
                SupportSQLiteOpenHelper.Configuration.builder(config.context)
                        .name(config.name)
                        .callback(rvCallback)
                        .build();
        return config.sqliteOpenHelperFactory.create(rvConfiguration);
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // There are no full-text shadow tables or views, so both maps stay empty and only the two
        // real tables are observed.
        final HashMap<String, String> rvShadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> rvViewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, rvShadowTablesMap, rvViewTables, "loc_l", "loca_item");
    }

    @Override
    public void clearAllTables() {
        // Deleting rows and running VACUUM are blocking disk work, so a call from the main thread
        // fails at once.
        super.assertNotMainThread();
        final SupportSQLiteDatabase rvWritableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            // Both DELETEs commit together. If either throws, endTransaction rolls back and
            // neither table is emptied.
            super.beginTransaction();
            rvWritableDatabase.execSQL("DELETE FROM `loc_l`");
            rvWritableDatabase.execSQL("DELETE FROM `loca_item`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the commit, a full WAL checkpoint moves the changes into the main file, then
            // VACUUM reclaims the freed pages. VACUUM is skipped while an enclosing transaction is
            // still open because SQLite refuses it inside one.
            rvWritableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!rvWritableDatabase.inTransaction()) {
                rvWritableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override
    public LocationList.Dao locListDao() {
        // Double-checked locking. The fast path skips the lock once the DAO exists, and the second
        // null test inside the lock stops two threads that both saw null from each creating a DAO.
        if (listDao != null) {
            return listDao;
        } else {
            synchronized (this) {
                if (listDao == null) {
                    listDao = new LocationListDao_Impl(this);
                }
                return listDao;
            }
        }
    }

    @Override
    public LocationItem.Dao locListItemDao() {
        // The same lazy, locked creation as locListDao, for the loca_item DAO.
        if (listItemDao != null) {
            return listItemDao;
        } else {
            synchronized (this) {
                if (listItemDao == null) {
                    listItemDao = new LocationItemDao_Impl(this);
                }
                return listItemDao;
            }
        }
    }
}
