/*
 * Checks NewsPaywallMeter with a clock the test moves itself and a scheduler that only records its
 * callbacks. The config allows two free articles per 30-day period, and the count is kept across
 * meter instances through SharedPreferencesMeterDataStore. When the period ends, the meter gives
 * the free articles back. The test moves the clock and runs the last scheduled callback by hand,
 * so no real waiting is needed.
 */
package fi.selbenix.maggio.library.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import fi.selbenix.ads.Clock;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NewsPaywallMeterTest {
    /**
     * Not final, so the test can move time; the clock lambda reads it on every call.
     */
    private Date now = new Date(1_700_000_000_000L);
    private final Clock clock = () -> now;
    /**
     * The scheduler ignores the date and keeps each callback for the test to run.
     */
    private final List<Function0<Unit>> scheduled = new ArrayList<>();
    /**
     * The text has one and other forms, and %d takes the number of remaining articles.
     */
    private final NewsPaywallMeterConfig config = new Gson().fromJson(
            "{\"free_articles_per_period\": 2, \"period_days\": 30, \"display_config\": {\"meter_free_articles_text\":"
                    + " {\"one\": \"%d free article left\", \"other\": \"%d free articles left\"}}}",
            NewsPaywallMeterConfig.class);

    private NewsPaywallMeter meter() {
        return new NewsPaywallMeter(config, new SharedPreferencesMeterDataStore(RuntimeEnvironment.getApplication()), clock,
                (date, function) -> scheduled.add(function));
    }

    @Test
    public void freeArticlesAreCountedKeptAndGivenBackInTheNextPeriod() {
        NewsPaywallMeter meter = meter();
        meter.useFreeArticle("a");
        // One of two articles used leaves 2 - 1 = 1, which picks the one form.
        assertEquals("1 free article left", meter.getRemainingFreeArticlesStateText());
        meter.useFreeArticle("b");
        meter.useFreeArticle("c");
        assertTrue(meter.hasAccessTo("a") && meter.hasAccessTo("b"));
        // Both free articles are used, so the third article, c, gets no access.
        assertFalse(meter.hasAccessTo("c"));
        assertTrue(meter.getAreAllFreeArticlesUsed());

        // the count outlasts the process
        NewsPaywallMeter restarted = meter();
        // A new meter over the same preferences reads the two used articles back.
        assertEquals(2, restarted.numberOfUsedFreeArticles());
        // An array, so the lambda can set its flag.
        boolean[] periodChanged = {false};
        restarted.setPeriodChangeListener(() -> {
            periodChanged[0] = true;
            return Unit.INSTANCE;
        });

        // Moves the clock forward by exactly the config's period of 30 days.
        now = new Date(now.getTime() + TimeUnit.DAYS.toMillis(30));
        // The last callback scheduled belongs to the restarted meter; running it starts the new
        // period.
        scheduled.get(scheduled.size() - 1).invoke();
        assertTrue(periodChanged[0]);
        assertFalse(restarted.hasAccessTo("a"));
        // The count is cleared, leaving 2 - 0 = 2, which picks the other form.
        assertEquals("2 free articles left", restarted.getRemainingFreeArticlesStateText());
    }
}
