/*
 * Fetches ad images over HTTP and computes how large to draw them. Plain images are decoded
 * straight from the connection. The close button and the frame go through a file in the app's
 * files directory, which is downloaded again only when Util says the URL calls for it, and Util
 * then records that download. A failure to reach, read or decode an image surfaces as an
 * IOException.
 */
package net.talveren.android.tracker.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.talveren.android.tracker.common.TrackerConstants;
import net.talveren.android.tracker.view.NinePatchChunk;

/**
 * Images of an ad and the sizes to show them in.
 */
public final class Tools {

    private Tools() {
    }

    /**
     * @return the scale at which a width x height image fits the display, aspect ratio kept
     */
    public static Double getFitScale(int width, int height, int displayWidth, int displayHeight) {
        // Both ratios are taken in double and the smaller wins, so the whole image fits. For
        // example, 400x300 on 1080x1920 gives min(2.7, 6.4) = 2.7. A zero width or height divides
        // to infinity instead of throwing.
        return Math.min((double) displayWidth / width, (double) displayHeight / height);
    }

    public static Intent createIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static Bitmap fetchBitmap(String url) throws IOException {
        InputStream input = open(url);
        try {
            return requireImage(BitmapFactory.decodeStream(input), url);
        } finally {
            input.close();
        }
    }

    /**
     * The close button, downloaded once for each URL and kept in the app's files.
     */
    public static Bitmap fetchButton(String url, Context context) throws IOException {
        // The path is the files directory string joined directly to the constant, with no
        // separator added.
        File cache = new File(context.getFilesDir() + TrackerConstants.BUTTON_CACHE);
        if (Util.shouldButtonDownload(url, context)) {
            download(url, cache);
            // The URL is recorded only after download returns, so a download that throws leaves it
            // unrecorded.
            Util.updateButtonDownload(url);
        }
        // The image is decoded from the cached file whether it was just downloaded or kept from
        // before.
        return requireImage(BitmapFactory.decodeFile(cache.getPath()), url);
    }

    /**
     * The frame, downloaded once for each URL and kept in the app's files.
     *
     * @throws IOException
     *             when the image can't be had or is not a nine-patch
     */
    public static NinePatchDrawable fetchNinePatch(String url, Context context) throws IOException {
        File cache = new File(context.getFilesDir() + TrackerConstants.FRAME_CACHE);
        if (Util.shouldFrameDownload(url, context)) {
            download(url, cache);
            Util.updateFrameDownload(url);
        }
        Bitmap bitmap = requireImage(BitmapFactory.decodeFile(cache.getPath()), url);
        byte[] chunk = bitmap.getNinePatchChunk();
        // getNinePatchChunk gives null for an ordinary bitmap, and isNinePatchChunk rejects null,
        // so plain images fail here.
        if (!NinePatch.isNinePatchChunk(chunk)) {
            throw new IOException("not a nine-patch : " + url);
        }
        // The drawable's padding comes from the chunk's own padding fields, read by
        // NinePatchChunk.
        return new NinePatchDrawable(context.getResources(), bitmap, chunk,
                NinePatchChunk.deserialize(chunk).mPaddings, null);
    }

    private static Bitmap requireImage(Bitmap bitmap, String url) throws IOException {
        if (bitmap == null) {
            throw new IOException("not an image : " + url);
        }
        return bitmap;
    }

    private static InputStream open(String url) throws IOException {
        if (url == null) {
            throw new IOException("no URL");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200, including other 2xx codes, counts as a failure.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("status " + connection.getResponseCode() + " : " + url);
        }
        return connection.getInputStream();
    }

    private static void download(String url, File file) throws IOException {
        InputStream input = open(url);
        // Opening the stream truncates any earlier copy of the file.
        OutputStream output = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            // read gives -1 only at the end of the stream, so a zero-length read just loops again.
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
        } finally {
            output.close();
            input.close();
        }
    }
}
