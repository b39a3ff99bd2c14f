/*
 * Launch screen that waits for the MaggioStandalone app state to become OK and then opens
 * LibraryActivity exactly once. onCreate picks one of three paths: show a JWT alert, show a
 * missing-SD-card alert, or register as a state listener and possibly wait for an external login.
 * Launches can be attempted from onCreate, onResume, onAppReadyToLaunch and the login callback.
 * All of them go through startLibraryActivity, whose flags and state check let only one of them
 * proceed. Launch-log callbacks animate the progress bar and show error text while the app
 * initialises.
 */
package fi.selbenix.maggio.library.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.jakewharton.processphoenix.ProcessPhoenix;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.editions.internal.util.LocaleContext;
import fi.selbenix.editions.internal.util.LocaleContextHolder;
import fi.selbenix.maggio.library.AppLaunchLogListener;
import fi.selbenix.maggio.library.AppState;
import fi.selbenix.maggio.library.AppUtils;
import fi.selbenix.maggio.library.DebugMode;
import fi.selbenix.maggio.library.LaunchError;
import fi.selbenix.maggio.library.MaggioLaunchLogListenerHolder;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.login.authentication.ExternalUrlLoginHandler;
import fi.selbenix.maggio.library.standalone.R;

import kotlin.Unit;

@SuppressLint("CustomSplashScreen")
public class LaunchActivity extends AppCompatActivity implements MaggioStandalone.AppStateListener, AppLaunchLogListener {
    private final boolean DISPLAY_LAUNCH_PROGRESS_ON_SCREEN = false;
    private final LocaleContext mLocaleContext = LocaleContextHolder.INSTANCE.getLocaleContext();
    private final MaggioStandalone mMaggioStandalone = MaggioStandalone.INSTANCE;
    /**
     * Set once the library intent has been sent, so later calls from onResume or a state change do
     * nothing.
     */
    private boolean mLibraryActivityStarted = false;
    /**
     * Only ever set to true, when onCreate shows the JWT or SD-card alert; that instance then
     * never opens the library.
     */
    private boolean mShouldNotStartApp = false;
    /**
     * True while ExternalUrlLoginHandler handles a login intent; onExternalLoginCompleted clears
     * it again.
     */
    private boolean mWaitForLogin = false;

    UserProfile mUserProfile;
    ExternalUrlLoginHandler mExternalUrlLoginHandler;

    private TextView mConnectionErrorLabel;
    private ProgressBar mLaunchProgressBar;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In a ProcessPhoenix restart process all setup is skipped, so no layout, listener or
        // launch happens; startLibraryActivity checks the same condition.
        if (ProcessPhoenix.isPhoenixProcess(LaunchActivity.this)) {
            //app is restarting
            return;
        }
        // getIdentifier returns 0 when no m_splash_screen_logo drawable exists, and then the
        // default layout is used instead of the custom splash.
        @SuppressLint("DiscouragedApi") int splashId = getResources().getIdentifier("m_splash_screen_logo", "drawable", getPackageName());
        if (splashId != 0) {
            setContentView(R.layout.m_custom_activity_launch);

            final AppCompatImageView splashImage = findViewById(R.id.m_splash_logo_image_view);
            final View background = findViewById(R.id.m_splash_background_view);

            // The background colour is optional; if it is missing, the layout keeps its own
            // background.
            @SuppressLint("DiscouragedApi") int backgroundId = getResources().getIdentifier("m_splash_screen_background_color", "color", getPackageName());
            if (backgroundId != 0) {
                background.setBackgroundColor(ContextCompat.getColor(LaunchActivity.this,backgroundId));
            }
            splashImage.setImageDrawable(ContextCompat.getDrawable(LaunchActivity.this,splashId));
        } else {
            setContentView(R.layout.m_activity_launch);
        }

        if (shouldPreventLibraryActivityStart()) {
            finish();
            return;
        }

        mConnectionErrorLabel = findViewById(R.id.launch_activity_connection_error);
        mLaunchProgressBar = findViewById(R.id.launch_activity_progress_bar);

        MaggioLaunchLogListenerHolder.INSTANCE.addAppLaunchLogListener(this);

        hideActionBar();

        mUserProfile = UserProfile.newInstance(this);
        mExternalUrlLoginHandler = new ExternalUrlLoginHandler(this, mUserProfile, this::onExternalLoginCompleted);

        // The order matters here: a received JWT takes precedence over a missing SD card, and only
        // the last branch registers for state changes and may start the library.
        if (DebugMode.didReceiveJwt(AndroidVersionUtils.legacyPreferences(this), getIntent())) {
            mShouldNotStartApp = true;
            showJwtReceivedAlert(this, mLocaleContext);
        } else if (mMaggioStandalone.getState() == AppState.SD_CARD_MISSING) {
            mShouldNotStartApp = true;
            showStorageLocationChangeAlert(mUserProfile, this, mLocaleContext);
        } else {
            mMaggioStandalone.addAppStateListener(this);
            // If checkLoginIntent returns true, the launch waits for the login callback. Otherwise
            // startLibraryActivity proceeds only if the state is already OK; if not,
            // onAppStateChanged tries again later.
            mWaitForLogin = mExternalUrlLoginHandler.checkLoginIntent(getIntent());
            if (!mWaitForLogin) {
                startLibraryActivity();
            }
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onDestroy() {
        mMaggioStandalone.removeAppStateListener(this);
        MaggioLaunchLogListenerHolder.INSTANCE.removeAppLaunchLogListener(this);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the work when onCreate has already called finish(). Otherwise it retries the
        // start, which does nothing after the first success.
        if (isFinishing()) {
            return;
        }
        startLibraryActivity();
    }

    /**
     * Login completion callback; the created value is ignored. Passing TRUE makes the library
     * intent clear the task. It returns null where Kotlin expects Unit.
     */
    Unit onExternalLoginCompleted(Boolean created) {
        mWaitForLogin = false;
        startLibraryActivity(Boolean.TRUE);
        Log.info("start from external login");
        return null;
    }

    private void hideActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }
    }

    /**
     * Returns true only when this activity is not the root of its task and it was started by a
     * launcher MAIN intent, meaning activities already sit below it. onCreate then finishes
     * without launching anything.
     */
    private boolean shouldPreventLibraryActivityStart() {
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            return intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                        && Intent.ACTION_MAIN.equals(intentAction);
        }

        return false;
    }

    private static void showJwtReceivedAlert(Activity activity, LocaleContext localeContext) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);

        final String message = localeContext.getString(R.string.ui_jwt_received_alert_message);
        alertBuilder.setMessage(message);

        final String buttonTitle = localeContext.getString(R.string.ui_jwt_received_alert_button);
        alertBuilder.setPositiveButton(buttonTitle, (dialog, which) -> AppUtils.INSTANCE.restartApp(activity));

        alertBuilder.setOnCancelListener(dialog -> AppUtils.INSTANCE.restartApp(activity));

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    private static void showStorageLocationChangeAlert(UserProfile userProfile, Activity activity, LocaleContext localeContext) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);

        final String title = localeContext.getString(R.string.ui_data_storage_missing_sd_alert_title);
        alertBuilder.setTitle(title);

        final String message = localeContext.getString(R.string.ui_data_storage_missing_sd_alert_message);
        alertBuilder.setMessage(message);

        final String buttonTitle = localeContext.getString(R.string.ui_neutral_button_title);
        alertBuilder.setPositiveButton(buttonTitle, (dialog, which) -> setStorageLocationToInternal(userProfile, activity));

        alertBuilder.setOnCancelListener(dialog -> setStorageLocationToInternal(userProfile, activity));

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Public so that dialog listeners can call it; it always selects StorageOption.INTERNAL.
     */
    public static void setStorageLocationToInternal(UserProfile userProfile, Activity activity) {
        SettingsPageInteractor.setStorageLocation(userProfile, StorageOption.INTERNAL, activity);
    }

    private void startLibraryActivity() {
        startLibraryActivity(false);
    }

    /**
     * Proceeds only when no login is pending, no launch has happened, no alert path was taken, the
     * state is OK and this is not a restart process.
     */
    private void startLibraryActivity(Boolean resultFromLoginCallback) {
        if (mWaitForLogin) {
            return;
        }

        if (mLibraryActivityStarted || mShouldNotStartApp || mMaggioStandalone.getState() != AppState.OK || ProcessPhoenix.isPhoenixProcess(LaunchActivity.this)) {
            return;
        }

        // The flag is set and the listener removed before startActivity, so a state change
        // arriving meanwhile cannot start a second launch.
        mLibraryActivityStarted = true;
        mMaggioStandalone.removeAppStateListener(LaunchActivity.this);



        onLogChanged("Starting Library Activity");

        startActivity(LaunchIntentHandlerKt.intentWithExtras(this, getIntent(), mUserProfile.getAppConfig(), resultFromLoginCallback));
        // Finishing removes the launch screen, so Back from the library does not return to it.
        finish();
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onLogChanged(final String newMessage) {
    }

    @Override
    public void onStepCompleted(final int newProgressPercentage) {

        // runOnUiThread lets callers report progress from any thread, while the view is touched
        // only on the UI thread.
        Assertions.assertTrue(mLaunchProgressBar != null);

        runOnUiThread(() -> {
            // The bar only moves forward. For example, at 40 a report of 30 is ignored and a
            // report of 60 is applied, animated on API 24 and above.
            if (mLaunchProgressBar.getProgress() < newProgressPercentage) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mLaunchProgressBar.setProgress(newProgressPercentage, true);
                } else {
                    mLaunchProgressBar.setProgress(newProgressPercentage);
                }
            }
        });
    }

    public void onAppInitializationFailed(String errorMessage) {
        Assertions.assertTrue(mConnectionErrorLabel != null);

        // A null message is replaced by the LaunchError.UNKNOWN code, so the formatted error text
        // always has a value.
        if (errorMessage==null) {
            errorMessage = LaunchError.UNKNOWN.getCode();
        }
        mConnectionErrorLabel.setText(mLocaleContext.getString(R.string.ui_error_loading_app_data, errorMessage));
    }

    public void onAppReadyToLaunch() {
        // Checks the login intent again, because the state may become OK before a login intent was
        // processed; startLibraryActivity then returns early if a login is pending.
        mWaitForLogin = mExternalUrlLoginHandler.checkLoginIntent(getIntent());
        startLibraryActivity();
    }

    @Override
    public void onAppStateChanged(AppState newState, String errorMessage) {
        // RECOVERABLE_ERROR shows the error and OK triggers the launch. UNINITIALIZED, WAITING and
        // SD_CARD_MISSING are only logged.
        switch (newState) {
            case UNINITIALIZED:
            case WAITING:
            case SD_CARD_MISSING:
                Log.warn("Unexpected state: " + newState);
                break;
            case RECOVERABLE_ERROR:
                onAppInitializationFailed(errorMessage);
                break;
            case OK:
                onAppReadyToLaunch();
                break;
        }
    }
}
