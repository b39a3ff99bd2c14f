/*
 * Holds the edit-mode flag and the set of editions selected for deletion. Each change to the mode,
 * the selection or the deletions is published on a shared flow. Emissions are launched in the
 * supplied scope, so callers never suspend.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsDeleter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

internal class DeletionCoordinator(
    private val editionsDeleter: EditionsDeleter,
    private val scope: CoroutineScope,
) {

    var isInEditMode = false
        private set

    val selectedEditions: MutableSet<Edition> = mutableSetOf()

    /**
     * Has no replay, so a new collector gets nothing until the next change.
     */
    private val selectedEditionsMutableFlow = MutableSharedFlow<Set<Edition>>()
    val selectedEditionsFlow: SharedFlow<Set<Edition>> =
        selectedEditionsMutableFlow.asSharedFlow()

    var allEditions: List<Edition> = emptyList()
        set(value) {
            field = value
            // When the list becomes empty, edit mode ends and the selection is cleared.
            if (value.isEmpty()) {
                isInEditMode = false
                selectedEditions.clear()
                scope.launch { selectedEditionsMutableFlow.emit(selectedEditions) }
            }
        }

    private fun setIsInEditMode(value: Boolean) {
        isInEditMode = value
        // Switching mode either way starts with an empty selection.
        selectedEditions.clear()
        scope.launch { selectedEditionsMutableFlow.emit(selectedEditions) }
    }

    // Deletion

    fun deleteSelectedEditions() {
        // Each edition is deleted in its own coroutine. After its deletion finishes, that edition
        // is removed from the selection and the selection is published again.
        selectedEditions.forEach { edition ->
            scope.launch {
                editionsDeleter.deleteEdition(edition)
                selectedEditions.remove(edition)
                selectedEditionsMutableFlow.emit(selectedEditions)
            }
        }
    }

    // UI

    fun disableEditMode() {
        setIsInEditMode(false)
    }

    fun enableEditMode() {
        setIsInEditMode(true)
    }

    fun toggleEditionSelection(edition: Edition) {
        if (selectedEditions.contains(edition)) {
            selectedEditions.remove(edition)
        } else {
            selectedEditions.add(edition)
        }
        scope.launch { selectedEditionsMutableFlow.emit(selectedEditions) }
    }

    fun toggleSelectAllEditions() {
        // With nothing selected, every edition in allEditions is selected. With any selection,
        // even a single edition, the whole selection is cleared.
        if (selectedEditions.isEmpty()) {
            selectedEditions.addAll(allEditions)
        } else {
            selectedEditions.clear()
        }
        scope.launch { selectedEditionsMutableFlow.emit(selectedEditions) }
    }

}
