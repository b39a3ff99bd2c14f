/*
 * Shows a SwipeRefreshLayout spinner while the shared RemoteDataUpdateCoordinator reports an
 * update in progress, and hides the layout otherwise. The constructor registers with the
 * coordinator from RemoteDataUpdateCoordinatorHolder and syncs once. Each start or finish callback
 * re-reads the coordinator's flag. The coordinator keeps only a weak reference, so this controller
 * receives updates only while other code holds it.
 */
package fi.selbenix.maggio.library.ui;

import android.content.Context;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.maggio.library.standalone.R;

import kotlin.jvm.internal.Intrinsics;

public final class RemoteDataUpdatingIndicatorController implements RemoteDataUpdateCoordinator.RemoteDataUpdateCoordinatorListener {
    private final SwipeRefreshLayout remoteDataLoadingIndicatorView;
    private final RemoteDataUpdateCoordinator remoteDataUpdateCoordinator;

    public RemoteDataUpdatingIndicatorController(SwipeRefreshLayout swipeRefreshLayout, Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.remoteDataLoadingIndicatorView = swipeRefreshLayout;
        RemoteDataUpdateCoordinator coordinator = RemoteDataUpdateCoordinatorHolder.INSTANCE.getRemoteDataUpdateCoordinator();
        this.remoteDataUpdateCoordinator = coordinator;
        // Used as both the start and end of the progress view offset, so the spinner sits at one
        // fixed position.
        int dimensionPixelSize = context.getResources().getDimensionPixelSize(R.dimen.m_remote_data_loading_indicator_start_position);
        // A null layout is allowed; the controller still registers, but every update does nothing.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setProgressViewOffset(false, dimensionPixelSize, dimensionPixelSize);
        }
        coordinator.addListener(this);
        // Syncs with an update that was already running before this controller was created.
        updateIndicator();
    }

    private final void updateIndicator() {
        SwipeRefreshLayout swipeRefreshLayout = this.remoteDataLoadingIndicatorView;
        if (swipeRefreshLayout != null) {
            if (this.remoteDataUpdateCoordinator.isUpdating()) {
                // The layout is hidden whenever no update runs.
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                swipeRefreshLayout.setRefreshing(true);
                return;
            }
            swipeRefreshLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override // fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator.RemoteDataUpdateCoordinatorListener
    public void onFinishedUpdatingData() {
        updateIndicator();
    }

    @Override // fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator.RemoteDataUpdateCoordinatorListener
    public void onStartedUpdatingData() {
        updateIndicator();
    }
}
