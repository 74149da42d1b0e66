package one.pivinko.radio.storage

import java.io.File
import java.io.InputStream
import one.pivinko.radio.hls.FileVerifiedPath

/**
 * Keeps segment files under root, one directory per station, and records each accepted one in
 * the index. Only whole MPEG-TS (188-byte packets, each starting with the sync byte) is accepted.
 */
class VerifiedSegmentStore(private val root: File, private val index: SegmentIndex) {
    fun write(segment: SegmentToStore, stream: InputStream): BufferSegmentEntity? {
        val directory = File(root, FileVerifiedPath.safeStationDirectory(segment.stationId))
        directory.mkdirs()
        val name = "${segment.discontinuityGeneration}-${segment.sequence}.ts"
        val partial = File(directory, "$name$PARTIAL")
        val final = File(directory, name)
        partial.outputStream().use { stream.copyTo(it) }
        if (!isMpegTs(partial) || !partial.renameTo(final)) {
            partial.delete()
            return null
        }
        val entity = BufferSegmentEntity(
            stationId = segment.stationId,
            sequence = segment.sequence,
            discontinuityGeneration = segment.discontinuityGeneration,
            durationMs = segment.durationMs,
            localPath = final.path
        )
        index.insert(entity)
        return entity
    }

    /** Removes partial files, and the rows whose file is missing or is not MPEG-TS. */
    fun recover() {
        root.walkTopDown().filter { it.name.endsWith(PARTIAL) }.forEach { it.delete() }
        index.all().filterNot { isMpegTs(File(it.localPath)) }.forEach { delete(it) }
    }

    fun delete(entity: BufferSegmentEntity) {
        File(entity.localPath).delete()
        index.delete(entity)
    }

    private fun isMpegTs(file: File): Boolean {
        if (!file.isFile) return false
        val bytes = file.readBytes()
        return bytes.isNotEmpty() && bytes.size % PACKET_SIZE == 0 &&
            bytes.indices.step(PACKET_SIZE).all { bytes[it] == SYNC_BYTE }
    }

    private companion object {
        const val PARTIAL = ".partial"
        const val PACKET_SIZE = 188
        const val SYNC_BYTE: Byte = 0x47
    }
}
