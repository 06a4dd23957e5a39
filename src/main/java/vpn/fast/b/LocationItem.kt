/*
 * Holds one server node decoded from JSON by Gson under short keys, plus Room queries that save,
 * list and clear node rows; gId ties a node to its group.
 */
package vpn.fast.b

import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.google.gson.annotations.SerializedName

class LocationItem {
    @SerializedName("n_show")
    var iName: String? = null
    /**
     * With no serialized name, Gson fills gId only from a key spelled gId.
     */
    var gId: Long = 0
    @SerializedName("n_id")
    var iId: Long = 0
    @SerializedName("n_l")
    var isFree: Int = 0
    @SerializedName("ip_arr")
    var ipList: List<String>? = null
    @SerializedName("n_ic")
    var iconName: String = ""
    @SerializedName("n_rk")
    var iRank: Int = 0
    var tms: String = "--"


    @androidx.room.Dao
    interface Dao {
        @Query("select * from 'LocationItem' where gId = :groupId  order by iRank")
        fun queryAll(groupId: Long): List<LocationItem>

        @Query("select * from 'LocationItem' where iId = :id")
        fun queryById(id: Long): LocationItem

        /**
         * REPLACE overwrites any stored row whose key clashes.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun saveALL(items: List<LocationItem>)

        @Query("delete from 'LocationItem'")
        fun deleteAll()
    }
}
