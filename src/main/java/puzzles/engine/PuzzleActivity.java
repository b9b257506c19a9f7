/*
 * Runs one jigsaw puzzle screen: it reads the puzzle's parameters from the launching Intent, wires
 * the toolbar buttons, and plays an opening animation that slides each piece from its grid cell to
 * a random point on a screen edge. A LoadTask started from onResume loads the puzzle into
 * PuzzleView off the main thread. checkPuzzleReady is called by that task and by each piece
 * animation. Once loading has finished, it gives the edge points to PuzzleView and hides the
 * animated ImageViews. When PuzzleView reports the puzzle complete, the screen shows the finished
 * picture and a congratulation fade, and enables Save and Share. Those buttons render the board to
 * a JPEG and publish or share it.
 */
package puzzles.engine;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.android.billingclient.api.ProductDetails;
import com.syneno.games.puzzles.girls.MyApplication;
import com.syneno.games.puzzles.girls.R;
import com.unity3d.ads.UnityAds;
import com.zentenia.util.AssetsUtils;
import com.zentenia.util.Dialogs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import puzzles.engine.utils.PermissionUtils;
import puzzles.engine.utils.RateUs;
import puzzles.engine.utils.Settings;
import puzzles.engine.utils.Utils;

/**
 * Implements PuzzleView.OnPuzzleReady so that PuzzleView can call puzzleReady when the picture is
 * complete; rewarded-ad results arrive through finishUnityAds from the UnityAdsActivity base.
 */
public class PuzzleActivity extends UnityAdsActivity implements PuzzleView.OnPuzzleReady {
	/**
	 * The board that owns the real puzzle state. The ImageViews in pieces exist only for the
	 * opening animation.
	 */
	protected PuzzleView puzzleView;
	private View btnBack;
	private View btnMix;
	private View btnHint;
	private View btnHintPiece;
	private View btnSave;
	private View btnShare;
	private View btnRemoveAds;
	private View hintPieceContainer;
	private View adHint;
	private View progressBar;
	
	/**
	 * Used to build the finished-picture asset path and passed to the restart Intent,
	 * PuzzleView.loadImages and PuzzleView.clearAllParams.
	 */
	private int puzzleNumber = 1;
	/**
	 * Passed through unchanged to PuzzleView.loadImages and to the restart Intent, together with
	 * templateOffsets.
	 */
	private int variantNumber = -1;
	private String templateOffsets = null;
	private String puzzleFilePath = null;
	/**
	 * Grid side length: the board has cardsNumber × cardsNumber pieces. onCreate overwrites this
	 * default with the Intent extra, whose own default is 1.
	 */
	private int cardsNumber = 3;
	
	/**
	 * pieces, points and sides are parallel lists indexed row by row, so piece (row i, column j)
	 * sits at index i * cardsNumber + j.
	 */
	private List<ImageView> pieces = new ArrayList<ImageView>();
	private List<PointF> points = new ArrayList<PointF>();
	private List<Integer> sides = new ArrayList<Integer>();
	
	/**
	 * Set only by LoadTask.onPostExecute. checkPuzzleReady does nothing until it is true.
	 */
	private boolean loadEnded = false;
	/**
	 * Guards against starting a second LoadTask from onResume while one is still running. It is
	 * set in the LoadTask constructor and cleared when the task finishes.
	 */
	private boolean loadStarted = false;
	/**
	 * Read and then reset to true by onBackPressed, so clearing it skips the exit dialog for a
	 * single back press only.
	 */
	protected boolean isNeedDialogOnBackPressed = true;
	
	/**
	 * Makes puzzleReady act only once per activity instance.
	 */
	protected boolean ready = false;
	/**
	 * Static, so it reflects whichever PuzzleActivity was resumed or paused last. It is true
	 * between onResume and onPause.
	 */
	private static boolean active = false;
	
	/**
	 * Passed to PuzzleView.unloadImages in onPause. It is cleared before a restart or a
	 * dialog-free back press, so state that was just cleared is not written again.
	 */
	private boolean isNeedSavePuzzles = true;
	
	public static boolean isActive() {
		return active;
	}

	public static void setActive(boolean active) {
		PuzzleActivity.active = active;
	}

	/**
	 * Reads the Intent extras and binds the buttons. It then collects the piece ImageViews,
	 * assigns each piece a random screen edge and a point on it, and starts one TranslateAnimation
	 * per piece. The actual puzzle load does not start here; onResume starts it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_puzzle);
		
		Intent intent = getIntent();
		// A missing extra gives -1 for variantNumber, 1 for puzzleNumber and 1 for cardsNumber.
		// templateOffsets and puzzleFilePath become null.
		variantNumber = intent.getIntExtra("variantNumber", -1);
		templateOffsets = intent.getStringExtra("templateOffsets");
		puzzleNumber = intent.getIntExtra("puzzleNumber", 1);
		puzzleFilePath = intent.getStringExtra("puzzleFilePath");
		cardsNumber = intent.getIntExtra("cardsNumber", 1);
		btnBack = findViewById(R.id.btnBack);
		btnMix = findViewById(R.id.btnMix);
		btnHint = findViewById(R.id.btnHint);
		btnHintPiece = findViewById(R.id.btnHintPiece);
		hintPieceContainer = findViewById(R.id.hintPieceContainer);
		adHint = findViewById(R.id.adHint);
		btnSave = findViewById(R.id.btnSave);
		btnShare = findViewById(R.id.btnShare);
		btnRemoveAds = findViewById(R.id.btnRemoveAds);
		
		// If ads are already hidden, the button only hides itself. Otherwise a purchase starts
		// only when the application's in-app product list has been loaded and is not empty.
		btnRemoveAds.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAdsHidden(PuzzleActivity.this)) {
					btnRemoveAds.setVisibility(View.GONE);
				} else {
					List<ProductDetails> productDetailsInAppList = ((MyApplication)getApplication()).productDetailsInAppList;
					if (productDetailsInAppList != null && productDetailsInAppList.size() > 0) {
						((MyApplication)getApplication()).buyInApp(PuzzleActivity.this);
					}
				}
			}
		});
		
		if (isAdsHidden(this)) {
			btnRemoveAds.setVisibility(View.GONE);
		}
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets this preference before going back. onKeyDown does the same for the hardware
				// back key.
				Settings.setBoolean(PuzzleActivity.this, "show_interstitial_on_back", true);
				onBackPressed();
			}
		});
		
		btnMix.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After confirmation, the puzzle restarts as a fresh GamePuzzleActivity with the
				// same number, variant, offsets and size. puzzleFilePath is not forwarded.
				Dialogs.showRestartDialog(PuzzleActivity.this, new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(PuzzleActivity.this, GamePuzzleActivity.class);
						intent.putExtra("puzzleNumber", puzzleNumber);
						intent.putExtra("variantNumber", variantNumber);
						intent.putExtra("templateOffsets", templateOffsets);
						intent.putExtra("cardsNumber", cardsNumber);
						// Clears the stored progress first and turns off saving, so the onPause
						// triggered by finish does not write the old layout back.
						PuzzleView.clearAllParams(PuzzleActivity.this, puzzleNumber, cardsNumber);
						isNeedSavePuzzles = false;
						startActivity(intent);
						finish();
					}
				});
			}
		});
		
		btnHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If the gray background image is enabled, pressing the button toggles it off
				// directly. Otherwise the rewarded-ad dialog opens with placement "hint", and
				// finishUnityAds toggles it after a completed ad.
				if (puzzleView.isGrayImageEnabled()) {
					puzzleView.toggleBgGrayImageEnabled();
				} else {
					RateUs.showWatchToUnlockHintDialog(PuzzleActivity.this, "hint", R.drawable.clue_1);
				}
			}
		});
		
		btnHintPiece.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While adHint is not visible, a press reveals a piece at once. Every press then
				// makes adHint visible, so all later presses go through the "hint_piece" ad
				// dialog.
				if (adHint.getVisibility() == View.VISIBLE) {
					RateUs.showWatchToUnlockHintDialog(PuzzleActivity.this, "hint_piece", R.drawable.clue_2);
				} else {
					puzzleView.hintPuzzlePiece();
				}
				adHint.setVisibility(View.VISIBLE);
			}
		});
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save and Share use separate request codes, so onRequestPermissionsResult can
				// start the matching SaveTask after the permission prompt.
				PermissionUtils.askPermission(PuzzleActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_BUTTON_SAVE, new Runnable() {
					
					@Override
					public void run() {
						try {
							new SaveTask(false).execute();
						} catch (Throwable t) {
						}
					}
				});
			}
		});
		
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PermissionUtils.askPermission(PuzzleActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_BUTTON_SHARE, new Runnable() {
					
					@Override
					public void run() {
						try {
							new SaveTask(true).execute();
						} catch (Throwable t) {
						}
					}
				});
			}
		});
		
		// The first four views are always added. Each threshold block below grows the list to the
		// next square: 4, 9, 16, 25, 36, 64, 81 or 100 views. The loops further down read
		// cardsNumber × cardsNumber entries from it.
		pieces.add(findViewById(R.id.piece1));
		pieces.add(findViewById(R.id.piece2));
		pieces.add(findViewById(R.id.piece3));
		pieces.add(findViewById(R.id.piece4));
		
		if (cardsNumber > 2) {
			pieces.add(findViewById(R.id.piece5));
			pieces.add(findViewById(R.id.piece6));
			pieces.add(findViewById(R.id.piece7));
			pieces.add(findViewById(R.id.piece8));
			pieces.add(findViewById(R.id.piece9));
		}
	
		if (cardsNumber > 3) {
			pieces.add(findViewById(R.id.piece10));
			pieces.add(findViewById(R.id.piece11));
			pieces.add(findViewById(R.id.piece12));
			pieces.add(findViewById(R.id.piece13));
			pieces.add(findViewById(R.id.piece14));
			pieces.add(findViewById(R.id.piece15));
			pieces.add(findViewById(R.id.piece16));			
		}

		if (cardsNumber > 4) {
			pieces.add(findViewById(R.id.piece17));
			pieces.add(findViewById(R.id.piece18));
			pieces.add(findViewById(R.id.piece19));
			pieces.add(findViewById(R.id.piece20));
			pieces.add(findViewById(R.id.piece21));
			pieces.add(findViewById(R.id.piece22));
			pieces.add(findViewById(R.id.piece23));
			pieces.add(findViewById(R.id.piece24));
			pieces.add(findViewById(R.id.piece25));
		}
		
		
		if (cardsNumber > 5) {
			pieces.add(findViewById(R.id.piece26));
			pieces.add(findViewById(R.id.piece27));
			pieces.add(findViewById(R.id.piece28));
			pieces.add(findViewById(R.id.piece29));
			pieces.add(findViewById(R.id.piece30));
			pieces.add(findViewById(R.id.piece31));
			pieces.add(findViewById(R.id.piece32));
			pieces.add(findViewById(R.id.piece33));
			pieces.add(findViewById(R.id.piece34));
			pieces.add(findViewById(R.id.piece35));
			pieces.add(findViewById(R.id.piece36));
		}
		
		if (cardsNumber > 7) {
			pieces.add(findViewById(R.id.piece37));
			pieces.add(findViewById(R.id.piece38));
			pieces.add(findViewById(R.id.piece39));
			pieces.add(findViewById(R.id.piece40));
			pieces.add(findViewById(R.id.piece41));
			pieces.add(findViewById(R.id.piece42));
			pieces.add(findViewById(R.id.piece43));
			pieces.add(findViewById(R.id.piece44));
			pieces.add(findViewById(R.id.piece45));
			pieces.add(findViewById(R.id.piece46));
			pieces.add(findViewById(R.id.piece47));
			pieces.add(findViewById(R.id.piece48));
			pieces.add(findViewById(R.id.piece49));
			pieces.add(findViewById(R.id.piece50));
			pieces.add(findViewById(R.id.piece51));
			pieces.add(findViewById(R.id.piece52));
			pieces.add(findViewById(R.id.piece53));
			pieces.add(findViewById(R.id.piece54));
			pieces.add(findViewById(R.id.piece55));
			pieces.add(findViewById(R.id.piece56));
			pieces.add(findViewById(R.id.piece57));
			pieces.add(findViewById(R.id.piece58));
			pieces.add(findViewById(R.id.piece59));
			pieces.add(findViewById(R.id.piece60));
			pieces.add(findViewById(R.id.piece61));
			pieces.add(findViewById(R.id.piece62));
			pieces.add(findViewById(R.id.piece63));
			pieces.add(findViewById(R.id.piece64));
		}
		
		if (cardsNumber > 8) {
			pieces.add(findViewById(R.id.piece65));
			pieces.add(findViewById(R.id.piece66));
			pieces.add(findViewById(R.id.piece67));
			pieces.add(findViewById(R.id.piece68));
			pieces.add(findViewById(R.id.piece69));
			pieces.add(findViewById(R.id.piece70));
			pieces.add(findViewById(R.id.piece71));
			pieces.add(findViewById(R.id.piece72));
			pieces.add(findViewById(R.id.piece73));
			pieces.add(findViewById(R.id.piece74));
			pieces.add(findViewById(R.id.piece75));
			pieces.add(findViewById(R.id.piece76));
			pieces.add(findViewById(R.id.piece77));
			pieces.add(findViewById(R.id.piece78));
			pieces.add(findViewById(R.id.piece79));
			pieces.add(findViewById(R.id.piece80));
			pieces.add(findViewById(R.id.piece81));
		}
		
		if (cardsNumber > 9) {
			pieces.add(findViewById(R.id.piece82));
			pieces.add(findViewById(R.id.piece83));
			pieces.add(findViewById(R.id.piece84));
			pieces.add(findViewById(R.id.piece85));
			pieces.add(findViewById(R.id.piece86));
			pieces.add(findViewById(R.id.piece87));
			pieces.add(findViewById(R.id.piece88));
			pieces.add(findViewById(R.id.piece89));
			pieces.add(findViewById(R.id.piece90));
			pieces.add(findViewById(R.id.piece91));
			pieces.add(findViewById(R.id.piece92));
			pieces.add(findViewById(R.id.piece93));
			pieces.add(findViewById(R.id.piece94));
			pieces.add(findViewById(R.id.piece95));
			pieces.add(findViewById(R.id.piece96));
			pieces.add(findViewById(R.id.piece97));
			pieces.add(findViewById(R.id.piece98));
			pieces.add(findViewById(R.id.piece99));
			pieces.add(findViewById(R.id.piece100));
		}
		
		puzzleView = findViewById(R.id.puzzleView);
		// Registers this activity so that PuzzleView can call puzzleReady.
		puzzleView.setOnPuzzleReady(this);
		
		// The gray image is read from the app's external files directory and handed to PuzzleView
		// for the "hint" background toggle.
		Bitmap bitmap = BitmapFactory.decodeFile(getExternalFilesDir(null).toString() + "/gray.png");
		puzzleView.setBgGrayImage(bitmap);
		
		progressBar = findViewById(R.id.progressBar);
		
		int count = 0;
		boolean bError = true;
		Random random = new Random();
		int topCount = 0;
		int leftCount = 0;
		int rightCount = 0;
		int bottomCount = 0;
		// Piece size as a fraction of the board side. For cardsNumber 4 this is 0.43, so each view
		// is larger than its cell (0.25 of the side). This leaves room for the tabs of a jigsaw
		// piece.
		float w = 0.43f / cardsNumber * 4;
		float border = getResources().getDimension(R.dimen.border_offset);
		// The board is a square whose side equals the screen height minus a border above and
		// below. left is the x-offset that centers this square horizontally.
		float h = getResources().getDisplayMetrics().heightPixels - border * 2;
		float left = (getResources().getDisplayMetrics().widthPixels - h) / 2;
		// Piece view side in pixels. For example, h = 1000 and cardsNumber 4 give size 430, and
		// inc is then about 90 px.
		float size = w * h;
		float inc = 0.20930232f * size;
		// dw, dh and dhh express inc as fractions of the screen width or height, because the
		// animations below use RELATIVE_TO_PARENT units. dh also subtracts the top border.
		float dw = (inc / getResources().getDisplayMetrics().widthPixels);
		float dh = ((inc - border) / getResources().getDisplayMetrics().heightPixels);
		float dhh = (inc / getResources().getDisplayMetrics().heightPixels);
		// A single LayoutParams instance is shared by every piece, so all pieces get the same size
		// × size box.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)size, (int)size);
		
		// Piece k of the grid gets the file puzzle_1_(k+1).png from the external files directory,
		// for k from 0 to cardsNumber² − 1.
		for (int i = 0; i < cardsNumber * cardsNumber; i++) {
			pieces.get(i).setImageBitmap(BitmapFactory.decodeFile(
					getExternalFilesDir(null).toString() +
					"/puzzle_" + "1" + "_" + (i + 1) + ".png"));
		}		
		
		// Pick a random border side (1..4) for every piece, with a per-side limit
		for (int i = 0; i < cardsNumber; i++) {
			for (int j = 0; j < cardsNumber; j++) {
				// Draws sides until one has room. Side values are 1 top, 2 left, 3 right and 4
				// bottom, which matches how the positions are computed below.
				bError = true;
				while (bError) {
					int side = random.nextInt(4) + 1;
					boolean topFree;
					boolean leftFree;
					boolean rightFree;
					boolean bottomFree;
					
					// The per-side cap keeps the slots sufficient for every piece. With 2, only
					// left and right are allowed, at 2 each, giving exactly 4 slots for 4 pieces.
					// With 3, the cap is 3 per side, giving 12 slots for 9 pieces. Larger grids
					// allow 35 per side, giving 140 slots, enough for up to 100 pieces.
					int limit = 35;
					if (cardsNumber == 3) limit = 3;
					else if (cardsNumber == 2) limit = 2;
					
					topFree = (side == 1 && topCount < limit) ? true : false;
					leftFree = (side == 2 && leftCount < limit) ? true : false;
					rightFree = (side == 3 && rightCount < limit) ? true : false;
					bottomFree = (side == 4 && bottomCount < limit) ? true : false;
					
					if (cardsNumber == 2) {
						topFree = false;
						bottomFree = false;
					}
					
					// Each of the four flags can be true only for the drawn side, so this test
					// checks whether the drawn side still has room. If it does, the side is
					// recorded and its counter incremented; if not, the loop draws again.
					if ((topFree || leftFree || rightFree || bottomFree)) {
						sides.add(side);
						bError = false;
						if (side == 1) {
							topCount++;
						}
						if (side == 2) {
							leftCount++;
						}
						if (side == 3) {
							rightCount++;
						}
						if (side == 4) {
							bottomCount++;
						}
					}
				}
			}
		}
		
		// Edge coordinates as fractions of the parent. bottom places a piece so that its lower
		// edge touches the screen bottom. right does the same against the right edge, allowing dw.
		// top is derived from dhh.
		float bottom = 1 - (size / (getResources().getDisplayMetrics().heightPixels * 1.0f));
		float right = 1 - ((size - dw) / (getResources().getDisplayMetrics().widthPixels * 1.0f));
		float top = -dhh / (getResources().getDisplayMetrics().heightPixels * 1.0f);
		
		float w1 = getResources().getDisplayMetrics().widthPixels * 1.0f;
		float h1 = getResources().getDisplayMetrics().heightPixels * 1.0f;
		
		// The button-area offsets are converted to fractions of the screen width or height. The
		// random points on each edge then stay clear of the button strips at both ends of that
		// edge.
		float t = getResources().getDimensionPixelSize(R.dimen.top_border_left_offset_for_buttons) / w1;
		float t1 = getResources().getDimensionPixelSize(R.dimen.top_border_right_offset_for_buttons) / w1;
		
		float l = getResources().getDimensionPixelSize(R.dimen.left_border_top_offset_for_buttons) / h1;
		float l1 = getResources().getDimensionPixelSize(R.dimen.left_border_bottom_offset_for_buttons) / h1;
		
		float b1 = getResources().getDimensionPixelSize(R.dimen.bottom_border_right_offset_for_buttons) / w1;
		
		float r = getResources().getDimensionPixelSize(R.dimen.right_border_top_offset_for_buttons) / h1;
		float r1 = getResources().getDimensionPixelSize(R.dimen.right_border_bottom_offset_for_buttons) / h1;
		
		// count walks the same row-major order used when the sides were drawn, so sides.get(count)
		// belongs to piece (i, j).
		count = 0;
		for (int i = 0; i < cardsNumber; i++) {
			for (int j = 0; j < cardsNumber; j++) {
				// Top and bottom points get a random x and a fixed y. Left and right points get a
				// fixed x and a random y. Each random range is shortened by the button offsets at
				// its ends.
				if (sides.get(count) == 1) {
					float x = random.nextFloat() * (right - t1 - t) + t;
					float y = top;					
					points.add(new PointF(x, y));
				} else if (sides.get(count) == 2) {
					float x = t;
					float y = random.nextFloat() * (bottom - l1 - (top + l)) + top + l;
					points.add(new PointF(x, y));
				} else if (sides.get(count) == 3) {
					float x = right;
					float y = random.nextFloat() * (bottom - r1 - (top + r)) + top + r;
					points.add(new PointF(x, y));
				} else {
					float x = random.nextFloat() * (right - b1 - t) + t;
					float y = bottom;
					points.add(new PointF(x, y));
				}
				
				// The animation starts at the piece's cell: board left minus dw plus j cell
				// widths, and −dh plus i cell heights, all in parent fractions. It ends at the
				// edge point chosen above.
				TranslateAnimation ta = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT,
						(left / (getResources().getDisplayMetrics().widthPixels * 1.0f) - dw) + 
							j * (1.0f / cardsNumber * h) / (getResources().getDisplayMetrics().widthPixels * 1.0f),
						TranslateAnimation.RELATIVE_TO_PARENT, points.get(count).x,
						TranslateAnimation.RELATIVE_TO_PARENT, (-dh) +
							i * (1.0f / cardsNumber * h) / (getResources().getDisplayMetrics().heightPixels * 1.0f),
						TranslateAnimation.RELATIVE_TO_PARENT, points.get(count).y);
				// Every piece waits 1.5 s and then moves for 1.5 s, so all pieces travel together.
				ta.setDuration(1500);
				ta.setStartOffset(1500);
				// With fill-after off, the view snaps back when the animation ends.
				// checkPuzzleReady hides the ImageViews and PuzzleView draws the pieces at the
				// same points.
				ta.setFillAfter(false);
				// A per-iteration final copy of count, because the listener runs later, after
				// count has moved on.
				final int element = count;				
				ta.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
						// The pieces become visible only once their delayed start begins. They use
						// a hardware layer for the move, and checkPuzzleReady releases it.
						pieces.get(element).setVisibility(View.VISIBLE);
						pieces.get(element).setLayerType(View.LAYER_TYPE_HARDWARE, null);
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {						
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// Each finished animation retries the handoff. This covers the case where
						// loading completed before the animations did.
						checkPuzzleReady();
					}
				});
				pieces.get(count).startAnimation(ta);
				// Uses count and then advances it to the next piece.
				pieces.get(count++).setLayoutParams(layoutParams);
			}
		}
		
		// loadEnded is still false here, since the load starts only in onResume, so this call has
		// no effect in the normal flow.
		checkPuzzleReady();
	}
	
	/**
	 * Marks the screen active and keeps the remove-ads button in step with purchase updates. It
	 * also starts a new LoadTask unless one is already running. Because onPause unloads the
	 * images, each resume loads them again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("AAA", "onResume PuzzleActivity");
		setActive(true);
        MyApplication app = ((MyApplication)getApplication());
        // The callback may run after onCreate has finished, so it checks btnRemoveAds for null and
        // recomputes visibility from the current purchase state.
        app.setOnPurchaseUpdated(new MyApplication.OnPurchaseUpdated() {
			@Override
			public void update() {
				if (btnRemoveAds != null) {
					if (isAdsHidden(PuzzleActivity.this)) {
						btnRemoveAds.setVisibility(View.GONE);
					} else {
						btnRemoveAds.setVisibility(View.VISIBLE);
					}
				}
			}
		});
        app.runOnResume();
        
        // Posting to puzzleView delays the load until the view has been through a layout pass.
        puzzleView.post(new Runnable() {
			@Override
			public void run() {
				if (!loadStarted) {
					task = new LoadTask(PuzzleActivity.this);
					task.execute();
				}
			}
		});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Unloads the board images. PuzzleView keeps its state only when isNeedSavePuzzles is still
	 * true.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("AAA", "onPause PuzzleActivity");
		setActive(false);
		puzzleView.unloadImages(isNeedSavePuzzles);
	}
	
	/**
	 * Records the preference for a hardware back press and then lets the normal key handling,
	 * including onBackPressed, continue.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Settings.setBoolean(this, "show_interstitial_on_back", true);
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Does nothing until the load has finished. After that, each call gives the edge points to
	 * PuzzleView, marks it loaded, and hides every animation ImageView, releasing its layer.
	 * Repeated calls from later animation ends repeat the same assignments.
	 */
	public void checkPuzzleReady() {
		if (loadEnded) {
					puzzleView.setPositions(points);
					puzzleView.setLoaded(true);
					for (int i = 0; i < pieces.size(); i++) {
						pieces.get(i).setLayerType(View.LAYER_TYPE_NONE, null);
						pieces.get(i).setVisibility(View.GONE);
					}
		}
	}
	
	/**
	 * Permission request codes for the two export buttons, checked in onRequestPermissionsResult.
	 */
	public static final int REQUEST_BUTTON_SHARE = 100;
	public static final int REQUEST_BUTTON_SAVE = 101;	
	
	/**
	 * Holds the most recent LoadTask started by onResume.
	 */
	private LoadTask task = null;
	
	/**
	 * Reveals Save and Share, then fades the congratulation image and its shadow in from 10% to
	 * full opacity over 800 ms. When the fade-in ends, they fade out over 800 ms after a 1.5 s
	 * hold.
	 */
	public void showCustomToast() {
		final View ivCongratulations = findViewById(R.id.ivCongratulations);
		final View ivShadow = findViewById(R.id.ivShadow);
		
		btnSave.setVisibility(View.VISIBLE);    
		btnShare.setVisibility(View.VISIBLE);
		
		AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
		
		final AlphaAnimation animation2 = new AlphaAnimation(1.0f, 0.0f);
		
		animation.setDuration(800);
		animation.setFillAfter(true);		
		
		animation2.setDuration(800);
		animation2.setFillAfter(true);
		// The fade-in has no start offset, so this evaluates to 1500 ms.
		animation2.setStartOffset(animation.getStartOffset() + 1500);
		
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// One animation object is shared by both views, so they fade in step.
				ivCongratulations.setAnimation(animation2);
				ivShadow.setAnimation(animation2);
			}
		});
		
		ivCongratulations.clearAnimation();
		ivCongratulations.setAnimation(animation);
		ivShadow.clearAnimation();
		ivShadow.setAnimation(animation);
	}
	
	/**
	 * Reads the whole asset into memory through AssetsUtils.copyFileSecurity and then decodes the
	 * bytes into a Bitmap. If opening or copying fails, the stack trace is printed and bais stays
	 * null when it is passed to decodeStream.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String strName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
		AssetManager assetManager = context.getAssets();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayInputStream bais = null;
		try {
			InputStream istr = assetManager.open(strName);
			AssetsUtils.copyFileSecurity(istr, baos);
			
			byte[] bytes = baos.toByteArray();
			bais = new ByteArrayInputStream(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Bitmap bitmap = BitmapFactory.decodeStream(bais, null, options);
		return bitmap;
	}
	
	/**
	 * Called by PuzzleView once the puzzle is complete. On the first call it shows the finished
	 * picture from assets "sd/pictures/<puzzleNumber>.png", hides both hint buttons and plays the
	 * congratulation fade.
	 */
	@Override
	public void puzzleReady() {
		if (!ready) {
			ready = true;
			Bitmap bitmap = getBitmapFromAsset(this, "sd/pictures/" + puzzleNumber + ".png");
			puzzleView.setBgFinishedImage(bitmap);
			btnHint.setVisibility(View.GONE);
			btnHintPiece.setVisibility(View.GONE);
			showCustomToast();
		}
	}
	
	/**
	 * Only completed ads count. A completed "hint" ad toggles the gray background and a completed
	 * "hint_piece" ad reveals a piece, each after a 1 s delay. Any other placement or state is
	 * ignored.
	 */
	@Override
	protected void finishUnityAds(String placementId, UnityAds.UnityAdsShowCompletionState state) {
		if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
			if (placementId.equals("hint")) {
				puzzleView.postDelayed(new Runnable() {
					@Override
					public void run() {
						puzzleView.toggleBgGrayImageEnabled();		
					}
				}, 1000);
			}
			if (placementId.equals("hint_piece")) {
				puzzleView.postDelayed(new Runnable() {
					@Override
					public void run() {
						puzzleView.hintPuzzlePiece();
					}
				}, 1000);
			}
		}
	}
	
    /**
     * Renders the board to a JPEG at outputPath on a background thread. On the main thread it then
     * publishes the file to the media store and, for Share, opens the system share sheet.
     */
    public class SaveTask extends AsyncTask<Void, Integer, Void>
    {
    	/**
    	 * The field initializer runs when the task is constructed, so the target file name is
    	 * fixed before execute is called.
    	 */
    	String outputPath = Utils.getFullFileName(getApplicationContext(), 
    		getApplicationContext().getString(R.string.photoFolder), "jpg");
    	boolean needShare = false;
    	/**
    	 * Set only after the JPEG has been written and the stream closed, so onPostExecute can
    	 * tell whether there is a file.
    	 */
    	boolean saved = false;
    	private Uri newImageUri;
    	
    	public SaveTask(boolean needShare) {
			super();
			this.needShare = needShare;
		}

		@Override
        protected Void doInBackground(Void... params)
        {
			try {				
				// Uses a Bitmap produced by PuzzleView.saveDraw, compresses it as JPEG at quality
				// 90, and recycles it once written.
				Bitmap bitmap = puzzleView.saveDraw();
				
				Utils.getFolderPath(getApplicationContext(), 
					getApplicationContext().getString(R.string.photoFolder));
				
				OutputStream out = new FileOutputStream(outputPath);
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
	            out.flush();
	            out.close();
	            saved = true;
	            
				if(bitmap != null && !bitmap.isRecycled()){
					bitmap.recycle();
					bitmap = null;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
        }
		
		/**
		 * Sends an ACTION_SEND Intent for the given content URI with read permission granted. A
		 * null URI does nothing.
		 */
		private void share(Uri imageUri) {	
			if (imageUri != null) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shareIntent.setType("image/jpg");
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);		
				shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
				PuzzleActivity.this.startActivity(shareIntent);
			}
		}
		
		/**
		 * Builds a content URI for the file through FileProvider, with authority package name +
		 * ".genericfileprovider", and shares it as image/jpeg.
		 */
		private void share(String fileLocation) {	
	        Intent shareIntent = new Intent(Intent.ACTION_SEND);	 
	        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        shareIntent.setType("image/jpeg");	 
	        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	 
	        Uri screenshotUri = FileProvider.getUriForFile(PuzzleActivity. this,
	          getApplicationContext().getPackageName()+".genericfileprovider",
	          new File(fileLocation));
	 
	        shareIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
	        startActivity(shareIntent);
	    }		
		
        @Override
        protected void onPostExecute(Void param)
        {
        	// Nothing is copied, shared or reported as saved when the file was not written.
        	if (!saved) {
        		return;
        	}
        	// From Android 10 the file is copied into the MediaStore and the returned URI is
        	// broadcast for scanning. On older versions the file URI itself is broadcast.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        		try {
					newImageUri = copyBitmap(PuzzleActivity.this, outputPath);
					Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newImageUri);
					sendBroadcast(scanFileIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
        	} else {
                Uri uri = Uri.fromFile(new File(outputPath));
                Intent broadcastIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                sendBroadcast(broadcastIntent);
        	}
        	// newImageUri is assigned only in the Android 10+ branch, so Share opens a chooser
        	// only when that copy succeeded.
        	if (newImageUri != null) {
        		if (needShare) {
        			share(newImageUri);
        		}
        	}
        	// The toast appears whenever the JPEG was written, even if the MediaStore copy failed.
        	Toast.makeText(PuzzleActivity.this, "Saved", Toast.LENGTH_SHORT).show();
        }

		@Override
        protected void onPreExecute()
        {    
        }
		
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
    }
    
	/**
	 * Runs PuzzleView.loadImages on a background thread, then marks the load finished on the main
	 * thread and attempts the piece handoff.
	 */
	public class LoadTask extends AsyncTask<Void, Void, Void>
    {
		private Context context = null;
		
		public LoadTask(Context context) {
			this.context = context;
			// Set in the constructor, which onResume calls on the main thread, so the guard is in
			// place before execute starts the work.
			loadStarted = true;
		}

		@Override
        protected Void doInBackground(Void... params)
        {
			// Passes every launch parameter to PuzzleView; puzzleFilePath and templateOffsets may
			// be null when absent from the Intent.
			puzzleView.loadImages(context, puzzleNumber, variantNumber, templateOffsets, puzzleFilePath, cardsNumber);			
			return null;
        }
		
        @Override
        protected void onPostExecute(Void param)
        {
        	// Redraws with the loaded images. Clearing loadStarted lets a later onResume start a
        	// fresh load after onPause has unloaded the images.
        	puzzleView.invalidate();
        	loadEnded = true;
        	loadStarted = false;
        	checkPuzzleReady();
        }

		@Override
        protected void onPreExecute()
        {    
        }
		
		@Override
		protected void onCancelled() {
		}
    }
	
	/**
	 * Forwards the permission result twice. Its first argument is true only for the request code
	 * of its own button, so each call is paired with the SaveTask (plain save or share) of the
	 * matching button.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		PermissionUtils.onRequestPermissionsResult(requestCode == REQUEST_BUTTON_SAVE, grantResults, new Runnable() {
			@Override
			public void run() {
				try {
					new SaveTask(false).execute();
				} catch (Throwable t) {
				}
			}
		}, null);
		PermissionUtils.onRequestPermissionsResult(requestCode == REQUEST_BUTTON_SHARE, grantResults, new Runnable() {
			@Override
			public void run() {
				try {
					new SaveTask(true).execute();
				} catch (Throwable t) {
				}
			}
		}, null);
	}

    /**
     * Creates a MediaStore image record under DCIM/<photoFolder> and copies the file's bytes into
     * it, returning the record's URI. For "/a/b/x.jpg" the extension is "jpg", and the display
     * name is a date-based name with ".jpg" appended.
     */
    private Uri copyBitmap(Context context, String bitmapPath) throws IOException
    {
        OutputStream fos = null;
        Uri imageUri = null;
        try {
            String collection = Environment.DIRECTORY_DCIM + File.separator + context.getString(R.string.photoFolder);
            // If the path has no dot, lastIndexOf returns -1 and the whole path becomes the
            // extension.
            String extensionName = bitmapPath.substring(bitmapPath.lastIndexOf(".") + 1);
            String fileName = Utils.getDateFileName() + "." + extensionName;
            ContentValues insertImage = new ContentValues();
            insertImage.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            insertImage.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            insertImage.put(MediaStore.MediaColumns.RELATIVE_PATH, collection);

            ContentResolver resolver = context.getContentResolver();
            // Inserting the row first gives a URI to write to. A null result or a null stream
            // becomes an IOException so that the cleanup below runs.
            imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insertImage);
            if (imageUri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }
            fos = resolver.openOutputStream(imageUri);
            if (fos == null) {
                throw new IOException("Failed to get output stream.");
            }

            Utils.copy(new File(bitmapPath), fos);
        } catch (IOException e)
        {
            // Removes the half-created record so a failed copy leaves no empty entry, then
            // rethrows to the caller. The finally block closes the stream on both paths.
            if (imageUri != null)
            {
            	context.getContentResolver().delete(imageUri, null, null);
            }
            throw e;
        } finally
        {
            if (fos != null) {
                fos.close();
            }
        }
        return imageUri;
    }

    /**
     * With the dialog enabled, the activity leaves only after the user confirms and the saved
     * state is kept. Without it, the activity leaves at once, clears PuzzleView's parameters and
     * turns off saving, so onPause stores nothing.
     */
    @Override
    public void onBackPressed() {
		if (isNeedDialogOnBackPressed) {
			Dialogs.showExitDialog(PuzzleActivity.this, new Runnable() {
				@Override
				public void run() {
					PuzzleActivity.super.onBackPressed();
				}
			});
		} else {
			isNeedSavePuzzles = false;
			puzzleView.clearParams();
			super.onBackPressed();
		}
		// Resets after every call, so a subclass that clears the flag suppresses the dialog for
		// only one back press.
		isNeedDialogOnBackPressed = true;
	}
}
