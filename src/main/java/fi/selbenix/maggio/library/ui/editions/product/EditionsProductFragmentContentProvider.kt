/*
 * Builds the model for an editions product screen and publishes it on a shared flow. Edition
 * counts are grouped by year and month into sections, newest first, and the newest edition is
 * pulled out as a featured latest edition. Each emission of the standalone update flow triggers a
 * full rebuild. Expanding a section, or picking an edition by id, patches the stored previous
 * model instead. That patch loads editions only for empty sections matching the requested year and
 * month. Editions are loaded up front only for the first two sections; later sections stay empty
 * until expanded.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.editionAsync
import fi.selbenix.editions.editionCountsAsync
import fi.selbenix.editions.nextAsync
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.util.dateRangeForMonth
import fi.selbenix.maggio.library.util.dateRangeForYear

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TreeMap
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class EditionsProductFragmentContentProvider(
    private val productTags: List<String>,
    private val editionsStandalone: EditionsStandalone,
    private val lifecycleScope: CoroutineScope,
    localeContext: LocaleContext,
) {
    /**
     * Last non-null model built; updateModel patches from it. A null build result leaves it
     * unchanged.
     */
    private var previousModel: EditionsProductModel? = null
    private val dateFormatterMonths = SimpleDateFormat("LLLL yyyy", localeContext.locale)
    private val dateFormatterYears = SimpleDateFormat("yyyy", localeContext.locale)

    /**
     * Created with no replay and no extra buffer, so emit suspends until current collectors take
     * the value, and a collector that subscribes later misses earlier models.
     */
    private val contentMutableFlow: MutableSharedFlow<EditionsProductModelUpdate> = MutableSharedFlow()
    val contentFlow: SharedFlow<EditionsProductModelUpdate> = contentMutableFlow.asSharedFlow()

    /**
     * Collection runs in lifecycleScope. Each event rebuilds with no expanded sections, so it
     * always emits a New update.
     */
    init {
        editionsStandalone.updateFlow
            .onEach { updateContent() }
            .launchIn(lifecycleScope)
    }

    /**
     * Returns null if the count map is empty, a year has no months, no section is produced, or the
     * first section has no editions to feature.
     */
    private suspend fun createModel(editionProvider: EditionProvider): EditionsProductModel? {
        val editionCounts = editionCountsAsync(editionProvider, productTags)
        if (editionCounts.isEmpty()) {
            Log.warn { "Got an empty edition count map" }
            return null
        }
        // Year keys are compared as strings in reverse order, so "2024" comes before "2023".
        val yearToCountsMapComparator = reverseOrder<String>()
        val sortedYearToCounts = TreeMap<String, Map<String, Int>>(yearToCountsMapComparator).apply { putAll(editionCounts) }

        var sectionIndex = 0
        val sectionList = mutableListOf<EditionsSection>()
        for ((year, monthToCounts) in sortedYearToCounts) {
            val yearInt = year.toInt()
            val monthToCountsComparator = reverseOrder<String>()
            val sortedMonthToCounts = TreeMap<String, Int>(monthToCountsComparator).apply { putAll(monthToCounts) }

            val totalMonthlyCount: Int = sortedMonthToCounts.values.sum()
            val monthCount = sortedMonthToCounts.keys.size.takeIf { it > 0 } ?: run {
                Log.error { "Got zero month count" }
                return null
            }
            // Integer division decides the layout. Seven editions over three months averages 2,
            // which is not above 2, so that year becomes one yearly section. Nine over three
            // averages 3, so each month becomes its own section.
            val averageMonthlyCount = totalMonthlyCount / monthCount
            if (averageMonthlyCount > 2) {
                val sectionMonths = sortedMonthToCounts.entries.map { sortedMonthToCounts ->
                    val month = sortedMonthToCounts.key
                    // sectionIndex keeps counting across years, so only the first two sections
                    // overall, monthly or yearly, get their editions loaded now.
                    val addNeutralDateBanners = sectionIndex < 2
                    val section = sectionForMonth(
                        year = yearInt,
                        month = month.toInt(),
                        editionProvider = editionProvider,
                        shouldLoadEditions = addNeutralDateBanners,
                    )
                    sectionIndex++
                    section
                }

                sectionList.addAll(sectionMonths)
            } else {
                val addNeutralDateBanners = sectionIndex < 2
                val section = sectionForYear(
                    year = yearInt,
                    editionProvider = editionProvider,
                    shouldLoadEditions = addNeutralDateBanners,
                )
                sectionList.add(section)
                sectionIndex++
            }
        }
        val mutableSectionList = sectionList.toMutableList()

        // The first edition of the first section becomes latestEdition. If that section then holds
        // no editions, it is dropped. For example, a first section with a single edition yields it
        // as latest and leaves only the following sections.
        val latestSection = mutableSectionList.firstOrNull() ?: return null
        val mutableLatestSectionEditions = latestSection.editions.toMutableList()
        val latestEdition = if (mutableLatestSectionEditions.isEmpty()) {
            null
        } else {
            mutableLatestSectionEditions.removeAt(0)
        } ?: return null

        if (mutableLatestSectionEditions.isNotEmpty()) {
            mutableSectionList[0] = latestSection.copy(
                editions = mutableLatestSectionEditions,
            )
        } else if (mutableSectionList.isNotEmpty()) {
            mutableSectionList.removeAt(0)
        }

        return EditionsProductModel(
            latestEdition = latestEdition,
            sections = mutableSectionList,
        )
    }

    /**
     * Only the first page of the paginator is used. Any failure is logged and gives an empty list,
     * so the section still appears, just without editions. The title uses the standalone month
     * name plus year from the range start.
     */
    private suspend fun sectionForMonth(year: Int, month: Int, editionProvider: EditionProvider, shouldLoadEditions: Boolean = true): EditionsSection {
        val (startDate, finalDate) = dateRangeForMonth(year, month)
        val editions = when (shouldLoadEditions) {
            true -> try {
                val paginator = editionProvider.editions(productTags, startDate, finalDate)
                nextAsync(paginator).editions.sortedByDescending { it.date }
            } catch (error: Throwable) {
                Log.warn(error)
                emptyList()
            }
            false -> { emptyList() }
        }
        return EditionsSection(
            title = dateFormatterMonths.format(startDate),
            editions = editions,
            year = year,
            month = month,
        )
    }

    /**
     * Yearly counterpart of sectionForMonth: a null month marks the section as yearly, with the
     * same first-page and failure handling.
     */
    private suspend fun sectionForYear(year: Int, editionProvider: EditionProvider, shouldLoadEditions: Boolean = true): EditionsSection {
        val (startDate, finalDate) = dateRangeForYear(year)
        val editions = when (shouldLoadEditions) {
            true -> try {
                val paginator = editionProvider.editions(productTags, startDate, finalDate)
                nextAsync(paginator).editions.sortedByDescending { it.date }
            } catch (error: Throwable) {
                Log.warn(error)
                emptyList()
            }
            false -> { listOf() }
        }
        return EditionsSection(
            title = dateFormatterYears.format(startDate),
            editions = editions,
            year = year,
            month = null,
        )
    }

    /**
     * An empty expansion list, or no stored model, means a full rebuild. Otherwise the stored
     * model is patched. A null result emits New(null) without touching previousModel. Any
     * non-empty expansion list emits Update, even when it fell back to a full rebuild.
     */
    private suspend fun updateContent(expandedSections: List<ExpandedSection> = emptyList()) {
        val editionProvider = editionsStandalone.editions.editionProvider

        val previousModel = previousModel
        val modelTarget = when {
            expandedSections.isEmpty() || previousModel == null -> createModel(editionProvider)
            else -> updateModel(previousModel, expandedSections, editionProvider)
        }

        if (modelTarget == null) {
            contentMutableFlow.emit(
                EditionsProductModelUpdate.New(model = null),
            )
            return
        }

        // Stored before emitting so later expansion requests patch this model.
        this.previousModel = modelTarget

        val update = when {
            expandedSections.isEmpty() -> EditionsProductModelUpdate.New(model = modelTarget)
            else -> EditionsProductModelUpdate.Update(model = modelTarget)
        }

        contentMutableFlow.emit(update)
    }

    private suspend fun updateModel(
        model: EditionsProductModel,
        expandedSections: List<ExpandedSection>,
        editionProvider: EditionProvider,
    ): EditionsProductModel {
        // A yearly section (month null) matches any expanded entry of the same year; a monthly one
        // needs the same month too. Sections that already have editions are reused as they are, so
        // nothing is fetched twice. latestEdition is carried over unchanged.
        val newSections = model.sections.map { section ->
            val isSectionWithoutEditions = section.editions.isEmpty()
            val isSectionExpanded = expandedSections.any {
                section.year == it.year && (section.month == null || section.month == it.month)
            }

            if (isSectionWithoutEditions && isSectionExpanded) {
                val year = section.year
                val month = section.month
                if (month != null) {
                    sectionForMonth(year = year, month = month, editionProvider = editionProvider)
                } else {
                    sectionForYear(year = year, editionProvider = editionProvider)
                }
            } else {
                section
            }
        }
        return model.copy(sections = newSections)
    }

    /**
     * Runs the patch in lifecycleScope and returns the launched job.
     */
    fun updateWithExpandedSection(section: EditionsSection) = lifecycleScope.launchWithOuterScope {
        val expandedSection = ExpandedSection.fromEditionsSection(section)
        updateContent(
            expandedSections = listOf(expandedSection),
        )
    }

    /**
     * If no edition is found for the id, nothing is emitted.
     */
    fun updateWithSectionContainingEdition(id: UUID) = lifecycleScope.launchWithOuterScope {
        val editionProvider = editionsStandalone.editions.editionProvider
        val scopePickedEdition = editionAsync(editionProvider, id) ?: return@launchWithOuterScope
        val cal = GregorianCalendar()
        cal.time = scopePickedEdition.date
        val year = cal.get(Calendar.YEAR)

        // Calendar.MONTH counts from zero, so adding one gives 1 to 12, matching section months;
        // March gives 2, becoming 3.
        val month = cal.get(Calendar.MONTH) + 1

        val expandedSection = ExpandedSection(year = year, month = month)
        updateContent(
            expandedSections = listOf(expandedSection),
        )
    }

    /**
     * Key used to match sections to expand; a null month stands for a whole-year section.
     */
    data class ExpandedSection(
        val year: Int,
        val month: Int?,
    ) {
        companion object {
            fun fromEditionsSection(section: EditionsSection): ExpandedSection {
                return ExpandedSection(section.year, section.month)
            }
        }
    }
}
