/*
 * Result type for settings view model changes. New carries a whole view model, while Updated
 * carries the view model plus a list of indexes. Both expose the model through getViewModel, so
 * callers can read it without checking which kind they got.
 */
package fi.selbenix.maggio.library.ui;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public interface SettingsViewModelResult {

    public static final class New implements SettingsViewModelResult {
        private final SettingsViewModel viewModel;

        public New(SettingsViewModel settingsViewModel) {
            Intrinsics.checkNotNullParameter(settingsViewModel, "viewModel");
            this.viewModel = settingsViewModel;
        }

        @Override // fi.selbenix.maggio.library.ui.SettingsViewModelResult
        public SettingsViewModel getViewModel() {
            return this.viewModel;
        }
    }

    public static final class Updated implements SettingsViewModelResult {
        /**
         * Integer indexes passed in with the model; this class does not check them against the
         * model.
         */
        private final List<Integer> updatedIndexes;
        private final SettingsViewModel viewModel;

        public Updated(SettingsViewModel settingsViewModel, List<Integer> updatedIndexes) {
            Intrinsics.checkNotNullParameter(settingsViewModel, "viewModel");
            Intrinsics.checkNotNullParameter(updatedIndexes, "updatedIndexes");
            this.viewModel = settingsViewModel;
            this.updatedIndexes = updatedIndexes;
        }

        public final List<Integer> getUpdatedIndexes() {
            return this.updatedIndexes;
        }

        @Override // fi.selbenix.maggio.library.ui.SettingsViewModelResult
        public SettingsViewModel getViewModel() {
            return this.viewModel;
        }
    }

    SettingsViewModel getViewModel();
}
