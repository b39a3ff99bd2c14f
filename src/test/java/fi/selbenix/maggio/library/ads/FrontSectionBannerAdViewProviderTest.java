/*
 * Builds a FrontSectionBannerAdViewProvider that creates its views through an
 * AdViewProviderRegistry holding only the GoogleAdViewProvider. It then preloads one known and one
 * unknown banner ad. The main looper is idled after the preload and again after the banner is
 * attached, so posted loading and layout work has run before the checks. The test follows one
 * banner through its height in FrontSectionBannerAdStorage, its manual impressions as visibility
 * changes, and its removal on invalidate.
 */
package fi.selbenix.maggio.library.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import fi.selbenix.googleads.GoogleAdViewProvider;
import fi.selbenix.maggio.library.news.banner.NewsBannerAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrontSectionBannerAdViewProviderTest {
    /**
     * One alternative with manual impression counting and a single 300 by 250 size; the height of
     * 250 is what the banner is expected to take.
     */
    static final String AD_DATA = "{\"alternatives\": [{\"ad_unit_id\": \"/1234/feed\", \"manual_impression_counting\": true, "
            + "\"valid_ad_sizes\": [{\"width\": 300, \"height\": 250}]}]}";

    /**
     * A feed's banner item gets its provider's ad: the cell's banner takes the ad's height (the
     * feed hears the change and reads the new height from the storage), impressions are counted
     * only while the section is shown, and an unknown provider gives no banner.
     */
    @Test
    public void feedBannerLoadsTakesTheAdHeightAndCountsImpressionsWhileShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdViewProviderRegistry registry = new AdViewProviderRegistry();
        registry.register(new GoogleAdViewProvider(GoogleAdViewProvider.AD_PROVIDER_ID));
        registry.updateContext(activity);
        FrontSectionBannerAdStorage storage = new FrontSectionBannerAdStorage();
        FrontSectionBannerAdViewProvider provider = new FrontSectionBannerAdViewProvider(activity,
                (adProvider, adData) -> registry.createAdView(adProvider, adData, 360, 640), storage);
        NewsBannerAd ad = new NewsBannerAd("google", AD_DATA, UUID.randomUUID());
        NewsBannerAd unknown = new NewsBannerAd("other-network", "{}", UUID.randomUUID());

        provider.preloadAds(Arrays.asList(ad, unknown));
        shadowOf(Looper.getMainLooper()).idle();
        BannerAdView banner = provider.bannerViewForBanner(ad);
        // "other-network" is not registered in the registry, so no view is made for it.
        assertNull(provider.bannerViewForBanner(unknown));
        List<Integer> heightChanges = new ArrayList<>();
        // Records bottom minus top for every layout change the banner reports, which lets the test
        // count height changes.
        banner.setHeightChangeListener((v, l, top, r, bottom, ol, oldTop, or, oldBottom) -> heightChanges.add(bottom - top));
        FrameLayout cell = new FrameLayout(activity);
        cell.addView(banner);
        activity.setContentView(cell);
        shadowOf(Looper.getMainLooper()).idle();

        float density = activity.getResources().getDisplayMetrics().density;
        assertSame(banner, storage.get(ad.getId()));
        // The height is 250 density-independent units converted to pixels, for example 250 times a
        // density of 2.0, which gives 500.
        assertEquals(Math.round(250 * density), storage.get(ad.getId()).getHeight());
        // Exactly one height change is reported, and it is to the ad's height.
        assertEquals(List.of(Math.round(250 * density)), heightChanges);
        AdManagerAdView adView = (AdManagerAdView) banner.getChildAt(0);
        // No impression is counted while the section has not been shown.
        assertEquals(0, adView.getManualImpressionCount());

        provider.setAdsAreVisible(true);
        // Turning visibility on counts one impression.
        assertEquals(1, adView.getManualImpressionCount());
        provider.setAdsAreVisible(false);
        provider.bannerViewForBanner(ad);
        // Asking for the view again while ads are hidden adds no impression.
        assertEquals(1, adView.getManualImpressionCount());

        provider.invalidate();
        assertNull(storage.get(ad.getId()));
        // invalidate removes the banner from storage and the ad view from the banner.
        assertEquals(0, banner.getChildCount());
    }
}
