/*
 * Lets Room store Date fields as nullable epoch-millisecond Long values and read them back, with
 * null kept as null in both directions.
 */
package com.applovin.apps.test.playables.utils

import androidx.room.TypeConverter
import java.util.Date

class Converters {

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return if (value == null) null else Date(value)
    }
}
