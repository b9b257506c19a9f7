/*
 * setTaskData must run before execute. onPreExecute tells the listener loading began, and
 * doInBackground decodes and re-encodes off the main thread. onPostExecute then picks the success
 * or error callback by whether a path came back. The outOfMemory and error fields carry a failure
 * from the background step to onPostExecute.
 */
package puzzles.engine.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a picked image through the ContentResolver and writes it as JPEG to fileName; the
 * listener gets that file's path, or the error.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, String> {

    public interface OnCompleteListener {
        void onStartLoad();

        void onBitmapReady(String imagePath);

        void onBitmapLoadError(String imagePath, boolean outOfMemory, String unsupportedEncoding);
    }

    private String uri;
    private String fileName;
    private ContentResolver contentResolver;
    private OnCompleteListener onCompleteListener;
    private boolean outOfMemory;
    private String error;

    public void setTaskData(String uri, String fileName, boolean flag, ContentResolver contentResolver) {
        this.uri = uri;
        this.fileName = fileName;
        this.contentResolver = contentResolver;
    }

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
    }

    @Override
    protected void onPreExecute() {
        if (onCompleteListener != null) {
            onCompleteListener.onStartLoad();
        }
    }

    @Override
    protected String doInBackground(Void... params) {
        // try-with-resources closes the input stream on every path, including the early null
        // return.
        try (InputStream in = contentResolver.openInputStream(Uri.parse(uri))) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream answers null rather than throwing for data it cannot read, so that case
            // needs its own message.
            if (bitmap == null) {
                error = "The image can not be decoded";
                return null;
            }
            try (OutputStream out = new FileOutputStream(fileName)) {
                // Whatever format was picked comes out as JPEG, which has no alpha channel.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return fileName;
        } catch (OutOfMemoryError e) {
            outOfMemory = true;
            error = e.getMessage();
        } catch (Exception e) {
            error = e.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String imagePath) {
        // Without a listener the result is dropped.
        if (onCompleteListener == null) {
            return;
        }
        if (imagePath != null) {
            onCompleteListener.onBitmapReady(imagePath);
        } else {
            // The error callback gets the source uri, not fileName, and its third argument holds
            // whatever message was recorded.
            onCompleteListener.onBitmapLoadError(uri, outOfMemory, error);
        }
    }
}
