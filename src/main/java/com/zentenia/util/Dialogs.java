/*
 * Builds three modal, untitled dialogs the same way: a custom window background, outside touches
 * that do not cancel, and the asset dialog font on tvDialogText. Yes runs okRunnable and then
 * dismisses; No, Close and cancelling only dismiss. The restart and exit dialogs share the
 * dialog_restart layout, with the exit one swapping in back_text, while the congratulations dialog
 * uses its own layout and is shown only under an extra activity check.
 */
package com.zentenia.util;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.TextView;

import com.syneno.games.puzzles.girls.R;

import puzzles.engine.PuzzleActivity;
import puzzles.engine.utils.TypefaceManager;

public class Dialogs {

    public static void showRestartDialog(final Activity activity, final Runnable okRunnable) {
        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.window);
        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_restart);
        TextView textView = dialog.findViewById(R.id.tvDialogText);
        textView.setTypeface(TypefaceManager.createFromAsset(activity.getAssets(), "fonts/dialog_font.otf"));

        dialog.findViewById(R.id.btnDialogYes).setOnClickListener(v -> {
            // okRunnable runs only on Yes and before the dismiss, so it executes while the dialog
            // is still showing; passing null would throw at this point.
            okRunnable.run();
            dialog.dismiss();
        });

        dialog.findViewById(R.id.btnDialogNo).setOnClickListener(v -> {
           dialog.dismiss();
        });

        dialog.findViewById(R.id.btnDialogClose).setOnClickListener(v -> {
            dialog.dismiss();
        });

        // With outside touches disabled, cancelling comes from the back key, which is handled like
        // No.
        dialog.setOnCancelListener(dialogInterface -> {
                dialog.dismiss();
        });
        dialog.show();
    }

    public static void showExitDialog(final Activity activity, final Runnable okRunnable) {
        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.window);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_restart);
        TextView textView = dialog.findViewById(R.id.tvDialogText);
        // The only difference from the restart dialog is this replacement text.
        textView.setText(R.string.back_text);
        textView.setTypeface(TypefaceManager.createFromAsset(activity.getAssets(), "fonts/dialog_font.otf"));

        dialog.findViewById(R.id.btnDialogYes).setOnClickListener(v -> {
            okRunnable.run();
            dialog.dismiss();
        });

        dialog.findViewById(R.id.btnDialogNo).setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.findViewById(R.id.btnDialogClose).setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.setOnCancelListener(dialogInterface -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    public static void showCongratulationsDialog(final Activity activity, final Runnable okRunnable) {
        final Dialog dialog = new Dialog(activity);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.window);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.dialog_congratulations);
        TextView textView = dialog.findViewById(R.id.tvDialogText);
        textView.setTypeface(TypefaceManager.createFromAsset(activity.getAssets(), "fonts/dialog_font.otf"));

        dialog.findViewById(R.id.btnDialogYes).setOnClickListener(v -> {
            okRunnable.run();
            dialog.dismiss();
        });

        dialog.findViewById(R.id.btnDialogNo).setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.findViewById(R.id.btnDialogClose).setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.setOnCancelListener(dialogInterface -> {
            dialog.dismiss();
        });

        // A non-PuzzleActivity makes the cast throw, which is caught, so the dialog is not shown;
        // isActive is a static check on the class rather than on this instance.
        try{
            PuzzleActivity puzzleActivity = (PuzzleActivity)activity;
            if(PuzzleActivity.isActive()) {
                dialog.show();
            }
        }catch(Exception e){
            //nothing
        }
    }
}
