/*
 * Stand-in Cronet engine (see JavaCronetProvider): its builder. Settings that only the native
 * engine can honour (QUIC, HTTP/2, cache, pins, SDCH) are accepted and have no effect.
 */
package org.chromium.net.impl;

import org.chromium.net.CronetEngine;
import org.chromium.net.ExperimentalCronetEngine;
import org.chromium.net.ICronetEngineBuilder;

import java.util.Date;
import java.util.Set;

/**
 * Cronet builds its default user agent from the app's package name, the Android release and its
 * own version; here it is the http.agent property, or Cronet/ with the engine version when that
 * property is unset.
 */
final class HttpEngineBuilder extends ICronetEngineBuilder {
    private String userAgent;

    @Override
    public ICronetEngineBuilder addPublicKeyPins(String hostName, Set<byte[]> pinsSha256, boolean includeSubdomains, Date expirationDate) {
        return this;
    }

    @Override
    public ICronetEngineBuilder addQuicHint(String host, int port, int alternatePort) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enableHttp2(boolean value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enableHttpCache(int cacheMode, long maxSize) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enablePublicKeyPinningBypassForLocalTrustAnchors(boolean value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enableQuic(boolean value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder enableSdch(boolean value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder setExperimentalOptions(String options) {
        return this;
    }

    @Override
    public ICronetEngineBuilder setLibraryLoader(CronetEngine.Builder.LibraryLoader loader) {
        return this;
    }

    @Override
    public ICronetEngineBuilder setStoragePath(String value) {
        return this;
    }

    @Override
    public ICronetEngineBuilder setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    @Override
    public String getDefaultUserAgent() {
        String agent = System.getProperty("http.agent");
        return agent != null ? agent : "Cronet/" + HttpEngine.VERSION;
    }

    @Override
    public ExperimentalCronetEngine build() {
        return new HttpEngine(userAgent != null ? userAgent : getDefaultUserAgent());
    }
}
