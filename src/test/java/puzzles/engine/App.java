package puzzles.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.syneno.games.puzzles.girls.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part: starts the app as Android would, lets its threads and looper run, and
 * touches the screen as a player would.
 */
final class App {

    private App() {
    }

    /** The launcher activity from the manifest, after its first-start asset copy. */
    static ActivityController<? extends Activity> launch() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context context = RuntimeEnvironment.getApplication();
        ActivityController<? extends Activity> gallery = start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        waitFor(() -> ShadowLog.getLogsForTag("CopyAssetsAsyncTask").size() > 0);
        return gallery;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>)Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Builds and shows the activity that from started last. */
    static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        return App.<T>start(shadowOf(from).getNextStartedActivity()).get();
    }

    /** The tile in slot (0 to 7) of the gallery's page on screen. */
    static View tile(Activity gallery, int slot) {
        ViewPager pager = gallery.findViewById(R.id.proc_image_gallery);
        int[] items = {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6, R.id.item7, R.id.item8};
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return page.findViewById(items[slot]);
            }
        }
        throw new AssertionError("no page on screen");
    }

    /** Taps the tile, then the piece-count button; the board's intent. */
    static Intent boardIntent(Activity gallery, int slot, int countButton) throws Exception {
        tile(gallery, slot).findViewById(R.id.image).performClick();
        Activity count = next(gallery);
        count.findViewById(countButton).performClick();
        return shadowOf(count).getNextStartedActivity();
    }

    /** Taps the tile, then the piece-count button, and lets the pieces fly to the board. */
    static ActivityController<GamePuzzleActivity> board(Activity gallery, int slot, int countButton) throws Exception {
        ActivityController<GamePuzzleActivity> board = start(boardIntent(gallery, slot, countButton));
        loaded(board.get());
        frames(board.get(), 3100);
        return board;
    }

    static void loaded(PuzzleActivity board) throws Exception {
        waitFor(() -> {
            try {
                return !(boolean)field(board, "loadStarted") && (boolean)field(board, "loadEnded");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @SuppressWarnings("unchecked")
    static List<PuzzleView.Img> pieces(PuzzleActivity board) throws Exception {
        return (List<PuzzleView.Img>)field(board.puzzleView, "mImages");
    }

    /** The centre of the piece's cell on the board. */
    static float[] cell(PuzzleView view, PuzzleView.Img piece) throws Exception {
        int cells = (int)field(piece, "cardsNumber");
        int position = (int)field(piece, "position");
        float border = view.getResources().getDimension(R.dimen.border_offset);
        float size = view.getHeight() - border * 2;
        return new float[] {(view.getWidth() - size) / 2 + (position % cells * 2 + 1) / (2f * cells) * size,
                border + (position / cells * 2 + 1) / (2f * cells) * size};
    }

    /** Drags the topmost loose piece to its cell; answers false when every piece is fixed. */
    static boolean placeOne(PuzzleActivity board) throws Exception {
        List<PuzzleView.Img> pieces = pieces(board);
        for (int i = pieces.size() - 1; i >= 0; i--) {
            PuzzleView.Img piece = pieces.get(i);
            if (!(boolean)field(piece, "fixed")) {
                float[] cell = cell(board.puzzleView, piece);
                drag(board.puzzleView, piece.getCenterX(), piece.getCenterY(), cell[0], cell[1]);
                return true;
            }
        }
        return false;
    }

    static void solve(PuzzleActivity board) throws Exception {
        while (placeOne(board)) {
        }
    }

    static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /** How often the tag logged the message. */
    static long logs(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.equals(message)).count();
    }

    static Object field(Object object, String name) throws Exception {
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Runs the main looper, while other threads work, until done answers true (at most 30 s). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Gives other threads a second's chance to post to the main looper. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the app's clock run on. */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the clock run on while the screen draws the window at 60 frames a second. */
    static void frames(Activity activity, long millis) {
        View window = activity.getWindow().getDecorView();
        Canvas screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        Object attachInfo = ReflectionHelpers.getField(window, "mAttachInfo");
        for (long t = 0; t < millis; t += 16) {
            idleFor(16);
            // As the renderer does, the frame's time is set before the window draws.
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            window.draw(screen);
        }
    }

    static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Draws the activity's window into target/screenshots/name.png. */
    static File screenshot(Activity activity, String name) throws IOException {
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw(activity.getWindow().getDecorView()).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }
}
