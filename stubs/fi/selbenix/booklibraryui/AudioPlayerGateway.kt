/*
 * Stand-in for the maker's book library UI (fi.selbenix.booklibraryui), which no registry serves:
 * the library's audio player state. This stand-in plays no audio, so its player stays stopped.
 */
package fi.selbenix.booklibraryui

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class AudioPlayerGateway {
    sealed class PlaybackState {
        object Stopped : PlaybackState()

        data class Playing(val title: String, val progress: Float) : PlaybackState()

        data class Paused(val title: String, val progress: Float) : PlaybackState()
    }

    private val stateSubject = BehaviorSubject.createDefault<PlaybackState>(PlaybackState.Stopped)

    val state: Observable<PlaybackState> = stateSubject
}
