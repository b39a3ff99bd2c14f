/*
 * Gathers stateless static helpers for time, screen density and size, files, hashing and Java
 * serialization. The dp conversions scale by the display density of the context's resources. The
 * disk helpers turn an IOException into a logged warning and a null or false result, and
 * saveBytesToDisk writes through a temporary sibling file that is then moved over the target.
 */
package fi.selbenix.common;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small file, display and conversion helpers. The file helpers never throw: a failure is logged
 * and reported as null or false.
 */
public final class Helpers {

    private Helpers() {
    }

    /**
     * Current time in whole seconds since the epoch.
     */
    public static long getDateAsSeconds() {
        // Integer division drops the remainder: 1999 ms gives 1.
        return System.currentTimeMillis() / 1000L;
    }

    public static float convertDpToPixels(Context context, float dp) {
        // 16 dp at density 2.625 gives 42 px; the result is a float and is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static float convertDpToPixels(Context context, int dp) {
        return convertDpToPixels(context, (float) dp);
    }

    public static float convertPixelsToDp(Context context, float px) {
        // 42 px at density 2.625 gives 16 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static float convertPixelsToDp(Context context, int px) {
        return convertPixelsToDp(context, (float) px);
    }

    /**
     * Pixels per dp, e.g. 2.625 on a 420 dpi screen.
     */
    public static float getDisplayDpiScale(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The dpi scale rounded up to a whole number, e.g. 3 for 2.625.
     */
    public static int getDisplayDpiScaleCeiled(Context context) {
        // A whole density such as 2.0 stays 2.
        return (int) Math.ceil(getDisplayDpiScale(context));
    }

    /**
     * The full size of the default display in pixels.
     */
    public static IntSize getDisplayResolution(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            // The real metrics cover the whole display, including the system bars.
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            // Without a WindowManager, the resources' metrics replace the fresh object instead.
            metrics = context.getResources().getDisplayMetrics();
        }
        return new IntSize(metrics.widthPixels, metrics.heightPixels);
    }

    public static int clamp(int value, int min, int max) {
        // clamp(15, 0, 10) is 10 and clamp(-3, 0, 10) is 0; when min is greater than max, the
        // result is always min.
        return Math.max(min, Math.min(max, value));
    }

    public static String loadStringFromDisk(File file) {
        byte[] bytes = loadBytesFromDisk(file);
        // A null from the byte read passes through as null; malformed UTF-8 sequences are replaced
        // rather than raising an error.
        return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;
    }

    public static byte[] loadBytesFromDisk(File file) {
        // A missing file or a folder gives null without a warning, unlike a read error.
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            Log.warn("Could not read " + file, e);
            return null;
        }
    }

    public static boolean saveStringToDisk(File file, String string) {
        // Encodes as UTF-8, so loadStringFromDisk reads the same text back.
        return saveBytesToDisk(file, string.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes to a temporary file beside the target, then renames it over the target, so a reader
     * never sees a half-written file. Missing parent folders are created.
     */
    public static boolean saveBytesToDisk(File file, byte[] bytes) {
        // The absolute form gives a parent even for a bare relative name such as "a.txt"; the
        // parent is null only for a root.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            Log.warn("Could not create " + parent);
            return false;
        }
        // The temporary file sits in the same folder, so the move stays within one file system.
        File temp = new File(parent, file.getName() + ".tmp");
        try {
            Files.write(temp.toPath(), bytes);
            // REPLACE_EXISTING lets the move overwrite an earlier version of the target.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            Log.warn("Could not write " + file, e);
            // Removes a partly written temporary file so that it is not left beside the target.
            temp.delete();
            return false;
        }
    }

    public static boolean copyFile(File source, File target) {
        try {
            File parent = target.getAbsoluteFile().getParentFile();
            if (parent != null) {
                // The mkdirs result is ignored; if the folder is still missing, the copy throws
                // and the method returns false.
                parent.mkdirs();
            }
            // A missing source also ends in the catch and returns false, while a null source or
            // target throws from toPath.
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            Log.warn("Could not copy " + source + " to " + target, e);
            return false;
        }
    }

    /**
     * Deletes the folder and everything in it. True when nothing of it is left.
     */
    public static boolean deleteDirectory(File dir) {
        // Nothing to delete counts as success, and that includes null.
        if (dir == null || !dir.exists()) {
            return true;
        }
        // listFiles gives null for a plain file or an unreadable folder, so a plain file passed in
        // is simply deleted.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // The children's results are ignored; any child that is left makes the final
                    // delete of dir fail, and that is how a failure shows.
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        return dir.delete();
    }

    /**
     * Lower-case hex SHA-256 of the string's UTF-8 bytes.
     */
    public static String sha256Hash(String string) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(string.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so each byte gives exactly two hex
                // digits (-1 becomes ff), and the 32 bytes make 64 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Java serialization of the object; null when it cannot be serialized.
     */
    public static byte[] serialize(Object object) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // An object that is not serializable throws NotSerializableException, an IOException,
            // which leads to null.
            out.writeObject(object);
        } catch (IOException e) {
            Log.warn("Could not serialize " + object, e);
            return null;
        }
        // Read only after try-with-resources has closed the stream, which flushes its buffered
        // data into bytes.
        return bytes.toByteArray();
    }

    public static Object deserialize(byte[] data) {
        // Malformed data, or a class that is not on the classpath, gives null; a null array
        // instead throws from ByteArrayInputStream.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            Log.warn("Could not deserialize", e);
            return null;
        }
    }
}
