/*
 * Keeps the user's local news feed id list in SharedPreferences as a Gson JSON array under one
 * fixed key, and announces every save on a PublishSubject. getIds reads and parses the stored
 * string, save writes it and emits the same ids as a List, and getUpdatedIdsObservable exposes the
 * subject. Because it is a PublishSubject, subscribers get only saves made after they subscribe,
 * so callers read getIds for the current value.
 */
package fi.selbenix.maggio.library.localnews;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.lang.reflect.Type;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;

public final class LocalNewsFeedIdListManager {
    private final SharedPreferences preferences;
    private final PublishSubject<List<String>> updatedIds;
    private final Observable<List<String>> updatedIdsObservable;
    private final Gson gson;

    public LocalNewsFeedIdListManager(SharedPreferences preferences) {
        Intrinsics.checkNotNullParameter(preferences, "preferences");
        this.preferences = preferences;
        PublishSubject<List<String>> create = PublishSubject.create();
        Intrinsics.checkNotNullExpressionValue(create, "create(...)");
        this.updatedIds = create;
        this.updatedIdsObservable = this.updatedIds;
        this.gson = new Gson();
    }

    public final String[] getIds() {
        String json = this.preferences.getString("richie.local_feed_id_list", null);
        if (json == null) {
            // Nothing saved yet yields an empty array rather than null.
            return new String[0];
        }
        Type type = new TypeToken<String[]>() {
        }.getType();
        Object fromJson = this.gson.fromJson(json, type);
        // A stored value that parses to null, such as the JSON text null, fails this check and
        // throws.
        Intrinsics.checkNotNullExpressionValue(fromJson, "fromJson(...)");
        return (String[]) fromJson;
    }

    public final void save(String[] ids) {
        Intrinsics.checkNotNullParameter(ids, "ids");
        String json = this.gson.toJson(ids);
        // apply() writes in the background, but the in-memory preferences already hold the new
        // string, so a getIds right after save sees it.
        this.preferences.edit().putString("richie.local_feed_id_list", json).apply();
        this.updatedIds.onNext(ArraysKt.toList(ids));
    }

    public final Observable<List<String>> getUpdatedIdsObservable() {
        return this.updatedIdsObservable;
    }
}
