package fi.selbenix.googleads;

import android.os.RemoteException;
import android.webkit.WebView;

import androidx.room.Room;

import com.google.android.gms.ads.internal.util.zzaw;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.zzcdz;
import com.google.android.gms.internal.ads.zzcfi;
import com.google.android.gms.internal.ads.zzkm;

import kotlin.jvm.internal.Intrinsics;

public final class GoogleAdViewProviderKt {
   /**
    * Hands the WebView to the ads query info generator. Must run on the main UI thread. A null
    * generator or a RemoteException is only logged and never thrown to the caller.
    */
   public static final void registerWebViewForGoogleAds(WebView webView) {
      Intrinsics.checkNotNullParameter(webView, "webView");
      zzaw.zzf();
      Room.checkMainThread("#008 Must be called on the main UI thread.");
      zzcdz queryInfoGenerator = zzkm.zza(webView.getContext());
      if (queryInfoGenerator == null) {
         zzcfi.zzj("Internal error, query info generator is null.");
      } else {
         try {
            queryInfoGenerator.zzi(new ObjectWrapper(webView));
         } catch (RemoteException e) {
            zzcfi.zzh("", e);
         }
      }
   }
}
