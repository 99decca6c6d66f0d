/*
 * Declares the table's queries and one lazily built database in the file playables.db, shared by
 * the whole process. getInstance reads the volatile field without a lock and enters the
 * synchronized block only when it finds null. It then checks again inside the block, so two racing
 * threads cannot build two databases.
 */
package com.applovin.apps.test.playables.data

import android.content.Context
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.applovin.apps.test.playables.utils.Converters

@Dao
interface PlayableAdDao {

    /**
     * The id tie-break orders rows with equal dates by the newest insert first, which matches the
     * view model putting new rows at index 0.
     */
    @Query("SELECT * FROM PlayableAd ORDER BY date DESC, id DESC")
    fun getAll(): List<PlayableAd>

    @Insert
    fun insert(playableAd: PlayableAd): Long

    @Delete
    fun delete(playableAd: PlayableAd)

    @Query("DELETE FROM PlayableAd")
    fun deleteAll()
}

/**
 * The history of shown playables. Process-wide, built from the application context; queries may run
 * on the main thread, since the list is notified right after each call.
 */
@Database(entities = [PlayableAd::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class PlayableDatabase : RoomDatabase() {

    abstract fun playableAdDao(): PlayableAdDao

    companion object {
        @Volatile
        private var instance: PlayableDatabase? = null

        fun getInstance(context: Context) =
                instance ?: synchronized(this) {
                    instance
                            ?: Room.databaseBuilder(context.applicationContext, PlayableDatabase::class.java, "playables.db")
                                    .allowMainThreadQueries()
                                    .build()
                                    .also { instance = it }
                }
    }
}
