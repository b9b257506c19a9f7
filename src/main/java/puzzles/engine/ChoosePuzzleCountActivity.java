/*
 * Lets the player choose a grid size for a picture, slices that picture into pieces through
 * ImageProcessing, starts GamePuzzleActivity with the result and then finishes itself. The picture
 * number and optional path arrive as intent extras in onCreate and are kept in fields that every
 * button listener reads. A persisted "show_interstitial_on_back" flag, set by the back button,
 * makes onResume show an interstitial once and clear it. An ad-completion callback can also start
 * the 9x9 or 10x10 grid, and the started field limits that to one start.
 */
package puzzles.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.syneno.games.puzzles.girls.R;
import com.unity3d.ads.UnityAds;
import com.zentenia.core.ImageProcessing;

import java.io.File;
import java.util.Random;

import puzzles.engine.utils.MarketingHelper;
import puzzles.engine.utils.Settings;

public class ChoosePuzzleCountActivity extends UnityAdsActivity {
	private final static int REQUEST_CODE_PUZZLE = 100;

	private View btnChoosePieces4;
	private View btnChoosePieces9;
	private View btnChoosePieces16;
	private View btnChoosePieces25;
	private View btnChoosePieces36;
	private View btnChoosePieces64;
	private View btnChoosePieces81;
	private View btnChoosePieces100;
	
	private View btnBack;
	
	/**
	 * Static so other classes can read it; it is true between onResume and onPause.
	 */
	public static boolean active;

	/**
	 * Set by the first qualifying ad completion in finishUnityAds, so a repeated callback cannot
	 * slice and launch the puzzle a second time.
	 */
	private boolean started = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_choose_puzzle_count);

		this.btnChoosePieces4 = findViewById(R.id.btnChoosePieces4);
		this.btnChoosePieces9 = findViewById(R.id.btnChoosePieces9);
		this.btnChoosePieces16 = findViewById(R.id.btnChoosePieces16);
		this.btnChoosePieces25 = findViewById(R.id.btnChoosePieces25);
		this.btnChoosePieces36 = findViewById(R.id.btnChoosePieces36);
		this.btnChoosePieces64 = findViewById(R.id.btnChoosePieces64);
		this.btnChoosePieces81 = findViewById(R.id.btnChoosePieces81);
		this.btnChoosePieces100 = findViewById(R.id.btnChoosePieces100);
		this.btnBack = findViewById(R.id.btnBack);
		
		// Falls back to picture 1 when the extra is absent, while puzzleFilePath stays null, which
		// makes startNextActivity use the bundled numbered picture.
		this.puzzleNumber = getIntent().getIntExtra("puzzleNumber", 1);		
		this.puzzleFilePath = getIntent().getStringExtra("puzzleFilePath");				
		
        // Each button passes cells per row, not the piece count: the "4" button passes 2, giving a
        // 2x2 grid, and every label equals the passed value squared (81 gives 9, 100 gives 10).
        btnChoosePieces4.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				startNextActivity(puzzleNumber, puzzleFilePath, 2);
			}
		});
        
        btnChoosePieces9.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				startNextActivity(puzzleNumber, puzzleFilePath, 3);
			}
		});
        
        btnChoosePieces16.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				startNextActivity(puzzleNumber, puzzleFilePath, 4);
			}
		});
        
        btnChoosePieces25.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				startNextActivity(puzzleNumber, puzzleFilePath, 5);
			}
		});
        
        btnChoosePieces36.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {

				startNextActivity(puzzleNumber, puzzleFilePath, 6);
			}
		});
        
        btnChoosePieces64.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				startNextActivity(puzzleNumber, puzzleFilePath, 8);
			}
		});
        
        btnChoosePieces81.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				startNextActivity(puzzleNumber, puzzleFilePath, 9);
			}
		});
        
        btnChoosePieces100.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				startNextActivity(puzzleNumber, puzzleFilePath, 10);
			}
		});
        
        View ivChoosePieces81Dark = findViewById(R.id.ivChoosePieces81Dark);
		View ivChoosePieces81Lock = findViewById(R.id.ivChoosePieces81Lock);
        View ivChoosePieces100Dark = findViewById(R.id.ivChoosePieces100Dark);
		View ivChoosePieces100Lock = findViewById(R.id.ivChoosePieces100Lock);

		// never show locks
		ivChoosePieces81Dark .setVisibility(View.GONE);
		ivChoosePieces81Lock.setVisibility(View.GONE);
		ivChoosePieces100Dark.setVisibility(View.GONE);
		ivChoosePieces100Lock.setVisibility(View.GONE);
        
         this.btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is written persistently before leaving, so an onResume that checks it,
				// as this class's does, shows one interstitial.
				Settings.setBoolean(ChoosePuzzleCountActivity.this, "show_interstitial_on_back", true);
				onBackPressed();
			}
		});     
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);		
	}
	
	private boolean isFullVersion() {
		return getPackageName().contains("full");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		MarketingHelper.reportRetantion(this, null);
	}
	
	public static final String UNLOCK_LEVEL_9x9 = "unlock_level_9x9";
	public static final String UNLOCK_LEVEL_10x10 = "unlock_level_10x10";
	
	public void onResume() {
		active = true;
		
		if (Settings.getBoolean(this, "show_interstitial_on_back", false) == true) {
			// Cleared before the ad is displayed, so a later onResume (for example after the ad
			// closes) does not show it again.
			Settings.setBoolean(this, "show_interstitial_on_back", false);
			
			displayInterstitialAd("video");
		}
		super.onResume();
	}
	
	public void onPause() {
		active = false;
		super.onPause();
	}
	
	public void onStop() {
		super.onStop();
	}
	
	private int puzzleNumber = 1;
	private String puzzleFilePath = null;
		
	
	/**
	 * Resolves the picture, picks a template variant, slices, and launches the game. For
	 * puzzleNumber 7 and cellsPerRow 3 with no explicit path, it uses .../assets/sd/pictures/7.jpg
	 * and the template prefix .../assets/sd/templates/3x3/<1 or 2>/puzzle_3x3_.
	 */
	private void startNextActivity(int puzzleNumber, String puzzleFilePath, int cellsPerRow) {
		String fullFilePath = getExternalFilesDir(null).toString() + "/assets/sd/pictures/" + puzzleNumber + ".jpg";
		// An explicit path overrides the numbered jpg, but the existence check below still applies
		// to it.
		if (puzzleFilePath != null) {
			fullFilePath = puzzleFilePath;
		}
		// fall back to the png picture when the jpg one is missing
		File fullImageFile = new File(fullFilePath);
		// If the chosen file is missing, whether explicit or default, the path switches to the
		// numbered png without checking that one exists.
		if (fullImageFile.exists() == false) {
        	fullFilePath = getExternalFilesDir(null).toString() + "/assets/sd/pictures/" + puzzleNumber + ".png";
        }
		Random rand = new Random();
		// nextInt(2) yields 0 or 1, so the variant folder is 1 or 2, and the same number is passed
		// on as variantNumber.
		int randomVariant = rand.nextInt(2) + 1;
		String puzzleTextureSizePath = cellsPerRow + "x" + cellsPerRow;
		String template = getExternalFilesDir(null).toString() + "/assets/sd/templates/" + puzzleTextureSizePath + "/" + randomVariant + "/puzzle_" + puzzleTextureSizePath + "_";
        String storedPuzzlePath = getExternalFilesDir(null).toString() + "/puzzle_1_";

        String grayTexturePath = getExternalFilesDir(null).toString() + "/gray.png" ;
        // The string returned by the slicing step is not parsed here; it is forwarded unchanged as
        // the "templateOffsets" extra.
        String templateMatrixWithOffsetStr = ImageProcessing.sliceImages(this, fullFilePath, template, storedPuzzlePath, grayTexturePath, cellsPerRow);
		Intent puzzleActivityIntent = new Intent(self(),GamePuzzleActivity.class);
		puzzleActivityIntent.putExtra("puzzleNumber", puzzleNumber);
		puzzleActivityIntent.putExtra("variantNumber", randomVariant);
		puzzleActivityIntent.putExtra("templateOffsets", templateMatrixWithOffsetStr);
		// Forwards the original extra, which can be null, rather than the resolved fullFilePath.
		puzzleActivityIntent.putExtra("puzzleFilePath", puzzleFilePath);
		puzzleActivityIntent.putExtra("cardsNumber", cellsPerRow);
		
		startActivity(puzzleActivityIntent);
				
		// Finishing here removes this screen from the back stack, so leaving the game returns to
		// the screen before it.
		ChoosePuzzleCountActivity.this.finish();
	}
	
	@Override
	protected void finishUnityAds(String placementId, UnityAds.UnityAdsShowCompletionState result) {
		// Only a COMPLETED result on one of the two unlock placements starts a puzzle; other
		// placements and results are ignored.
		if(placementId.equals(UNLOCK_LEVEL_9x9)) {
			if (result.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED) && (started == false)) {
				started = true;
				unlockLevelByPacementId(UNLOCK_LEVEL_9x9);
				Log.d("AAA", "startNextActivity 9x9");
				startNextActivity(puzzleNumber, puzzleFilePath, 9);
			}
		} else if(placementId.equals(UNLOCK_LEVEL_10x10)) {
			if (result.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED) && (started == false)) {
				started = true;
				unlockLevelByPacementId(UNLOCK_LEVEL_10x10);
				Log.d("AAA", "startNextActivity 10x10");			
				startNextActivity(puzzleNumber, puzzleFilePath, 10);
			}
		}
	}	

	public Activity self() {
		return this;
	}
}
