/*
 * Provides an InputStream that can be handed to a reader before its data exists. A latch with a
 * count of one starts closed. Either bytesAreInMemory or fileIsOnDisk wraps its source in a
 * BufferedInputStream and opens the latch. Each read overload blocks until then, for at most 60
 * seconds. If no source has arrived by then, the read returns -1, so callers see an empty stream
 * rather than an error.
 */
package fi.selbenix.maggio.library.news.asset;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;

public final class BlockingFileInputStream extends InputStream {

    private BufferedInputStream bufferedInputStream;
    /**
     * Opened once, when the first source is set. The getCount checks skip countDown after that.
     */
    private final CountDownLatch latch = new CountDownLatch(1);

    public final void bytesAreInMemory(byte array[]) {
        Intrinsics.checkNotNullParameter(array, "array");
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
        bufferedInputStream = new BufferedInputStream(byteArrayInputStream);
        if (latch.getCount() > 0) {
            latch.countDown();
        }
    }

    @Override
    public void close() throws IOException {
        super.close();
        if (bufferedInputStream != null) {
            bufferedInputStream.close();
        }
    }

    /**
     * If opening the file fails, the exception is rethrown unchecked before the latch opens.
     * Waiting readers then time out after 60 seconds and get -1.
     */
    public final void fileIsOnDisk(File file) {
        try {
            Intrinsics.checkNotNullParameter(file, "file");
            FileInputStream fileInputStream = SentryFileInputStream.Factory.create(new FileInputStream(file), file);
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            if (latch.getCount() > 0) {
                latch.countDown();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        try {
            // The read waits only while no source is set. An interrupt during the wait is rethrown
            // unchecked rather than wrapped.
            if (bufferedInputStream == null) {
                latch.await(60, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
        return bufferedInputStream != null ? bufferedInputStream.read(b, off, len) : -1;
    }

    @Override
    public int read() throws IOException {
        try {
            if (bufferedInputStream == null) {
                latch.await(60, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
        return bufferedInputStream != null ? bufferedInputStream.read() : -1;
    }

    @Override
    public int read(byte[] b) throws IOException {
        try {
            if (bufferedInputStream == null) {
                latch.await(60, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            throw sneakyThrow(e);
        }
        return bufferedInputStream != null ? bufferedInputStream.read(b) : -1;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
