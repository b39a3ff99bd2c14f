/*
 * Bundles four captured values for three unrelated jobs. apply reads client metrics from a SQLite
 * event store, run reports a message or exception to Sentry, and send processes cached files from
 * a directory. The field names match the run case, and the other jobs reuse the same slots for
 * different types. Each constructor fills the slots for its own job, and each method casts them
 * back, so mixing a constructor with another job's method throws ClassCastException.
 */
package fi.selbenix.maggio.library;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.runtime.firebase.transport.ClientMetrics;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore;

import io.sentry.DirectoryProcessor;
import io.sentry.DirectoryProcessor$$ExternalSyntheticLambda0;
import io.sentry.ILogger;
import io.sentry.Scope;
import io.sentry.ScopeCallback;
import io.sentry.Sentry;
import io.sentry.SentryClient$$ExternalSyntheticLambda0;
import io.sentry.SentryLevel;
import io.sentry.TracesSamplingDecision;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class Librarian$$ExternalSyntheticLambda2 implements SQLiteEventStore.Function, ScopeCallback {
   public final String message;
   public final Object tag;
   public final Object throwable;
   public final Object extra;

   /**
    * Used for send: tag holds the logger, message the source label, extra the processor and
    * throwable the directory.
    */
   public Librarian$$ExternalSyntheticLambda2(Object logger, String source, DirectoryProcessor processor, File directory) {
      this.tag = logger;
      this.message = source;
      this.extra = processor;
      this.throwable = directory;
   }

   /**
    * Used for apply(): tag holds the event store, message holds the query, extra holds the map and
    * throwable holds the sampling decision.
    */
   public Librarian$$ExternalSyntheticLambda2(SQLiteEventStore store, String query, Map map, TracesSamplingDecision decision) {
      this.tag = store;
      this.message = query;
      this.extra = map;
      this.throwable = decision;
   }

   /**
    * Used for run: the message becomes the fingerprint, and it is the text captured when throwable
    * is null. tag and extra together form an optional context entry.
    */
   public Librarian$$ExternalSyntheticLambda2(String msg, Throwable throwable, String tag, Object extra) {
      this.message = msg;
      this.tag = tag;
      this.extra = extra;
      this.throwable = throwable;
   }

   @Override
   public final Object apply(Object input) {
      SQLiteEventStore store = (SQLiteEventStore)this.tag;
      Map map = (Map)this.extra;
      TracesSamplingDecision decision = (TracesSamplingDecision)this.throwable;
      SQLiteDatabase database = (SQLiteDatabase)input;
      Encoding encoding = SQLiteEventStore.PROTOBUF_ENCODING;
      String query = this.message;
      // The query runs with no bind arguments, so message must hold a complete SQL statement.
      String[] selectionArgs = new String[0];
      Cursor cursor = database.rawQuery(query, selectionArgs);
      // The cursor goes to tryWithCursor together with a helper built from the store, the map and
      // the decision. The helper's result is cast to ClientMetrics.
      SentryClient$$ExternalSyntheticLambda0 cursorFunction = new SentryClient$$ExternalSyntheticLambda0(store, map, decision, 5);
      return (ClientMetrics)SQLiteEventStore.tryWithCursor(cursor, cursorFunction);
   }

   @Override
   public final void run(Scope scope) {
      String tag = (String)this.tag;
      Throwable throwable = (Throwable)this.throwable;
      // Groups events by the message paired with a fixed second element, the same pairing that
      // Librarian.reportError uses.
      Sentry.setFingerprint(new ArrayList<String>(Arrays.asList(this.message, "202312.7")));
      // The context entry is added only when both the key and the value are present.
      if (tag != null && this.extra != null) {
         scope.contexts.put(tag, this.extra);
      }

      // An exception takes priority; the message is captured on its own only when there is no
      // exception.
      if (throwable != null) {
         Sentry.getCurrentHub().captureException(throwable);
      } else {
         Sentry.getCurrentHub().captureMessage(this.message);
      }
   }

   public final void send() {
      ILogger logger = (ILogger)this.tag;
      DirectoryProcessor processor = (DirectoryProcessor)this.extra;
      File directory = (File)this.throwable;
      SentryLevel level = SentryLevel.DEBUG;
      String source = this.message;
      logger.log(level, "Started processing cached files from %s", source);
      ILogger processorLogger = processor.logger;

      File[] matchingFiles;
      try {
         processorLogger.log(level, "Processing dir. %s", directory.getAbsolutePath());
         if (!directory.exists()) {
            processorLogger.log(SentryLevel.WARNING, "Directory '%s' doesn't exist. No cached events to send.", directory.getAbsolutePath());
         } else if (!directory.isDirectory()) {
            processorLogger.log(SentryLevel.ERROR, "Cache dir %s is not a directory.", directory.getAbsolutePath());
         } else {
            File[] files = directory.listFiles();
            if (files == null) {
               processorLogger.log(SentryLevel.ERROR, "Cache dir %s is null.", directory.getAbsolutePath());
            } else {
               // The filtered listing only feeds the count in the next log line. The loop below
               // walks the full listing and relies on isFile to skip entries that are not regular
               // files.
               matchingFiles = directory.listFiles(new DirectoryProcessor$$ExternalSyntheticLambda0(processor));
               processorLogger.log(level, "Processing %d items from cache dir %s", matchingFiles != null ? matchingFiles.length : 0, directory.getAbsolutePath());
               File[] allFiles = files;
               int count = files.length;

               for(int i = 0; i < count; ++i) {
                  File file = allFiles[i];
                  if (!file.isFile()) {
                     processorLogger.log(SentryLevel.DEBUG, "File %s is not a File.", file.getAbsolutePath());
                  } else {
                     processorLogger.log(SentryLevel.DEBUG, "Processing file: %s", file.getAbsolutePath());
                     // Each file gets its own hint, which carries the processor's flush timeout
                     // and logger.
                     processor.processFile(file, Intrinsics.createWithTypeCheckHint(new DirectoryProcessor.SendCachedEnvelopeHint(processor.flushTimeoutMillis, processorLogger)));
                  }
               }
            }
         }
      } catch (Throwable e) {
         // Any failure while listing or processing stops the remaining files, but it is only
         // logged, so the closing log line below still runs.
         processorLogger.log(SentryLevel.ERROR, e, "Failed processing '%s'", directory.getAbsolutePath());
      }

      logger.log(SentryLevel.DEBUG, "Finished processing cached files from %s", source);
   }
}
