/*
 * Exercises the puzzle board under Robolectric: dragging and snapping pieces, the sounds the board
 * plays, the win overlay with its touch animation and closing dialog, the sound toggle, the mix
 * and back dialogs, and how placed pieces survive a pause. Every test opens the board from gallery
 * slot 1 through the btnChoosePieces4 button, using the App helpers. The tests read private state
 * by reflection through App.field and check sounds on the shadow of the board's SoundPool.
 * Rendering is checked by drawing views into bitmaps and sampling pixels.
 */
package puzzles.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.syneno.games.puzzles.girls.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import puzzles.engine.utils.Settings;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {

    /**
     * Reaches the SoundPool through two private fields: mSoundManager on the board, then soundPool
     * on that object. It wraps the pool in Robolectric's shadow, which records each resource
     * played so tests can ask wasResourcePlayed.
     */
    private static ShadowSoundPool sounds(GamePuzzleActivity board) throws Exception {
        return shadowOf((SoundPool)App.field(App.field(board, "mSoundManager"), "soundPool"));
    }

    /** Where the view shows the colour, or null. */
    private static float[] find(View view, int color) {
        Bitmap frame = App.draw(view);
        // Samples every second pixel in both directions, column by column, so a patch only one
        // pixel wide can be missed. The first hit in that order is returned as float coordinates,
        // ready for a MotionEvent.
        for (int x = 0; x < frame.getWidth(); x += 2) {
            for (int y = 0; y < frame.getHeight(); y += 2) {
                if (frame.getPixel(x, y) == color) {
                    return new float[] {x, y};
                }
            }
        }
        return null;
    }

    private static int pixel(View view, float x, float y) {
        // Draws the whole view afresh on every call, and the casts drop fractions, so x 12.7 reads
        // pixel 12.
        return App.draw(view).getPixel((int)x, (int)y);
    }

    @Test
    public void dragMovesAPieceAndSnapsItIntoItsCellForGood() throws Exception {
        PuzzleActivity board = App.board(App.launch().get(), 1, R.id.btnChoosePieces4).get();
        PuzzleView.Img piece = App.pieces(board).get(3);
        float x = piece.getCenterX();
        float y = piece.getCenterY();
        float[] cell = App.cell(board.puzzleView, piece);
        // The piece is first moved away from its cell, so this 60-pixel drop cannot snap. For
        // example, with the cell to the right of the piece, away is -60.
        float away = cell[0] > x ? -60 : 60;

        // A drop that is not near the cell leaves the piece's centre where the finger ended,
        // within half a pixel.
        App.drag(board.puzzleView, x, y, x + away, y);
        assertEquals(x + away, piece.getCenterX(), 0.5f);
        assertEquals(y, piece.getCenterY(), 0.5f);

        // Dropping 20 pixels right of and 20 pixels above the cell centre is close enough for the
        // board to pull the piece exactly onto the cell and mark it fixed.
        App.drag(board.puzzleView, x + away, y, cell[0] + 20, cell[1] - 20);
        assertEquals(cell[0], piece.getCenterX(), 0.5f);
        assertEquals(cell[1], piece.getCenterY(), 0.5f);
        assertTrue((boolean)App.field(piece, "fixed"));

        // A fixed piece ignores drags: after an 80-pixel pull it still sits on the cell centre.
        App.drag(board.puzzleView, cell[0], cell[1], cell[0] + 80, cell[1] + 80);
        assertEquals(cell[0], piece.getCenterX(), 0.5f);
        assertEquals(cell[1], piece.getCenterY(), 0.5f);
    }

    @Test
    public void snapsSoundGoodMissesSoundBadAndTheWinIsTheLastSound() throws Exception {
        GamePuzzleActivity board = App.board(App.launch().get(), 1, R.id.btnChoosePieces4).get();
        ShadowSoundPool sounds = sounds(board);
        PuzzleView.Img piece = App.pieces(board).get(3);
        // A drag with equal start and end points is a drop of the piece where it lies, away from
        // its cell. It counts as a miss: bad plays and good does not.
        App.drag(board.puzzleView, piece.getCenterX(), piece.getCenterY(), piece.getCenterX(), piece.getCenterY());
        assertTrue(sounds.wasResourcePlayed(R.raw.bad));
        assertFalse(sounds.wasResourcePlayed(R.raw.good));

        App.placeOne(board);
        assertTrue(sounds.wasResourcePlayed(R.raw.good));
        App.solve(board);
        // The win sound is checked only after 500 ms of idle time.
        App.idleFor(500);
        assertTrue(sounds.wasResourcePlayed(R.raw.win));

        // Clearing the record and then dragging across an empty strip at y 200 checks that, once
        // the puzzle is won, no miss sound plays.
        sounds.clearPlayed();
        App.drag(board.puzzleView, 10, 200, 30, 200);
        App.idleFor(500);
        assertFalse(sounds.wasResourcePlayed(R.raw.bad));
    }

    @Test
    public void theWinStartsTheBalloonsWhosePopsLeadToTheCongratulations() throws Exception {
        ActivityController<? extends Activity> gallery = App.launch();
        GamePuzzleActivity board = App.board(gallery.get(), 1, R.id.btnChoosePieces4).get();
        View gameView = board.findViewById(R.id.gameView);
        // The game overlay stays hidden until the puzzle is solved.
        assertEquals(View.GONE, gameView.getVisibility());
        App.solve(board);
        assertEquals(View.VISIBLE, gameView.getVisibility());

        float[] hit = null;
        // Polls up to 100 times at 50 ms, about five seconds, until a pixel of the searched colour
        // shows on the overlay. If none appears, hit stays null.
        for (int i = 0; i < 100 && hit == null; i++) {
            App.idleFor(50);
            hit = find(gameView, 0xFFE91E63);
        }
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN on that pixel is enough. After 40 ms the pop sound has played, and
        // a pixel of the second searched colour is drawn.
        gameView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, hit[0], hit[1], 0));
        App.idleFor(40);
        assertTrue(sounds(board).wasResourcePlayed(R.raw.pop));
        assertNotNull(find(gameView, 0xAAFFFFFF));

        // After ten idle seconds the overlay has hidden itself, and the latest dialog is the one
        // whose yes button finishes the board.
        App.idleFor(10000);
        assertEquals(View.GONE, gameView.getVisibility());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btnDialogYes).performClick();
        assertTrue(board.isFinishing());

        // Two pause/resume cycles of the gallery must show exactly one interstitial in total,
        // counted from UnityAds log lines.
        gallery.pause().resume();
        gallery.pause().resume();
        assertEquals(1, App.logs("UnityAds", "show video"));
    }

    @Test
    public void aWinReportedBeforeTheEngineIsReadyStillStartsTheBalloons() throws Exception {
        // Builds the board by hand so that puzzleReady is called after create but before start,
        // resume and visible. The overlay must still be visible 100 ms after the activity is
        // shown.
        Intent intent = App.boardIntent(App.launch().get(), 1, R.id.btnChoosePieces4);
        ActivityController<GamePuzzleActivity> board = Robolectric.buildActivity(GamePuzzleActivity.class, intent).create();
        board.get().puzzleReady();
        board.start().resume().visible();
        App.idleFor(100);
        assertEquals(View.VISIBLE, board.get().findViewById(R.id.gameView).getVisibility());
    }

    @Test
    public void soundButtonSwitchesMusicAndSoundForGood() throws Exception {
        ActivityController<GamePuzzleActivity> board = App.board(App.launch().get(), 1, R.id.btnChoosePieces4);
        View button = board.get().findViewById(R.id.btnSound);
        // Samples the button's top centre, 4 pixels down, to tell its two icons apart.
        int on = pixel(button, button.getWidth() / 2f, 4);
        button.performClick();
        assertNotEquals(on, pixel(button, button.getWidth() / 2f, 4));

        // Destroying the board and starting a new one from the same intent shows that the mute
        // choice outlives the activity. The new button still shows the changed icon, and placing a
        // piece plays no good sound.
        board.pause().stop().destroy();
        GamePuzzleActivity again = App.<GamePuzzleActivity>start(board.get().getIntent()).get();
        View mute = again.findViewById(R.id.btnSound);
        assertNotEquals(on, pixel(mute, mute.getWidth() / 2f, 4));
        App.loaded(again);
        App.placeOne(again);
        assertFalse(sounds(again).wasResourcePlayed(R.raw.good));
        mute.performClick();
        assertEquals(on, pixel(mute, mute.getWidth() / 2f, 4));
    }

    @Test
    public void mixAsksAndOnlyYesOpensAFreshBoardOfThePuzzle() throws Exception {
        ActivityController<GamePuzzleActivity> board = App.board(App.launch().get(), 1, R.id.btnChoosePieces4);
        App.placeOne(board.get());
        board.pause().resume();
        App.loaded(board.get());
        // The buttons are tried in this order because only the last one, yes, finishes the board.
        // No and close must dismiss the dialog and leave the board running so the loop can open
        // the dialog again.
        for (int button : new int[] {R.id.btnDialogNo, R.id.btnDialogClose, R.id.btnDialogYes}) {
            board.get().findViewById(R.id.btnMix).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(button == R.id.btnDialogYes, board.get().isFinishing());
        }
        board.pause();
        GamePuzzleActivity fresh = App.next(board.get());
        // Slot 1 carries puzzleNumber 2, the same slot-plus-one rule the gallery tests show. Every
        // piece of the fresh board is loose, so the piece placed earlier is not carried over.
        assertEquals(2, fresh.getIntent().getIntExtra("puzzleNumber", 0));
        App.loaded(fresh);
        for (PuzzleView.Img piece : App.pieces(fresh)) {
            assertFalse((boolean)App.field(piece, "fixed"));
        }
    }

    @Test
    public void backAsksBeforeLeavingAndPositionsSurviveAPause() throws Exception {
        ActivityController<GamePuzzleActivity> board = App.board(App.launch().get(), 1, R.id.btnChoosePieces4);
        App.placeOne(board.get());
        List<PuzzleView.Img> before = App.pieces(board.get());
        // The test treats the last piece in the list as the one just placed and records its grid
        // position.
        int fixedPosition = (int)App.field(before.get(before.size() - 1), "position");

        board.pause().resume();
        App.loaded(board.get());
        for (PuzzleView.Img piece : App.pieces(board.get())) {
            // After pause and resume, only the piece at that position is fixed and every other
            // piece is loose, so the fixed state is restored by position.
            assertEquals((int)App.field(piece, "position") == fixedPosition, App.field(piece, "fixed"));
        }

        // Back by itself only opens a dialog and sets the show_interstitial_on_back flag; the
        // board finishes only on yes.
        board.get().findViewById(R.id.btnBack).performClick();
        assertFalse(board.get().isFinishing());
        assertTrue(Settings.getBoolean(board.get(), "show_interstitial_on_back", false));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnDialogYes).performClick();
        assertTrue(board.get().isFinishing());
    }
}
