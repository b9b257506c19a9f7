/*
 * Keeps its counters in a private preferences file of its own. reportRetantion stores the first
 * start time once and logs whole days since then. updateRateCondition raises the start count, and
 * showRate compares it with a threshold. The rate dialog's positive button marks the app rated and
 * opens rateUrlPrefix plus the package name.
 */
package puzzles.engine.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.syneno.games.puzzles.girls.R;

/**
 * Counts the gallery's starts for the rate prompt and logs the day of use since the first start.
 */
public class MarketingHelper {
    private static final String PREFS_NAME = "marketing";
    private static final String FIRST_START = "first_start";
    private static final String STARTS = "starts";
    private static final String RATED = "rated";

    private final Activity activity;

    public MarketingHelper(Activity activity) {
        this.activity = activity;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void reportRetantion(Context context, String source) {
        long now = System.currentTimeMillis();
        SharedPreferences prefs = prefs(context);
        // Only the first call stores a time, so day 0 is the day of the first report.
        if (!prefs.contains(FIRST_START)) {
            prefs.edit().putLong(FIRST_START, now).commit();
        }
        // Integer division floors: 36 hours after the first start gives 129600000 / 86400000 = 1.
        long day = (now - prefs.getLong(FIRST_START, now)) / (24 * 60 * 60 * 1000L);
        Log.i(MarketingHelper.class.getSimpleName(), "retention day " + day + " from " + source);
    }

    /**
     * The app names no trial, so no trial hides ads.
     */
    public static boolean isTrialPeriod(Context context) {
        return false;
    }

    public void updateRateCondition() {
        SharedPreferences prefs = prefs(activity);
        // A missing count reads as 0, so the first call stores 1.
        prefs.edit().putInt(STARTS, prefs.getInt(STARTS, 0) + 1).commit();
    }

    /**
     * True once starts reach the given count, until the player has rated.
     */
    public boolean showRate(int starts) {
        SharedPreferences prefs = prefs(activity);
        // With showRate(5) after five updateRateCondition calls it answers true; choosing later
        // leaves RATED unset, so it stays true on later starts.
        return prefs.getInt(STARTS, 0) >= starts && !prefs.getBoolean(RATED, false);
    }

    public Dialog createRateDialog(String title, final String packageName) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton(R.string.rate, (dialog, which) -> {
                    // RATED is stored before the view intent is started, so the prompt stops even
                    // if that start fails.
                    prefs(activity).edit().putBoolean(RATED, true).commit();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(activity.getString(R.string.rateUrlPrefix) + packageName)));
                })
                .setNegativeButton(R.string.later, null)
                .create();
    }
}
