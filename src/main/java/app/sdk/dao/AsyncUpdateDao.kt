/*
 * Room access to the pending AsyncUpdate queue. Types 4 and 10 are treated as priority: they are
 * counted and fetched with no limit. Every other type is fetched oldest-first, 100 at a time. Rows
 * are removed by passing the fetched list to delete.
 */
package app.sdk.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface AsyncUpdateDao {

    /**
     * REPLACE overwrites a row with the same id; rows built with id 0 get a new generated id
     * instead.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(asyncUpdates: List<AsyncUpdate>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(asyncUpdate: AsyncUpdate)

    @Delete()
    fun delete(list: List<AsyncUpdate>)

    @Query("SELECT COUNT(1) from AsyncUpdate")
    fun getCount(): Int

    @Query("SELECT COUNT(1) from AsyncUpdate WHERE entityId = :entityId")
    fun countByEntityId(entityId: String): Int

    @Query("SELECT COUNT(1) from AsyncUpdate WHERE type IN (4, 10)")
    fun countPriority(): Int

    @Query("SELECT * from AsyncUpdate WHERE type IN (4, 10)")
    fun getPriorityUpdates(): List<AsyncUpdate>

    /**
     * Ordering by createdOn with LIMIT 100 returns the oldest batch first. Callers must delete
     * each batch before the next call returns newer rows.
     */
    @Query("SELECT * from AsyncUpdate WHERE type NOT IN (4, 10) ORDER BY createdOn LIMIT 100")
    fun getOtherUpdates(): List<AsyncUpdate>

    @Query("DELETE FROM AsyncUpdate")
    fun clearAll()

    companion object UpdateKeyBuilder {
        // Example: buildKey("c1", "e9", 2) gives "c1/tour/e9"; type 1 and every other type give
        // "c1/e9".
        fun buildKey(clientId: String, entityId: String, entityType: Int): String {
            when (entityType) {
                1 ->
                    return "$clientId/$entityId"
                2 ->
                    return "$clientId/tour/$entityId"
                else ->
                    return "$clientId/$entityId"
            }
        }
    }
}
