package fi.selbenix.ads.interfaces;

import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.UrlDownloadFactory;

/**
 * The download queue of the app's own servers (appdata, editions, bookmarks ...): it makes
 * in-memory downloads and runs them.
 */
public interface AppdataNetworking extends IUrlDownloadQueue, UrlDownloadFactory {
}
