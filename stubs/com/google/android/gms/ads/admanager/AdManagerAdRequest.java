/*
 * Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads is not served here).
 * Not the real SDK: only the members the app calls. The targeting of one ad request.
 */
package com.google.android.gms.ads.admanager;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * build copies the builder's targeting into unmodifiable lists and a map, so later builder calls
 * leave built requests unchanged. Network extras merge into one bundle here, unlike the real SDK,
 * which keys them by adapter class.
 */
public final class AdManagerAdRequest {
    private final Bundle networkExtras;
    private final Map<String, String> customTargeting;
    private final List<String> categoryExclusions;
    private final List<String> keywords;

    private AdManagerAdRequest(Builder builder) {
        networkExtras = new Bundle(builder.networkExtras);
        customTargeting = Collections.unmodifiableMap(new LinkedHashMap<>(builder.customTargeting));
        categoryExclusions = Collections.unmodifiableList(new ArrayList<>(builder.categoryExclusions));
        keywords = Collections.unmodifiableList(new ArrayList<>(builder.keywords));
    }

    public Bundle getNetworkExtrasBundle() {
        return networkExtras;
    }

    public Map<String, String> getCustomTargeting() {
        return customTargeting;
    }

    public List<String> getCategoryExclusions() {
        return categoryExclusions;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public static final class Builder {
        private final Bundle networkExtras = new Bundle();
        private final Map<String, String> customTargeting = new LinkedHashMap<>();
        private final List<String> categoryExclusions = new ArrayList<>();
        private final List<String> keywords = new ArrayList<>();

        public Builder addNetworkExtrasBundle(Bundle extras) {
            networkExtras.putAll(extras);
            return this;
        }

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public Builder addCategoryExclusion(String category) {
            categoryExclusions.add(category);
            return this;
        }

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}
