/*
 * Builds a titleless dialog from a layout and fills in its picture and font. It then wires each
 * button to dismiss, Yes after asking for the ad. The activity passed in must be a
 * UnityAdsActivity, because Yes casts it.
 */
package puzzles.engine.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.syneno.games.puzzles.girls.R;

import puzzles.engine.UnityAdsActivity;

public class RateUs {

    /**
     * Offers a video for what the image shows. Yes asks the activity for the placement's ad,
     * whose completion reaches the activity's finishUnityAds; No, Close and Back just close.
     */
    public static void showWatchToUnlockHintDialog(final Activity activity, final String placementId, int imageRes) {
        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.window);
        // Window features must be requested before setContentView, which is why this precedes it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog are ignored, so only the buttons or Back close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_watch);
        ((ImageView)dialog.findViewById(R.id.ivDialogImage)).setImageResource(imageRes);
        TextView textView = dialog.findViewById(R.id.tvDialogText);
        // TypefaceManager caches by path, so reopening the dialog reuses one Typeface.
        textView.setTypeface(TypefaceManager.createFromAsset(activity.getAssets(), "fonts/dialog_font.otf"));

        // Any activity that is not a UnityAdsActivity fails here with a ClassCastException.
        dialog.findViewById(R.id.btnDialogYes).setOnClickListener(v -> {
            ((UnityAdsActivity)activity).displayInterstitialAd(placementId);
            dialog.dismiss();
        });

        dialog.findViewById(R.id.btnDialogNo).setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.findViewById(R.id.btnDialogClose).setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.show();
    }
}
