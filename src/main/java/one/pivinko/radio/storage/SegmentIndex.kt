/*
 * Keeps the SQLite index of stored segments in one table keyed by station, sequence and
 * generation. Its queries return rows as BufferSegmentEntity, sorted by sequence and then
 * generation. SegmentToStore describes a segment still to be downloaded and stored; insert and
 * delete work on the same three-column key.
 */
package one.pivinko.radio.storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

data class SegmentToStore(
    val stationId: String,
    val sourceId: String?,
    val sequence: Long,
    val discontinuityGeneration: Long,
    val durationMs: Long,
    val remoteUri: String
)

data class BufferSegmentEntity(
    val stationId: String,
    val sequence: Long,
    val discontinuityGeneration: Long,
    val durationMs: Long,
    val localPath: String
)

/**
 * The persisted index of verified segments: one row per segment file on disk.
 */
class SegmentIndex(context: Context) : SQLiteOpenHelper(context, "segments.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE segment (station_id TEXT NOT NULL, sequence INTEGER NOT NULL, generation INTEGER NOT NULL, " +
                "duration_ms INTEGER NOT NULL, local_path TEXT NOT NULL, PRIMARY KEY (station_id, sequence, generation))"
        )
    }

    /**
     * There is nothing to migrate, because the schema has a single version.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun readyForStation(stationId: String): List<BufferSegmentEntity> = query("station_id = ?", arrayOf(stationId))

    fun all(): List<BufferSegmentEntity> = query(null, null)

    /**
     * CONFLICT_REPLACE makes a second insert of the same key overwrite duration and path instead
     * of failing.
     */
    fun insert(entity: BufferSegmentEntity) {
        val values = ContentValues().apply {
            put("station_id", entity.stationId)
            put("sequence", entity.sequence)
            put("generation", entity.discontinuityGeneration)
            put("duration_ms", entity.durationMs)
            put("local_path", entity.localPath)
        }
        writableDatabase.insertWithOnConflict("segment", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * The long values are bound as strings, and the INTEGER columns still compare them
     * numerically.
     */
    fun delete(entity: BufferSegmentEntity) {
        writableDatabase.delete(
            "segment",
            "station_id = ? AND sequence = ? AND generation = ?",
            arrayOf(entity.stationId, entity.sequence.toString(), entity.discontinuityGeneration.toString())
        )
    }

    /**
     * With null columns the cursor returns all columns in table order, so indexes 0 to 4 follow
     * the CREATE TABLE statement. use closes the cursor after toList has read every row.
     */
    private fun query(selection: String?, args: Array<String>?): List<BufferSegmentEntity> =
        readableDatabase.query("segment", null, selection, args, null, null, "sequence, generation").use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor else null }.map {
                BufferSegmentEntity(
                    stationId = it.getString(0),
                    sequence = it.getLong(1),
                    discontinuityGeneration = it.getLong(2),
                    durationMs = it.getLong(3),
                    localPath = it.getString(4)
                )
            }.toList()
        }
}
