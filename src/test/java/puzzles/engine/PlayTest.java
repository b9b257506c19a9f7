/*
 * Follows a puzzle from the piece count screen into play and beyond. Each count cuts the picture
 * into piece files and passes the grid size and template offsets to the board, and the pieces fly
 * to border points. A photo picked after the storage permission becomes a puzzle. A won board is
 * saved to a file and to MediaStore, then shared. Hints are free once, then need a video. Cut
 * pieces are checked by decoding the files written to the external files dir and sampling pixels.
 */
package puzzles.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;

import com.syneno.games.puzzles.girls.R;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import puzzles.engine.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    private static int bodyPixel(Activity activity, int piece) {
        // Reads puzzle_1_<n>.png from the external files dir and samples it at (43, 43), a point
        // the tests treat as inside the piece. The first test passes the piece total as n, for
        // example 16 for a 4x4 board.
        return BitmapFactory.decodeFile(activity.getExternalFilesDir(null) + "/puzzle_1_" + piece + ".png").getPixel(43, 43);
    }

    private static File[] photos(Activity activity) {
        // Lists the folder named by the photoFolder string; listFiles gives null when that path is
        // not a directory.
        return new File(Utils.getFolderPath(activity, activity.getString(R.string.photoFolder))).listFiles();
    }

    @Test
    public void eachPieceCountCutsThePictureForTheBoard() throws Exception {
        Activity gallery = App.launch().get();
        // The cut pieces are compared against this single top-left pixel of picture 3, so the
        // picture is taken to be one colour throughout.
        int green = BitmapFactory.decodeStream(gallery.getAssets().open("sd/pictures/3.png")).getPixel(0, 0);
        int[] buttons = {R.id.btnChoosePieces4, R.id.btnChoosePieces9, R.id.btnChoosePieces16, R.id.btnChoosePieces25,
                R.id.btnChoosePieces36, R.id.btnChoosePieces64, R.id.btnChoosePieces81, R.id.btnChoosePieces100};
        // Grid side for each button, in the same order: 4 pieces gives 2 and 100 gives 10. The
        // side squared is the piece total.
        int[] cells = {2, 3, 4, 5, 6, 8, 9, 10};
        for (int i = 0; i < buttons.length; i++) {
            // Tile 2 opens puzzle number 3.
            App.tile(gallery, 2).findViewById(R.id.image).performClick();
            Activity count = App.next(gallery);
            count.findViewById(buttons[i]).performClick();
            assertTrue(count.isFinishing());
            Intent play = shadowOf(count).getNextStartedActivity();
            assertEquals(GamePuzzleActivity.class.getName(), play.getComponent().getClassName());
            assertEquals(3, play.getIntExtra("puzzleNumber", 0));
            assertEquals(cells[i], play.getIntExtra("cardsNumber", 0));
            // Either variant is accepted.
            assertTrue(play.getIntExtra("variantNumber", 0) == 1 || play.getIntExtra("variantNumber", 0) == 2);
            // Piece indices run from 0 to side squared minus 1, so the offsets string ends with
            // the last index. A 4x4 board ends with ";15=20:20;".
            assertTrue(play.getStringExtra("templateOffsets").endsWith(";" + (cells[i] * cells[i] - 1) + "=20:20;"));
            assertEquals(green, bodyPixel(gallery, cells[i] * cells[i]));
        }

        App.tile(gallery, 2).findViewById(R.id.image).performClick();
        Activity count = App.next(gallery);
        count.findViewById(R.id.btnChoosePieces16).performClick();
        PuzzleActivity board = App.next(count);
        App.loaded(board);
        // The pieces fly from the picture to their border points, then the board takes them.
        View piece16 = board.findViewById(R.id.piece16);
        // The flight animation is read before any frame runs. Then 16 ms of frames show that it
        // started. Frames then run to 3100 ms past its start time, but at least 16 ms, to see it
        // end.
        Animation flight = piece16.getAnimation();
        App.frames(board, 16);
        assertTrue(flight.hasStarted());
        App.frames(board, Math.max(16, flight.getStartTime() + 3100 - SystemClock.uptimeMillis()));
        assertTrue(flight.hasEnded());
        assertEquals(View.GONE, piece16.getVisibility());
        @SuppressWarnings("unchecked")
        List<PointF> points = (List<PointF>)App.field(board, "points");
        for (PuzzleView.Img piece : App.pieces(board)) {
            // Each piece's top-left corner equals its border point scaled from fractions to view
            // pixels, within one pixel. For example, x 0.1 on a 1000-pixel-wide view gives 100.
            PointF point = points.get((int)App.field(piece, "position"));
            assertEquals(point.x * board.puzzleView.getWidth(), piece.getMinX(), 1);
            assertEquals(point.y * board.puzzleView.getHeight(), piece.getMinY(), 1);
            assertFalse((boolean)App.field(piece, "fixed"));
        }
        // The gray hint image must have equal red, green and blue, with green at 134 give or take
        // 2.
        int gray = BitmapFactory.decodeFile(board.getExternalFilesDir(null) + "/gray.png").getPixel(10, 10);
        assertEquals(Color.red(gray), Color.green(gray));
        assertEquals(Color.green(gray), Color.blue(gray));
        assertEquals(134, Color.green(gray), 2);

        App.solve(board);
        // After solving, the centre pixel of the drawn board matches the picture colour.
        Bitmap finished = board.puzzleView.saveDraw();
        assertEquals(green, finished.getPixel(finished.getWidth() / 2, finished.getHeight() / 2));
    }

    @Test
    public void backOnThePieceCountGoesToTheGalleryWithOneInterstitial() throws Exception {
        ActivityController<? extends Activity> gallery = App.launch();
        App.tile(gallery.get(), 2).findViewById(R.id.image).performClick();
        Activity count = App.next(gallery.get());
        count.findViewById(R.id.btnBack).performClick();
        // Back finishes the count screen, and the next two resumes of the gallery show one
        // interstitial between them.
        assertTrue(count.isFinishing());
        gallery.pause().resume();
        gallery.pause().resume();
        assertEquals(1, App.logs("UnityAds", "show video"));
    }

    @Test
    public void anOwnPhotoBecomesAPuzzleOnlyWithThePermission() throws Exception {
        Activity gallery = App.launch().get();
        View photoTile = App.tile(gallery, 0).findViewById(R.id.image);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        photoTile.performClick();
        // The first tap asks for the storage permission instead of opening a picker.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(gallery).clearNextStartedActivities();
        // A denial shows the toast.
        gallery.onRequestPermissionsResult(100, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Did not get the necessary authority", ShadowToast.getTextOfLatestToast());

        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new android.content.pm.ActivityInfo();
        picker.activityInfo.packageName = "picker";
        picker.activityInfo.name = "Picker";
        shadowOf(gallery.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), picker);
        // An empty result array starts nothing, even though a picker is now registered.
        gallery.onRequestPermissionsResult(100, permissions, new int[0]);
        assertNull(shadowOf(gallery).getNextStartedActivityForResult());
        shadowOf(gallery.getApplication()).grantPermissions(permissions);
        // Only a granted result starts ACTION_PICK for a result, and the registered picker lets
        // that intent resolve.
        gallery.onRequestPermissionsResult(100, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        shadowOf(gallery).clearNextStartedActivities();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // Puts a one-colour 300x200 PNG into MediaStore and returns its URI as the picker's
        // result.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
        Uri uri = gallery.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Bitmap purple = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        purple.eraseColor(0xFF8000FF);
        try (OutputStream out = gallery.getContentResolver().openOutputStream(uri)) {
            purple.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The copy runs off the main thread, so the test waits until the next activity is queued.
        App.waitFor(() -> shadowOf(gallery).peekNextStartedActivity() != null);

        File[] copies = photos(gallery);
        // Exactly one .jpg copy exists, and the count screen receives puzzleNumber 0 with the
        // copy's path.
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName().endsWith(".jpg"));
        Activity count = App.next(gallery);
        assertEquals(0, count.getIntent().getIntExtra("puzzleNumber", -1));
        assertEquals(copies[0].getPath(), count.getIntent().getStringExtra("puzzleFilePath"));
        count.findViewById(R.id.btnChoosePieces9).performClick();
        int piece = bodyPixel(count, 5);
        // After a 9-piece cut, the sample from piece 5 keeps red 0x80 and blue 0xFF within 3,
        // which leaves room for the lossy JPEG copy.
        assertEquals(0x80, Color.red(piece), 3);
        assertEquals(0xFF, Color.blue(piece), 3);
    }

    @Test
    public void theWonBoardIsSavedAndShared() throws Exception {
        PuzzleActivity board = App.board(App.launch().get(), 1, R.id.btnChoosePieces4).get();
        // The save button stays hidden until the puzzle is won.
        assertEquals(View.GONE, board.findViewById(R.id.btnSave).getVisibility());
        App.solve(board);
        shadowOf(board.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Saving writes one file as wide as the puzzle view, plus one MediaStore row under
        // DCIM/Puzzles whose bytes equal the file's. The trailing slash of the path is stripped
        // before comparing, and no activity is started.
        board.findViewById(R.id.btnSave).performClick();
        App.waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = photos(board);
        assertEquals(1, saved.length);
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(board.puzzleView.getWidth(), jpeg.getWidth());
        Uri stored;
        try (Cursor row = board.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            assertEquals("DCIM/Puzzles", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).replaceAll("/$", ""));
            stored = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(row.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
        }
        try (InputStream in = board.getContentResolver().openInputStream(stored)) {
            assertArrayEquals(Files.readAllBytes(saved[0].toPath()), in.readAllBytes());
        }
        assertNull(shadowOf(board).getNextStartedActivity());

        ShadowToast.reset();
        // Sharing saves a second file and sends a URI that differs from the saved row but still
        // decodes as an image.
        board.findViewById(R.id.btnShare).performClick();
        App.waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, photos(board).length);
        Intent share = shadowOf(board).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotEquals(stored, shared);
        try (InputStream in = board.getContentResolver().openInputStream(shared)) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
    }

    @Test
    public void hintsComeFreeOnceThenThroughTheirVideos() throws Exception {
        PuzzleActivity board = App.board(App.launch().get(), 1, R.id.btnChoosePieces4).get();
        assertFalse(board.puzzleView.isGrayImageEnabled());
        // The first hint click opens a dialog rather than the gray image. Yes plus a second of
        // idle time turns the gray image on, and the next click turns it off.
        board.findViewById(R.id.btnHint).performClick();
        assertFalse(board.puzzleView.isGrayImageEnabled());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogYes).performClick();
        App.idleFor(1000);
        assertTrue(board.puzzleView.isGrayImageEnabled());
        board.findViewById(R.id.btnHint).performClick();
        assertFalse(board.puzzleView.isGrayImageEnabled());

        // The piece hint marks the last piece in the list, draws 0xFFFFFF00 at its centre and
        // shows adHint.
        board.findViewById(R.id.btnHintPiece).performClick();
        List<PuzzleView.Img> pieces = App.pieces(board);
        PuzzleView.Img hinted = pieces.get(pieces.size() - 1);
        assertTrue(hinted.isShowHint());
        Bitmap screen = board.puzzleView.saveDraw();
        float[] cell = App.cell(board.puzzleView, hinted);
        assertEquals(0xFFFFFF00, screen.getPixel((int)hinted.getCenterX(), (int)hinted.getCenterY()));
        assertEquals(View.VISIBLE, board.findViewById(R.id.adHint).getVisibility());

        hinted.setShowHint(false);
        // Once the free piece hint is used, the button opens a dialog, and only yes lights a hint
        // on some piece.
        board.findViewById(R.id.btnHintPiece).performClick();
        assertFalse(hinted.isShowHint());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogYes).performClick();
        App.idleFor(1000);
        assertTrue(App.pieces(board).stream().anyMatch(PuzzleView.Img::isShowHint));
    }
}
