/*
 * Shows one edition as the single row of a RecyclerView and keeps that row in step with download
 * and delete events. In init, two collectors run in the given scope for as long as it lives:
 * active-download changes rebind the visible holder directly, and a deletion of this edition calls
 * notifyDataSetChanged. Each bind posts its sizing work until after layout, picks COMPACT, NARROW
 * or WIDE from the root view's tag, sizes the container and cover from the measured RecyclerView,
 * and requests a cover bitmap at that size. Taps on the button or the cover emit the current
 * edition on editionTappedFlow.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.Layout
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.IntSize
import fi.selbenix.common.Scopes
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionsDeleter
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.EditionsLatestEditionViewBinding
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.ui.config.configureButtonStyle
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class LatestEditionAdapter(
    private val context: Context,
    edition: Edition,
    private val coverProvider: EditionCoverBitmapProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val editionsDeleter: EditionsDeleter,
    private val scope: CoroutineScope,
    private val uiConfiguration: UiConfiguration,
    private val libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?,
    private val buttonTitleProvider: () -> CharSequence,
) : RecyclerView.Adapter<LatestEditionAdapter.LatestEditionViewHolder>(), EditionTapSource {

    /**
     * The attached recyclerview, used to find the visible view holder and to measure the space
     * available for the cover.
     */
    private var recyclerView: RecyclerView? = null

    private val layoutInflater = LayoutInflater.from(context)

    /**
     * Mutable, and both collectors and the click listeners read it when they run, so assigning a
     * new edition changes which download entries and deletions match and which edition a later tap
     * emits.
     */
    var edition = edition

    init {
        downloadCoordinator.activeDownloadsFlow
            .onEach {
                // Emissions whose map has no entry for this edition id are skipped, so the row is
                // left as last bound.
                val info = it[this.edition.id] ?: return@onEach
                updateDownloadInformation(info)
            }
            .launchIn(scope)

        editionsDeleter.deletedEditionFlow
            .onEach {
                if (it.id == this.edition.id) {
                    // A full rebind goes through onBindViewHolder, which reads activeDownloads
                    // again for this edition.
                    notifyDataSetChanged()
                }
            }
            .launchIn(scope)
    }

    enum class LayoutType {
        COMPACT,
        NARROW,
        WIDE,
    }

    private fun updateDownloadInformation(downloadInformation: EditionDownloadInformation) {
        // Updates that arrive while no RecyclerView is attached are dropped.
        val safeRecyclerView = recyclerView ?: return

        // This is (if anything) safe assumption - there is only one item in recyclerview and that is the one
        // that has the latest edition.
        val firstItemPosition =
            (safeRecyclerView.layoutManager as? GridLayoutManager)?.findFirstVisibleItemPosition()
                ?: return
        // Returns without rebinding if the layout manager is not a GridLayoutManager or nothing is
        // visible.
        val viewHolder = safeRecyclerView.findViewHolderForAdapterPosition(firstItemPosition)
            as? LatestEditionViewHolder
            ?: return
        viewHolder.bind(edition, downloadInformation)
    }

    /**
     * Every position reports the same view type.
     */
    override fun getItemViewType(position: Int): Int =
        EditionsProductFragmentViewType.LATEST_EDITION.ordinal

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept for updateDownloadInformation, the description touch listener and targetHeight,
        // which fall back or return early while it is null.
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onBindViewHolder(holder: LatestEditionViewHolder, position: Int) {
        // A null entry means no active download, and bind then hides the progress indicator.
        val downloadInformation = downloadCoordinator.activeDownloads[edition.id]
        holder.bind(edition, downloadInformation)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LatestEditionViewHolder {
        val binding = EditionsLatestEditionViewBinding.inflate(layoutInflater, parent, false)
        // The default button style is applied first, so the display config's latest-issue style,
        // when one is given, overrides it.
        uiConfiguration.colorsConfiguration.setButtonStyleNormal(
            binding.latestEditionDownloadReadButton,
            uiConfiguration.getButtonStyle(false),
        )
        libraryEditionsDisplayConfig?.let {
            configureButtonStyle(binding.latestEditionDownloadReadButton, it.latestIssue.defaultButton)
        }
        // ColorGroup holds two colors and colorForCurrentTheme picks the one for the current
        // theme; title and description share it.
        val titleColor = ColorGroup(Color.WHITE, 0xff70_70_70.toInt()).colorForCurrentTheme(context)
        binding.latestEditionTitle.setTextColor(titleColor)
        binding.latestEditionDescription.setTextColor(titleColor)

        binding.latestEditionDownloadReadButton.setOnClickListener {
            // emit suspends, so it runs in a coroutine; the flow has no replay, so a tap made
            // while nothing collects is lost.
            Scopes.main.launch {
                mutableEditionTappedFlow.emit(edition)
            }
        }

        binding.latestEditionCover.setOnClickListener {
            Scopes.main.launch {
                mutableEditionTappedFlow.emit(edition)
            }
        }
        return LatestEditionViewHolder(binding)
    }

    /**
     * The adapter always holds exactly one row.
     */
    override fun getItemCount(): Int = 1

    inner class LatestEditionViewHolder(private val binding: EditionsLatestEditionViewBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Replaced by each cover request made from bind.
         */
        private var loadCoverCancelable: Cancelable? = null

        /**
         * Text, button title, description and progress are set at once; only the sizing waits for
         * the posted block.
         */
        @SuppressLint("ClickableViewAccessibility")
        fun bind(edition: Edition, downloadInformation: EditionDownloadInformation?) {
            // Both the width and height of the recyclerview cannot be obtained reliably at this stage,
            // since the calculation may depend on what is drawn in the recyclerview.
            binding.root.post {
                // Inside post the RecyclerView has usually been measured, so targetHeight can use
                // its size.
                val layoutType = getLayoutType()
                val targetHeight = targetHeight(layoutType)
                configureContainer(targetHeight)
                configureCover(edition, layoutType, targetHeight)
                binding.root.requestLayout()
            }
            binding.latestEditionTitle.apply {
                text = edition.title
                // The high-quality break strategy is set only on Android Q and later; older
                // versions keep the default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    breakStrategy = Layout.BREAK_STRATEGY_HIGH_QUALITY
                }
            }
            binding.latestEditionDownloadReadButton.text = buttonTitleProvider()

            val descriptionTextView = binding.latestEditionDescription
            val description = edition.description
            if (description.isNullOrEmpty()) {
                descriptionTextView.visibility = View.GONE
            } else {
                descriptionTextView.visibility = View.VISIBLE
                // COMPACT rows get no touch listener; getLayoutType throws here too if the tag is
                // unknown.
                if (getLayoutType() != LayoutType.COMPACT) {
                    descriptionTextView.setOnTouchListener { _, _ ->
                        // When the text is taller than the TextView, let the TextView scroll
                        // by keeping the parent RecyclerView from intercepting touch events.
                        val line0Top: Int = descriptionTextView.layout.getLineTop(0)
                        val lineCount: Int = descriptionTextView.lineCount
                        // Text height runs from the first line's top to the last line's bottom,
                        // e.g. 12 lines of 40 px give 480 px.
                        val textHeight: Int =
                            descriptionTextView.layout.getLineBottom(lineCount - 1) - line0Top
                        // With 480 px of text in a 300 px view, the RecyclerView is told not to
                        // intercept, so the drag scrolls the text.
                        if (textHeight > descriptionTextView.height) {
                            recyclerView?.requestDisallowInterceptTouchEvent(true)
                        }
                        // Returning false leaves the event to the TextView's own handling, which
                        // does the scrolling.
                        false
                    }
                }
                descriptionTextView.movementMethod = ScrollingMovementMethod.getInstance()
                descriptionTextView.text = edition.description
            }
            // Without an active download, no progress shows.
            downloadInformation?.let {
                // The shared helper updates both the cover and the progress indicator from the
                // download information.
                updateDownloadProgressView(
                    cover = binding.latestEditionCover,
                    progressIndicator = binding.issueLoadingProgress,
                    downloadInformation = downloadInformation,
                )
            } ?: run { binding.issueLoadingProgress.visibility = View.GONE }
        }

        private fun configureContainer(targetHeight: Int) {
            // -1 means the height could not be worked out (detached, compact or unmeasured), so
            // the layout's own height is kept.
            if (targetHeight == -1) return
            binding.root.layoutParams.height = targetHeight
        }

        private fun configureCover(edition: Edition, layoutType: LayoutType, targetHeight: Int) {
            when (layoutType) {
                LayoutType.COMPACT -> configureCoverCompact(edition)
                // NARROW and WIDE share the height-driven sizing; COMPACT sizes from width
                // instead.
                LayoutType.NARROW, LayoutType.WIDE -> configureCover(edition, targetHeight)
            }
        }

        private fun configureCover(edition: Edition, targetHeight: Int) {
            if (targetHeight == -1) return
            val coverImageView = binding.latestEditionCover
            // Width keeps the cover's aspect ratio, e.g. a 600x800 cover at height 900 gives
            // 600*900/800 = 675.
            val targetWidth = edition.coverSize.width * targetHeight / edition.coverSize.height
            coverImageView.layoutParams = FrameLayout.LayoutParams(targetWidth, targetHeight)
            loadCoverCancelable = coverProvider.coverBitmapForEdition(
                edition = edition,
                // we have no access yet to coverImageView.width&height, so calculate it manually
                targetSize = IntSize(targetWidth, targetHeight),
                callback = { bitmap -> coverImageView.setImageBitmap(bitmap) },
            )
        }

        private fun configureCoverCompact(edition: Edition) {
            val coverImageView = binding.latestEditionCover
            val targetWidth: Int = binding.root.width
            // Height follows the row's current width, e.g. a 1080 px row and a 600x800 cover give
            // 800*1080/600 = 1440.
            val targetHeight: Int = edition.coverSize.height * targetWidth / edition.coverSize.width
            coverImageView.layoutParams = FrameLayout.LayoutParams(targetWidth, targetHeight)
            loadCoverCancelable = coverProvider.coverBitmapForEdition(
                edition = edition,
                // we have no access yet to coverImageView.width&height, so calculate it manually
                targetSize = IntSize(targetWidth, targetHeight),
                callback = { bitmap -> coverImageView.setImageBitmap(bitmap) },
            )
        }

        private fun getLayoutType(): LayoutType =
            when (binding.root.tag) {
                "compact" -> LayoutType.COMPACT
                "narrow" -> LayoutType.NARROW
                "wide" -> LayoutType.WIDE
                else -> {
                    // Any tag other than these three strings, including no tag, throws.
                    throw IllegalStateException("Unknown layout type")
                }
            }

        private fun targetHeight(layoutType: LayoutType): Int {
            val recyclerView = this@LatestEditionAdapter.recyclerView ?: return -1
            // COMPACT rows are sized from width in configureCoverCompact, so no height is
            // computed.
            if (layoutType == LayoutType.COMPACT) return -1
            val w = recyclerView.measuredWidth
            val h = recyclerView.measuredHeight
            // A RecyclerView not yet measured yields -1 rather than a zero height.
            if (w == 0 || h == 0) return -1
            // Landscape uses 90% of the height, otherwise 75% of the width: 1920x1080 gives 972,
            // and 1080x1920 gives 810.
            return if (w > h) (h * 0.90).toInt() else (w * 0.75).toInt()
        }
    }

    /**
     * Created with no replay and no buffer, so emit waits for current collectors and only they
     * receive each tap.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow = mutableEditionTappedFlow.asSharedFlow()
}
