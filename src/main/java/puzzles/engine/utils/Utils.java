package puzzles.engine.utils;

import android.content.Context;
import android.os.Environment;

import com.zentenia.util.AssetsUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /**
     * The app's photo folder folderName under its external pictures dir, made when missing. A
     * folder given by its absolute path, as getFolderPath answers it, stays where it is.
     */
    public static String getFolderPath(Context context, String folderName) {
        File folder = new File(folderName);
        if (!folder.isAbsolute()) {
            folder = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), folderName);
        }
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    public static String getFullFileName(Context context, String folderName, String extension) {
        return getFolderPath(context, folderName) + File.separator + getDateFileName() + "." + extension;
    }

    public static String getDateFileName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /**
     * Copies the file into out and closes both.
     */
    public static void copy(File source, OutputStream out) throws IOException {
        AssetsUtils.copyFileSecurity(new FileInputStream(source), out);
    }
}
