/*
 * The phases a published playback status carries; PlaybackService sets STOPPED, BUFFERING, PLAYING
 * and ERROR.
 */
package one.pivinko.radio.playback

enum class PlaybackPhase { SELECTED, BUFFERING, PLAYING, STOPPED, ERROR }
