/*
 * Downloads a JSON group of editorial picks from one URL through the shared download queue and
 * keeps the last parsed group in memory. Each load sends the stored entity tag as If-None-Match,
 * and the listener parses only 200 or 206 replies, storing the new tag and group when parsing
 * works. The completion then receives the cached group, so a failed, unchanged or unparsable reply
 * yields the previous group, or null before any success.
 */
package fi.selbenix.maggio.library.editorialpicks;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.lang.reflect.Type;
import java.net.URL;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class EditorialPicksProvider {
    private final URL url;
    private final IUrlDownloadQueue downloadQueue;
    private EditorialPicksGroup lastEditorialPicksGroup;
    /**
     * Entity tag of the last reply that parsed without an exception; null until then, so the first
     * load sends no conditional header.
     */
    private String eTag;
    private int editRequestsCount;

    public EditorialPicksProvider(URL url, IUrlDownloadQueue downloadQueue) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(downloadQueue, "downloadQueue");

        this.url = url;
        this.downloadQueue = downloadQueue;
    }

    public final void load(final Function1 completion) {
        Intrinsics.checkNotNullParameter(completion, "completion");
        URLDownload download = downloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        Intrinsics.checkNotNullExpressionValue(download, "downloadToMemory(...)");
        String currentETag = this.eTag;
        if (currentETag != null) {
            download.setRequestHeader("If-None-Match", currentETag);
        }
        download.setListener(new URLDownload.Listener() {
            @Override public void onCompletion(URLDownload completedDownload, boolean success, Exception error) {
                Intrinsics.checkNotNullParameter(completedDownload, "download");
                // While editRequestsCount is above zero the reply is dropped and the completion is
                // not invoked at all.
                if (EditorialPicksProvider.this.editRequestsCount > 0) {
                    return;
                }
                EditorialPicksGroup group = null;
                if (success && (completedDownload.getHttpStatusCode() == 200 || completedDownload.getHttpStatusCode() == 206)) {
                    try {
                        Type type = new TypeToken<EditorialPicksGroup>() {
                        }.getType();
                        EditorialPicksGroup parsedGroup = (EditorialPicksGroup) new Gson().fromJson(completedDownload.getResponseAsUTF8String(), type);
                        // The tag is stored only after fromJson returns, so a body that fails to
                        // parse keeps the older tag and a later load asks for the full body again.
                        EditorialPicksProvider.this.eTag = completedDownload.getEtag();
                        group = parsedGroup;
                    } catch (Exception e) {
                        Log.error(e);
                    }
                }
                if (group != null) {
                    EditorialPicksProvider.this.setLastEditorialPicksGroup(group);
                }
                completion.invoke(EditorialPicksProvider.this.getLastEditorialPicksGroup());
            }
        });
        this.downloadQueue.queueDownload(download);
    }

    public final EditorialPicksGroup getLastEditorialPicksGroup() {
        return this.lastEditorialPicksGroup;
    }

    public final void setLastEditorialPicksGroup(EditorialPicksGroup editorialPicksGroup) {
        this.lastEditorialPicksGroup = editorialPicksGroup;
    }
}
