/*
 * Room data access for the loc_l table, mapping each LocationList to five columns. An insertion
 * adapter and a shared delete statement, both built in the constructor, handle writes. queryALL
 * reads every row through a pooled query and cursor and rebuilds each object with its
 * five-argument constructor. Each method first asserts it is not inside a suspending transaction.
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

public final class LocationListDao_Impl implements LocationList.Dao {
  public final RoomDatabase __db;
  
  public final EntityInsertionAdapter<LocationList> __insertionAdapterOfLocationList;
  
  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;
  
  public LocationListDao_Impl(RoomDatabase database) {
    this.__db = database;
    this.__insertionAdapterOfLocationList = new EntityInsertionAdapter<LocationList>(database) {
        public String createQuery() {
          // Replace-on-conflict lets saveAll refresh groups that are already stored without
          // raising a constraint error.
          return "INSERT OR REPLACE INTO `loc_l` (`iGroup`,`gIndex`,`isFree`,`iconName`,`groupName`) VALUES (?,?,?,?,?)";
        }
        
        public void bind(SupportSQLiteStatement statement, LocationList locationList) {
          statement.bindLong(1, locationList.getIGroup());
          statement.bindLong(2, locationList.getGIndex());
          // isFree is stored in an integer column and read back with getInt in queryALL.
          statement.bindLong(3, locationList.isFree());
          if (locationList.getIconName() == null) {
            statement.bindNull(4);
          } else {
            statement.bindString(4, locationList.getIconName());
          } 
          if (locationList.getGroupName() == null) {
            statement.bindNull(5);
          } else {
            statement.bindString(5, locationList.getGroupName());
          } 
        }
      };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(database) {
        public String createQuery() {
          return "DELETE FROM loc_l";
        }
      };
  }
  
  /**
   * Uses one transaction for the whole list: either every group is written or, if an insert
   * throws, none are.
   */
  public void saveAll(List<LocationList> list) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      this.__insertionAdapterOfLocationList.insert(list);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    } 
  }
  
  public void deleteAll() {
    this.__db.assertNotSuspendingTransaction();
    // Acquire happens before beginTransaction and release after endTransaction, so the shared
    // statement is returned even when the delete fails.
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
   * Returns all groups sorted by gIndex ascending, or an empty list when the table is empty; for
   * example, gIndex values 2, 0, 1 come back as 0, 1, 2.
   */
  public List<LocationList> queryALL() {
    RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM loc_l ORDER BY gIndex ASC", 0);
    this.__db.assertNotSuspendingTransaction();
    Cursor cursor = DBUtil.query(this.__db, query, false, null);
    try {
      int groupIndex = CursorUtil.getColumnIndexOrThrow(cursor, "iGroup");
      int orderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "gIndex");
      int freeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "isFree");
      int iconNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "iconName");
      int groupNameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "groupName");
      ArrayList<LocationList> result = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
        long group = cursor.getLong(groupIndex);
        int order = cursor.getInt(orderIndex);
        int free = cursor.getInt(freeIndex);
        String iconName = cursor.getString(iconNameIndex);
        String groupName = cursor.getString(groupNameIndex);
        // Constructor arguments follow the table's column order: iGroup, gIndex, isFree, iconName,
        // groupName.
        LocationList locationList = new LocationList(group, order, free, iconName, groupName);
        result.add(locationList);
      } 
      return result;
    } finally {
      // Closing the cursor and releasing the query run even if reading a row throws, so neither
      // leaks.
      cursor.close();
      query.release();
    } 
  }
}
