/*
 * Stand-in for the maker's book library UI (fi.selbenix.booklibraryui), which no registry serves:
 * shows the audio player's state in a miniplayer view; hidden while nothing plays.
 */
package fi.selbenix.booklibraryui

import android.view.View
import android.widget.LinearLayout
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding

class MiniplayerController(private val binding: BooklibraryuiMiniplayerBinding) {
    class Config(val progressBarPosition: ProgressBarPosition) {
        enum class ProgressBarPosition { TOP, BOTTOM }
    }

    fun applyConfiguration(config: Config) {
        val root = binding.root
        root.removeView(binding.progress)
        val index = if (config.progressBarPosition == Config.ProgressBarPosition.TOP) 0 else root.childCount
        root.addView(binding.progress, index, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    fun onPlaybackStateChanged(state: AudioPlayerGateway.PlaybackState) {
        val (title, progress) = when (state) {
            is AudioPlayerGateway.PlaybackState.Playing -> state.title to state.progress
            is AudioPlayerGateway.PlaybackState.Paused -> state.title to state.progress
            AudioPlayerGateway.PlaybackState.Stopped -> null to 0f
        }
        binding.root.visibility = if (title == null) View.GONE else View.VISIBLE
        binding.title.text = title
        binding.progress.progress = (progress * binding.progress.max).toInt()
    }
}
