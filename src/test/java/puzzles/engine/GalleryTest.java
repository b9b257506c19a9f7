/*
 * Drives the launcher gallery: which tiles are locked, the page dots and arrows, copying assets on
 * the first launch, unlocking a tile through its video dialog, the rating prompt on the tenth
 * start, and the links behind the promo tiles and the policy button. Tiles are reached by slot
 * through App.tile. State is read from the visibility of the lock icons and from pixels of the dot
 * views. Started activities are checked in the shadow activity's queue of intents, so they are
 * inspected but never run.
 */
package puzzles.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.syneno.games.puzzles.girls.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    private static boolean locked(Activity gallery, int slot) {
        // A tile counts as locked while its lock image is visible.
        return App.tile(gallery, slot).findViewById(R.id.imageLock).getVisibility() == View.VISIBLE;
    }

    private static boolean dotOn(Activity gallery, int page) {
        ViewGroup points = gallery.findViewById(R.id.containerPoints);
        // Samples one pixel at (8, 8) of the page's dot; only fully opaque white counts as the
        // current page.
        return App.draw(points.getChildAt(page)).getPixel(8, 8) == 0xFFFFFFFF;
    }

    @Test
    public void startsOnTheGalleryWithPhotoOpenAndLockedTiles() throws Exception {
        Activity gallery = App.launch().get();
        assertTrue(gallery instanceof GalleryActivity);
        assertEquals(R.drawable.gallery_off, shadowOf(((ImageView)App.tile(gallery, 0).findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        // On the first page slots 0 to 3 are open and slots 4 to 7 locked. Slot 0 is the photo
        // tile showing gallery_off.
        for (int slot = 0; slot < 8; slot++) {
            assertEquals(slot > 3, locked(gallery, slot));
        }
        assertEquals(2, ((ViewGroup)gallery.findViewById(R.id.containerPoints)).getChildCount());
        assertTrue(dotOn(gallery, 0));
        assertFalse(dotOn(gallery, 1));
    }

    @Test
    public void arrowsTurnPagesTheDotsFollowAndTheLastPageShowsThePromoTitle() throws Exception {
        Activity gallery = App.launch().get();
        View points = gallery.findViewById(R.id.containerPoints);
        View promoTitle = gallery.findViewById(R.id.promoTitle);
        assertEquals(View.INVISIBLE, promoTitle.getVisibility());

        gallery.findViewById(R.id.ivRight).performClick();
        // The page change animates, so a second of frames runs before the dots are read.
        App.frames(gallery, 1000);
        // On the last page the dots hide and the promo title shows in their place. Turning back
        // restores both.
        assertEquals(View.INVISIBLE, points.getVisibility());
        assertEquals(View.VISIBLE, promoTitle.getVisibility());
        assertTrue(dotOn(gallery, 1));
        assertFalse(dotOn(gallery, 0));
        // Second page: slot 0 is open and slot 4 locked.
        assertFalse(locked(gallery, 0));
        assertTrue(locked(gallery, 4));

        gallery.findViewById(R.id.ivLeft).performClick();
        App.frames(gallery, 1000);
        assertEquals(View.VISIBLE, points.getVisibility());
        assertEquals(View.INVISIBLE, promoTitle.getVisibility());
        assertTrue(dotOn(gallery, 0));

        ((GalleryActivity)gallery).pathes.remove(15);
        // Entry 15 has just been removed from pathes. Setting the same adapter again makes the
        // pager rebuild its pages from the shorter list, and slot 6 on the second page is then no
        // longer locked.
        ViewPager pager = gallery.findViewById(R.id.proc_image_gallery);
        pager.setAdapter(pager.getAdapter());
        gallery.findViewById(R.id.ivRight).performClick();
        App.frames(gallery, 1000);
        assertFalse(locked(gallery, 6));
    }

    @Test
    public void theFirstStartCopiesTheAssetsAndALaterStartNothing() throws Exception {
        Activity gallery = App.launch().get();
        File sd = new File(gallery.getExternalFilesDir(null), "assets/sd");
        // The first launch has written files from several asset folders, such as templates and
        // glow, under the external files dir.
        assertTrue(new File(sd, "templates/10x10/2/puzzle_10x10_100.png").exists());
        assertTrue(new File(sd, "glow/2x2/1/puzzle_2x2_4.png").exists());
        File picture = new File(sd, "pictures/13.png");
        // The deleted picture must stay gone after a second launch, and only one
        // CopyAssetsAsyncTask log line exists in total, so copying runs once.
        assertTrue(picture.delete());

        App.start(gallery.getIntent());
        App.settle();
        assertFalse(picture.exists());
        assertEquals(1, ShadowLog.getLogsForTag("CopyAssetsAsyncTask").size());
    }

    @Test
    public void aLockedTileOpensOnlyAfterItsVideo() throws Exception {
        Activity gallery = App.launch().get();
        // No and close dismiss the dialog and keep slot 5 locked; yes unlocks it once tasks
        // settle.
        for (int button : new int[] {R.id.btnDialogNo, R.id.btnDialogClose, R.id.btnDialogYes}) {
            App.tile(gallery, 5).findViewById(R.id.image).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            dialog.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
            App.settle();
            assertEquals(button != R.id.btnDialogYes, locked(gallery, 5));
        }
        // Across the three tries only one activity starts: the piece count screen for puzzle 6,
        // since slot 5 maps to 6. Slot 4 stays locked, so the unlock touches only the clicked
        // tile.
        Intent count = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ChoosePuzzleCountActivity.class.getName(), count.getComponent().getClassName());
        assertEquals(6, count.getIntExtra("puzzleNumber", 0));
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertTrue(locked(gallery, 4));
    }

    @Test
    public void theTenthStartAsksForARatingUntilThePlayerRates() throws Exception {
        ActivityController<? extends Activity> gallery = App.launch();
        // The launch is start 1 and this loop makes starts 2 to 9 with no rating dialog, so the
        // next cycle is the tenth and shows the alert.
        for (int start = 2; start < 10; start++) {
            gallery.pause().stop().restart().resume();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        gallery.pause().stop().restart().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button opens the app's store page, and the dialog stays closed on the start
        // after that.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.settle();
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(gallery.get()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.syneno.games.puzzles.girls", store.getDataString());

        gallery.pause().stop().restart().resume();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void promoTilesAndThePolicyOpenTheirPages() throws Exception {
        Activity gallery = App.launch().get();
        gallery.findViewById(R.id.btnPrivacyPolicy).performClick();
        // The policy button opens the URL from the privacy_policy_url string.
        assertEquals(gallery.getString(R.string.privacy_policy_url), shadowOf(gallery).getNextStartedActivity().getDataString());

        gallery.findViewById(R.id.ivRight).performClick();
        App.frames(gallery, 1000);
        // On the second page slots 5 and 7 open store pages, and slot 6 starts a chooser wrapping
        // an ACTION_SEND share intent.
        App.tile(gallery, 5).findViewById(R.id.image).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.syneno.games.puzzles.girls", shadowOf(gallery).getNextStartedActivity().getDataString());
        App.tile(gallery, 6).findViewById(R.id.image).performClick();
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        App.tile(gallery, 7).findViewById(R.id.image).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.puzzles", shadowOf(gallery).getNextStartedActivity().getDataString());
    }
}
