/*
 * Drives two toolbar states by swapping the visibility of the inactive and active views, and
 * leaves selection and deletion to the listener. The listener's viewContainsItems is asked when
 * the mode is entered and on every update, including the one in the constructor, so it must
 * already work during construction.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.widget.Button
import fi.selbenix.maggio.library.standalone.R

/**
 * The toolbar under a grid whose items can be deleted. At rest it shows one button, titled with
 * what it deletes; that button turns on the deletion mode when the grid has items, where the user
 * selects items (or all of them), deletes the selected ones and leaves with Done. The toolbar is
 * hidden while the grid is empty.
 */
class DeleteItemsToolbar(
    private val deleteToolbar: View,
    private val deleteInactive: View,
    private val deleteActive: View,
    toolbarTitle: String,
    private val listener: Listener,
) {
    interface Listener {
        fun onDeleteButton()
        fun onItemDeletionModeActivated()
        fun onDone()
        fun onSelectButton()
        fun viewContainsItems(): Boolean
    }

    private val deleteButton: Button = deleteActive.findViewById(R.id.m_toolbar_delete_items_delete_button)
    private val selectAllButton: Button = deleteActive.findViewById(R.id.m_toolbar_delete_items_select_all_button)

    var isActive = false
        private set

    /**
     * Only shows or hides Select all; the setter is not run at construction, so the layout's
     * initial visibility holds until it is set.
     */
    var selectAllEnabled = true
        set(value) {
            field = value
            selectAllButton.visibility = if (value) View.VISIBLE else View.GONE
        }

    init {
        deleteInactive.findViewById<Button>(R.id.m_toolbar_delete_items_button).apply {
            text = toolbarTitle
            // With an empty grid the tap does nothing; otherwise the mode is shown before the
            // listener hears of it.
            setOnClickListener {
                if (listener.viewContainsItems()) {
                    setActive(true)
                    listener.onItemDeletionModeActivated()
                }
            }
        }
        selectAllButton.setOnClickListener { listener.onSelectButton() }
        deleteButton.setOnClickListener { listener.onDeleteButton() }
        deleteActive.findViewById<Button>(R.id.m_toolbar_delete_items_done_button).setOnClickListener {
            setActive(false)
            listener.onDone()
        }
        // Starts with Delete disabled and the toolbar shown or hidden by whether the grid has
        // items.
        update(false)
    }

    private fun setActive(active: Boolean) {
        isActive = active
        deleteInactive.visibility = if (active) View.GONE else View.VISIBLE
        deleteActive.visibility = if (active) View.VISIBLE else View.GONE
    }

    /**
     * Enables deletion when something is selected; an empty grid hides the toolbar and ends the
     * deletion mode.
     */
    fun update(canDelete: Boolean) {
        deleteButton.isEnabled = canDelete
        val hasItems = listener.viewContainsItems()
        // Items gone while the mode is on end the mode quietly, without onDone.
        if (!hasItems && isActive) {
            setActive(false)
        }
        deleteToolbar.visibility = if (hasItems) View.VISIBLE else View.GONE
    }
}
