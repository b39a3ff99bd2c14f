/*
 * Serves HTML pages and the mraid.js script out of a shared asset pack for paywall and sign-in
 * screens. All state is static and shared process-wide: configure must run before file returns
 * anything, and updateAssetPack swaps the pack later. Both calls store the pack and then run
 * ensureMraidExists, which copies the provider's mraid.js into the pack's assets directory once.
 * file maps each AssetPackHtmlFile subtype to a fixed filename, or to the caller's own filename,
 * and looks it up in the current pack.
 */
package fi.selbenix.maggio.library.paywall;

import fi.selbenix.common.Helpers;
import fi.selbenix.maggio.library.assetpacks.AssetPack;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class AssetPackHtmlProvider {
    /**
     * Null until configure runs; isConfigured reports exactly this.
     */
    private static AssetPack assetPack;

    /**
     * Called again on each configure or updateAssetPack, so it may return a different file each
     * time; a null result skips the copy.
     */
    private static Function0<File> mraidFileProvider;
    public static final AssetPackHtmlProvider INSTANCE = new AssetPackHtmlProvider();

    private AssetPackHtmlProvider() {
    }

    /**
     * Copies only when the target is missing, so an existing mraid.js in the assets directory is
     * never overwritten, even if the provider's source has since changed.
     */
    private final void ensureMraidExists() {
        File source;
        Function0 provider = mraidFileProvider;
        if (provider == null || (source = (File) provider.invoke()) == null) {
            return;
        }
        AssetPack pack = assetPack;
        File target = new File(pack != null ? pack.getAssetsDir() : null, "mraid.js");
        if (target.exists()) {
            return;
        }
        Helpers.copyFile(source, target);
    }

    private final File getMeteredArticleOverlayFile() {
        File file;
        AssetPack pack = assetPack;
        if (pack == null || (file = pack.getFile("paymeter-overlay.html")) == null) {
            return null;
        }
        return file;
    }

    private final File getPaywallOverlayFile() {
        File file;
        AssetPack pack = assetPack;
        if (pack == null || (file = pack.getFile("paywall-overlay.html")) == null) {
            return null;
        }
        return file;
    }

    private final File getPaywallScreenFile() {
        File file;
        AssetPack pack = assetPack;
        if (pack == null || (file = pack.getFile("paywall.html")) == null) {
            return null;
        }
        return file;
    }

    private final File getRegisterFile() {
        File file;
        AssetPack pack = assetPack;
        if (pack == null || (file = pack.getFile("register.html")) == null) {
            return null;
        }
        return file;
    }

    private final File getSignInScreenFile() {
        File file;
        AssetPack pack = assetPack;
        if (pack == null || (file = pack.getFile("sign-in.html")) == null) {
            return null;
        }
        return file;
    }

    /**
     * Backs AssetPackHtmlFile.File: the filename is passed to the pack as given, with no checks of
     * its own.
     */
    private final File htmlFile(String filename) {
        File file;
        AssetPack pack = assetPack;
        if (pack == null || (file = pack.getFile(filename)) == null) {
            return null;
        }
        return file;
    }

    /**
     * Replaces both the pack and the provider, so calling it again fully reconfigures the shared
     * state.
     */
    public final void configure(AssetPack assetPack, Function0<File> mraidFileProvider) {
        Intrinsics.checkNotNullParameter(assetPack, "assetPack");
        Intrinsics.checkNotNullParameter(mraidFileProvider, "mraidFileProvider");
        AssetPackHtmlProvider.assetPack = assetPack;
        AssetPackHtmlProvider.mraidFileProvider = mraidFileProvider;
        ensureMraidExists();
    }

    /**
     * Returns null when unconfigured or when the pack lacks the file. A subtype not listed below
     * throws NoWhenBranchMatchedException.
     */
    public final File file(AssetPackHtmlFile assetPackHtmlFile) {
        File htmlFile;
        Intrinsics.checkNotNullParameter(assetPackHtmlFile, "assetPackHtmlFile");
        if (assetPackHtmlFile instanceof AssetPackHtmlFile.File) {
            // The named subtypes each map to a fixed filename; for example PaywallScreen resolves
            // to paywall.html in the current pack.
            htmlFile = INSTANCE.htmlFile(((AssetPackHtmlFile.File) assetPackHtmlFile).getFilename());
        } else if (assetPackHtmlFile instanceof AssetPackHtmlFile.MeteredArticleOverlay) {
            htmlFile = INSTANCE.getMeteredArticleOverlayFile();
        } else if (assetPackHtmlFile instanceof AssetPackHtmlFile.PaywallOverlay) {
            htmlFile = INSTANCE.getPaywallOverlayFile();
        } else if (assetPackHtmlFile instanceof AssetPackHtmlFile.PaywallScreen) {
            htmlFile = INSTANCE.getPaywallScreenFile();
        } else if (assetPackHtmlFile instanceof AssetPackHtmlFile.Register) {
            htmlFile = INSTANCE.getRegisterFile();
        } else {
            if (!(assetPackHtmlFile instanceof AssetPackHtmlFile.SignInScreen)) {
                throw new kotlin.NoWhenBranchMatchedException();
            }
            htmlFile = INSTANCE.getSignInScreenFile();
        }
        return htmlFile;
    }

    /**
     * Keeps the stored mraid provider and re-runs the copy, so a new pack gains mraid.js without
     * configure being called again.
     */
    public final void updateAssetPack(AssetPack assetPack) {
        Intrinsics.checkNotNullParameter(assetPack, "assetPack");
        AssetPackHtmlProvider.assetPack = assetPack;
        ensureMraidExists();
    }

    public final boolean isConfigured() {
        return assetPack != null;
    }
}
