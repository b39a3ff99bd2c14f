/*
 * Stand-in Cronet engine (see JavaCronetProvider): what a response said.
 */
package org.chromium.net.impl;

import org.chromium.net.UrlResponseInfo;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class HttpResponseInfo extends UrlResponseInfo {
    private final List<String> urlChain;
    private final int statusCode;
    private final String statusText;
    private final Map<String, List<String>> headers;
    private volatile long receivedByteCount;

    HttpResponseInfo(List<String> urlChain, int statusCode, String statusText, Map<String, List<String>> headers, long receivedByteCount) {
        this.urlChain = Collections.unmodifiableList(new ArrayList<>(urlChain));
        this.statusCode = statusCode;
        this.statusText = statusText != null ? statusText : "";
        Map<String, List<String>> byName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byName.putAll(headers);
        this.headers = Collections.unmodifiableMap(byName);
        this.receivedByteCount = receivedByteCount;
    }

    void setReceivedByteCount(long count) {
        receivedByteCount = count;
    }

    @Override
    public String getUrl() {
        return urlChain.get(urlChain.size() - 1);
    }

    @Override
    public List<String> getUrlChain() {
        return urlChain;
    }

    @Override
    public int getHttpStatusCode() {
        return statusCode;
    }

    @Override
    public String getHttpStatusText() {
        return statusText;
    }

    /**
     * Grouped by name in case-insensitive name order, where Cronet lists headers in the order they
     * were received.
     */
    @Override
    public List<Map.Entry<String, String>> getAllHeadersAsList() {
        List<Map.Entry<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            for (String value : entry.getValue()) {
                list.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), value));
            }
        }
        return list;
    }

    @Override
    public Map<String, List<String>> getAllHeaders() {
        return headers;
    }

    @Override
    public boolean wasCached() {
        return false;
    }

    /**
     * Fixed here, where Cronet reports what it negotiated, such as h2; wasCached is likewise
     * always false.
     */
    @Override
    public String getNegotiatedProtocol() {
        return "http/1.1";
    }

    @Override
    public String getProxyServer() {
        return "";
    }

    @Override
    public long getReceivedByteCount() {
        return receivedByteCount;
    }
}
