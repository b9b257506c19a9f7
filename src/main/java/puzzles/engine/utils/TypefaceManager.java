package puzzles.engine.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes each typeface from assets once and hands out the same one afterwards.
 */
public class TypefaceManager {
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    public static synchronized Typeface createFromAsset(AssetManager assetManager, String path) {
        Typeface typeface = typefaces.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(assetManager, path);
            typefaces.put(path, typeface);
        }
        return typeface;
    }
}
