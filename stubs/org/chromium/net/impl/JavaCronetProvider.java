/*
 * Stand-in for the Cronet engine, which the registry does not serve (only cronet-api is): a
 * small engine over java.net.HttpURLConnection. cronet-api's CronetEngine.Builder finds it by
 * this class name, the slot of Cronet's Java fallback provider. No QUIC, no HTTP cache, no
 * certificate pinning: requests go out as plain HTTP/1.1 through the platform's URL connections.
 */
package org.chromium.net.impl;

import android.content.Context;

import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;

public class JavaCronetProvider extends CronetProvider {

    public JavaCronetProvider(Context context) {
        super(context);
    }

    @Override
    public CronetEngine.Builder createBuilder() {
        return new CronetEngine.Builder(new HttpEngineBuilder());
    }

    @Override
    public String getName() {
        return PROVIDER_NAME_FALLBACK;
    }

    @Override
    public String getVersion() {
        return HttpEngine.VERSION;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
