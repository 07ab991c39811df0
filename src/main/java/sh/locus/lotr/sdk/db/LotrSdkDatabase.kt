/*
 * Room database holding only the AsyncUpdate table at schema version 4, reached through
 * asyncUpdateDao.
 */
package sh.locus.lotr.sdk.db

import androidx.room.Database
import androidx.room.RoomDatabase
import app.sdk.dao.AsyncUpdate
import app.sdk.dao.AsyncUpdateDao

@Database(
    entities = [AsyncUpdate::class],
    version = 4
)
abstract class LotrSdkDatabase : RoomDatabase() {
    abstract fun asyncUpdateDao(): AsyncUpdateDao
}
