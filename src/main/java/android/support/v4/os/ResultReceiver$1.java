/*
 * Rebuilds objects from Parcel data for many Parcelable types through one Parcelable.Creator whose
 * behavior is fixed by the integer given to its constructor. createFromParcel and newArray switch
 * on that same id, 0 through 28 plus a default, so each instance produces one type and arrays of
 * that type. Ids 0 to 12 pass the parcel to a constructor or another CREATOR, or read a fixed run
 * of untagged values; id 2 converts a platform MediaDescription into MediaDescriptionCompat. Ids
 * 13 to 28 and the default walk a tagged field list with DateUtils helpers: get the end position,
 * loop over field headers, dispatch on each field id, skip unknown ids, then call ensureAtEnd.
 */
package android.support.v4.os;

import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaDescription;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaBrowserCompat$MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat$QueueItem;
import android.support.v4.media.session.MediaSessionCompat$ResultReceiverWrapper;
import android.support.v4.media.session.MediaSessionCompat$Token;
import android.support.v4.media.session.ParcelableVolumeInfo;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.IntentSenderRequest;
import androidx.multidex.ZipUtil;
import androidx.versionedparcelable.ParcelImpl;

import com.google.android.gms.ads.formats.AdManagerAdViewOptions;
import com.google.android.gms.ads.formats.PublisherAdViewOptions;
import com.google.android.gms.ads.internal.client.zzc;
import com.google.android.gms.ads.internal.client.zzdo;
import com.google.android.gms.ads.internal.client.zze;
import com.google.android.gms.ads.internal.client.zzeh;
import com.google.android.gms.ads.internal.client.zzez;
import com.google.android.gms.ads.internal.client.zzfb;
import com.google.android.gms.ads.internal.client.zzff;
import com.google.android.gms.ads.internal.client.zzl;
import com.google.android.gms.ads.internal.client.zzq;
import com.google.android.gms.ads.internal.client.zzs;
import com.google.android.gms.ads.internal.client.zzu;
import com.google.android.gms.ads.internal.client.zzw;
import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel;
import com.google.android.gms.ads.internal.util.zzaz;
import com.google.android.gms.ads.internal.zzj;
import com.google.android.gms.internal.ads.zzcfo;

import io.sentry.DateUtils;

import java.util.ArrayList;

/**
 * Nothing here ties an id to the class whose CREATOR holds the instance. A wrong id silently
 * builds a different type. Any id outside 0 to 28 builds a zzaz.
 */
public final class ResultReceiver$1 implements Parcelable.Creator {
    /**
     * Selects the branch in both switches. It is final, so one instance never changes which type
     * it produces. Ids 0 to 28 each have their own case, and every other value, negative ones
     * included, reaches the default branch.
     */
    public final int $r8$classId;

    /**
     * The id is taken as given, with no range check. For example, new ResultReceiver$1(40) is
     * accepted and behaves like the default branch, creating zzaz objects and zzaz arrays.
     */
    public ResultReceiver$1(int i) {
        this.$r8$classId = i;
    }

    /**
     * Reads one object starting at the parcel's current position and leaves the position just past
     * it, so several objects can be read one after another from one parcel. Each branch reads
     * exactly what the matching writer stored, in the writer's order; a mismatch shifts every
     * later read in the parcel.
     */
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // The case ids here must match those in newArray, so that an array created for an id holds
        // the type this method returns for that id.
        switch (this.$r8$classId) {
            case 0:
                // Types 0, 1, 3, 5, 9, 10, 11 and 12 read themselves through their own Parcel
                // constructors, so their layout is defined inside those classes rather than here.
                return new ResultReceiver(parcel);
            case 1:
                return new MediaBrowserCompat$MediaItem(parcel);
            case 2:
                // The API level is read up front. It is used only below, to decide whether
                // getMediaUri may be called, a method the platform provides from API 23 onward.
                int i = Build.VERSION.SDK_INT;
                // Unparcels the platform MediaDescription first, then copies its fields into the
                // compat type. If that read yields null, this case returns null instead of an
                // object.
                MediaDescription mediaDescription = (MediaDescription) MediaDescription.CREATOR.createFromParcel(parcel);
                if (mediaDescription != null) {
                    String mediaId = mediaDescription.getMediaId();
                    CharSequence title = mediaDescription.getTitle();
                    CharSequence subtitle = mediaDescription.getSubtitle();
                    CharSequence description = mediaDescription.getDescription();
                    Bitmap iconBitmap = mediaDescription.getIconBitmap();
                    Uri iconUri = mediaDescription.getIconUri();
                    Bundle extras = mediaDescription.getExtras();
                    Uri mediaUri;
                    if (extras != null) {
                        // The Bundle is given the class loader that loaded ZipUtil before any
                        // value is taken out, so that getParcelable resolves stored classes with
                        // that loader instead of the Bundle's default one.
                        extras.setClassLoader(ZipUtil.class.getClassLoader());
                        // A media URI may be stored inside the extras under this key. When there
                        // are no extras, the URI starts as null and may still come from
                        // getMediaUri further down.
                        mediaUri = (Uri) extras.getParcelable("android.support.v4.media.description.MEDIA_URI");
                    } else {
                        mediaUri = null;
                    }
                    // A media URI carried in the extras is taken out of them, along with the null-bundle marker
                    if (mediaUri != null) {
                        // Example: extras holding only the URI key and the null-bundle flag (size
                        // 2) stand for a description that had no extras, so extras becomes null.
                        // With a third key (size 3), both helper keys are removed and only the
                        // caller's entry stays. Extras holding the URI plus one other key lose
                        // only the URI key, because removing the absent flag key does nothing.
                        if (extras.containsKey("android.support.v4.media.description.NULL_BUNDLE_FLAG") && extras.size() == 2) {
                            extras = null;
                        } else {
                            extras.remove("android.support.v4.media.description.MEDIA_URI");
                            extras.remove("android.support.v4.media.description.NULL_BUNDLE_FLAG");
                        }
                    } else if (i >= 23) {
                        mediaUri = mediaDescription.getMediaUri();
                    }
                    MediaDescriptionCompat mediaDescriptionCompat = new MediaDescriptionCompat(mediaId, title, subtitle, description, iconBitmap, iconUri, extras, mediaUri);
                    // Stores the unparcelled platform object on the compat instance next to the
                    // copied fields, so the two stay linked.
                    mediaDescriptionCompat.mDescriptionObj = mediaDescription;
                    return mediaDescriptionCompat;
                }
                return null;
            case 3:
                return new MediaMetadataCompat(parcel);
            case 4:
                // RatingCompat is stored as an int followed by a float. The reads must keep that
                // order, because swapping them would misread both values.
                return new RatingCompat(parcel.readInt(), parcel.readFloat());
            case 5:
                return new MediaSessionCompat$QueueItem(parcel);
            case 6:
                // The wrapper is built empty, and its mResultReceiver is filled through the
                // platform ResultReceiver.CREATOR. The parcel content for this type is therefore
                // exactly one platform ResultReceiver.
                MediaSessionCompat$ResultReceiverWrapper mediaSessionCompat$ResultReceiverWrapper = new MediaSessionCompat$ResultReceiverWrapper();
                mediaSessionCompat$ResultReceiverWrapper.mResultReceiver = android.os.ResultReceiver.CREATOR.createFromParcel(parcel);
                return mediaSessionCompat$ResultReceiverWrapper;
            case 7:
                // With a null loader, readParcelable uses the default class loader. The token
                // wraps whatever Parcelable is found there, so a parcel that held null gives a
                // token around null.
                Parcelable readParcelable = parcel.readParcelable(null);
                return new MediaSessionCompat$Token(readParcelable);
            case 8:
                // Five ints are read in a fixed order: volume type, control type, maximum volume,
                // current volume and audio stream. They carry no tags, so the writer must use the
                // same order.
                ParcelableVolumeInfo parcelableVolumeInfo = new ParcelableVolumeInfo();
                parcelableVolumeInfo.volumeType = parcel.readInt();
                parcelableVolumeInfo.controlType = parcel.readInt();
                parcelableVolumeInfo.maxVolume = parcel.readInt();
                parcelableVolumeInfo.currentVolume = parcel.readInt();
                parcelableVolumeInfo.audioStream = parcel.readInt();
                return parcelableVolumeInfo;
            case 9:
                return new PlaybackStateCompat(parcel);
            case 10:
                return new ActivityResult(parcel);
            case 11:
                return new IntentSenderRequest(parcel);
            case 12:
                return new ParcelImpl(parcel);
            case 13:
                // The returned value is used as the absolute parcel position where this object's
                // fields end. Each loop below stops once dataPosition reaches or passes it.
                int validateObjectHeader = DateUtils.validateObjectHeader(parcel);
                IBinder iBinder = null;
                boolean z2 = false;
                while (parcel.dataPosition() < validateObjectHeader) {
                    // Each field starts with a header int. Casting it to char keeps the low 16
                    // bits, which serve as the field id; a header of 0x00040001, for example,
                    // gives id 1. The full int is still passed to the reader or to
                    // skipUnknownField.
                    int readInt = parcel.readInt();
                    char c = (char) readInt;
                    if (c == 1) {
                        z2 = DateUtils.readBoolean(parcel, readInt);
                    } else if (c != 2) {
                        // Ids this branch does not know are skipped rather than rejected, so extra
                        // fields do not stop parsing. Fields that never appear keep their defaults
                        // of false and null.
                        DateUtils.skipUnknownField(parcel, readInt);
                    } else {
                        iBinder = DateUtils.readIBinder(parcel, readInt);
                    }
                }
                // Called once after the loop with the same end position. The loop only tests
                // position < end, so a read that overran the end is seen only by this call.
                DateUtils.ensureAtEnd(parcel, validateObjectHeader);
                // If field 1 appears twice, the later value wins, because each read simply
                // overwrites the local.
                return new AdManagerAdViewOptions(z2, iBinder);
            case 14:
                // Field 1 is a boolean and fields 2 and 3 are binders, passed to the constructor
                // in id order. An absent binder field stays null.
                int validateObjectHeader2 = DateUtils.validateObjectHeader(parcel);
                boolean z3 = false;
                IBinder iBinder2 = null;
                IBinder iBinder3 = null;
                while (parcel.dataPosition() < validateObjectHeader2) {
                    int readInt2 = parcel.readInt();
                    char c2 = (char) readInt2;
                    if (c2 == 1) {
                        z3 = DateUtils.readBoolean(parcel, readInt2);
                    } else if (c2 == 2) {
                        iBinder2 = DateUtils.readIBinder(parcel, readInt2);
                    } else if (c2 != 3) {
                        DateUtils.skipUnknownField(parcel, readInt2);
                    } else {
                        iBinder3 = DateUtils.readIBinder(parcel, readInt2);
                    }
                }
                DateUtils.ensureAtEnd(parcel, validateObjectHeader2);
                return new PublisherAdViewOptions(z3, iBinder2, iBinder3);
            case 15:
                // Field 1 fills str2 and field 2 fills str, and zzc takes str2 first. The
                // constructor order therefore follows the field ids even though the local names
                // run the other way.
                int validateObjectHeader3 = DateUtils.validateObjectHeader(parcel);
                String str = null;
                String str2 = null;
                while (parcel.dataPosition() < validateObjectHeader3) {
                    int readInt3 = parcel.readInt();
                    char c3 = (char) readInt3;
                    if (c3 == 1) {
                        str2 = DateUtils.createString(parcel, readInt3);
                    } else if (c3 != 2) {
                        DateUtils.skipUnknownField(parcel, readInt3);
                    } else {
                        str = DateUtils.createString(parcel, readInt3);
                    }
                }
                DateUtils.ensureAtEnd(parcel, validateObjectHeader3);
                return new zzc(str2, str);
            case 16:
                // Only field 2 is read. Field 1, if present, is skipped like any unknown id, and
                // an object with no field 2 yields zzdo(0).
                int validateObjectHeader4 = DateUtils.validateObjectHeader(parcel);
                int i2 = 0;
                while (parcel.dataPosition() < validateObjectHeader4) {
                    int readInt4 = parcel.readInt();
                    if (((char) readInt4) != 2) {
                        DateUtils.skipUnknownField(parcel, readInt4);
                    } else {
                        i2 = DateUtils.readInt(parcel, readInt4);
                    }
                }
                DateUtils.ensureAtEnd(parcel, validateObjectHeader4);
                return new zzdo(i2);
            case 17:
                // Fields 1 and 2 are ints and field 3 is a string, passed to zzeh in that order.
                // Absent ints stay 0.
                int validateObjectHeader5 = DateUtils.validateObjectHeader(parcel);
                int i3 = 0;
                int i4 = 0;
                String str3 = null;
                while (parcel.dataPosition() < validateObjectHeader5) {
                    int readInt5 = parcel.readInt();
                    char c4 = (char) readInt5;
                    if (c4 == 1) {
                        i3 = DateUtils.readInt(parcel, readInt5);
                    } else if (c4 == 2) {
                        i4 = DateUtils.readInt(parcel, readInt5);
                    } else if (c4 != 3) {
                        DateUtils.skipUnknownField(parcel, readInt5);
                    } else {
                        str3 = DateUtils.createString(parcel, readInt5);
                    }
                }
                DateUtils.ensureAtEnd(parcel, validateObjectHeader5);
                return new zzeh(i3, i4, str3);
            case 18:
                // Field 4 is itself a zze, read through zze.CREATOR, so one zze can carry another
                // nested inside it. When field 4 is absent, it stays null and the chain ends
                // there.
                int validateObjectHeader6 = DateUtils.validateObjectHeader(parcel);
                int i5 = 0;
                String str4 = null;
                String str5 = null;
                zze zzeVar = null;
                IBinder iBinder4 = null;
                while (parcel.dataPosition() < validateObjectHeader6) {
                    int readInt6 = parcel.readInt();
                    char c5 = (char) readInt6;
                    if (c5 == 1) {
                        i5 = DateUtils.readInt(parcel, readInt6);
                    } else if (c5 == 2) {
                        str4 = DateUtils.createString(parcel, readInt6);
                    } else if (c5 == 3) {
                        str5 = DateUtils.createString(parcel, readInt6);
                    } else if (c5 == 4) {
                        zzeVar = (zze) DateUtils.createParcelable(parcel, readInt6, zze.CREATOR);
                    } else if (c5 != 5) {
                        DateUtils.skipUnknownField(parcel, readInt6);
                    } else {
                        iBinder4 = DateUtils.readIBinder(parcel, readInt6);
                    }
                }
                DateUtils.ensureAtEnd(parcel, validateObjectHeader6);
                return new zze(i5, str4, str5, zzeVar, iBinder4);
            case 19:
                // Two int fields, ids 1 and 2, go to zzez in id order. Any other id is skipped.
                int validateObjectHeader7 = DateUtils.validateObjectHeader(parcel);
                int i6 = 0;
                int i7 = 0;
                while (parcel.dataPosition() < validateObjectHeader7) {
                    int readInt7 = parcel.readInt();
                    char c6 = (char) readInt7;
                    if (c6 == 1) {
                        i6 = DateUtils.readInt(parcel, readInt7);
                    } else if (c6 != 2) {
                        DateUtils.skipUnknownField(parcel, readInt7);
                    } else {
                        i7 = DateUtils.readInt(parcel, readInt7);
                    }
                }
                DateUtils.ensureAtEnd(parcel, validateObjectHeader7);
                return new zzez(i6, i7);
            case 20:
                // Id 15 is the only one read here. Ids 1 to 14 and every other id are skipped, so
                // only the string stored under 15 survives.
                int validateObjectHeader8 = DateUtils.validateObjectHeader(parcel);
                String str6 = null;
                while (parcel.dataPosition() < validateObjectHeader8) {
                    int readInt8 = parcel.readInt();
                    if (((char) readInt8) != 15) {
                        DateUtils.skipUnknownField(parcel, readInt8);
                    } else {
                        str6 = DateUtils.createString(parcel, readInt8);
                    }
                }
                DateUtils.ensureAtEnd(parcel, validateObjectHeader8);
                return new zzfb(str6);
            case 21:
                // Ids start at 2. Field 1 and any id above 4 are skipped, and each of the three
                // booleans defaults to false when its field is missing.
                int validateObjectHeader9 = DateUtils.validateObjectHeader(parcel);
                boolean z4 = false;
                boolean z5 = false;
                boolean z6 = false;
                while (parcel.dataPosition() < validateObjectHeader9) {
                    int readInt9 = parcel.readInt();
                    char c7 = (char) readInt9;
                    if (c7 == 2) {
                        z4 = DateUtils.readBoolean(parcel, readInt9);
                    } else if (c7 == 3) {
                        z5 = DateUtils.readBoolean(parcel, readInt9);
                    } else if (c7 != 4) {
                        DateUtils.skipUnknownField(parcel, readInt9);
                    } else {
                        z6 = DateUtils.readBoolean(parcel, readInt9);
                    }
                }
                DateUtils.ensureAtEnd(parcel, validateObjectHeader9);
                return new zzff(z4, z5, z6);
            case 22:
                // Ids 1 to 24 each map to one local, and the locals reach zzl in id order,
                // matching its 24 parameters to the field numbering. Field 2 is read as a long;
                // fields 3, 13 and 14 as Bundles; 5, 15 and 22 as string lists; and 10, 11 and 19
                // as nested objects through their own CREATORs.
                int validateObjectHeader10 = DateUtils.validateObjectHeader(parcel);
                int i8 = 0;
                long j = 0;
                Bundle bundle = null;
                int i9 = 0;
                ArrayList arrayList = null;
                boolean z7 = false;
                int i10 = 0;
                boolean z8 = false;
                String str7 = null;
                zzfb zzfbVar = null;
                Location location = null;
                String str8 = null;
                Bundle bundle2 = null;
                Bundle bundle3 = null;
                ArrayList arrayList2 = null;
                String str9 = null;
                String str10 = null;
                boolean z9 = false;
                zzc zzcVar = null;
                int i11 = 0;
                String str11 = null;
                ArrayList arrayList3 = null;
                int i12 = 0;
                String str12 = null;
                while (parcel.dataPosition() < validateObjectHeader10) {
                    int readInt10 = parcel.readInt();
                    // Labels such as '\b', '\t', '\n', '\f' and '\r' are ids 8, 9, 10, 12 and 13
                    // written as character literals. They are compared against the same 16-bit id
                    // as the numeric labels.
                    switch ((char) readInt10) {
                        case 1:
                            i8 = DateUtils.readInt(parcel, readInt10);
                            break;
                        case 2:
                            j = DateUtils.readLong(parcel, readInt10);
                            break;
                        case 3:
                            bundle = DateUtils.createBundle(parcel, readInt10);
                            break;
                        case 4:
                            i9 = DateUtils.readInt(parcel, readInt10);
                            break;
                        case 5:
                            arrayList = DateUtils.createStringList(parcel, readInt10);
                            break;
                        case 6:
                            z7 = DateUtils.readBoolean(parcel, readInt10);
                            break;
                        case 7:
                            i10 = DateUtils.readInt(parcel, readInt10);
                            break;
                        case '\b':
                            z8 = DateUtils.readBoolean(parcel, readInt10);
                            break;
                        case '\t':
                            str7 = DateUtils.createString(parcel, readInt10);
                            break;
                        case '\n':
                            zzfbVar = (zzfb) DateUtils.createParcelable(parcel, readInt10, zzfb.CREATOR);
                            break;
                        case 11:
                            location = (Location) DateUtils.createParcelable(parcel, readInt10, Location.CREATOR);
                            break;
                        case '\f':
                            str8 = DateUtils.createString(parcel, readInt10);
                            break;
                        case '\r':
                            bundle2 = DateUtils.createBundle(parcel, readInt10);
                            break;
                        case 14:
                            bundle3 = DateUtils.createBundle(parcel, readInt10);
                            break;
                        case 15:
                            arrayList2 = DateUtils.createStringList(parcel, readInt10);
                            break;
                        case 16:
                            str9 = DateUtils.createString(parcel, readInt10);
                            break;
                        case 17:
                            str10 = DateUtils.createString(parcel, readInt10);
                            break;
                        case 18:
                            z9 = DateUtils.readBoolean(parcel, readInt10);
                            break;
                        case 19:
                            zzcVar = (zzc) DateUtils.createParcelable(parcel, readInt10, zzc.CREATOR);
                            break;
                        case 20:
                            i11 = DateUtils.readInt(parcel, readInt10);
                            break;
                        case 21:
                            str11 = DateUtils.createString(parcel, readInt10);
                            break;
                        case 22:
                            arrayList3 = DateUtils.createStringList(parcel, readInt10);
                            break;
                        case 23:
                            i12 = DateUtils.readInt(parcel, readInt10);
                            break;
                        case 24:
                            str12 = DateUtils.createString(parcel, readInt10);
                            break;
                        default:
                            DateUtils.skipUnknownField(parcel, readInt10);
                            break;
                    }
                }
                DateUtils.ensureAtEnd(parcel, validateObjectHeader10);
                return new zzl(i8, j, bundle, i9, arrayList, z7, i10, z8, str7, zzfbVar, location, str8, bundle2, bundle3, arrayList2, str9, str10, z9, zzcVar, i11, str11, arrayList3, i12, str12);
            case 23:
                // Field 8 is an array of zzq read through zzq.CREATOR, so one zzq can hold further
                // zzq objects; the array stays null when field 8 is absent. Id 1 has no case and
                // is skipped.
                int validateObjectHeader11 = DateUtils.validateObjectHeader(parcel);
                String str13 = null;
                zzq[] zzqVarArr = null;
                boolean z10 = false;
                boolean z11 = false;
                boolean z12 = false;
                boolean z13 = false;
                boolean z14 = false;
                boolean z15 = false;
                boolean z16 = false;
                boolean z17 = false;
                boolean z18 = false;
                int i13 = 0;
                int i14 = 0;
                int i15 = 0;
                int i16 = 0;
                while (parcel.dataPosition() < validateObjectHeader11) {
                    int readInt11 = parcel.readInt();
                    switch ((char) readInt11) {
                        case 2:
                            str13 = DateUtils.createString(parcel, readInt11);
                            break;
                        case 3:
                            i13 = DateUtils.readInt(parcel, readInt11);
                            break;
                        case 4:
                            i14 = DateUtils.readInt(parcel, readInt11);
                            break;
                        case 5:
                            z10 = DateUtils.readBoolean(parcel, readInt11);
                            break;
                        case 6:
                            i15 = DateUtils.readInt(parcel, readInt11);
                            break;
                        case 7:
                            i16 = DateUtils.readInt(parcel, readInt11);
                            break;
                        case 8:
                            zzqVarArr = (zzq[]) DateUtils.createTypedArray(parcel, readInt11, zzq.CREATOR);
                            break;
                        case 9:
                            z11 = DateUtils.readBoolean(parcel, readInt11);
                            break;
                        case 10:
                            z12 = DateUtils.readBoolean(parcel, readInt11);
                            break;
                        case 11:
                            z13 = DateUtils.readBoolean(parcel, readInt11);
                            break;
                        case 12:
                            z14 = DateUtils.readBoolean(parcel, readInt11);
                            break;
                        case 13:
                            z15 = DateUtils.readBoolean(parcel, readInt11);
                            break;
                        case 14:
                            z16 = DateUtils.readBoolean(parcel, readInt11);
                            break;
                        case 15:
                            z17 = DateUtils.readBoolean(parcel, readInt11);
                            break;
                        case 16:
                            z18 = DateUtils.readBoolean(parcel, readInt11);
                            break;
                        default:
                            DateUtils.skipUnknownField(parcel, readInt11);
                            break;
                    }
                }
                DateUtils.ensureAtEnd(parcel, validateObjectHeader11);
                // Arguments follow field ids 2 to 16 in order. A field that never appeared passes
                // its default of null, 0 or false.
                return new zzq(str13, i13, i14, z10, i15, i16, zzqVarArr, z11, z12, z13, z14, z15, z16, z17, z18);
            case 24:
                // Field 4 is a long that becomes zzs's first argument, followed by the string from
                // field 3 and then the ints from fields 1 and 2. Here, unlike most branches,
                // argument order differs from id order.
                int validateObjectHeader12 = DateUtils.validateObjectHeader(parcel);
                long j2 = 0;
                String str14 = null;
                int i19 = 0;
                int i20 = 0;
                while (parcel.dataPosition() < validateObjectHeader12) {
                    int readInt12 = parcel.readInt();
                    char c8 = (char) readInt12;
                    if (c8 == 1) {
                        i19 = DateUtils.readInt(parcel, readInt12);
                    } else if (c8 == 2) {
                        i20 = DateUtils.readInt(parcel, readInt12);
                    } else if (c8 == 3) {
                        str14 = DateUtils.createString(parcel, readInt12);
                    } else if (c8 != 4) {
                        DateUtils.skipUnknownField(parcel, readInt12);
                    } else {
                        j2 = DateUtils.readLong(parcel, readInt12);
                    }
                }
                DateUtils.ensureAtEnd(parcel, validateObjectHeader12);
                return new zzs(j2, str14, i19, i20);
            case 25:
                // Field 2 is a long, field 3 a nested zze read through zze.CREATOR, field 4 a
                // Bundle, and the remaining ids 1 and 5 to 8 are strings. Arguments follow ids 1
                // to 8 in order.
                int validateObjectHeader13 = DateUtils.validateObjectHeader(parcel);
                long j3 = 0;
                String str15 = null;
                zze zzeVar2 = null;
                Bundle bundle4 = null;
                String str16 = null;
                String str17 = null;
                String str18 = null;
                String str19 = null;
                while (parcel.dataPosition() < validateObjectHeader13) {
                    int readInt13 = parcel.readInt();
                    switch ((char) readInt13) {
                        case 1:
                            str15 = DateUtils.createString(parcel, readInt13);
                            break;
                        case 2:
                            j3 = DateUtils.readLong(parcel, readInt13);
                            break;
                        case 3:
                            zzeVar2 = (zze) DateUtils.createParcelable(parcel, readInt13, zze.CREATOR);
                            break;
                        case 4:
                            bundle4 = DateUtils.createBundle(parcel, readInt13);
                            break;
                        case 5:
                            str16 = DateUtils.createString(parcel, readInt13);
                            break;
                        case 6:
                            str17 = DateUtils.createString(parcel, readInt13);
                            break;
                        case 7:
                            str18 = DateUtils.createString(parcel, readInt13);
                            break;
                        case 8:
                            str19 = DateUtils.createString(parcel, readInt13);
                            break;
                        default:
                            DateUtils.skipUnknownField(parcel, readInt13);
                            break;
                    }
                }
                DateUtils.ensureAtEnd(parcel, validateObjectHeader13);
                return new zzu(str15, j3, zzeVar2, bundle4, str16, str17, str18, str19);
            case 26:
                // Like case 16, only field 2 is read, and zzw(0) results when it is missing. Any
                // other id is skipped.
                int validateObjectHeader14 = DateUtils.validateObjectHeader(parcel);
                int i21 = 0;
                while (parcel.dataPosition() < validateObjectHeader14) {
                    int readInt14 = parcel.readInt();
                    if (((char) readInt14) != 2) {
                        DateUtils.skipUnknownField(parcel, readInt14);
                    } else {
                        i21 = DateUtils.readInt(parcel, readInt14);
                    }
                }
                DateUtils.ensureAtEnd(parcel, validateObjectHeader14);
                return new zzw(i21);
            case 27:
                // Ids 2 to 8 are strings, 9 is an Intent read through Intent.CREATOR, 10 a binder
                // and 11 a boolean; id 1 is skipped. The fully qualified name keeps this overlay
                // zzc apart from the client zzc imported at the top.
                int validateObjectHeader15 = DateUtils.validateObjectHeader(parcel);
                String str20 = null;
                String str21 = null;
                String str22 = null;
                String str23 = null;
                String str24 = null;
                String str25 = null;
                String str26 = null;
                Intent intent = null;
                IBinder iBinder5 = null;
                boolean z21 = false;
                while (parcel.dataPosition() < validateObjectHeader15) {
                    int readInt15 = parcel.readInt();
                    switch ((char) readInt15) {
                        case 2:
                            str20 = DateUtils.createString(parcel, readInt15);
                            break;
                        case 3:
                            str21 = DateUtils.createString(parcel, readInt15);
                            break;
                        case 4:
                            str22 = DateUtils.createString(parcel, readInt15);
                            break;
                        case 5:
                            str23 = DateUtils.createString(parcel, readInt15);
                            break;
                        case 6:
                            str24 = DateUtils.createString(parcel, readInt15);
                            break;
                        case 7:
                            str25 = DateUtils.createString(parcel, readInt15);
                            break;
                        case 8:
                            str26 = DateUtils.createString(parcel, readInt15);
                            break;
                        case 9:
                            intent = (Intent) DateUtils.createParcelable(parcel, readInt15, Intent.CREATOR);
                            break;
                        case 10:
                            iBinder5 = DateUtils.readIBinder(parcel, readInt15);
                            break;
                        case 11:
                            z21 = DateUtils.readBoolean(parcel, readInt15);
                            break;
                        default:
                            DateUtils.skipUnknownField(parcel, readInt15);
                            break;
                    }
                }
                DateUtils.ensureAtEnd(parcel, validateObjectHeader15);
                return new com.google.android.gms.ads.internal.overlay.zzc(str20, str21, str22, str23, str24, str25, str26, intent, iBinder5, z21);
            case 28:
                // Field 2 is an overlay zzc read through that class's CREATOR, and fields 14 and
                // 17 are nested zzcfo and zzj objects. Id 15 has no case, so it is skipped like an
                // unknown id.
                int validateObjectHeader16 = DateUtils.validateObjectHeader(parcel);
                com.google.android.gms.ads.internal.overlay.zzc zzcVar2 = null;
                IBinder iBinder6 = null;
                IBinder iBinder7 = null;
                IBinder iBinder8 = null;
                IBinder iBinder9 = null;
                String str27 = null;
                String str28 = null;
                IBinder iBinder10 = null;
                String str29 = null;
                zzcfo zzcfoVar = null;
                String str30 = null;
                zzj zzjVar = null;
                IBinder iBinder11 = null;
                String str31 = null;
                IBinder iBinder12 = null;
                IBinder iBinder13 = null;
                IBinder iBinder14 = null;
                IBinder iBinder15 = null;
                String str32 = null;
                String str33 = null;
                IBinder iBinder16 = null;
                IBinder iBinder17 = null;
                int i22 = 0;
                int i23 = 0;
                boolean z22 = false;
                while (parcel.dataPosition() < validateObjectHeader16) {
                    int readInt16 = parcel.readInt();
                    switch ((char) readInt16) {
                        case 2:
                            zzcVar2 = (com.google.android.gms.ads.internal.overlay.zzc) DateUtils.createParcelable(parcel, readInt16, com.google.android.gms.ads.internal.overlay.zzc.CREATOR);
                            break;
                        case 3:
                            iBinder6 = DateUtils.readIBinder(parcel, readInt16);
                            break;
                        case 4:
                            iBinder7 = DateUtils.readIBinder(parcel, readInt16);
                            break;
                        case 5:
                            iBinder8 = DateUtils.readIBinder(parcel, readInt16);
                            break;
                        case 6:
                            iBinder9 = DateUtils.readIBinder(parcel, readInt16);
                            break;
                        case 7:
                            str27 = DateUtils.createString(parcel, readInt16);
                            break;
                        case 8:
                            z22 = DateUtils.readBoolean(parcel, readInt16);
                            break;
                        case 9:
                            str28 = DateUtils.createString(parcel, readInt16);
                            break;
                        case 10:
                            iBinder10 = DateUtils.readIBinder(parcel, readInt16);
                            break;
                        case 11:
                            i22 = DateUtils.readInt(parcel, readInt16);
                            break;
                        case 12:
                            i23 = DateUtils.readInt(parcel, readInt16);
                            break;
                        case '\r':
                            str29 = DateUtils.createString(parcel, readInt16);
                            break;
                        case 14:
                            zzcfoVar = (zzcfo) DateUtils.createParcelable(parcel, readInt16, zzcfo.CREATOR);
                            break;
                        case 16:
                            str30 = DateUtils.createString(parcel, readInt16);
                            break;
                        case 17:
                            zzjVar = (zzj) DateUtils.createParcelable(parcel, readInt16, zzj.CREATOR);
                            break;
                        case 18:
                            iBinder11 = DateUtils.readIBinder(parcel, readInt16);
                            break;
                        case 19:
                            str31 = DateUtils.createString(parcel, readInt16);
                            break;
                        case 20:
                            iBinder12 = DateUtils.readIBinder(parcel, readInt16);
                            break;
                        case 21:
                            iBinder13 = DateUtils.readIBinder(parcel, readInt16);
                            break;
                        case 22:
                            iBinder14 = DateUtils.readIBinder(parcel, readInt16);
                            break;
                        case 23:
                            iBinder15 = DateUtils.readIBinder(parcel, readInt16);
                            break;
                        case 24:
                            str32 = DateUtils.createString(parcel, readInt16);
                            break;
                        case 25:
                            str33 = DateUtils.createString(parcel, readInt16);
                            break;
                        case 26:
                            iBinder16 = DateUtils.readIBinder(parcel, readInt16);
                            break;
                        case 27:
                            iBinder17 = DateUtils.readIBinder(parcel, readInt16);
                            break;
                        default:
                            DateUtils.skipUnknownField(parcel, readInt16);
                            break;
                    }
                }
                DateUtils.ensureAtEnd(parcel, validateObjectHeader16);
                // Arguments run in id order from 2 to 27, leaving out 15, for 25 in all. Absent
                // binders and objects arrive as null, absent ints as 0 and the absent boolean as
                // false.
                return new AdOverlayInfoParcel(zzcVar2, iBinder6, iBinder7, iBinder8, iBinder9, str27, z22, str28, iBinder10, i22, i23, str29, zzcfoVar, str30, zzjVar, iBinder11, str31, iBinder12, iBinder13, iBinder14, iBinder15, str32, str33, iBinder16, iBinder17);
            // Every id outside 0 to 28 lands here. It builds a zzaz from a string at field 1 and
            // an int at field 2, with the string first in the constructor.
            default:
                int validateObjectHeader17 = DateUtils.validateObjectHeader(parcel);
                String str34 = null;
                int i24 = 0;
                while (parcel.dataPosition() < validateObjectHeader17) {
                    int readInt17 = parcel.readInt();
                    char c9 = (char) readInt17;
                    if (c9 == 1) {
                        str34 = DateUtils.createString(parcel, readInt17);
                    } else if (c9 != 2) {
                        DateUtils.skipUnknownField(parcel, readInt17);
                    } else {
                        i24 = DateUtils.readInt(parcel, readInt17);
                    }
                }
                DateUtils.ensureAtEnd(parcel, validateObjectHeader17);
                return new zzaz(str34, i24);
        }
    }

    /**
     * Returns an array of the type that createFromParcel builds for the same id, of length i with
     * every slot null. Parcel uses it when reading arrays of these objects. A negative i makes the
     * array creation throw NegativeArraySizeException.
     */
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int i) {
        // These ids must line up with createFromParcel. If one switch changed without the other,
        // storing a created object into an array made for another type would throw
        // ArrayStoreException.
        switch (this.$r8$classId) {
            case 0:
                return new ResultReceiver[i];
            case 1:
                return new MediaBrowserCompat$MediaItem[i];
            case 2:
                return new MediaDescriptionCompat[i];
            case 3:
                return new MediaMetadataCompat[i];
            case 4:
                return new RatingCompat[i];
            case 5:
                return new MediaSessionCompat$QueueItem[i];
            case 6:
                return new MediaSessionCompat$ResultReceiverWrapper[i];
            case 7:
                return new MediaSessionCompat$Token[i];
            case 8:
                return new ParcelableVolumeInfo[i];
            case 9:
                return new PlaybackStateCompat[i];
            case 10:
                return new ActivityResult[i];
            case 11:
                return new IntentSenderRequest[i];
            case 12:
                return new ParcelImpl[i];
            case 13:
                return new AdManagerAdViewOptions[i];
            case 14:
                return new PublisherAdViewOptions[i];
            case 15:
                return new zzc[i];
            case 16:
                return new zzdo[i];
            case 17:
                return new zzeh[i];
            case 18:
                return new zze[i];
            case 19:
                return new zzez[i];
            case 20:
                return new zzfb[i];
            case 21:
                return new zzff[i];
            case 22:
                return new zzl[i];
            case 23:
                return new zzq[i];
            case 24:
                return new zzs[i];
            case 25:
                return new zzu[i];
            case 26:
                return new zzw[i];
            case 27:
                return new com.google.android.gms.ads.internal.overlay.zzc[i];
            case 28:
                return new AdOverlayInfoParcel[i];
            // Mirrors the default of createFromParcel, so any id outside 0 to 28 gives zzaz
            // arrays.
            default:
                return new zzaz[i];
        }
    }
}
