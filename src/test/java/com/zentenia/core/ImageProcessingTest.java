/*
 * Runs sliceImages under Robolectric on a generated picture and one template saved four times,
 * cutting a 2x2 puzzle into the app's cache dir. slice builds the inputs and returns the offsets
 * string, and each test re-runs it before checking pieces, offsets or the gray copy. With a 43 px
 * template the cell is round(43 * 25 / 43) = 25 px and the margin (43 - 25) / 2 = 9 px. The
 * 140x100 picture is therefore centre-cropped to its middle 100x100 and scaled to 50x50.
 */
package com.zentenia.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessingTest {
    /**
     * Row-major order, so piece k shows colour k - 1.
     */
    private static final int[] QUARTERS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

    private static void save(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Cuts a 140x100 picture (black bands left and right, four coloured quarters) into 2x2. */
    private static String slice(File dir) throws IOException {
        // Quarters fill x 20 to 119, leaving black bands at 0 to 19 and 120 to 139 that the centre
        // crop drops.
        Bitmap picture = Bitmap.createBitmap(140, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) {
            paint.setColor(QUARTERS[i]);
            // For i = 3 this fills x 70 to 119 and y 50 to 99, the bottom-right quarter.
            canvas.drawRect(20 + i % 2 * 50, i / 2 * 50, 70 + i % 2 * 50, 50 + i / 2 * 50, paint);
        }
        save(picture, new File(dir, "picture.png"));
        // A 43 px template: the cell body 9..33, and a knob 4..8 on the left of rows 17..25.
        Bitmap template = Bitmap.createBitmap(43, 43, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(template);
        paint.setColor(Color.BLACK);
        canvas.drawRect(9, 9, 34, 34, paint);
        // The knob's columns 4 to 8 stay inside the 9 px margin.
        canvas.drawRect(4, 17, 9, 26, paint);
        for (int k = 1; k <= 4; k++) {
            save(template, new File(dir, "template_" + k + ".png"));
        }
        Context context = RuntimeEnvironment.getApplication();
        // Both prefixes get k and .png appended, so pieces land in piece_1.png to piece_4.png.
        return ImageProcessing.sliceImages(context, dir + "/picture.png", dir + "/template_", dir + "/piece_", dir + "/gray.png", 2);
    }

    @Test
    public void piecesHoldTheirCellsAndTheKnobsTheirNeighbours() throws IOException {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        slice(dir);
        // Only cellsPerRow squared, here 4, pieces are cut.
        assertEquals(false, new File(dir, "piece_5.png").exists());
        for (int k = 1; k <= 4; k++) {
            Bitmap piece = BitmapFactory.decodeFile(dir + "/piece_" + k + ".png");
            assertEquals(43, piece.getWidth());
            assertEquals(43, piece.getHeight());
            // For k = 2 (column 1) the scaled picture is drawn at 9 - 25 = -16, so piece x 9 maps
            // to scaled x 25, where the green quarter starts.
            assertEquals(QUARTERS[k - 1], piece.getPixel(9, 9));
            assertEquals(QUARTERS[k - 1], piece.getPixel(33, 33));
            // Right of the body and outside the knob the template is transparent, and the DST_IN
            // mask clears the picture there.
            assertEquals(Color.TRANSPARENT, piece.getPixel(35, 20));
            // The knob reaches into the cell on the left, or out of the picture.
            assertEquals(k % 2 == 0 ? QUARTERS[k - 2] : Color.TRANSPARENT, piece.getPixel(6, 20));
        }
    }

    @Test
    public void offsetsGiveWhereEachTemplateTurnsOpaqueAsPuzzleViewReadsThem() throws IOException {
        String offsets = slice(RuntimeEnvironment.getApplication().getCacheDir());
        // The first opaque column is the knob's 4 and the first opaque row the body's 9, giving 4
        // * 100 / 43 = 9 and 9 * 100 / 43 = 20 after integer division; keys count from 0.
        assertEquals("0=9:20;1=9:20;2=9:20;3=9:20;", offsets);
        int indexStart = offsets.indexOf(3 + "=");
        // The +2 skips a one-digit key and its equals sign; with a two-digit key one equals sign
        // is left, which replace strips.
        String proc = offsets.substring(indexStart + 2, offsets.indexOf(";", indexStart)).split(":")[0];
        assertEquals(9, Integer.parseInt(proc.replace("=", "")));
    }

    @Test
    public void theGrayPictureIsTheCroppedPictureInGray() throws IOException {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        slice(dir);
        Bitmap gray = BitmapFactory.decodeFile(dir + "/gray.png");
        // Two cells of 25 px each.
        assertEquals(50, gray.getWidth());
        assertEquals(50, gray.getHeight());
        for (int i = 0; i < 4; i++) {
            // Samples (12,12), (37,12), (12,37) and (37,37), the middle of each 25 px quarter.
            int pixel = gray.getPixel(12 + i % 2 * 25, 12 + i / 2 * 25);
            assertEquals(Color.red(pixel), Color.green(pixel));
            assertEquals(Color.green(pixel), Color.blue(pixel));
            int color = QUARTERS[i];
            // setSaturation(0) sets every channel to 0.213 R + 0.715 G + 0.072 B; pure red gives
            // about 54.3, and the tolerance of 2 absorbs rounding.
            assertEquals(0.213 * Color.red(color) + 0.715 * Color.green(color) + 0.072 * Color.blue(color), Color.green(pixel), 2);
        }
    }
}
