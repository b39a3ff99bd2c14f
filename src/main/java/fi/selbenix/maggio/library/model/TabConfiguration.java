/*
 * Describes one app tab as read by Gson from configuration JSON, with serialized names on most
 * fields. Getters turn the raw fields into derived values: a stable identifier, a pinning
 * constant, a springboard configuration built and cached on first request, and the product tag
 * list. isNewsTab classifies a tab by which fields are set. equals and hashCode compare field
 * contents, including array contents.
 */
package fi.selbenix.maggio.library.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.editorialpicks.EditorialPicksConfiguration;
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration;
import fi.selbenix.editions.internal.provider.RawJsonAdapter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class TabConfiguration {
    /**
     * getPinning converts the pinning string into one of these three values, which the source-only
     * Pinning annotation marks.
     */
    public static final int PINNING_LEFT = 1;
    public static final int PINNING_NONE = 0;
    public static final int PINNING_RIGHT = 2;
    @SerializedName("main_product_tags") public String[] mainProductTags;

    private String identifier;
    @SerializedName("title") public String title;
    public String name;
    @SerializedName("springboard_tabs") public String[] springboardTabs;
    @SerializedName("springboard_config") public SpringboardConfig springboardConfig;
    /**
     * Cache filled by getSpringboardConfig, kept apart from the deserialized springboardConfig
     * field.
     */
    private SpringboardConfig _springboardConfig;

    @SerializedName("url_content_token_fragment_key")
    public String urlContentTokenFragmentKey;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Pinning {}

    public String pinning;
    @SerializedName("editorial_picks") public EditorialPicksConfiguration editorialPicksConfiguration;

    @SerializedName("secondary_product_tags") public String[] secondaryProductTags;
    @SerializedName("product_tag") public String productTag;
    @SerializedName("product_tags") public String[] productTags;
    @SerializedName("organization_tag") public String organizationTag;
    @SerializedName("news_feed_config") public NewsFeedClientConfiguration newsFeedConfig;
    @SerializedName("url_content") public String contentUrl;
    @SerializedName("publish_date_additional_secondary_product_tags")
    public String[] publishDateAdditionalSecondaryProductTags;
    @SerializedName("publish_date_timezone")
    public String publishDateTimezone;
    @SerializedName("related_push_topic_id")
    public String relatedPushTopicId;
    /**
     * Gson reads this field through RawJsonAdapter instead of as a plain string value.
     */
    @SerializedName("analytics_data") @JsonAdapter(RawJsonAdapter.class) public String analyticsData;

    public String getIdentifier() {
        if (identifier != null) return identifier;
        // An explicit identifier wins; otherwise the name is lowercased with spaces removed, e.g.
        // Top News becomes topnews. With no name, each call returns a new random UUID, so two
        // calls return different values.
        return (name == null) ? UUID.randomUUID().toString() : name.toLowerCase(Locale.ROOT).replace(" ", "");
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Pinning public int getPinning() {
        // Matching is exact and case-sensitive: Left, an empty string or null all give
        // PINNING_NONE.
        if ("left".equals(pinning)) {
            return PINNING_LEFT;
        } else if ("right".equals(pinning)) {
            return PINNING_RIGHT;
        } else {
            return PINNING_NONE;
        }
    }

    public SpringboardConfig getSpringboardConfig() {
        // Priority is the cached value, then springboard_config, then springboard_tabs. Tabs
        // ["a","b"] become a SpringboardConfig holding that list with its other six arguments
        // null, and the result is cached so later calls return the same object.
        if (_springboardConfig != null) return _springboardConfig;
        if (springboardConfig != null) return _springboardConfig = springboardConfig;
        if (springboardTabs != null) return _springboardConfig = new SpringboardConfig(Arrays.asList(springboardTabs), null, null, null, null, null, null);
        return null;
    }

    public String[] getProductTags() {
        // product_tags takes precedence over product_tag; a lone product_tag "x" is wrapped as
        // ["x"], and with neither set the result is null.
        if (productTags != null) return productTags;
        return (productTag != null) ? new String[] { productTag } : null;
    }

    public boolean isNewsTab() {
        // A tab is a news tab only when it has a news feed config and none of the product tag
        // fields are set.
        return (newsFeedConfig != null) && getProductTags() == null && productTag == null && mainProductTags == null && secondaryProductTags == null;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TabConfiguration that = (TabConfiguration) o;
        // Array fields are compared by content with Arrays.equals, so two tabs parsed from the
        // same JSON are equal even though their arrays are separate objects.
        return Arrays.equals(mainProductTags, that.mainProductTags) &&
                Objects.equals(identifier, that.identifier) &&
                Objects.equals(name, that.name) &&
                Objects.equals(title, that.title) &&
                Arrays.equals(secondaryProductTags, that.secondaryProductTags) &&
                Objects.equals(productTag, that.productTag) &&
                Arrays.equals(productTags, that.productTags) &&
                Objects.equals(organizationTag, that.organizationTag) &&
                Objects.equals(newsFeedConfig, that.newsFeedConfig) &&
                Objects.equals(contentUrl, that.contentUrl) &&
                Arrays.equals(publishDateAdditionalSecondaryProductTags, that.publishDateAdditionalSecondaryProductTags) &&
                Objects.equals(publishDateTimezone, that.publishDateTimezone) &&
                Arrays.equals(springboardTabs, that.springboardTabs) &&
                Objects.equals(springboardConfig, that.springboardConfig) &&
                Objects.equals(pinning, that.pinning) &&
                Objects.equals(editorialPicksConfiguration, that.editorialPicksConfiguration) &&
                Objects.equals(analyticsData, that.analyticsData) &&
                Objects.equals(relatedPushTopicId, that.relatedPushTopicId) &&
                Objects.equals(urlContentTokenFragmentKey, that.urlContentTokenFragmentKey) &&
                Objects.equals(_springboardConfig, that._springboardConfig);
    }

    @Override public int hashCode() {
        int result = Objects.hash(identifier, name, title, productTag, organizationTag, newsFeedConfig, contentUrl, publishDateTimezone, springboardConfig, pinning, editorialPicksConfiguration, analyticsData, relatedPushTopicId, urlContentTokenFragmentKey, _springboardConfig);
        // Arrays are hashed by content here rather than passed to Objects.hash, which would hash
        // them by identity and break agreement with equals.
        result = 31 * result + Arrays.hashCode(mainProductTags);
        result = 31 * result + Arrays.hashCode(secondaryProductTags);
        result = 31 * result + Arrays.hashCode(productTags);
        result = 31 * result + Arrays.hashCode(publishDateAdditionalSecondaryProductTags);
        result = 31 * result + Arrays.hashCode(springboardTabs);
        return result;
    }

    @Override public String toString() {
        return "TabConfiguration{" +
                "mainProductTags=" + Arrays.toString(mainProductTags) +
                ", identifier='" + identifier + '\'' +
                ", name='" + name + '\'' +
                ", secondaryProductTags=" + Arrays.toString(secondaryProductTags) +
                ", productTag='" + productTag + '\'' +
                ", productTags=" + Arrays.toString(productTags) +
                ", organizationTag='" + organizationTag + '\'' +
                ", newsFeedConfig=" + newsFeedConfig +
                ", contentUrl='" + contentUrl + '\'' +
                ", publishDateAdditionalSecondaryProductTags=" + Arrays.toString(publishDateAdditionalSecondaryProductTags) +
                ", publishDateTimezone='" + publishDateTimezone + '\'' +
                ", springboardTabs=" + Arrays.toString(springboardTabs) +
                ", springboardConfig=" + springboardConfig +
                ", pinning='" + pinning + '\'' +
                ", editorialPicksConfiguration=" + editorialPicksConfiguration +
                ", analyticsData='" + analyticsData + '\'' +
                '}';
    }
}
