/*
 * Inflates every binding class named in BINDINGS through reflection and checks each public field
 * against the inflated view tree. A second test checks that LegalInformationActivity picks up the
 * app theme. For each name, the test loads the class, inflates it with an activity's
 * LayoutInflater and hands the result to checkBinding. A FrameLayout parent is used when the
 * binding only offers the two-argument inflate. Problems are collected and reported together in
 * one failure. A class that cannot be loaded passes only when build/not-compiled.txt lists its
 * source.
 */
package fi.selbenix.maggio.library.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import fi.selbenix.maggio.library.ui.LegalInformationActivity;

/**
 * Every view binding finds its views, of the classes it casts to, in the layout it inflates; and the
 * app's theme (AppCompat, with its colours) applies to the app's activities.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BindingLayoutsTest {
    /**
     * Each name in BINDINGS is appended to this prefix, so entries must be simple class names in
     * this package.
     */
    private static final String PACKAGE = "fi.selbenix.maggio.library.standalone.databinding.";
    private static final String[] BINDINGS = {
            "BookmarkCellBinding", "EditionsLatestEditionViewBinding", "FragmentDownloadedEditionsBinding",
            "FragmentEditionBookmarksBinding", "FragmentEditionsSpringboardBinding", "FragmentLatestEditionsBinding",
            "MActivityDetailsBinding", "MActivityLaunchBinding", "MActivityLegalInformationBinding",
            "MActivityLibraryBinding", "MActivityWebLoginBinding", "MArticlesTopBarContentBinding",
            "MButtonsTabbarContentBinding", "MCloseableWebviewWithToolbarBinding", "MCustomActivityLaunchBinding",
            "MDeleteItemsToolbarBinding", "MEditionsSectionHeaderBinding", "MEditorialPickBinding",
            "MEditorialPicksGroupBinding", "MFragmentBookmarksBinding", "MFragmentBooksBinding",
            "MFragmentDownloadedIssuesBinding", "MFragmentEditionsProductBinding", "MFragmentIssuesRecyclerGridBinding",
            "MFragmentLatestIssuesBinding", "MFragmentN3kListBinding", "MFragmentPushNotificationSettingsUiBinding",
            "MFragmentSearchNewsBinding", "MFragmentSettingsPageBinding", "MFragmentSpringboardTabsBinding",
            "MIssueViewBinding", "MLibrarySwiperBinding", "MLibrarySwiperButtonsBinding",
            "MLibrarySwiperCompactBinding", "MLocalN3kContainerBinding", "MLocalNewsToolbarBinding",
            "MNewsSectionFragmentBinding", "MNewsSwiperBinding", "MPaywallMeterStripBinding",
            "MPhotoGalleryBinding", "MPhotoGalleryItemBinding", "MPushNotificationTopicSettingBinding",
            "MRecyclerGridGroupSeparatorBinding", "MRecyclerGridItemIssueBinding",
            "MRecyclerGridSpringboardItemIssueBinding", "MScrollIndicatorViewBinding",
            "MSpringboardGroupSeparatorBinding", "MTabEntryBinding", "MTocEntryBinding",
            "MViewExtraSettingsCardBinding", "NewsListProgressbarAndErrorBinding", "SettingsItemAppVersionBinding",
            "SettingsItemButtonBinding", "SettingsItemToggleBinding", "SpringboardEditorialProductsHeaderBinding",
    };

    @Test
    public void everyBindingFindsItsViewsInItsLayout() throws Exception {
        // The inflater comes from an activity that is set up, so layouts inflate with that
        // activity's theme.
        AppCompatActivity activity = Robolectric.buildActivity(LegalInformationActivity.class).setup().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        // A binding class that is not in the build yet must be one that the build leaves out.
        String notCompiled = new String(Files.readAllBytes(Paths.get("build", "not-compiled.txt")), "UTF-8");
        // Failures are gathered instead of thrown, so one run reports every broken binding.
        List<String> failures = new ArrayList<>();
        for (String name : BINDINGS) {
            Class<?> bindingClass;
            try {
                bindingClass = Class.forName(PACKAGE + name);
            } catch (ClassNotFoundException e) {
                // The not-compiled list must name a path ending in /databinding/<name>.java for
                // the missing class to be accepted.
                assertTrue(name + " is neither built nor left out of the build",
                        notCompiled.contains("/databinding/" + name + ".java"));
                continue;
            }
            try {
                checkBinding(bindingClass, inflate(bindingClass, inflater, activity));
            } catch (InvocationTargetException e) {
                failures.add(name + ": " + e.getCause());
            } catch (AssertionError e) {
                // Assertion failures from checkBinding or from the merge check are recorded by
                // message. Any other exception still ends the test at once.
                failures.add(name + ": " + e.getMessage());
            }
        }
        if (!failures.isEmpty()) {
            fail(String.join("\n", failures));
        }
    }

    private static Object inflate(Class<?> bindingClass, LayoutInflater inflater, AppCompatActivity activity)
            throws ReflectiveOperationException {
        try {
            // The static one-argument inflate is invoked with a null receiver. When it is absent,
            // getMethod throws NoSuchMethodException, and the two-argument form is used instead.
            Method inflate = bindingClass.getMethod("inflate", LayoutInflater.class);
            return inflate.invoke(null, inflater);
        } catch (NoSuchMethodException e) {
            // A <merge> layout: the binding inflates it into the given parent.
            FrameLayout parent = new FrameLayout(activity);
            Object binding = bindingClass.getMethod("inflate", LayoutInflater.class, ViewGroup.class)
                    .invoke(null, inflater, parent);
            // A parent that is still empty after inflating would mean nothing was merged into it.
            assertTrue("the merged views are added to the parent", parent.getChildCount() > 0);
            return binding;
        }
    }

    /** Each bound view is there and is of its field's class; a field that names the root is the root. */
    private static void checkBinding(Class<?> bindingClass, Object binding) throws ReflectiveOperationException {
        // getRoot is found by name on the binding class and must return a non-null View.
        View root = (View) bindingClass.getMethod("getRoot").invoke(binding);
        assertNotNull("root", root);
        for (Field field : bindingClass.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Only public instance fields count as bound views, which is also why field.get works
            // without setAccessible.
            if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers)) {
                continue;
            }
            Object value = field.get(binding);
            assertNotNull(field.getName() + " is bound", value);
            // Every bound field must be non-null and an instance of its declared type.
            assertTrue(field.getName() + " is a " + field.getType().getSimpleName(), field.getType().isInstance(value));
            // A view without an id is checked only for its class. A view with an id must be the
            // very object found under that id, or the root itself when the root has the same id.
            if (value instanceof View && ((View) value).getId() != View.NO_ID) {
                View found = root.getId() == ((View) value).getId() ? root : root.findViewById(((View) value).getId());
                assertSame(field.getName() + " belongs to the inflated layout", value, found);
            }
        }
    }

    @Test
    public void appThemeAppliesToTheAppsActivities() {
        LegalInformationActivity activity = Robolectric.buildActivity(LegalInformationActivity.class).setup().get();

        // colorPrimary is resolved from the activity's theme. The 0 fallback is returned only if
        // the attribute is unset.
        TypedArray colors = activity.obtainStyledAttributes(new int[] {androidx.appcompat.R.attr.colorPrimary});
        assertEquals(ContextCompat.getColor(activity, R.color.m_primary), colors.getColor(0, 0));
        colors.recycle();
        // A non-null support action bar shows that the theme gives this AppCompatActivity an
        // action bar.
        assertNotNull("the theme gives the activity an action bar", activity.getSupportActionBar());
        // The title and the notice text must match their string resources.
        assertEquals(activity.getString(R.string.ui_legal_notices), activity.getTitle().toString());
        TextView notices = activity.findViewById(R.id.legalInformationTextView);
        assertEquals(activity.getString(R.string.m_legal_information_text), notices.getText().toString());
    }
}
