/*
 * Holds one process-wide playback status: update replaces the snapshot and collectors of status
 * see it, and an equal snapshot emits nothing.
 */
package one.pivinko.radio.playback

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PlaybackStatusRepository {
    private val mutableStatus = MutableStateFlow(PlaybackStatus())

    val status: StateFlow<PlaybackStatus> = mutableStatus.asStateFlow()

    fun update(status: PlaybackStatus) {
        mutableStatus.value = status
    }
}
