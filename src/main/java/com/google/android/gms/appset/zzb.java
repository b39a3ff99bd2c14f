/*
 * Reads parcels into objects for ids 0 through 22 plus a fallback for any other id, and writes one
 * of those types, GetServiceRequest, back out. createFromParcel and newArray both switch on
 * $r8$classId, which is fixed when the object is built, so one instance always yields objects and
 * arrays of the same type. Most ids read a header-framed object whose fields are tagged by number.
 * Id 5 reads a bare binder, and the fallback reads a badge state as plain values in sequence. The
 * static zza writer uses the same field ids that case 15 reads, so a change to one side needs the
 * same change on the other.
 */
package com.google.android.gms.appset;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.ads.internal.zzj;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.cloudmessaging.CloudMessage;
import com.google.android.gms.cloudmessaging.zzd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.ConnectionTelemetryConfiguration;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.MethodInvocation;
import com.google.android.gms.common.internal.RootTelemetryConfiguration;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.zat;
import com.google.android.gms.common.internal.zav;
import com.google.android.gms.internal.measurement.zzcl;
import com.google.android.gms.signin.internal.zaa;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zai;
import com.google.android.gms.signin.internal.zak;
import com.google.android.material.badge.BadgeDrawable$SavedState;

import io.sentry.DateUtils;

import java.util.ArrayList;

// Creator shared by several parcelable types; the id given to the constructor selects the type.
public final class zzb implements Parcelable.Creator {
    /**
     * Set only in the constructor. Both createFromParcel and newArray switch on it, so for a given
     * instance they always agree on the type. Values 0 to 22 select a specific type; any other
     * value, negative ones included, falls through to the badge state branch.
     */
    public final int $r8$classId;

    /**
     * No range check is made, so an id outside 0 to 22 is accepted here and later handled as the
     * fallback badge state type.
     */
    public zzb(int classId) {
        this.$r8$classId = classId;
    }

    // Writes a GetServiceRequest as a safe-parcelable object.
    public static void zza(GetServiceRequest getServiceRequest, Parcel parcel, int flags) {
        // The returned position is kept and passed to DateUtils.zzb after the last field. That
        // closing call must come after every field write and pairs with this one. The constant
        // 20293 is passed as given.
        int headerPosition = DateUtils.zza(parcel, 20293);
        // Each int field starts with DateUtils.zzc given the field id and 4, which is the byte
        // size of the raw writeInt that follows. Ids 1 to 3 carry zzc_2, zzd and zze, which case
        // 15 of createFromParcel reads back as its first three ints.
        DateUtils.zzc(parcel, 1, 4);
        parcel.writeInt(getServiceRequest.zzc_2);
        DateUtils.zzc(parcel, 2, 4);
        parcel.writeInt(getServiceRequest.zzd);
        DateUtils.zzc(parcel, 3, 4);
        parcel.writeInt(getServiceRequest.zze);
        // Ids 4 to 8 go through helpers that take the field id themselves: the string, the binder,
        // the Scope array, the bundle and the account. Case 15 reads them back under the same ids.
        DateUtils.writeString(parcel, 4, getServiceRequest.zzf);
        DateUtils.writeIBinder(parcel, 5, getServiceRequest.zzg);
        DateUtils.writeTypedArray(parcel, 6, getServiceRequest.zzh, flags);
        DateUtils.writeBundle(parcel, 7, getServiceRequest.zzi);
        DateUtils.writeParcelable(parcel, 8, getServiceRequest.zzj, flags);
        // Ids 10 and 11 hold two Feature arrays. Case 15 reads id 10 as the requested features and
        // id 11 as the other array, so swapping the ids here would swap them on read.
        DateUtils.writeTypedArray(parcel, 10, getServiceRequest.zzk, flags);
        DateUtils.writeTypedArray(parcel, 11, getServiceRequest.zzl, flags);
        DateUtils.zzc(parcel, 12, 4);
        // Booleans are written as a full int, 1 for true and 0 for false, under the same size of 4
        // as the int fields.
        parcel.writeInt(getServiceRequest.zzm ? 1 : 0);
        DateUtils.zzc(parcel, 13, 4);
        // Copying the field into a local first does not change the output: the header written just
        // above still comes before the value.
        int field13Value = getServiceRequest.zzn;
        parcel.writeInt(field13Value);
        boolean field14Value = getServiceRequest.zzo;
        DateUtils.zzc(parcel, 14, 4);
        parcel.writeInt(field14Value ? 1 : 0);
        // The string under id 15 is the last field written before the object is closed.
        DateUtils.writeString(parcel, 15, getServiceRequest.zzp);
        // Closes the object opened by the DateUtils.zza call, using the position that call
        // returned.
        DateUtils.zzb(parcel, headerPosition);
    }

    /**
     * Reads one object of the type chosen by $r8$classId, starting at the parcel's current
     * position. Most cases follow one pattern. They read an object header that gives the end
     * position, then loop over fields, using each header's low 16 bits as the field id. Known ids
     * go into locals and unknown ids are skipped. A field that never appears keeps its initial
     * value, and if an id repeats, the later value overwrites the earlier one. After the loop the
     * position is checked against the end, and then the object is built.
     */
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // The locals declared here are shared by several cases. Only one case runs per call, so a
        // value never carries over from one type to another. Each starts as null or 0, and that is
        // what the built object gets when its field is absent.
        int classId = this.$r8$classId;
        String text = null;
        int number = 0;
        Intent intent = null;
        Account account = null;
        Bundle bundle = null;
        PendingIntent pendingIntent = null;
        ConnectionResult connectionResult = null;
        zat accountRequest = null;
        ArrayList stringList = null;
        switch (classId) {
            case 0: {
                // validateObjectHeader consumes the object header and returns the position where
                // this object ends. The loop below reads field headers until the data position
                // reaches that value.
                int end = DateUtils.validateObjectHeader(parcel);
                String otherText = null;
                // The loop stops at the end taken from the header, not at the end of the parcel,
                // so data after this object is left for whatever reads next.
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // Casting the header to char keeps its low 16 bits, which form the field id.
                    // For example, a header whose low 16 bits are 2 is routed to the second
                    // string. The full header is still passed to the DateUtils readers.
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            // An unknown id does not stop reading. skipUnknownField gets the full
                            // header and moves past that field, so a parcel with extra fields
                            // still reads.
                            DateUtils.skipUnknownField(parcel, header);
                        } else {
                            otherText = DateUtils.createString(parcel, header);
                        }
                    } else {
                        text = DateUtils.createString(parcel, header);
                    }
                }
                // Compares the final position with the end from the header before the object is
                // built.
                DateUtils.ensureAtEnd(parcel, end);
                // Field 1 becomes the first argument and field 2 the second; either is null if it
                // was absent.
                return new zza(text, otherText);
            }
            case 1: {
                int end = DateUtils.validateObjectHeader(parcel);
                // This type has six booleans, a float, an int and a string. The constructor takes
                // fields 2 to 10 in id order. No case reads field 1, so a field with that id would
                // be skipped.
                float floatValue = 0.0f;
                String label = null;
                boolean firstFlag = false;
                boolean secondFlag = false;
                boolean thirdFlag = false;
                int intValue = 0;
                boolean fourthFlag = false;
                boolean fifthFlag = false;
                boolean sixthFlag = false;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 2:
                            firstFlag = DateUtils.readBoolean(parcel, header);
                            break;
                        case 3:
                            secondFlag = DateUtils.readBoolean(parcel, header);
                            break;
                        case 4:
                            label = DateUtils.createString(parcel, header);
                            break;
                        case 5:
                            thirdFlag = DateUtils.readBoolean(parcel, header);
                            break;
                        case 6:
                            // DateUtils.zzb is given the header and 4, the byte size of a float,
                            // before the raw readFloat takes those 4 bytes from the parcel.
                            DateUtils.zzb(parcel, header, 4);
                            floatValue = parcel.readFloat();
                            break;
                        case 7:
                            intValue = DateUtils.readInt(parcel, header);
                            break;
                        case 8:
                            fourthFlag = DateUtils.readBoolean(parcel, header);
                            break;
                        case 9:
                            fifthFlag = DateUtils.readBoolean(parcel, header);
                            break;
                        case 10:
                            sixthFlag = DateUtils.readBoolean(parcel, header);
                            break;
                        default:
                            DateUtils.skipUnknownField(parcel, header);
                            break;
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                return new zzj(firstFlag, secondFlag, label, thirdFlag, floatValue, intValue, fourthFlag, fifthFlag, sixthFlag);
            }
            case 2: {
                // Field 1 is a string and field 2 an int, passed to zzc in that order; absent
                // fields give null and 0.
                int end = DateUtils.validateObjectHeader(parcel);
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            DateUtils.skipUnknownField(parcel, header);
                        } else {
                            number = DateUtils.readInt(parcel, header);
                        }
                    } else {
                        text = DateUtils.createString(parcel, header);
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                return new zzc(text, number);
            }
            case 3: {
                // Fields 1 to 12 are the version code, then strings and a photo Uri up to field 7,
                // a long under field 8, a string under field 9, the scope list under field 10, and
                // two name strings. The constructor takes all twelve in id order.
                int end = DateUtils.validateObjectHeader(parcel);
                String id = null;
                String idToken = null;
                String email = null;
                String displayName = null;
                Uri photoUri = null;
                String serverAuthCode = null;
                String obfuscatedId = null;
                ArrayList scopes = null;
                String givenName = null;
                String familyName = null;
                long expirationTime = 0;
                int versionCode = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            versionCode = DateUtils.readInt(parcel, header);
                            break;
                        case 2:
                            id = DateUtils.createString(parcel, header);
                            break;
                        case 3:
                            idToken = DateUtils.createString(parcel, header);
                            break;
                        case 4:
                            email = DateUtils.createString(parcel, header);
                            break;
                        case 5:
                            displayName = DateUtils.createString(parcel, header);
                            break;
                        case 6:
                            photoUri = (Uri) DateUtils.createParcelable(parcel, header, Uri.CREATOR);
                            break;
                        case 7:
                            serverAuthCode = DateUtils.createString(parcel, header);
                            break;
                        // The literals '\b', '\t', '\n' and '\f' are the char values 8, 9, 10 and
                        // 12, so these cases are simply fields 8 to 12.
                        case '\b':
                            expirationTime = DateUtils.readLong(parcel, header);
                            break;
                        case '\t':
                            obfuscatedId = DateUtils.createString(parcel, header);
                            break;
                        case '\n': {
                            // readSize returns the field's length in bytes, and the list is
                            // decoded from the current position. Afterwards the position is set to
                            // start plus length, so the next header is read in the right place
                            // even if the decoder used fewer bytes. A length of 0 gives a null
                            // list, not an empty one.
                            int size = DateUtils.readSize(parcel, header);
                            int dataPosition = parcel.dataPosition();
                            if (size != 0) {
                                scopes = parcel.createTypedArrayList(Scope.CREATOR);
                                parcel.setDataPosition(dataPosition + size);
                            } else {
                                scopes = null;
                            }
                            break;
                        }
                        case 11:
                            givenName = DateUtils.createString(parcel, header);
                            break;
                        case '\f':
                            familyName = DateUtils.createString(parcel, header);
                            break;
                        default:
                            DateUtils.skipUnknownField(parcel, header);
                            break;
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                return new GoogleSignInAccount(versionCode, id, idToken, email, displayName, photoUri, serverAuthCode, expirationTime, obfuscatedId, scopes, givenName, familyName);
            }
            case 4: {
                int end = DateUtils.validateObjectHeader(parcel);
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // Masking with 65535 keeps the same low 16 bits that the char casts keep
                    // elsewhere. Only field 1, an Intent, is read.
                    if ((65535 & header) != 1) {
                        DateUtils.skipUnknownField(parcel, header);
                    } else {
                        intent = (Intent) DateUtils.createParcelable(parcel, header, Intent.CREATOR);
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                // The intent stays null when field 1 is absent.
                return new CloudMessage(intent);
            }
            case 5:
                // This type has no object header and no tagged fields. The parcel holds a single
                // strong binder at the current position, and it is passed straight to zzd.
                return new zzd(parcel.readStrongBinder());
            case 6: {
                // Field 1 is an int and field 2 a string, and Scope takes them in that order.
                int end = DateUtils.validateObjectHeader(parcel);
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            DateUtils.skipUnknownField(parcel, header);
                        } else {
                            text = DateUtils.createString(parcel, header);
                        }
                    } else {
                        number = DateUtils.readInt(parcel, header);
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                return new Scope(number, text);
            }
            case 7: {
                // Fields 1 to 4 are the status code, the message, the pending intent and the
                // connection result. The version code sits under field 1000, which fits within a
                // 16-bit id. The constructor takes the version first, so its argument order
                // differs from the field ids.
                int end = DateUtils.validateObjectHeader(parcel);
                int statusCode = 0;
                int versionCode = 0;
                PendingIntent statusPendingIntent = null;
                ConnectionResult statusConnectionResult = null;
                String statusMessage = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                if (fieldId != 4) {
                                    if (fieldId != 1000) {
                                        DateUtils.skipUnknownField(parcel, header);
                                    } else {
                                        versionCode = DateUtils.readInt(parcel, header);
                                    }
                                } else {
                                    statusConnectionResult = (ConnectionResult) DateUtils.createParcelable(parcel, header, ConnectionResult.CREATOR);
                                }
                            } else {
                                statusPendingIntent = (PendingIntent) DateUtils.createParcelable(parcel, header, PendingIntent.CREATOR);
                            }
                        } else {
                            statusMessage = DateUtils.createString(parcel, header);
                        }
                    } else {
                        statusCode = DateUtils.readInt(parcel, header);
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                return new Status(versionCode, statusCode, statusMessage, statusPendingIntent, statusConnectionResult);
            }
            case 8: {
                // Field 1 is an int and field 2 a length-prefixed list of MethodInvocation
                // objects. As in case 3, a length of 0 gives null, and after decoding the position
                // is moved to start plus length.
                int end = DateUtils.validateObjectHeader(parcel);
                ArrayList invocations = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            DateUtils.skipUnknownField(parcel, header);
                        } else {
                            int size = DateUtils.readSize(parcel, header);
                            int dataPosition = parcel.dataPosition();
                            if (size != 0) {
                                invocations = parcel.createTypedArrayList(MethodInvocation.CREATOR);
                                parcel.setDataPosition(dataPosition + size);
                            } else {
                                invocations = null;
                            }
                        }
                    } else {
                        number = DateUtils.readInt(parcel, header);
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                return new TelemetryData(number, invocations);
            }
            case 9: {
                // Fields 1 to 9 hold five ints, two longs and two strings, passed in id order.
                // Every field defaults to 0 or null except field 9, which starts at -1, so an
                // object read without field 9 gets -1 there.
                int end = DateUtils.validateObjectHeader(parcel);
                String firstText = null;
                String secondText = null;
                int firstInt = 0;
                int secondInt = 0;
                int thirdInt = 0;
                int fourthInt = 0;
                long firstLong = 0;
                long secondLong = 0;
                int fifthInt = -1;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            firstInt = DateUtils.readInt(parcel, header);
                            break;
                        case 2:
                            secondInt = DateUtils.readInt(parcel, header);
                            break;
                        case 3:
                            thirdInt = DateUtils.readInt(parcel, header);
                            break;
                        case 4:
                            firstLong = DateUtils.readLong(parcel, header);
                            break;
                        case 5:
                            secondLong = DateUtils.readLong(parcel, header);
                            break;
                        case 6:
                            firstText = DateUtils.createString(parcel, header);
                            break;
                        case 7:
                            secondText = DateUtils.createString(parcel, header);
                            break;
                        case '\b':
                            fourthInt = DateUtils.readInt(parcel, header);
                            break;
                        case '\t':
                            fifthInt = DateUtils.readInt(parcel, header);
                            break;
                        default:
                            DateUtils.skipUnknownField(parcel, header);
                            break;
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                return new MethodInvocation(firstInt, secondInt, thirdInt, firstLong, secondLong, firstText, secondText, fourthInt, fifthInt);
            }
            case 10: {
                // Fields 1 to 4 are an int, an Account, another int and a GoogleSignInAccount,
                // passed to zat in id order.
                int end = DateUtils.validateObjectHeader(parcel);
                GoogleSignInAccount signInAccount = null;
                int secondNumber = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId == 2) {
                            account = (Account) DateUtils.createParcelable(parcel, header, Account.CREATOR);
                        } else if (fieldId == 3) {
                            secondNumber = DateUtils.readInt(parcel, header);
                        } else if (fieldId != 4) {
                            DateUtils.skipUnknownField(parcel, header);
                        } else {
                            signInAccount = (GoogleSignInAccount) DateUtils.createParcelable(parcel, header, GoogleSignInAccount.CREATOR);
                        }
                    } else {
                        number = DateUtils.readInt(parcel, header);
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                return new zat(number, account, secondNumber, signInAccount);
            }
            case 11: {
                // Fields 1 to 5 are an int, a binder, a ConnectionResult and two booleans, passed
                // to zav in id order.
                int end = DateUtils.validateObjectHeader(parcel);
                boolean firstFlag = false;
                boolean secondFlag = false;
                IBinder binder = null;
                ConnectionResult resolutionResult = null;
                int code = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId == 1) {
                        code = DateUtils.readInt(parcel, header);
                    } else if (fieldId == 2) {
                        binder = DateUtils.readIBinder(parcel, header);
                    } else if (fieldId == 3) {
                        resolutionResult = (ConnectionResult) DateUtils.createParcelable(parcel, header, ConnectionResult.CREATOR);
                    } else if (fieldId == 4) {
                        firstFlag = DateUtils.readBoolean(parcel, header);
                    } else if (fieldId != 5) {
                        DateUtils.skipUnknownField(parcel, header);
                    } else {
                        secondFlag = DateUtils.readBoolean(parcel, header);
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                return new zav(code, binder, resolutionResult, firstFlag, secondFlag);
            }
            case 12: {
                // Fields 1 to 5 are an int, two booleans and two ints, passed to
                // RootTelemetryConfiguration in id order.
                int end = DateUtils.validateObjectHeader(parcel);
                boolean firstFlag = false;
                boolean secondFlag = false;
                int version = 0;
                int firstCount = 0;
                int secondCount = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                if (fieldId != 4) {
                                    if (fieldId != 5) {
                                        DateUtils.skipUnknownField(parcel, header);
                                    } else {
                                        secondCount = DateUtils.readInt(parcel, header);
                                    }
                                } else {
                                    firstCount = DateUtils.readInt(parcel, header);
                                }
                            } else {
                                secondFlag = DateUtils.readBoolean(parcel, header);
                            }
                        } else {
                            firstFlag = DateUtils.readBoolean(parcel, header);
                        }
                    } else {
                        version = DateUtils.readInt(parcel, header);
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                return new RootTelemetryConfiguration(version, firstFlag, secondFlag, firstCount, secondCount);
            }
            case 13: {
                // Fields 1 to 4 are a bundle, a Feature array, an int and a
                // ConnectionTelemetryConfiguration.
                int end = DateUtils.validateObjectHeader(parcel);
                ConnectionTelemetryConfiguration telemetryConfiguration = null;
                Feature[] features = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId == 2) {
                            features = (Feature[]) DateUtils.createTypedArray(parcel, header, Feature.CREATOR);
                        } else if (fieldId == 3) {
                            number = DateUtils.readInt(parcel, header);
                        } else if (fieldId != 4) {
                            DateUtils.skipUnknownField(parcel, header);
                        } else {
                            telemetryConfiguration = (ConnectionTelemetryConfiguration) DateUtils.createParcelable(parcel, header, ConnectionTelemetryConfiguration.CREATOR);
                        }
                    } else {
                        bundle = DateUtils.createBundle(parcel, header);
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                // This type is built with its no-argument constructor and then filled field by
                // field, so any field missing from the parcel is left null or 0, as the locals
                // started.
                com.google.android.gms.common.internal.zzj connectionInfo = new com.google.android.gms.common.internal.zzj();
                connectionInfo.zza = bundle;
                connectionInfo.zzb = features;
                connectionInfo.zzc = number;
                connectionInfo.zzd = telemetryConfiguration;
                return connectionInfo;
            }
            case 14: {
                // Fields 1 to 6 are passed in id order. The two int arrays use the same length
                // prefix handling as lists, so a zero length gives null rather than an empty
                // array.
                int end = DateUtils.validateObjectHeader(parcel);
                boolean firstFlag = false;
                boolean secondFlag = false;
                int count = 0;
                int[] firstIntArray = null;
                int[] secondIntArray = null;
                RootTelemetryConfiguration rootTelemetryConfiguration = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            rootTelemetryConfiguration = (RootTelemetryConfiguration) DateUtils.createParcelable(parcel, header, RootTelemetryConfiguration.CREATOR);
                            break;
                        case 2:
                            firstFlag = DateUtils.readBoolean(parcel, header);
                            break;
                        case 3:
                            secondFlag = DateUtils.readBoolean(parcel, header);
                            break;
                        case 4: {
                            int size = DateUtils.readSize(parcel, header);
                            int dataPosition = parcel.dataPosition();
                            if (size != 0) {
                                // createIntArray reads from the current position. The position is
                                // then reset to start plus the field length so the next header
                                // lines up.
                                firstIntArray = parcel.createIntArray();
                                parcel.setDataPosition(dataPosition + size);
                            } else {
                                firstIntArray = null;
                            }
                            break;
                        }
                        case 5:
                            count = DateUtils.readInt(parcel, header);
                            break;
                        case 6: {
                            int size = DateUtils.readSize(parcel, header);
                            int dataPosition = parcel.dataPosition();
                            if (size != 0) {
                                secondIntArray = parcel.createIntArray();
                                parcel.setDataPosition(dataPosition + size);
                            } else {
                                secondIntArray = null;
                            }
                            break;
                        }
                        default:
                            DateUtils.skipUnknownField(parcel, header);
                            break;
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                return new ConnectionTelemetryConfiguration(rootTelemetryConfiguration, firstFlag, secondFlag, firstIntArray, count, secondIntArray);
            }
            case 15: {
                // Unlike the other cases, several locals start non-null. The scopes local starts
                // as the static GetServiceRequest.zza, both Feature arrays start as
                // GetServiceRequest.zzb_2, and extras starts as a new empty Bundle. These are what
                // the request gets when fields 6, 10, 11 or 7 are absent.
                int end = DateUtils.validateObjectHeader(parcel);
                Scope[] scopes = GetServiceRequest.zza;
                Bundle extras = new Bundle();
                Feature[] defaultFeatures = GetServiceRequest.zzb_2;
                int firstInt = 0;
                int secondInt = 0;
                String firstText = null;
                int thirdInt = 0;
                int fourthInt = 0;
                boolean firstFlag = false;
                boolean secondFlag = false;
                String secondText = null;
                // Both feature locals point to the same default array until field 10 or 11
                // replaces one of them. A parcel with neither field therefore passes one array
                // object for both arguments.
                Feature[] features = defaultFeatures;
                Feature[] requestedFeatures = features;
                IBinder binder = null;
                Account requestAccount = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    // These ids match the ones the static zza method writes: 1 to 8 and 10 to 15.
                    // No case handles id 9, so a field with that id would be skipped.
                    switch ((char) header) {
                        case 1:
                            firstInt = DateUtils.readInt(parcel, header);
                            break;
                        case 2:
                            secondInt = DateUtils.readInt(parcel, header);
                            break;
                        case 3:
                            thirdInt = DateUtils.readInt(parcel, header);
                            break;
                        case 4:
                            firstText = DateUtils.createString(parcel, header);
                            break;
                        case 5:
                            binder = DateUtils.readIBinder(parcel, header);
                            break;
                        case 6:
                            scopes = (Scope[]) DateUtils.createTypedArray(parcel, header, Scope.CREATOR);
                            break;
                        case 7:
                            extras = DateUtils.createBundle(parcel, header);
                            break;
                        case '\b':
                            requestAccount = (Account) DateUtils.createParcelable(parcel, header, Account.CREATOR);
                            break;
                        case '\n':
                            requestedFeatures = (Feature[]) DateUtils.createTypedArray(parcel, header, Feature.CREATOR);
                            break;
                        case 11:
                            features = (Feature[]) DateUtils.createTypedArray(parcel, header, Feature.CREATOR);
                            break;
                        case '\f':
                            firstFlag = DateUtils.readBoolean(parcel, header);
                            break;
                        case '\r':
                            fourthInt = DateUtils.readInt(parcel, header);
                            break;
                        case 14:
                            secondFlag = DateUtils.readBoolean(parcel, header);
                            break;
                        case 15:
                            secondText = DateUtils.createString(parcel, header);
                            break;
                        default:
                            DateUtils.skipUnknownField(parcel, header);
                            break;
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                // The arguments are the three ints from fields 1 to 3, then fields 4 to 8, the
                // field 10 and field 11 arrays, and then fields 12, 13, 14 and 15.
                return new GetServiceRequest(firstInt, secondInt, thirdInt, firstText, binder, scopes, extras, requestAccount, requestedFeatures, features, firstFlag, fourthInt, secondFlag, secondText);
            }
            case 16: {
                // Fields 1 to 4 are two ints, a PendingIntent and a message string, passed to
                // ConnectionResult in id order.
                int end = DateUtils.validateObjectHeader(parcel);
                int resultCode = 0;
                String message = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId == 2) {
                            resultCode = DateUtils.readInt(parcel, header);
                        } else if (fieldId == 3) {
                            pendingIntent = (PendingIntent) DateUtils.createParcelable(parcel, header, PendingIntent.CREATOR);
                        } else if (fieldId != 4) {
                            DateUtils.skipUnknownField(parcel, header);
                        } else {
                            message = DateUtils.createString(parcel, header);
                        }
                    } else {
                        number = DateUtils.readInt(parcel, header);
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                return new ConnectionResult(number, resultCode, pendingIntent, message);
            }
            case 17: {
                int end = DateUtils.validateObjectHeader(parcel);
                // Field 1 is a string, 2 an int and 3 a long. The long starts at -1, so a Feature
                // read without field 3 carries -1. The constructor takes the int, then the long,
                // then the string.
                long version = -1L;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                DateUtils.skipUnknownField(parcel, header);
                            } else {
                                version = DateUtils.readLong(parcel, header);
                            }
                        } else {
                            number = DateUtils.readInt(parcel, header);
                        }
                    } else {
                        text = DateUtils.createString(parcel, header);
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                return new Feature(number, version, text);
            }
            case 18: {
                // Fields 1 to 8 are two longs, a boolean, three strings, a bundle and one more
                // string, all passed to zzcl in id order. Absent fields give 0, false or null.
                int end = DateUtils.validateObjectHeader(parcel);
                boolean flag = false;
                long firstLong = 0;
                long secondLong = 0;
                String firstText = null;
                String secondText = null;
                String thirdText = null;
                Bundle extras = null;
                String fourthText = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    switch ((char) header) {
                        case 1:
                            firstLong = DateUtils.readLong(parcel, header);
                            break;
                        case 2:
                            secondLong = DateUtils.readLong(parcel, header);
                            break;
                        case 3:
                            flag = DateUtils.readBoolean(parcel, header);
                            break;
                        case 4:
                            firstText = DateUtils.createString(parcel, header);
                            break;
                        case 5:
                            secondText = DateUtils.createString(parcel, header);
                            break;
                        case 6:
                            thirdText = DateUtils.createString(parcel, header);
                            break;
                        case 7:
                            extras = DateUtils.createBundle(parcel, header);
                            break;
                        case '\b':
                            fourthText = DateUtils.createString(parcel, header);
                            break;
                        default:
                            DateUtils.skipUnknownField(parcel, header);
                            break;
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                return new zzcl(firstLong, secondLong, flag, firstText, secondText, thirdText, extras, fourthText);
            }
            case 19: {
                // Fields 1 to 3 are two ints and an Intent, passed to zaa in id order.
                int end = DateUtils.validateObjectHeader(parcel);
                int secondNumber = 0;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                DateUtils.skipUnknownField(parcel, header);
                            } else {
                                intent = (Intent) DateUtils.createParcelable(parcel, header, Intent.CREATOR);
                            }
                        } else {
                            secondNumber = DateUtils.readInt(parcel, header);
                        }
                    } else {
                        number = DateUtils.readInt(parcel, header);
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                return new zaa(number, secondNumber, intent);
            }
            case 20: {
                // Field 1 is a string list and field 2 a string. zag takes the string first, so
                // the argument order is the reverse of the ids.
                int end = DateUtils.validateObjectHeader(parcel);
                String label = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            DateUtils.skipUnknownField(parcel, header);
                        } else {
                            label = DateUtils.createString(parcel, header);
                        }
                    } else {
                        stringList = DateUtils.createStringList(parcel, header);
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                return new zag(label, stringList);
            }
            case 21: {
                // Field 1 is an int and field 2 is read with zat.CREATOR; absent fields give 0 and
                // null.
                int end = DateUtils.validateObjectHeader(parcel);
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            DateUtils.skipUnknownField(parcel, header);
                        } else {
                            accountRequest = (zat) DateUtils.createParcelable(parcel, header, zat.CREATOR);
                        }
                    } else {
                        number = DateUtils.readInt(parcel, header);
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                return new zai(number, accountRequest);
            }
            case 22: {
                // Fields 1 to 3 are an int, a ConnectionResult and an object read with
                // zav.CREATOR, passed to zak in id order.
                int end = DateUtils.validateObjectHeader(parcel);
                zav accountResponse = null;
                while (parcel.dataPosition() < end) {
                    int header = parcel.readInt();
                    char fieldId = (char) header;
                    if (fieldId != 1) {
                        if (fieldId != 2) {
                            if (fieldId != 3) {
                                DateUtils.skipUnknownField(parcel, header);
                            } else {
                                accountResponse = (zav) DateUtils.createParcelable(parcel, header, zav.CREATOR);
                            }
                        } else {
                            connectionResult = (ConnectionResult) DateUtils.createParcelable(parcel, header, ConnectionResult.CREATOR);
                        }
                    } else {
                        number = DateUtils.readInt(parcel, header);
                    }
                }
                DateUtils.ensureAtEnd(parcel, end);
                return new zak(number, connectionResult, accountResponse);
            }
            default: {
                // Any id outside 0 to 22 lands here. There is no object header and no field ids.
                // Eight values are read in a fixed sequence straight from the parcel, so the reads
                // must stay in the same order the values were written.
                BadgeDrawable$SavedState savedState = new BadgeDrawable$SavedState();
                savedState.alpha = 255;
                savedState.number = -1;
                savedState.backgroundColor = parcel.readInt();
                savedState.badgeTextColor = parcel.readInt();
                savedState.alpha = parcel.readInt();
                savedState.number = parcel.readInt();
                savedState.maxCharacterCount = parcel.readInt();
                // The single string sits between the fifth and sixth ints. Inserting, removing or
                // moving any read here shifts every value after it.
                savedState.contentDescriptionNumberless = parcel.readString();
                savedState.contentDescriptionQuantityStrings = parcel.readInt();
                savedState.badgeGravity = parcel.readInt();
                return savedState;
            }
        }
    }

    /**
     * Picks the element type with the same $r8$classId switch as createFromParcel, so each id's
     * array matches the objects that id reads. Any id outside 0 to 22 gives a badge state array. A
     * negative size makes Java throw NegativeArraySizeException.
     */
    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        switch (this.$r8$classId) {
            case 0:
                return new zza[size];
            case 1:
                return new zzj[size];
            case 2:
                return new zzc[size];
            case 3:
                return new GoogleSignInAccount[size];
            case 4:
                return new CloudMessage[size];
            case 5:
                return new zzd[size];
            case 6:
                return new Scope[size];
            case 7:
                return new Status[size];
            case 8:
                return new TelemetryData[size];
            case 9:
                return new MethodInvocation[size];
            case 10:
                return new zat[size];
            case 11:
                return new zav[size];
            case 12:
                return new RootTelemetryConfiguration[size];
            case 13:
                // This is written with the full name because the simple name zzj in this class
                // refers to the imported ads class that id 1 uses.
                return new com.google.android.gms.common.internal.zzj[size];
            case 14:
                return new ConnectionTelemetryConfiguration[size];
            case 15:
                return new GetServiceRequest[size];
            case 16:
                return new ConnectionResult[size];
            case 17:
                return new Feature[size];
            case 18:
                return new zzcl[size];
            case 19:
                return new zaa[size];
            case 20:
                return new zag[size];
            case 21:
                return new zai[size];
            case 22:
                return new zak[size];
            default:
                return new BadgeDrawable$SavedState[size];
        }
    }
}
