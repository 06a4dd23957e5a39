/*
 * Room data access for the loca_item table, mapping each LocationItem to six columns. Writes go
 * through one insertion adapter and one shared delete statement, both built in the constructor
 * against the same database. Reads acquire a pooled query, bind its argument, walk a cursor and
 * map rows back to objects. The ipList column holds the string that ListConvert produces, and
 * reads turn it back into a list. Every method asserts it is not inside a suspending transaction
 * before touching the database.
 */
package vpn.fast.b;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import vpn.fast.dao.ListConvert;

public final class LocationItemDao_Impl implements LocationItem.Dao {
  public final RoomDatabase __db;
  
  public final EntityInsertionAdapter<LocationItem> __insertionAdapterOfLocationItem;
  
  /**
   * Converter for the ipList column; the insert binding and both queries use this same instance.
   */
  public final ListConvert __listConvert = new ListConvert();
  
  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;
  
  public LocationItemDao_Impl(RoomDatabase database) {
    this.__db = database;
    this.__insertionAdapterOfLocationItem = new EntityInsertionAdapter<LocationItem>(database) {
        public String createQuery() {
          // INSERT OR REPLACE makes a row that clashes with an existing key overwrite it instead
          // of failing, so saving the same items twice does not throw.
          return "INSERT OR REPLACE INTO `loca_item` (`iName`,`iId`,`gId`,`iRank`,`ipList`,`iconName`) VALUES (?,?,?,?,?,?)";
        }
        
        // Binds the six placeholders in the column order of the insert query; nullable strings are
        // bound as SQL NULL rather than passing null to bindString.
        public void bind(SupportSQLiteStatement statement, LocationItem item) {
          if (item.getIName() == null) {
            statement.bindNull(1);
          } else {
            statement.bindString(1, item.getIName());
          } 
          statement.bindLong(2, item.getIId());
          statement.bindLong(3, item.getGId());
          statement.bindLong(4, item.getIRank());
          // The list is stored in the converter's string form; a null result from the converter
          // becomes NULL in column 5.
          String str = LocationItemDao_Impl.this.__listConvert.converterDate(item.getIpList());
          if (str == null) {
            statement.bindNull(5);
          } else {
            statement.bindString(5, str);
          } 
          if (item.getIconName() == null) {
            statement.bindNull(6);
          } else {
            statement.bindString(6, item.getIconName());
          } 
        }
      };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
        public String createQuery() {
          return "DELETE FROM loca_item";
        }
      };
  }
  
  /**
   * Inserts the whole list inside one transaction, so if any insert throws,
   * setTransactionSuccessful is skipped and endTransaction rolls back every row of the batch.
   */
  public void saveALL(List<LocationItem> list) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      this.__insertionAdapterOfLocationItem.insert(list);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    } 
  }
  
  public void deleteAll() {
    this.__db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released only after it ends, so
    // later calls can reuse the same compiled statement.
    SupportSQLiteStatement statement = this.__preparedStmtOfDeleteAll.acquire();
    this.__db.beginTransaction();
    try {
      statement.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfDeleteAll.release(statement);
    } 
  }
  
  /**
   * Returns the items of one group sorted by rank ascending, or an empty list when the group has
   * none; for example, ranks 3, 1, 2 come back as 1, 2, 3.
   */
  public List<LocationItem> queryAll(long groupId) {
    RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM loca_item where gId =? ORDER BY iRank ASC", 1);
    query.bindLong(1, groupId);
    this.__db.assertNotSuspendingTransaction();
    Cursor cursor = DBUtil.query(this.__db, query, false, null);
    try {
      // Column positions are looked up once by name, outside the loop; a missing column throws
      // instead of reading the wrong field.
      int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "iName");
      int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "iId");
      int groupIndex = CursorUtil.getColumnIndexOrThrow(cursor, "gId");
      int rankIndex = CursorUtil.getColumnIndexOrThrow(cursor, "iRank");
      int ipListIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ipList");
      int iconNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "iconName");
      // Presized to the row count, so adding each row never grows the list.
      ArrayList<LocationItem> result = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
        LocationItem locationItem = new LocationItem();
        locationItem.setIName(cursor.getString(nameIndex));
        locationItem.setIId(cursor.getLong(idIndex));
        locationItem.setGId(cursor.getLong(groupIndex));
        locationItem.setIRank(cursor.getInt(rankIndex));
        locationItem.setIpList(this.__listConvert.revertData(cursor.getString(ipListIndex)));
        locationItem.setIconName(cursor.getString(iconNameIndex));
        result.add(locationItem);
      } 
      return result;
    } finally {
      // The cursor is closed and the pooled query released on every path, including when mapping
      // throws; the query must not be used after release.
      cursor.close();
      query.release();
    } 
  }
  
  /**
   * Looks up an item by iId, maps only the first row if several match, and returns null when none
   * does.
   */
  public LocationItem queryById(long id) {
    LocationItem locationItem;
    RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM loca_item where iId =?", 1);
    query.bindLong(1, id);
    this.__db.assertNotSuspendingTransaction();
    Cursor cursor = DBUtil.query(this.__db, query, false, null);
    try {
      int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "iName");
      int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "iId");
      int groupIndex = CursorUtil.getColumnIndexOrThrow(cursor, "gId");
      int rankIndex = CursorUtil.getColumnIndexOrThrow(cursor, "iRank");
      int ipListIndex = CursorUtil.getColumnIndexOrThrow(cursor, "ipList");
      int iconNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "iconName");
      if (cursor.moveToFirst()) {
        locationItem = new LocationItem();
        locationItem.setIName(cursor.getString(nameIndex));
        locationItem.setIId(cursor.getLong(idIndex));
        locationItem.setGId(cursor.getLong(groupIndex));
        locationItem.setIRank(cursor.getInt(rankIndex));
        locationItem.setIpList(this.__listConvert.revertData(cursor.getString(ipListIndex)));
        locationItem.setIconName(cursor.getString(iconNameIndex));
      } else {
        locationItem = null;
      } 
    } finally {
      cursor.close();
      query.release();
    } 
    return locationItem;
  }
}
