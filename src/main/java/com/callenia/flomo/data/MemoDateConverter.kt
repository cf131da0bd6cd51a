/*
 * Room type converter applied database-wide by FlomoDatabase: a Date is stored as its epoch
 * milliseconds (INTEGER), and null stays null.
 */
package com.callenia.flomo.data

import androidx.room.TypeConverter
import java.util.Date

class MemoDateConverter {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time
}
