/*
 * Collects the newest issue of each product tag from the shared issue catalog and hands the list
 * to a listener. refresh picks the tags (the given products, or every tag the catalog knows when
 * products is null), looks up each tag's latest issue, optionally keeps only one organization's
 * issues, then calls onIssuesLoaded. resume subscribes to catalog changes so that a catalog update
 * reruns refresh, and pause unsubscribes. setListener must come before refresh, which does nothing
 * without a listener.
 */
package fi.selbenix.maggio.library.loader;

import fi.selbenix.editions.internal.catalog.IssueCatalog;
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder;
import fi.selbenix.editions.internal.catalog.MaggioIssue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Retrieve latest issue for each of the given products. If no products
 * have been provided, all available products are used instead.
 */
public final class LatestIssuesLoader implements IssueLoader {

    /** If {@code null}, all available tags are fetched. */
    private final String[] products;
    private final String organizationTag;
    private final IssueCatalog issueCatalog;

    private IssueLoaderListener listener;

    public LatestIssuesLoader(String[] products, String organizationTag) {
        this.products = products;
        this.organizationTag = organizationTag;
        // The catalog is read from the shared holder once, at construction; if it is null, refresh
        // reports an empty list and pause and resume do nothing.
        issueCatalog = IssueCatalogHolder.INSTANCE.getIssueCatalog();
    }

    private final IssueCatalog.Listener issueCatalogListener = new IssueCatalog.Listener() {
        @Override public void onCatalogUpdated() {
            refresh();
            return;
        }

        @Override public void onIssuesInformationUpdated() {
            // no need for update
            return;
        }
    };

    @Override public void pause() {
        if (issueCatalog != null) {
            issueCatalog.removeListener(issueCatalogListener);
        }
    }

    @Override public void refresh() {
        if (listener == null) return;

        if (issueCatalog == null) {
            listener.onIssuesLoaded(this, new ArrayList<MaggioIssue>());
            return;
        }

        List<String> productTags = products != null ? Arrays.asList(products) : issueCatalog.allProductTags();

        List<MaggioIssue> latestIssues = new ArrayList<>();
        for (String tag : productTags) {
            MaggioIssue issue = issueCatalog.latestIssueForProductTag(tag);
            // Tags without a latest issue are skipped, so tags a and b where only a has an issue
            // yield a one-element list.
            if (issue != null) {
                latestIssues.add(issue);
            }
        }

        if (organizationTag != null) {
            List<MaggioIssue> filtered = new ArrayList<>();
            for (MaggioIssue issue : latestIssues) {
                // Calling equals on the filter tag means an issue whose own organization tag is
                // null is dropped rather than failing.
                if (organizationTag.equals(issue.getOrganizationTag())) {
                    filtered.add(issue);
                }
            }
            latestIssues = filtered;
        }
        listener.onIssuesLoaded(this, latestIssues);
    }

    @Override public void resume() {
        if (issueCatalog != null) {
            issueCatalog.addListener(issueCatalogListener);
        }
    }

    @Override public void setListener(IssueLoaderListener listener) {
        this.listener = listener;
    }
}
