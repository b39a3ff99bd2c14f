/*
 * A single adapter class implements ten callback interfaces around one captured object. Each
 * method casts that object to the type it expects and forwards it to a helper elsewhere, except
 * run, which stores the object directly. Calling a method whose cast does not fit the captured
 * object throws ClassCastException, so each instance is usable only through the method that
 * matches what it holds.
 */
package fi.selbenix.maggio.library;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.widget.NestedScrollView;

import com.android.billingclient.api.PurchasesUpdatedListener;

import fi.selbenix.common.IOUtils;
import fi.selbenix.editions.internal.service.IssueDownloader;
import fi.selbenix.maggio.library.billing.PurchaseManagerExtensionsKt;
import fi.selbenix.maggio.library.news.News3000Fragment;
import fi.selbenix.maggio.library.news.News3000ListController;
import fi.selbenix.maggio.library.ui.LogOutInteractor;
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function4;
import io.reactivex.functions.Predicate;

import io.sentry.Scope;
import io.sentry.ScopeCallback;

import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class Librarian$$ExternalSyntheticLambda1 implements ScopeCallback, IssueDownloader.MaggioConfigurator, BiConsumer, PurchasesUpdatedListener, BiFunction, Predicate, Function4, NestedScrollView.OnScrollChangeListener, IOUtils.DeleteCompletion, ActivityResultCallback {
   /**
    * Holds whatever object the creator passed in. Its runtime type decides which method may be
    * called.
    */
   public final Object captured;

   public Librarian$$ExternalSyntheticLambda1(Object captured) {
      this.captured = captured;
   }

   /**
    * The two-argument consumer and the two-argument function both expect a Kotlin Function2, but
    * they hand it to different helpers.
    */
   public void accept(Object first, Object second) {
      MaggioStandaloneApp.$r8$lambda$KznUyZ64a23GgMR4gunPVIzXwQw((Function2)this.captured, first, second);
   }

   public Object apply(Object first, Object second) {
      return PurchaseManagerExtensionsKt.$r8$lambda$J7tjSQAq9T96pD_3uVvoY_Y_Y_E((Function2)this.captured, first, second);
   }

   /**
    * The captured value must be a Kotlin Function4, not the Rx Function4 that this class
    * implements.
    */
   public Object apply(Object first, Object second, Object third, Object fourth) {
      return News3000ListController.$r8$lambda$apX_5sw4_lSp4Hekijnc15a4gG0((kotlin.jvm.functions.Function4)this.captured, first, second, third, fourth);
   }

   public void ensureMaggio() {
      MaggioStandaloneApp.$r8$lambda$YwMh_LXqM7qkTx_A3u5zbCmxrn4((MaggioStandaloneApp)this.captured);
   }

   public void onActivityResult(Object result) {
      WebViewMediaUploadHelper.$r8$lambda$fflrS2uDIP0UeCxl0i5wwRn6Ebo((WebViewMediaUploadHelper)this.captured, (ActivityResult)result);
   }

   public void onDeletionCompleted() {
      LogOutInteractor.$r8$lambda$t_x9wxSAMLJFi0IfaRoxTbpspQU((Function0)this.captured);
   }

   public void onScrollChange(NestedScrollView view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
      News3000ListController.$r8$lambda$D7vAI_r8CCMLG8y7kmg_08ETBg0((News3000ListController)this.captured, view, scrollX, scrollY, oldScrollX, oldScrollY);
   }

   /**
    * Puts the captured object, cast to a Map, into the scope's contexts under "Storage info". This
    * is the same key that Librarian.setUpCrashReportSystem uses.
    */
   public void run(Scope scope) {
      scope.contexts.put("Storage info", (Map)this.captured);
   }

   public boolean test(Object value) {
      return News3000Fragment.$r8$lambda$Cgdvek6srvluhCrxPuLZJ9RIdPo((Function1)this.captured, value);
   }
}
