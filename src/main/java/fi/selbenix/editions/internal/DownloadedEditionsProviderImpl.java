/*
 * Builds the list of downloaded editions from the on-disk edition records. It keeps only the
 * records that report they are ready to be prepared for presentation, then maps each kept record
 * to its edition id and download date. The on-disk provider is its only state, and it is queried
 * again on every call, so nothing is cached here.
 */
package fi.selbenix.editions.internal;

import fi.selbenix.editions.DownloadedEdition;
import fi.selbenix.editions.DownloadedEditionsProvider;
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class DownloadedEditionsProviderImpl implements DownloadedEditionsProvider {
    private final OnDiskEditionsProvider onDiskEditionsProvider;

    public DownloadedEditionsProviderImpl(OnDiskEditionsProvider onDiskEditionsProvider) {
        Intrinsics.checkNotNullParameter(onDiskEditionsProvider, "onDiskEditionsProvider");
        this.onDiskEditionsProvider = onDiskEditionsProvider;
    }

    @Override
    public List<DownloadedEdition> downloadedEditions() {
        // Only the map's values are used, and the result follows that map's iteration order.
        Collection<OnDiskEditionsProvider.OnDiskData> values = this.onDiskEditionsProvider.getOnDiskEditions().values();
        ArrayList readyEditions = new ArrayList();
        for (Object edition : values) {
            // Records that are not ready are left out entirely rather than reported in some
            // pending form.
            if (((OnDiskEditionsProvider.OnDiskData) edition).isReadyToBePreparedForPresentation()) {
                readyEditions.add(edition);
            }
        }
        // Presized to the filtered count, since each ready record yields exactly one edition.
        ArrayList<DownloadedEdition> downloadedEditions = new ArrayList<>(readyEditions.size());
        Iterator iterator = readyEditions.iterator();
        while (iterator.hasNext()) {
            OnDiskEditionsProvider.OnDiskData onDiskData = (OnDiskEditionsProvider.OnDiskData) iterator.next();
            UUID editionId = onDiskData.getEditionId();
            Date downloadDate = onDiskData.getDownloadDate();
            // A record without a download date gets the current time, so its reported date changes
            // on every call.
            if (downloadDate == null) {
                downloadDate = new Date();
            }
            downloadedEditions.add(new DownloadedEdition(editionId, downloadDate));
        }
        return downloadedEditions;
    }
}
