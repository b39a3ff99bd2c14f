/*
 * Models a banner ad entry in a news feed. Gson fills it from the ad_provider, ad_data and id
 * keys, and it always reports the AD item type.
 */
package fi.selbenix.maggio.library.news.banner;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.news.NewsItem;
import fi.selbenix.editions.internal.provider.RawJsonAdapter;

import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

public final class NewsBannerAd implements NewsItem {
    @SerializedName("ad_provider")
    private final String adProvider;
    /**
     * ad_data is read through RawJsonAdapter rather than Gson's default String handling. Unlike
     * the other two fields, the constructor accepts null for it.
     */
    @SerializedName("ad_data")
    @JsonAdapter(RawJsonAdapter.class)
    private final String adData;
    @SerializedName("id")
    private final UUID id;

    public NewsBannerAd(String adProvider, String adData, UUID id) {
        Intrinsics.checkNotNullParameter(adProvider, "adProvider");
        Intrinsics.checkNotNullParameter(id, "id");
        this.adProvider = adProvider;
        this.adData = adData;
        this.id = id;
    }

    @Override
    public NewsItem.NewsItemType getItemType() {
        return NewsItem.NewsItemType.AD;
    }

    public final String getAdData() {
        return adData;
    }

    public final String getAdProvider() {
        return adProvider;
    }

    public final UUID getId() {
        return id;
    }
}
