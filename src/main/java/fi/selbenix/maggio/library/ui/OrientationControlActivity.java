/*
 * Base activity that locks phones to portrait and leaves other devices free to rotate, applying
 * this in onCreate. Subclasses can call the public methods later to switch modes or hide the
 * action bar.
 */
package fi.selbenix.maggio.library.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import fi.selbenix.maggio.library.standalone.R;

import kotlin.jvm.internal.Intrinsics;

public class OrientationControlActivity extends AppCompatActivity {
    private final boolean isPhone() {
        // The device type comes from the string resource device_type; any value other than "phone"
        // counts as not a phone.
        return Intrinsics.areEqual(getResources().getString(R.string.device_type), "phone");
    }

    public final void enableFullOrientationSupport() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    public final void hideActionBar() {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setDefaultOrientationSupport();
    }

    public final void setDefaultOrientationSupport() {
        if (isPhone()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            enableFullOrientationSupport();
        }
    }
}
