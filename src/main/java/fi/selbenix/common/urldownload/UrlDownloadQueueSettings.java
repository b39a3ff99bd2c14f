/*
 * The flag is volatile, so a value set on any thread is seen by the thread that first builds a
 * queue's engine; engines already built keep the value they started with.
 */
package fi.selbenix.common.urldownload;

/**
 * Process-wide settings of the download queues. Set at process start (debug mode reaches it by
 * reflection: keep the names), read when a queue builds its engine.
 */
public enum UrlDownloadQueueSettings {
    INSTANCE;

    private volatile boolean certificatePinningDisabled;

    public boolean isCertificatePinningDisabled() {
        return certificatePinningDisabled;
    }

    public void setCertificatePinningDisabled(boolean disabled) {
        certificatePinningDisabled = disabled;
    }
}
