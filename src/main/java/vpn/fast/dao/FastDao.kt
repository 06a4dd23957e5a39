/*
 * Room database over the LocationList and LocationItem tables, storing string lists through
 * ListConvert. One lazily built "fast_db" instance backs both companion properties, so callers
 * reach the DAOs without holding the database.
 */
package vpn.fast.dao

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.github.shadowsocks.Core
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import vpn.fast.BuildConfig
import vpn.fast.b.LocationItem
import vpn.fast.b.LocationList

@Database(entities = [LocationList::class, LocationItem::class], version = BuildConfig.Version_Id, exportSchema = false)
@TypeConverters(ListConvert::class)
abstract class FastDao : RoomDatabase() {
    abstract fun locListDao(): LocationList.Dao
    abstract fun locListItemDao(): LocationItem.Dao

    companion object {
        private val instance by lazy {
            Room.databaseBuilder(Core.app, FastDao::class.java, "fast_db")
                    .apply { allowMainThreadQueries() }.setQueryExecutor {
                        // Each query Room hands over runs in its own GlobalScope coroutine, while
                        // allowMainThreadQueries above also permits direct main-thread DAO calls.
                        GlobalScope.launch {
                            it.run()
                        }
                    }.build()
        }
        val locListDao get() = instance.locListDao()
        val locListItemDao get() = instance.locListItemDao()

    }
}
