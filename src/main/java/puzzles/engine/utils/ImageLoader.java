/*
 * Hands an image picked by URI to an ImageLoadTask that targets a new jpg file name in the
 * configured photo folder. The task is set up with the URI string, that file name and the content
 * resolver, then run, and it reports through the given listener. If the query returns no cursor,
 * the listener receives the original URI string directly.
 */
package puzzles.engine.utils;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class ImageLoader {

    private String photoFolder = null;

    public ImageLoader(String photoFolder){
        this.photoFolder = photoFolder;
    }

    @SuppressWarnings("deprecation")
    public void load(Activity activity, Uri selectedImage, final ImageLoadTask.OnCompleteListener onCompleteListener) {
        try {
            String[] filemanagerstring = new String[] { MediaStore.Images.Media.DATA };

            // managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
            Cursor cursor = activity.managedQuery(selectedImage, filemanagerstring, null, null, null);

            if (cursor != null) {

                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();

                // With no rows the path becomes null. The path is not passed to the task, which
                // works from the URI string instead.
                String selectedImagePath = cursor.isAfterLast() ? null : cursor.getString(column_index);
                if (selectedImage != null) {
                    ImageLoadTask task = new ImageLoadTask();
                    String fileName = Utils.getFullFileName(activity, photoFolder, "jpg");
                    task.setTaskData(selectedImage.toString(), fileName, false, activity.getContentResolver());
                    task.setOnCompleteListener(onCompleteListener);
                    task.execute();
                }
            } else {
                if (onCompleteListener != null) {
                    onCompleteListener.onBitmapReady(selectedImage.toString());
                }
            }
        } catch (Exception e) {
            // After any exception the listener is not called.
            e.printStackTrace();
            new ExceptionHandler(e, "ImageLoaderErorr");
        }
    }

}
