package one.pivinko.radio.hls

const val LOCAL_PLAYBACK_OFFSET_MS: Long = 120_000

/**
 * Only the exact behind-live-window code triggers a rebuild.
 */
fun shouldRebuildVerifiedPlaylistFor(
    errorCode: Int,
    behindLiveWindowCode: Int,
): Boolean =
    errorCode == behindLiveWindowCode
