/*
 * Dialog click listener that holds two captured objects and picks its action by $r8$classId. With
 * id 0 it reads f$0 as a UserProfile and f$1 as an Activity, then switches storage to internal.
 * With any other id it passes f$0 as a LibraryActivity and f$1 as an AlertConfiguration.Button
 * array to LibraryActivity.
 */
package fi.selbenix.maggio.library.ui;

import android.app.Activity;
import android.content.DialogInterface;

import fi.selbenix.editions.internal.model.AlertConfiguration;
import fi.selbenix.maggio.library.UserProfile;

public final /* synthetic */ class LaunchActivity$$ExternalSyntheticLambda1 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ LaunchActivity$$ExternalSyntheticLambda1(Object obj, int i, Object obj2) {
        this.$r8$classId = i;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Only the default branch passes on the dialog and the clicked button index; case 0
        // ignores both.
        switch (this.$r8$classId) {
            case 0:
                LaunchActivity.setStorageLocationToInternal((UserProfile) this.f$0, (Activity) this.f$1);
                return;
            default:
                LibraryActivity.$r8$lambda$q8osgzpNRbKqw_jI5YTscthxN9M((LibraryActivity) this.f$0, (AlertConfiguration.Button[]) this.f$1, dialogInterface, i);
                return;
        }
    }
}
