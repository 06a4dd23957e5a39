/*
 * Holds one group of nodes, decoded by Gson and stored by Room under the key iGroup, with its
 * nodes carried in itemList. Groups are listed in gIndex order.
 */
package vpn.fast.b

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import com.google.gson.annotations.SerializedName

@Entity(tableName = "LocationList")
data class LocationList(
    @SerializedName("g_id")
    @PrimaryKey
    var iGroup: Long =0,
    @SerializedName("g_rk")
    var gIndex: Int,
    @SerializedName("g_l")
    var isFree:Int,
    @SerializedName("g_ic")
    var iconName: String="",
    @SerializedName("g_show")
    var groupName: String?=null,
) {

    @SerializedName("nw")
    @Ignore
    var itemList: List<LocationItem>?=null

    @androidx.room.Dao
    interface Dao {
        @Query("select * from 'LocationList' order by gIndex")
        fun queryALL(): List<LocationList>

        @Insert(onConflict = OnConflictStrategy.REPLACE)
        fun saveAll(lists: List<LocationList>)

        @Query("delete from 'LocationList'")
        fun deleteAll()
    }

}
