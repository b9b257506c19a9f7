/*
 * Checks purchases through the app's billing client. The remove-ads button launches a billing flow
 * but buys nothing. An owned remove_ads purchase is acknowledged and hides the ads and the button
 * at the next resume. An interstitial shows once for each set show_interstitial_on_back flag
 * unless ads are removed. Billing and ads are observed through counts of log lines and through
 * Settings flags.
 */
package puzzles.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.android.billingclient.api.Purchase;
import com.syneno.games.puzzles.girls.MyApplication;
import com.syneno.games.puzzles.girls.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import puzzles.engine.utils.Settings;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

    @Test
    public void removeAdsStartsTheBillingFlowButNothingIsBought() throws Exception {
        Activity gallery = App.launch().get();
        gallery.findViewById(R.id.btnRemoveAds).performClick();
        // Log counts add up across screens, so the board's press makes the count 2.
        assertEquals(1, App.logs("BillingClient", "launchBillingFlow remove_ads: not paid"));

        PuzzleActivity board = App.board(gallery, 1, R.id.btnChoosePieces4).get();
        board.findViewById(R.id.btnRemoveAds).performClick();
        assertEquals(2, App.logs("BillingClient", "launchBillingFlow remove_ads: not paid"));
        // Launching the flow alone leaves ads shown and both buttons visible.
        assertFalse(UnityAdsActivity.isAdsHidden(board));
        assertEquals(View.VISIBLE, board.findViewById(R.id.btnRemoveAds).getVisibility());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.btnRemoveAds).getVisibility());
    }

    @Test
    public void anOwnedPurchaseHidesAdsUntilItIsGone() throws Exception {
        ActivityController<? extends Activity> gallery = App.launch();
        View button = gallery.get().findViewById(R.id.btnRemoveAds);
        MyApplication app = (MyApplication)gallery.get().getApplication();
        Purchase purchase = new Purchase("remove_ads", "token");
        // The owned purchases given to the billing client take effect at the next resume.
        app.billingClient.setOwnedPurchases(Collections.singletonList(purchase));

        gallery.pause().resume();
        assertTrue(UnityAdsActivity.isAdsHidden(app));
        assertTrue(purchase.isAcknowledged());
        assertEquals(View.GONE, button.getVisibility());

        // An empty list at the next resume shows ads and the button again.
        app.billingClient.setOwnedPurchases(Collections.emptyList());
        gallery.pause().resume();
        assertFalse(UnityAdsActivity.isAdsHidden(app));
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void comingBackShowsOneInterstitialUnlessAdsAreHidden() throws Exception {
        ActivityController<? extends Activity> gallery = App.launch();
        App.tile(gallery.get(), 1).findViewById(R.id.image).performClick();
        // Tile 1 queues the count screen, which is started from the gallery's intent.
        ActivityController<Activity> count = App.start(org.robolectric.Shadows.shadowOf(gallery.get()).getNextStartedActivity());
        for (ActivityController<? extends Activity> screen : Arrays.asList(gallery, count)) {
            // For each screen, the flag is set and two resumes follow. Exactly one more video
            // shows, and the flag is cleared.
            long shown = App.logs("UnityAds", "show video");
            Settings.setBoolean(screen.get(), "show_interstitial_on_back", true);
            screen.pause().resume();
            screen.pause().resume();
            assertEquals(shown + 1, App.logs("UnityAds", "show video"));
            assertFalse(Settings.getBoolean(screen.get(), "show_interstitial_on_back", true));
        }
        // With remove_ads set, a pending flag shows no video: the count stays at 2, one per screen
        // from the loop.
        Settings.setBoolean(gallery.get(), "remove_ads", true);
        Settings.setBoolean(gallery.get(), "show_interstitial_on_back", true);
        count.pause().resume();
        assertEquals(2, App.logs("UnityAds", "show video"));
    }
}
