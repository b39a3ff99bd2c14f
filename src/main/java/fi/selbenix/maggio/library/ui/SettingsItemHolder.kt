/*
 * Defines the RecyclerView view holders for settings list rows, each wrapping a view binding whose
 * root view becomes the holder's view. Because the base class is sealed, code that switches on the
 * three holder kinds can match them exhaustively. The button group holder also keeps the bindings
 * of its individual button rows alongside the card binding.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.databinding.MViewExtraSettingsCardBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemAppVersionBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemButtonBinding
import fi.selbenix.maggio.library.standalone.databinding.SettingsItemToggleBinding

internal sealed class SettingsItemHolder(
    view: View,
) : RecyclerView.ViewHolder(view) {
    class ButtonGroup(
        val binding: MViewExtraSettingsCardBinding,
        val items: List<SettingsItemButtonBinding>,
    ) : SettingsItemHolder(binding.root)

    class Toggle(
        val binding: SettingsItemToggleBinding,
    ) : SettingsItemHolder(binding.root)

    class AppVersion(
        val binding: SettingsItemAppVersionBinding,
    ) : SettingsItemHolder(binding.root)
}
