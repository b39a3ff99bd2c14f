/*
 * IUrlDownloadQueue hands this out, and URLSingleFactory makes each request's download with it.
 */
package fi.selbenix.common.interfaces;

import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;

/**
 * Makes downloads that keep the response body in memory.
 */
public interface UrlDownloadFactory {
    URLDownload downloadToMemory(URL url);
}
