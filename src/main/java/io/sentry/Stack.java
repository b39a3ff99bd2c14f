/*
 * Packs many unrelated roles into one class, with two untyped fields whose meaning is fixed by the
 * constructor through $r8$classId. Among them are a deque of client and scope entries, a thread
 * snapshot builder, a reader for properties files, a string resource lookup, an SSL server socket
 * factory, a single-byte decoder, a cache of Play services availability checks, and several task
 * callbacks. Each method casts items and logger to the types its own constructor stored. Calling a
 * method on an instance built by a different constructor therefore fails with a ClassCastException
 * or works on the wrong data.
 */
package io.sentry;

import _COROUTINE._BOUNDARY$$ExternalSyntheticOutline0;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewCompat$Api17Impl;
import androidx.core.view.WindowInsetsCompat;
import androidx.room.Room;

import com.google.android.gms.ads.internal.overlay.zzq;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.google.android.gms.ads.nonagon.signalgeneration.TaggingLibraryJsInterface;
import com.google.android.gms.ads.zza;
import com.google.android.gms.cloudmessaging.Rpc;
import com.google.android.gms.cloudmessaging.zzd;
import com.google.android.gms.cloudmessaging.zzv;
import com.google.android.gms.cloudmessaging.zzz;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.zaae;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.internal.ads.zzcfi;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.zzh;
import com.google.android.gms.tasks.zzw;
import com.google.android.play.core.appupdate.internal.zzaf;
import com.google.android.play.core.appupdate.internal.zzx;
import com.google.android.play.core.appupdate.zzk;
import com.google.android.play.core.appupdate.zzr;
import com.google.android.play.core.appupdate.zzt;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD$ServerSocketFactory;
import fi.joutsenolehti.android.R;

import io.sentry.protocol.SentryStackTrace;
import io.sentry.protocol.SentryThread;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Level;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import kotlin.TuplesKt;

import org.apache.commons.compress.archivers.zip.ZipEncoding;

public final class Stack implements CustomEventBannerListener, CustomEventNativeListener, Continuation,
    OnCompleteListener, OnApplyWindowInsetsListener, zzaf, NanoHTTPD$ServerSocketFactory, ZipEncoding {

  // Selects which of the merged behaviours this instance provides.
  public int $r8$classId;
  /**
   * Role-dependent payload, for example the entry deque, a Resources object, a SparseIntArray
   * cache, a byte array, a file path or a URL.
   */
  public Object items;
  /**
   * Role-dependent partner of items, for example an ILogger, a resource package name, a Callable,
   * a protocol array or SentryOptions.
   */
  public final Object logger;

  /**
   * Role 24 keeps the options in items and a fresh SecureRandom in logger; null options fail
   * before either field is set.
   */
  public Stack(SentryOptions sentryOptions) {
    this.$r8$classId = 24;
    TuplesKt.requireNonNull(sentryOptions, "options are required");
    this.items = sentryOptions;
    this.logger = new SecureRandom();
  }

  /**
   * Clones a stack in its original order. The delegated constructor copies the bottom entry
   * (getLast, the first one pushed), and the loop pushes copies of the rest from bottom to top.
   * For a deque of C, B, A with C on top, it pushes A, then B, then C, which gives C, B, A again.
   */
  public Stack(Stack stack) {
    this((ILogger) stack.logger, new Stack$StackItem((Stack$StackItem) ((Deque) stack.items).getLast()));
    Iterator descendingIterator = ((Deque) stack.items).descendingIterator();
    if (descendingIterator.hasNext()) {
      // Skips the bottom entry, which the delegated constructor has already copied.
      descendingIterator.next();
    }
    while (descendingIterator.hasNext()) {
      Stack$StackItem stackItem = new Stack$StackItem((Stack$StackItem) descendingIterator.next());
      ((Deque) this.items).push(stackItem);
    }
  }

  /**
   * Role 0, the entry stack: push adds at the head, so the head is the top. A null logger throws
   * before anything is pushed.
   */
  public Stack(ILogger logger, Stack$StackItem stackItem) {
    this.$r8$classId = 0;
    this.items = new LinkedBlockingDeque<>();
    TuplesKt.requireNonNull(logger, "logger is required");
    this.logger = logger;
    ((Deque) this.items).push(stackItem);
  }

  public Stack(zza logger, AlertDialog alertDialog) {
    this.$r8$classId = 9;
    this.logger = logger;
    this.items = alertDialog;
  }

  /**
   * Generic constructor that takes items first, then the class id, then logger; the next
   * constructor takes logger first, so the argument order decides which field gets which value.
   */
  public Stack(Object items, int classId, Object logger) {
    this.$r8$classId = classId;
    this.items = items;
    this.logger = logger;
  }

  /**
   * Same as the constructor above, but logger comes first and the class id last.
   */
  public Stack(Object logger, Object items, int classId) {
    this.$r8$classId = classId;
    this.logger = logger;
    this.items = items;
  }

  /**
   * Role 22: items stays null, so the first call to getBytes asks this supplier for the bytes.
   */
  public Stack(Callable callable) {
    this.$r8$classId = 22;
    this.logger = callable;
  }

  /**
   * Role 11 finds the package that owns a known string resource, so that getString looks names up
   * in that same package.
   */
  public Stack(Context context) {
    this.$r8$classId = 11;
    Room.checkNotNull$1(context);
    Resources resources = context.getResources();
    this.items = resources;
    this.logger = resources.getResourcePackageName(R.string.common_google_play_services_unknown_issue);
  }

  /**
   * Role 12: an empty cache that maps a minimum APK version to an availability result, with
   * GoogleApiAvailability answering the misses in zab.
   */
  public Stack() {
    GoogleApiAvailability availability = GoogleApiAvailability.zab;
    this.$r8$classId = 12;
    this.items = new SparseIntArray();
    this.logger = availability;
  }

  /**
   * Role 10: collects "name=value" strings that toString prints, using the simple class name of
   * logger as the prefix.
   */
  public Stack(Object logger) {
    this.$r8$classId = 10;
    Room.checkNotNull$1(logger);
    this.logger = logger;
    this.items = new ArrayList<>();
  }

  /**
   * Role 4 picks the transport from the binder's descriptor. A plain messenger goes into items,
   * and the compat descriptor is wrapped in zzd and stored in logger. So exactly one of the two
   * fields is non-null, and any other descriptor is logged and rejected with a RemoteException.
   */
  public Stack(IBinder iBinder) throws RemoteException {
    this.$r8$classId = 4;
    String interfaceDescriptor = iBinder.getInterfaceDescriptor();
    if ("android.os.IMessenger".equals(interfaceDescriptor)) {
      this.items = new Messenger(iBinder);
      this.logger = null;
    } else if ("com.google.android.gms.iid.IMessengerCompat".equals(interfaceDescriptor)) {
      this.logger = new zzd(iBinder);
      this.items = null;
    } else {
      String valueOf = String.valueOf(interfaceDescriptor);
      // String.valueOf turns a null descriptor into "null". So only an empty descriptor takes the
      // branch that logs the bare prefix.
      Log.w("MessengerIpcClient", valueOf.length() != 0 ? "Invalid interface descriptor: ".concat(valueOf) : new String("Invalid interface descriptor: "));
      throw new RemoteException();
    }
  }

  /**
   * Appends one entry for toString: add(5, "count") stores "count=5".
   */
  public final void add(Object obj, String str) {
    ((List) this.items).add(str + "=" + obj);
  }

  public final void clear() {
    for (Object file : (List) this.logger) {
      _BOUNDARY$$ExternalSyntheticOutline0.m(file);
      try {
        throw null;
      } catch (Exception e) {
        NanoHTTPD.LOG.log(Level.WARNING, "could not delete file ", e);
      }
    }
    ((List) this.logger).clear();
  }

  @Override
  public final ServerSocket create() throws IOException {
    SSLServerSocket socket = (SSLServerSocket) ((SSLServerSocketFactory) this.items).createServerSocket();
    Object protocols = this.logger;
    if (((String[]) protocols) != null) {
      socket.setEnabledProtocols((String[]) protocols);
    } else {
      socket.setEnabledProtocols(socket.getSupportedProtocols());
    }
    socket.setUseClientMode(false);
    socket.setWantClientAuth(false);
    socket.setNeedClientAuth(false);
    return socket;
  }

  @Override
  public final String decode(byte[] bytes) {
    char[] chars = new char[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      int value = bytes[i];
      // Bytes above 0x7F are looked up in the high-half table.
      chars[i] = value >= 0 ? (char) value : ((char[]) this.items)[value + 128];
    }
    return new String(chars);
  }

  /**
   * Loads the bytes lazily and caches them. The supplier is called only while items is null, so a
   * null result makes the next call try again. Exceptions from the supplier propagate, and the
   * method returns an empty array rather than null.
   */
  public final byte[] getBytes() throws Exception {
    if (((byte[]) this.items) == null) {
      Object supplier = this.logger;
      if (((Callable) supplier) != null) {
        this.items = (byte[]) ((Callable) supplier).call();
      }
    }
    byte[] bytes = (byte[]) this.items;
    return bytes == null ? new byte[0] : bytes;
  }

  /**
   * Role 23: items is the stack trace factory and logger is the options. An empty map returns
   * null, not an empty list. Otherwise every entry becomes a SentryThread. A thread counts as
   * crashed if it is the calling thread and ignoreCurrentThread is false, or if its id is in
   * crashedThreadIds.
   */
  public final ArrayList getCurrentThreads(boolean ignoreCurrentThread, ArrayList crashedThreadIds, Map threads) {
    ArrayList result = null;
    Thread currentThread = Thread.currentThread();
    if (!threads.isEmpty()) {
      result = new ArrayList<>();
      if (!threads.containsKey(currentThread)) {
        // Makes sure the calling thread is reported even when the caller's snapshot lacks it; this
        // writes into the caller's map.
        threads.put(currentThread, currentThread.getStackTrace());
      }
      for (Map.Entry entry : (Set<Map.Entry>) threads.entrySet()) {
        Thread thread = (Thread) entry.getKey();
        boolean crashed =
            (thread == currentThread && !ignoreCurrentThread)
                || (crashedThreadIds != null && crashedThreadIds.contains(Long.valueOf(thread.getId())));
        StackTraceElement[] stackTraceElements = (StackTraceElement[]) entry.getValue();
        Thread entryThread = (Thread) entry.getKey();
        SentryThread sentryThread = new SentryThread();
        sentryThread.name = entryThread.getName();
        sentryThread.priority = Integer.valueOf(entryThread.getPriority());
        sentryThread.id = Long.valueOf(entryThread.getId());
        sentryThread.daemon = Boolean.valueOf(entryThread.isDaemon());
        sentryThread.state = entryThread.getState().name();
        sentryThread.crashed = Boolean.valueOf(crashed);
        ArrayList stackFrames =
            ((SentryStackTraceFactory) this.items).getStackFrames(stackTraceElements);
        // Frames are attached only when the options ask for stack traces and at least one frame
        // was produced. They are marked as a snapshot, not as the trace of an exception.
        if (((SentryOptions) this.logger).isAttachStacktrace()
            && stackFrames != null
            && !stackFrames.isEmpty()) {
          SentryStackTrace sentryStackTrace = new SentryStackTrace(stackFrames);
          sentryStackTrace.snapshot = Boolean.TRUE;
          sentryThread.stacktrace = sentryStackTrace;
        }
        result.add(sentryThread);
      }
    }
    return result;
  }

  /**
   * An identifier of 0 means the name does not exist. Returning null here avoids
   * Resources.getString throwing NotFoundException for id 0.
   */
  public final String getString(String str) {
    int identifier =
        ((Resources) this.items).getIdentifier(str, "string", (String) this.logger);
    if (identifier == 0) {
      return null;
    }
    return ((Resources) this.items).getString(identifier);
  }

  /**
   * items holds the path and logger the ILogger. A missing, unreadable or non-regular file returns
   * null without logging. An IOException is logged and also returns null, and try-with-resources
   * closes the stream before the result is returned.
   */
  public final Properties load() {
    try {
      File file = new File((String) this.items);
      if (file.isFile() && file.canRead()) {
        Properties properties;
        try (InputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(file))) {
          properties = new Properties();
          properties.load(bufferedInputStream);
        }
        return properties;
      }
      return null;
    } catch (IOException e) {
      ((ILogger) this.logger).log(
          SentryLevel.ERROR,
          e,
          "Failed to load Sentry configuration from file: %s",
          (String) this.items);
      return null;
    }
  }

  @Override
  public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
    JsonObjectSerializer jsonObjectSerializer = (JsonObjectSerializer) this.items;
    zzq padding = (zzq) this.logger;
    int start = padding.zza;
    int top = padding.zzb;
    int end = padding.zzc;
    int bottom = padding.zzd;
    jsonObjectSerializer.getClass();
    int bottomWithInset = windowInsetsCompat.getSystemWindowInsetBottom() + bottom;
    WeakHashMap weakHashMap = ViewCompat.sViewPropertyAnimatorMap;
    ViewCompat$Api17Impl.setPaddingRelative(view, start, top, end, bottomWithInset);
    return windowInsetsCompat;
  }

  @Override
  public final void onComplete(Task task) {
    if (this.$r8$classId != 7) {
      zzx manager = (zzx) this.items;
      TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.logger;
      synchronized (manager.zzg) {
        manager.zzf.remove(taskCompletionSource);
      }
      return;
    }
    ((Map) ((Stack) this.logger).logger).remove((TaskCompletionSource) this.items);
  }

  /**
   * Role 3: after logging, it evaluates a script that posts the paw_id from items and the error
   * text back to the page through the interface's zzb.
   */
  public final void onFailure(String str) {
    zzcfi.zzj("Failed to generate query info for the tagging library, error: ".concat(String.valueOf(str)));
    String format = String.format("window.postMessage({'paw_id': '%1$s', 'error': '%2$s'}, '*');", (String) this.items, str);
    ((TaggingLibraryJsInterface) this.logger).zzb.evaluateJavascript(format, null);
  }

  /**
   * Returns the top entry, the one pushed most recently; after construction the deque holds at
   * least the root entry.
   */
  public final Stack$StackItem peek() {
    return (Stack$StackItem) ((Deque) this.items).peek();
  }

  /**
   * Only role 10 prints its entries. For a logger of class Foo with add(1, "a") and add(2, "b"),
   * the result is "Foo{a=1, b=2}"; every other role uses Object.toString.
   */
  @Override
  public final String toString() {
    if (this.$r8$classId != 10) {
      return super.toString();
    }
    StringBuilder sb = new StringBuilder(100);
    sb.append(((Object) this.logger.getClass().getSimpleName()) + "{");
    int size = ((List) this.items).size();
    for (int i = 0; i < size; i++) {
      sb.append((String) ((List) this.items).get(i));
      if (i < size - 1) {
        sb.append(", ");
      }
    }
    sb.append('}');
    return sb.toString();
  }

  public final void zaa() {
    ((zaae) ((zza) this.logger).zzb_2).getClass();
    throw null;
  }

  /**
   * Role 12 caches results by minimum APK version, with -1 meaning "not cached". On a miss, a
   * cached 0 for any higher version is reused as 0 without a query. For example, a cache of {20:0}
   * with a minimum of 10 gives 0, while {20:2} falls through to isGooglePlayServicesAvailable.
   * Either way the result is stored under the minimum version.
   */
  public final int zab(Context context, GmsClient gmsClient) {
    Room.checkNotNull$1(context);
    Room.checkNotNull$1(gmsClient);
    int minApkVersion = gmsClient.getMinApkVersion();
    int errorCode = ((SparseIntArray) this.items).get(minApkVersion, -1);
    if (errorCode == -1) {
      errorCode = 0;
      int i = 0;
      while (true) {
        if (i >= ((SparseIntArray) this.items).size()) {
          errorCode = -1;
          break;
        }
        int keyAt = ((SparseIntArray) this.items).keyAt(i);
        if (keyAt > minApkVersion && ((SparseIntArray) this.items).get(keyAt) == 0) {
          break;
        }
        i++;
      }
      if (errorCode == -1) {
        errorCode = ((GoogleApiAvailabilityLight) this.logger).isGooglePlayServicesAvailable(context, minApkVersion);
      }
      ((SparseIntArray) this.items).put(minApkVersion, errorCode);
    }
    return errorCode;
  }

  @Override
  public final Object then(Task task) {
    Rpc rpc = (Rpc) this.items;
    Bundle request = (Bundle) this.logger;
    if (task.isSuccessful()) {
      Bundle bundle = (Bundle) task.getResult();
      if (bundle != null) {
        if (bundle.containsKey("google.messenger")) {
          zzw sendTask = rpc.zze(request);
          zzz executor = zzz.zza;
          zzv continuation = zzv.zza$1;
          zzw result = new zzw();
          sendTask.zzb.zza(new zzh(executor, continuation, result));
          sendTask.zzi();
          task = result;
        }
      }
    }
    return task;
  }

  /**
   * Empties the availability cache, so the next zab call checks again.
   */
  public final void zac$1() {
    ((SparseIntArray) this.items).clear();
  }

  /**
   * Copies both maps while holding each map's own lock, because synchronizedMap needs that lock
   * for iteration. The loops then run on the copies without holding either lock.
   */
  public final void zah(boolean forceAll, Status status) {
    HashMap map;
    HashMap map2;
    synchronized ((Map) this.items) {
      map = new HashMap<>((Map) this.items);
    }
    synchronized ((Map) this.logger) {
      map2 = new HashMap<>((Map) this.logger);
    }
    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
      if (forceAll || ((Boolean) entry.getValue()).booleanValue()) {
        _BOUNDARY$$ExternalSyntheticOutline0.m(entry.getKey());
        throw null;
      }
    }
    // Fails every pending completion source whose flag is true, or all of them when forceAll is
    // set. trySetException leaves sources that have already completed as they are.
    for (Map.Entry entry2 : (Set<Map.Entry>) map2.entrySet()) {
      if (forceAll || ((Boolean) entry2.getValue()).booleanValue()) {
        ((TaskCompletionSource) entry2.getKey())
            .trySetException(new ApiException(status));
      }
    }
  }

  @Override
  public final Object zza() {
    Context context = ((zzk) ((zzaf) this.items)).zza.val$context;
    if (context == null) {
      throw new NullPointerException(
          "Cannot return null from a non-@Nullable @Provides method");
    }
    Object provided = ((zzaf) this.logger).zza();
    return new zzr(context, (zzt) provided);
  }

  /**
   * Role 17 uses the system temporary directory, creating it and any missing parents, and starts
   * an empty list in logger for clear. Every other id gets two synchronized weak-key maps, which
   * zah reads. Their entries can disappear once a key is no longer reachable elsewhere.
   */
  public Stack(int classId) {
    this.$r8$classId = classId;
    if (classId != 17) {
      this.items = Collections.synchronizedMap(new WeakHashMap<>());
      this.logger = Collections.synchronizedMap(new WeakHashMap<>());
      return;
    }
    File file = new File(System.getProperty("java.io.tmpdir"));
    this.items = file;
    if (!file.exists()) {
      ((File) this.items).mkdirs();
    }
    this.logger = new ArrayList<>();
  }

  public Stack(TaggingLibraryJsInterface taggingLibraryJsInterface, String str) {
    this.$r8$classId = 3;
    this.logger = taggingLibraryJsInterface;
    this.items = str;
  }

  /**
   * Role 19 validates the URL at once. A null url fails in requireNonNull, and one that URI.create
   * or toURL rejects becomes an IllegalArgumentException, so a constructed instance always holds a
   * URL.
   */
  public Stack(String str, HashMap hashMap) {
    this.$r8$classId = 19;
    TuplesKt.requireNonNull(str, "url is required");
    try {
      this.items = URI.create(str).toURL();
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Failed to compose the Sentry's server URL.", e);
    }
    this.logger = hashMap;
  }

  /**
   * Role 23 pairs the frame factory with the options that getCurrentThreads reads; a null options
   * argument throws here.
   */
  public Stack(SentryStackTraceFactory sentryStackTraceFactory, SentryOptions sentryOptions) {
    this.$r8$classId = 23;
    this.items = sentryStackTraceFactory;
    TuplesKt.requireNonNull(sentryOptions, "The SentryOptions is required");
    this.logger = sentryOptions;
  }
}
