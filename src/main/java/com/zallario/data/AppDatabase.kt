package com.zallario.data

import androidx.room.RoomDatabase
import com.zallario.model.ModelDao

/**
 * The only DAO this database exposes is ModelDao.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun modelDao(): ModelDao
}
