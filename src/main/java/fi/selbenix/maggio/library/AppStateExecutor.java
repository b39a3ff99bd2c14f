/*
 * Runs a task at once on the caller's thread when the app state is OK. Otherwise it defers the
 * task until the next state change and then tries again.
 */
package fi.selbenix.maggio.library;

import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;

public final class AppStateExecutor implements Executor {
   public void execute(final Runnable command) {
      MaggioStandalone standalone = MaggioStandalone.INSTANCE;
      MaggioStandalone.AppStateListener listener = null;
      if (standalone.getState() == AppState.OK) {
         if (command != null) {
            command.run();
         }
      } else {
         MaggioStandalone instance = MaggioStandalone.INSTANCE;
         // Retry once the app state changes; the listener removes itself first.
         listener = new MaggioStandalone.AppStateListener() {
            public void onAppStateChanged(AppState appState, String message) {
               Intrinsics.checkNotNullParameter(appState, "appState");
               MaggioStandalone.INSTANCE.removeAppStateListener(this);
               // The retry goes back through execute. If the new state is not OK, a fresh listener
               // is registered instead of running the task. A null command is carried along and
               // then skipped.
               AppStateExecutor.this.execute(command);
            }
         };
         instance.addAppStateListener(listener);
      }

   }
}
