/*
 * Places the crosswords of one page over a SpreadView and keeps them laid out and focused. The
 * init block builds one PuzzleController per crossword model, each with its own PuzzleStore on a
 * shared executor. It puts their views into one PuzzlesViewContainer and adds that container to
 * the host as an auxiliary view; if the host has no context, nothing is built. Controllers report
 * back to keep focus on a single puzzle and to signal the first typed character. updateLayout
 * positions the container, and invalidate detaches it.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.reader.model.Size
import fi.selbenix.maggio.reader.view.AuxiliaryView
import fi.selbenix.maggio.reader.view.SpreadView
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class PageViewPuzzlesManager(
    hostView: SpreadView,
    pageId: String,
    private val model: CrosswordsPageModel,
    private val screenDensity: Float,
    private val storagePath: String,
    private val userDidStartFillingCrosswordCallback: () -> Unit,
) : PuzzleController.PuzzleControllerListener {

    /**
     * Held weakly so this manager does not keep the view alive; updateLayout and invalidate return
     * early once the view has been collected.
     */
    private val hostViewReference = WeakReference(hostView)
    private var controllers: MutableList<PuzzleController> = mutableListOf()
    /**
     * A single thread serves every store on this page, so their file work runs in submission
     * order.
     */
    private val fileSystemExecutor = Executors.newSingleThreadExecutor()
    private var viewContainer: PuzzlesViewContainer? = null

    init {
        hostView.context?.let { context ->
            val viewContainer = PuzzlesViewContainer(
                context = context,
                didUpdateSizeCallback = ::updatePuzzlesLayouts,
                didReceiveFocusCallback = ::clearFocus,
            )
            this.viewContainer = viewContainer

            model.crosswords.forEach { crosswordModel ->

                val crosswordModelStoragePath = "${crosswordModel.id}$pageId"
                val filesPath = File(storagePath, crosswordModelStoragePath)
                val puzzleStore = PuzzleStore(
                    filesPath.absolutePath,
                    fileSystemExecutor,
                    UiThreadExecutor,
                )
                val controller = PuzzleController(
                    context = context,
                    puzzleModel = crosswordModel,
                    screenDensity = screenDensity,
                    puzzleStore = puzzleStore,
                )
                controller.setListener(this)

                controllers.add(controller)
                viewContainer.addView(controller.view)
            }

            hostView.addAuxiliaryView(AuxiliaryView(viewContainer))
        }
    }

    private fun clearFocus() {
        controllers.forEach { it.clearFocus() }
    }

    private fun updatePuzzlesLayouts() {
        controllers.forEach { it.layoutView() }
    }

    fun invalidate() {
        // If the host is already gone, the container and controllers are left as they are.
        val zoomView = hostViewReference.get() ?: return
        zoomView.removeAuxiliaryView(viewContainer)
        viewContainer = null
        controllers.clear()
    }

    override fun onFocusReceived(controller: PuzzleController) {
        // The identity comparison keeps focus only on the controller that just received it.
        controllers.forEach {
            if (controller !== it) {
                it.clearFocus()
            }
        }
    }

    override fun userDidEnterFirstCharacter(controller: PuzzleController) {
        userDidStartFillingCrosswordCallback()
    }

    fun puzzlesDidAppear() {
        controllers.forEach { it.didAppear() }
    }

    fun updateLayout(pageSize: Size, y: Int, x: Int, containerWidth: Int, containerHeight: Int) {
        val zoomView = hostViewReference.get() ?: return

        val scaledPageWidth = pageSize.width * screenDensity
        val scaledPageHeight = pageSize.height * screenDensity

        // For example, a 300x400 page at density 2 gives 600x800 px. In a 1200 px wide container
        // the scale is 2.0, and the sizes below reduce to 600x800. The container is therefore laid
        // out at unzoomed page size, and the zoom is applied through setOriginalScale.
        val currentZoomScale = containerWidth.toFloat() / scaledPageWidth
        val originalPageSize = 1f / currentZoomScale

        val scaledX = x
        val scaledY = y
        val scaledPuzzleWidth = (containerWidth * originalPageSize).toInt()
        // Height uses its own scale so the container matches the page height
        val scaledPuzzleHeight = (containerHeight * (1f / (containerHeight.toFloat() / scaledPageHeight))).toInt()
        viewContainer?.layout(scaledX, scaledY, scaledX + scaledPuzzleWidth, scaledY + scaledPuzzleHeight)

        val auxiliaryView = zoomView.getAuxiliaryView(viewContainer)
        if (auxiliaryView == null) {
            Log.warn("Auxiliary view is null.")
            return
        }

        auxiliaryView.setOriginalScale(currentZoomScale)
        auxiliaryView.setOriginalPosition(scaledX, scaledY)
    }
}
