/*
 * Holds the current issue list as an unmodifiable snapshot, which onIssuesLoaded replaces
 * wholesale. Each issue's on-disk fields are changed in place by applyOnDiskState, both after a
 * reload and whenever the provider signals a partial update. updateIssues runs in a fixed order:
 * refresh the on-disk map, load issues.json, rebuild and sort the list, apply the on-disk state,
 * notify listeners, then run the callback. The queries scan the current list linearly and see
 * whatever snapshot is in place.
 */
package fi.selbenix.editions.internal.catalog;

import fi.selbenix.common.Assertions;
import fi.selbenix.editions.internal.io.AllIssuesLoader;
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider;
import fi.selbenix.editions.internal.model.RemoteIssue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The legacy issue catalog: the issues of issues.json joined with their on-disk state. Used on
 * the main thread.
 */
public final class IssueCatalog {

    /**
     * Every callback is optional.
     */
    public interface Listener {
        /** The issue list was reloaded. */
        default void onCatalogUpdated() {
        }

        /** The on-disk state of some issue changed. */
        default void onIssuesInformationUpdated() {
        }

        /** A requested update finished, whether or not the list changed. */
        default void onIssuesUpdated() {
        }
    }

    /**
     * A one-shot result for a single updateIssues call, separate from the long-lived listeners.
     */
    public interface UpdateCallback {
        /** success is false when issues.json could not be read. */
        void onIssuesUpdated(boolean success);
    }

    private final AllIssuesLoader fileLoader;
    private final OnDiskEditionsProvider onDiskEditionsProvider;
    /**
     * Copy-on-write, so each notification loop walks a snapshot, and a listener may add or remove
     * listeners during a callback without a ConcurrentModificationException.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Starts empty, so queries before the first successful load find nothing. The list is
     * replaced, never changed, though the MaggioIssue objects in it get new on-disk values in
     * place.
     */
    private List<MaggioIssue> issues = Collections.emptyList();

    public IssueCatalog(AllIssuesLoader fileLoader, OnDiskEditionsProvider onDiskEditionsProvider) {
        this.fileLoader = fileLoader;
        this.onDiskEditionsProvider = onDiskEditionsProvider;
        // Single-issue changes (a download finished, an issue was deleted) arrive without a full
        // rescan of the issues directory.
        onDiskEditionsProvider.getPartialUpdateObservable().subscribe(unit -> {
            // Reapplied to every issue, because the signal carries no issue id.
            applyOnDiskState();
            for (Listener listener : listeners) {
                listener.onIssuesInformationUpdated();
            }
        });
    }

    public OnDiskEditionsProvider getOnDiskEditionsProvider() {
        return onDiskEditionsProvider;
    }

    public void addListener(Listener listener) {
        // Duplicates are ignored, so one registration gets exactly one call per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public List<MaggioIssue> allIssues() {
        // Returns the unmodifiable snapshot itself, so changing it throws
        // UnsupportedOperationException.
        return issues;
    }

    /**
     * Product tags in the order they first appear in the catalog.
     */
    public List<String> allProductTags() {
        // Keeps first-seen order. Because issues are sorted newest first, tags follow the date of
        // each product's latest issue: tags A, B, A in list order give [A, B].
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        for (MaggioIssue issue : issues) {
            tags.add(issue.getProductTag());
        }
        return new ArrayList<>(tags);
    }

    public MaggioIssue latestIssueForProductTag(String productTag) {
        MaggioIssue latest = null;
        for (MaggioIssue issue : issues) {
            // Compares with equals and a strict after, so of two issues with the same date, the
            // one earlier in the list wins. The result is null when no issue has the tag.
            if (issue.getProductTag().equals(productTag)
                    && (latest == null || issue.getPublishDate().after(latest.getPublishDate()))) {
                latest = issue;
            }
        }
        return latest;
    }

    public MaggioIssue[] filteredIssues(Function1<? super MaggioIssue, Boolean> predicate) {
        List<MaggioIssue> filtered = new ArrayList<>();
        for (MaggioIssue issue : issues) {
            // The predicate runs once per issue, in list order. Each call returns a new array,
            // which is empty when nothing matches.
            if (predicate.invoke(issue)) {
                filtered.add(issue);
            }
        }
        return filtered.toArray(new MaggioIssue[0]);
    }

    public MaggioIssue issue(UUID uuid) {
        for (MaggioIssue issue : issues) {
            // A linear scan that returns null for an unknown uuid.
            if (issue.getUuid().equals(uuid)) {
                return issue;
            }
        }
        return null;
    }

    public void updateIssues() {
        updateIssues(null);
    }

    /**
     * Rescans the issues directory, then reloads issues.json. The previous issues stay when the
     * list can't be read.
     */
    public void updateIssues(UpdateCallback callback) {
        // The list, the listeners and the callbacks are not synchronized, so updates must start on
        // the main thread.
        Assertions.assertMainThread();
        // The on-disk map is refreshed first so that it is current when applyOnDiskState runs
        // after the load.
        onDiskEditionsProvider.refresh(() -> {
            fileLoader.load(remoteIssues -> {
                onIssuesLoaded(remoteIssues, callback);
                // Kotlin function types called from Java must return Unit.INSTANCE explicitly.
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    private void onIssuesLoaded(List<RemoteIssue> remoteIssues, UpdateCallback callback) {
        // A null list means issues.json could not be read. The old list and its state stay, and
        // onCatalogUpdated is skipped, but onIssuesUpdated and the callback still run.
        if (remoteIssues != null) {
            List<MaggioIssue> loaded = new ArrayList<>(remoteIssues.size());
            for (RemoteIssue remoteIssue : remoteIssues) {
                // Whatever these arguments set, applyOnDiskState below sets the on-disk flag,
                // readiness and download date for every issue before any listener sees the list.
                loaded.add(new MaggioIssue(remoteIssue, false, false, null));
            }
            // Newest first, whatever the list's order: a product's first issue is its latest.
            loaded.sort((a, b) -> b.getPublishDate().compareTo(a.getPublishDate()));
            // Assigned before applyOnDiskState and the listeners, so both work on the new list.
            issues = Collections.unmodifiableList(loaded);
            applyOnDiskState();
            for (Listener listener : listeners) {
                listener.onCatalogUpdated();
            }
        }
        // Runs after every update attempt, loaded or not.
        for (Listener listener : listeners) {
            listener.onIssuesUpdated();
        }
        if (callback != null) {
            // Runs last, after every listener, with true only when the list was read.
            callback.onIssuesUpdated(remoteIssues != null);
        }
    }

    private void applyOnDiskState() {
        for (MaggioIssue issue : issues) {
            // An issue missing from the map is not on disk, not ready and has a null download
            // date.
            OnDiskEditionsProvider.OnDiskData onDiskData = onDiskEditionsProvider.getOnDiskEditions().get(issue.getUuid());
            issue.setOnDisk(onDiskData != null);
            // Readiness is never true without on-disk data.
            issue.setReadyToBePreparedForPresentation(onDiskData != null && onDiskData.isReadyToBePreparedForPresentation());
            Date downloadDate = onDiskData != null ? onDiskData.getDownloadDate() : null;
            issue.setDownloadDate(downloadDate);
        }
    }
}
