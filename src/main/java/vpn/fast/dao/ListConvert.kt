/*
 * Room converter storing a string list as one comma-joined column, e.g. ["a","b"] as "a,b", split
 * back on read.
 */
package vpn.fast.dao

import android.text.TextUtils
import androidx.room.TypeConverter

class ListConvert {


    @TypeConverter
    fun revertData(value: String): List<String>? {
        // Null and empty lists are both written as "", so both read back as null.
        if(TextUtils.isEmpty(value)){
            return null
        }
        return value.split(",")
    }

    @TypeConverter
    fun converterDate(list: MutableList<String>?): String {
        if(null == list) return  ""
        val builder=StringBuilder()
        list.forEachIndexed { index, s ->
            builder.append(s)
            if(index != list.size -1)builder.append(",")
        }
        return builder.toString()
    }
}
