/*
 * Keeps the loaded issues and a set of selected ids, and feeds both to the adapter and the delete
 * toolbar. The loader is made once in onCreate and runs between onResume and onPause, refreshing
 * on each resume. Every load replaces the issue list, trims the selection and updates the grid,
 * the empty message and the toolbar. The view and its helpers are dropped in onDestroyView, so all
 * view work is null-guarded.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.loader.DownloadedIssuesLoader
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentDownloadedIssuesBinding
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration
import fi.selbenix.maggio.library.util.scrollRecyclerViewToTop
import java.util.UUID

/**
 * The downloads tab when the Editions SDK is off: the catalog's issues on disk, newest first, with
 * the delete toolbar as the grid's header. A tap opens the issue through the host's
 * IssueCallbacks; in the deletion mode a tap selects it instead, and Delete removes the selected
 * issues' files, after which the list follows their on-disk state.
 */
class DownloadedIssuesFragment : Fragment(), IssueLoader.IssueLoaderListener, ScrollableFragment,
    DownloadedIssuesAdapter.SelectionDelegate {
    private val localeContext = LocaleContextHolder.getLocaleContext()
    private lateinit var loader: DownloadedIssuesLoader
    private var callbacks: IssueCallbacks? = null
    private var binding: MFragmentDownloadedIssuesBinding? = null
    private var adapter: DownloadedIssuesAdapter? = null
    private var toolbar: DeleteItemsToolbar? = null
    /**
     * Kept across view recreation along with the loader, so the list and selection last until the
     * next load.
     */
    private var issues: List<CatalogEntry> = emptyList()
    private val selectedIssues = mutableSetOf<UUID>()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Stays null when the activity does not implement IssueCallbacks, and then taps outside
        // the deletion mode open nothing.
        callbacks = activity as? IssueCallbacks
    }

    override fun onDetach() {
        super.onDetach()
        callbacks = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loader = DownloadedIssuesLoader().also { it.setListener(this) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MFragmentDownloadedIssuesBinding.inflate(inflater, container, false)
        this.binding = binding
        val context = requireContext()
        val layoutManager = DynamicColumnsGridLayoutManager(context)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // The toolbar header takes the whole row.
            override fun getSpanSize(position: Int) = if (position == 0) layoutManager.spanCount else 1
        }
        binding.mGrid.layoutManager = layoutManager
        // Inflated against the grid for its layout parameters but not attached to it.
        val header = inflater.inflate(R.layout.m_delete_items_toolbar, binding.mGrid, false)
        toolbar = DeleteItemsToolbar(
            header,
            header.findViewById(R.id.m_toolbar_delete_items_edit_inactive),
            header.findViewById(R.id.m_toolbar_delete_items_edit_active),
            localeContext.getString(R.string.ui_delete_issues),
            object : DeleteItemsToolbar.Listener {
                override fun onDeleteButton() = deleteSelectedIssues()
                // Entering and leaving the mode both start with an empty selection.
                override fun onItemDeletionModeActivated() = clearSelection()
                override fun onDone() = clearSelection()
                override fun onSelectButton() {
                    // Select all toggles: with nothing selected it selects every loaded issue,
                    // otherwise it clears everything, e.g. 2 of 5 selected become 0.
                    if (selectedIssues.isEmpty()) selectedIssues.addAll(issues.map { it.uuid }) else selectedIssues.clear()
                    onSelectionChanged()
                }
                override fun viewContainsItems() = issues.isNotEmpty()
            },
        )
        val adapter = DownloadedIssuesAdapter(context, header, ::onIssueClicked, this)
        this.adapter = adapter
        binding.mGrid.addItemDecoration(SingleProductGridMarginDecoration(context))
        binding.mGrid.adapter = adapter
        binding.empty.text = localeContext.getString(R.string.ui_no_downloads_message)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
        adapter = null
        toolbar = null
    }

    override fun onResume() {
        super.onResume()
        loader.resume()
        loader.refresh()
    }

    override fun onPause() {
        super.onPause()
        loader.pause()
    }

    override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
        this.issues = issues
        // Ids of issues no longer loaded, such as deleted ones, drop out of the selection before
        // the context check, so the selection stays in step with the list even without a view.
        selectedIssues.retainAll(issues.map { it.uuid }.toSet())
        // Without a context nothing on screen is updated; the column width is derived from the
        // loaded issues.
        val context = context ?: return
        (binding?.mGrid?.layoutManager as? DynamicColumnsGridLayoutManager)
            ?.setMaxColumnWidth(ProductsFragment.calculateMaximumColumnWidth(context, issues))
        adapter?.setIssues(issues)
        binding?.empty?.visibility = if (issues.isEmpty()) View.VISIBLE else View.GONE
        toolbar?.update(selectedIssues.isNotEmpty())
    }

    /**
     * A position with no issue, or an issue not selected, reads as unselected.
     */
    override fun isSelected(position: Int) = issues.getOrNull(position)?.uuid in selectedIssues

    private fun onIssueClicked(view: View, issue: CatalogEntry, index: Int) {
        if (toolbar?.isActive == true) {
            // remove returns false when the id was absent, so one tap toggles the issue's
            // selection.
            if (!selectedIssues.remove(issue.uuid)) selectedIssues.add(issue.uuid)
            onSelectionChanged()
        } else {
            // A tap outside the mode opens the issue with the cover view found in the tapped item.
            callbacks?.onIssueSelected(issue, view.findViewById(R.id.m_image), -1)
        }
    }

    private fun clearSelection() {
        selectedIssues.clear()
        onSelectionChanged()
    }

    private fun onSelectionChanged() {
        // The whole grid is rebound, since any number of items may have changed selection.
        adapter?.notifyDataSetChanged()
        toolbar?.update(selectedIssues.isNotEmpty())
    }

    private fun deleteSelectedIssues() {
        // Iterates a copy, because each deletion's completion refreshes the loader and a reload
        // trims selectedIssues; the selection is not cleared here, so deleted ids leave it only
        // when the reload arrives.
        selectedIssues.toList().forEach { uuid ->
            IssueDownloader.deleteIssue(uuid) { loader.refresh() }
        }
    }

    override fun resetScroll() {
        scrollRecyclerViewToTop(binding?.mGrid)
    }
}
