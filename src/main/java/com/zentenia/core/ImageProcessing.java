package com.zentenia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Cuts a picture into puzzle pieces with the piece templates. A template is a square of side T
 * whose middle 25/43 is the piece's cell; the 9/43 margin on each side holds the knobs.
 */
public class ImageProcessing {

    /**
     * Scales (centre-crops) the picture to cellsPerRow cells of the templates' cell size and cuts
     * piece k (row (k-1)/cellsPerRow, column (k-1)%cellsPerRow) as the template-sized square
     * around its cell, masked by the template's alpha, into storedPuzzlePath + k + ".png". A grey
     * copy of the scaled picture goes to grayTexturePath. Answers "p=x:y;" for every piece p from
     * 0, where x and y are the whole percentages of T at which the template's opaque part starts.
     */
    public static String sliceImages(Context context, String picturePath, String templatePrefix,
                                     String storedPuzzlePath, String grayTexturePath, int cellsPerRow) {
        Bitmap picture = BitmapFactory.decodeFile(picturePath);
        StringBuilder offsets = new StringBuilder();
        Bitmap scaled = null;
        int cell = 0;
        int margin = 0;
        Paint mask = new Paint();
        mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        for (int k = 1; k <= cellsPerRow * cellsPerRow; k++) {
            Bitmap template = BitmapFactory.decodeFile(templatePrefix + k + ".png");
            int side = template.getWidth();
            if (scaled == null) {
                cell = Math.round(side * 25 / 43f);
                margin = (side - cell) / 2;
                scaled = centreCrop(picture, cell * cellsPerRow);
                save(gray(scaled), grayTexturePath);
            }
            int row = (k - 1) / cellsPerRow;
            int column = (k - 1) % cellsPerRow;
            Bitmap piece = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(piece);
            canvas.drawBitmap(scaled, margin - column * cell, margin - row * cell, null);
            canvas.drawBitmap(template, 0, 0, mask);
            save(piece, storedPuzzlePath + k + ".png");
            offsets.append(k - 1).append('=').append(opaqueStart(template, true)).append(':')
                    .append(opaqueStart(template, false)).append(';');
        }
        return offsets.toString();
    }

    private static Bitmap centreCrop(Bitmap picture, int size) {
        int side = Math.min(picture.getWidth(), picture.getHeight());
        int left = (picture.getWidth() - side) / 2;
        int top = (picture.getHeight() - side) / 2;
        Bitmap scaled = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        new Canvas(scaled).drawBitmap(picture, new Rect(left, top, left + side, top + side),
                new Rect(0, 0, size, size), new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }

    private static Bitmap gray(Bitmap bitmap) {
        Bitmap gray = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(bitmap, 0, 0, paint);
        return gray;
    }

    /**
     * The first column (or row) holding an opaque pixel, as a whole percentage of the side.
     */
    private static int opaqueStart(Bitmap template, boolean columns) {
        int side = template.getWidth();
        for (int i = 0; i < side; i++) {
            for (int j = 0; j < side; j++) {
                int pixel = columns ? template.getPixel(i, j) : template.getPixel(j, i);
                if ((pixel >>> 24) != 0) {
                    return i * 100 / side;
                }
            }
        }
        return 0;
    }

    private static void save(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(ImageProcessing.class.getSimpleName(), "save " + path, e);
        }
    }
}
