/*
 * Room database with a single DownloadedModel table, reached through ModelDao, at schema version 1
 * with no exported schema file.
 */
package com.zallario.data

import androidx.room.Database
import androidx.room.RoomDatabase
import com.zallario.model.DownloadedModel
import com.zallario.model.ModelDao

@Database(entities = [DownloadedModel::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun modelDao(): ModelDao
}
