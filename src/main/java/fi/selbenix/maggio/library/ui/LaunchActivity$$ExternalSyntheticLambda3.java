/*
 * Kotlin Function1 whose body is picked by $r8$classId. With id 0 it casts the argument to
 * Boolean, hands it to the LaunchActivity in f$0 and returns what onExternalLoginCompleted
 * returns. With any other id it passes the NavigationSource in f$0 and the argument, cast to
 * SectionFrontUrl, to LibraryActivity.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.maggio.library.util.UniversalLinkParserResult;

import kotlin.jvm.functions.Function1;

public final /* synthetic */ class LaunchActivity$$ExternalSyntheticLambda3 implements Function1 {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ LaunchActivity$$ExternalSyntheticLambda3(int i, Object obj) {
        this.$r8$classId = i;
        this.f$0 = obj;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.$r8$classId) {
            case 0:
                return ((LaunchActivity) this.f$0).onExternalLoginCompleted((Boolean) obj);
            default:
                return LibraryActivity.$r8$lambda$U4ywg0Lfb6uJUt9NwqfsLyqFzhk((NavigationSource) this.f$0, (UniversalLinkParserResult.SectionFrontUrl) obj);
        }
    }
}
