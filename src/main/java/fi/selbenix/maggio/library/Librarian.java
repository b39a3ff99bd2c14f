/*
 * Static entry point for crash and error reporting through Sentry. setUpCrashReportSystem
 * initialises Sentry with a DSN and release name, tags the package and storage location, and
 * attaches storage details. It then installs LibrarianErrorReporter so that reports from
 * RichieErrorReporting flow into reportError. reportError always logs locally and sends to Sentry
 * only when the stored remote-reporting rules accept the event; setRemoteReportingConfig can swap
 * those rules at any time.
 */
package fi.selbenix.maggio.library;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.appconfig.RemoteReporting;
import fi.selbenix.common.appconfig.RemoteReportingKt;
import fi.selbenix.common.utils.ErrorReporting;
import fi.selbenix.common.utils.RichieErrorReporting;
import fi.selbenix.maggio.library.standalone.R;

import io.sentry.Sentry;
import io.sentry.SentryOptions;
import io.sentry.android.core.AndroidLogger;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class Librarian {
   /**
    * Starts as an empty list and is consulted on each reportError call. setRemoteReportingConfig
    * replaces the reference with the caller's collection.
    */
   private static Collection<RemoteReporting> sRemoteReportingConfig = new ArrayList<>();

   private Librarian() {
      super();
   }

   public static void addBreadcrumb(String message) {
      // Exceptions from Sentry are swallowed, so adding a breadcrumb does not throw to the caller.
      try {
         Sentry.getCurrentHub().addBreadcrumb(message);
      } catch (Exception e) {
      }
   }

   public static String getAuthorizationIdentifier(Context context) {
      return context.getResources().getString(R.string.m_authorization_identifier);
   }

   public static String getBuildVersion(Context context) {
      String version;
      try {
         PackageManager packageManager = context.getPackageManager();
         // Uses the numeric versionCode as text. If the package lookup fails, the error is
         // reported and "1" is returned.
         version = String.valueOf(packageManager.getPackageInfo(context.getPackageName(), 0).versionCode);
      } catch (PackageManager.NameNotFoundException e) {
         reportError("could not get package info", e);
         version = "1";
      }

      return version;
   }

   public static String getClientVersion(Context context) {
      String version;
      try {
         PackageManager packageManager = context.getPackageManager();
         // Uses the versionName. A failed lookup is reported and falls back to "1.0".
         version = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
         reportError("could not get package info", e);
         version = "1.0";
      }

      return version;
   }

   public static void reportError(String message, Throwable error) {
      reportError(message, error, (String)null, (Object)null);
   }

   public static void reportError(String message, Throwable error, String contextKey, Object contextValue) {
      Log.error(message, error);
      // The filter decides using the sink name "sentry", the message and the context value.
      // Rejected events still appear in the local log written just above.
      if (!RemoteReportingKt.shouldAcceptRemoteReportingEvent(sRemoteReportingConfig, "sentry", message, contextValue)) {
         Log.debug("Not sending message: " + message);
      } else {
         try {
            // Fingerprint, context and capture all happen inside withScope, so the changes stay in
            // a temporary scope for this event. Any exception from Sentry is swallowed.
            Sentry.getCurrentHub().withScope(scope -> {
               // Events are grouped by the message paired with a fixed second element.
               Sentry.setFingerprint(new ArrayList<>(java.util.Arrays.asList(message, "202312.7")));
               if (contextKey != null && contextValue != null) {
                  scope.setContexts(contextKey, contextValue);
               }
               if (error != null) {
                  Sentry.getCurrentHub().captureException(error);
               } else {
                  Sentry.getCurrentHub().captureMessage(message);
               }
            });
         } catch (Exception e) {
         }
      }

   }

   public static void setRemoteReportingConfig(Collection<RemoteReporting> remoteReportingConfig) {
      sRemoteReportingConfig = remoteReportingConfig;
   }

   public static void setUpCrashReportSystem(final Application application, StorageOption storageOption) {
      String clientVersion = getClientVersion(application);
      StringBuilder releaseBuilder = new StringBuilder();
      releaseBuilder.append("standalone-android-");
      releaseBuilder.append(clientVersion);
      // For example, versionName 4.2 gives the release "standalone-android-4.2".
      final String release = releaseBuilder.toString();
      Sentry.OptionsConfiguration configuration = new Sentry.OptionsConfiguration() {
         public void configure(SentryOptions options) {
            SentryAndroidOptions androidOptions = (SentryAndroidOptions)options;
            androidOptions.setDsn(LibraryDeployment.getSentryId(application));
            androidOptions.setEnableAutoSessionTracking(true);
            androidOptions.setRelease(release);
         }
      };
      SentryAndroid.init(application, new AndroidLogger(), configuration);
      Sentry.setTag("packageName", application.getPackageName());
      Sentry.setTag("storageLocation", storageOption.toString());
      HashMap storageInfo = new HashMap();
      StorageOption[] availableOptions = StorageOption.availableStorageOptions(application);
      ArrayList optionNames = new ArrayList();

      for(int i = 0; i < availableOptions.length; ++i) {
         optionNames.add(availableOptions[i].toString());
      }

      // Joins the option names with a comma and a space: two options A and B give "A, B", and no
      // options give an empty string.
      StringBuilder joined = new StringBuilder();
      Iterator iterator = optionNames.iterator();
      if (iterator.hasNext()) {
         while(true) {
            joined.append((CharSequence)iterator.next());
            if (!iterator.hasNext()) {
               break;
            }

            joined.append((CharSequence)", ");
         }
      }

      storageInfo.put("Available storage options", joined.toString());
      File sdCardFilesDir = StorageOption.sdCardFilesDir(application);
      // The SD card path is recorded only when one is available.
      if (sdCardFilesDir != null) {
         storageInfo.put("SD card files dir", sdCardFilesDir.getAbsolutePath());
      }

      // Storage info is attached to the current scope, so it accompanies later events rather than
      // a single one.
      Sentry.getCurrentHub().configureScope(scope -> scope.setContexts("Storage info", storageInfo));
      // Installed last, after Sentry is initialised, so errors routed through RichieErrorReporting
      // reach a configured client.
      RichieErrorReporting.INSTANCE.configure(new Librarian.LibrarianErrorReporter(0));
   }

   /**
    * Adapts the ErrorReporting interface onto Librarian's static methods. The Throwable variants
    * use the exception's message as both the report text and the fingerprint.
    */
   public static class LibrarianErrorReporter implements ErrorReporting {
      /**
       * The int argument is ignored; it only selects this public constructor.
       */
      public LibrarianErrorReporter(int unused) {
         this();
      }

      private LibrarianErrorReporter() {
      }

      public void addBreadcrumb(String message) {
         Librarian.addBreadcrumb(message);
      }

      public void sendErrorReport(Throwable error) {
         String message = error.getMessage();
         Librarian.reportError(message, error, (String)null, (Object)null);
      }

      public void sendErrorReport(Throwable error, String contextKey, Object contextValue) {
         String message = error.getMessage();
         Librarian.reportError(message, error, contextKey, contextValue);
      }

      public void sendErrorReport(String message) {
         Librarian.reportError(message, (Throwable)null, (String)null, (Object)null);
      }

      public void sendErrorReport(String message, String contextKey, Object contextValue) {
         Librarian.reportError(message, (Throwable)null, contextKey, contextValue);
      }
   }
}
