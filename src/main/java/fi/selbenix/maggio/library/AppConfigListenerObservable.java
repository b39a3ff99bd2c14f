/*
 * Turns UserProfile's app-config callbacks into an Rx stream. A BehaviorSubject holds the latest
 * non-null config, and the profile pushes updates through onAppConfigUpdated. Each subscriber
 * first receives the current value, if there is one, and then later updates.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.common.rx.KeepAliveDisposable;
import fi.selbenix.maggio.library.io.model.AppConfig;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.subjects.BehaviorSubject;

import kotlin.jvm.internal.Intrinsics;

public final class AppConfigListenerObservable extends Observable<AppConfig> implements UserProfile.AppConfigListener {
   private final UserProfile userProfile;
   private final BehaviorSubject<AppConfig> subject;

   public AppConfigListenerObservable(UserProfile userProfile) {
      Intrinsics.checkNotNullParameter(userProfile, "userProfile");
      this.userProfile = userProfile;
      BehaviorSubject<AppConfig> subject = BehaviorSubject.create();
      Intrinsics.checkNotNullExpressionValue(subject, "create(...)");
      this.subject = subject;
      // The listener is registered before the current config is read, so an update that arrives
      // between the two steps still reaches the subject.
      userProfile.addAppConfigListener(this);
      AppConfig appConfig = userProfile.getAppConfig();
      if (appConfig != null) {
         this.subject.onNext(appConfig);
      }

   }

   /**
    * Returns null until a non-null config has been pushed into the subject.
    */
   public final AppConfig getAppConfig() {
      return (AppConfig)this.subject.getValue();
   }

   public void onAppConfigUpdated() {
      AppConfig appConfig = this.userProfile.getAppConfig();
      if (appConfig != null) {
         this.subject.onNext(appConfig);
      }

   }

   /**
    * A null observer is ignored. Otherwise the observer is wrapped together with this observable
    * before it subscribes to the subject.
    */
   public void subscribeActual(Observer<? super AppConfig> observer) {
      if (observer != null) {
         BehaviorSubject<AppConfig> subject = this.subject;
         KeepAliveDisposable.WrappingObserver wrappingObserver = new KeepAliveDisposable.WrappingObserver(observer, this);
         subject.subscribe(wrappingObserver);
      }

   }
}
