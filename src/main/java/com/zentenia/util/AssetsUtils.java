package com.zentenia.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetsUtils {

    /**
     * Copies the asset tree sd/ to getExternalFilesDir(null)/assets/sd/, where the puzzle screens
     * read pictures and templates. Answers whether every file was copied.
     */
    public static boolean copyAssets(Context context) {
        File target = new File(context.getExternalFilesDir(null), "assets");
        return copyAssetTree(context.getAssets(), "sd", target);
    }

    private static boolean copyAssetTree(AssetManager assetManager, String path, File targetDir) {
        boolean result = true;
        try {
            String[] children = assetManager.list(path);
            // A file has no children.
            if (children == null || children.length == 0) {
                File file = new File(targetDir, path);
                file.getParentFile().mkdirs();
                copyFileSecurity(assetManager.open(path), new FileOutputStream(file));
            } else {
                for (String child : children) {
                    result &= copyAssetTree(assetManager, path + "/" + child, targetDir);
                }
            }
        } catch (IOException e) {
            Log.e(AssetsUtils.class.getSimpleName(), "copy " + path, e);
            result = false;
        }
        return result;
    }

    /**
     * Copies the stream and closes both ends, also when the copy fails.
     */
    public static void copyFileSecurity(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
