/*
 * Dialog cancel listener that holds one captured object and picks its action by $r8$classId. With
 * id 0 it restarts the app through AppUtils, using f$0 as the Activity. With any other id it
 * passes f$0 as a Function0, along with the dialog, to SettingsPageInteractor.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.DialogInterface;

import fi.selbenix.maggio.library.AppUtils;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class LaunchActivity$$ExternalSyntheticLambda6 implements DialogInterface.OnCancelListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ LaunchActivity$$ExternalSyntheticLambda6(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        // The type of f$0 must match the id (an Activity for 0, a Function0 otherwise), or the
        // cast fails on cancel.
        switch (this.$r8$classId) {
            case 0:
                AppUtils.INSTANCE.restartApp((Activity) this.f$0);
                return;
            default:
                SettingsPageInteractor.$r8$lambda$8FakUY6UHih9f2MTUpof2mO_YOs((Function0) this.f$0, dialogInterface);
                return;
        }
    }
}
