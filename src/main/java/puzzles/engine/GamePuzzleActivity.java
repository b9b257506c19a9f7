/*
 * Shows a puzzle screen with a sprite game drawn over it. The game starts through a GameController
 * on a GameEngine once both the engine and the puzzle are ready. The engine is built in a runnable
 * posted to the game view, and the puzzle signals readiness through puzzleReady; these can arrive
 * in either order, and gameStarted plus the null-engine check make prepareAndStartGame run its
 * setup once, whichever comes last. When the controller reports a stop, the game view hides, a
 * congratulations dialog appears, and leaving sets the interstitial flag. Touches spawn brief
 * touch sprites from a pool of ten, and each sprite returns itself to the pool when the engine
 * removes it.
 */
package puzzles.engine;

import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import balloongame.BalloonsSoundManager;
import balloongame.GameController;

import com.syneno.games.puzzles.girls.R;
import com.zentenia.util.Dialogs;
import com.zentenia.util.opencv.OpenCVLoader;

import java.util.ArrayList;
import java.util.List;

import puzzles.engine.utils.ExceptionHandler;
import puzzles.engine.utils.Settings;

import sage.BodyType;
import sage.GameEngine;
import sage.Sprite;
import sage.StandardGameView;
import sage.sound.SoundManager;

public class GamePuzzleActivity extends PuzzleActivity implements
		View.OnTouchListener {
	private GameEngine mGameEngine;
	private SoundManager mSoundManager;
	private StandardGameView gameView;


	private final static int DUMMY_OBJECT_POOL_SIZE = 10;
	private List<DummyObject> mDummyObjectPool = new ArrayList<GamePuzzleActivity.DummyObject>();


	private boolean gameStarted = false;
	private boolean stopped = false;
	private ImageView btnSound;

	private GameController gameController;

	static {

		OpenCVLoader.initDebug();
		// The native library load is wrapped so that a failure is printed and reported through
		// ExceptionHandler instead of failing the class's static initialisation.
		try {
			System.loadLibrary("processing");
		} 
		catch (Error e ) {
			e.printStackTrace();
			new ExceptionHandler(e, "LoadLibrary");
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		mSoundManager = createSoundManager();
		
		final GamePuzzleActivity self = this;
        
        this.gameView = findViewById(R.id.gameView);  
        // Engine creation is deferred to a runnable posted on the view, so it runs after onCreate
        // returns; if puzzleReady has already set gameStarted, the game starts from here.
        this.gameView.post(new Runnable() {
        	public void run() {
        		mGameEngine = new GameEngine(self, self.gameView, 4);
				mGameEngine.setSoundManager(mSoundManager);
				self.puzzleView.setGameEngine(mGameEngine);
				if (gameStarted) {
					prepareAndStartGame();
				}
        	}
        });

        this.btnSound = findViewById(R.id.btnSound);

		this.btnSound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A single button toggles both music and sound effects, while the icon reflects
				// only the music status.
				self.mSoundManager.toggleMusicStatus();
				self.mSoundManager.toggleSoundStatus();
				self.updateSoundButton();
			}
		});

		updateSoundButton();
	}

	private void updateSoundButton() {
		if (this.mSoundManager.getMusicStatus()) {
			this.btnSound.setImageResource(R.drawable.btn_volume);
		} else {
			this.btnSound.setImageResource(R.drawable.btn_volume_mute);
		}
	}
	
	protected SoundManager createSoundManager() {		
		return new BalloonsSoundManager(getApplicationContext());
	}
		
	protected void onPause() {
		super.onPause();
		mSoundManager.pauseBgMusic();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSoundManager.resumeBgMusic();
	}

	@Override
	public void puzzleReady() {
		super.puzzleReady();

		// gameStarted is set even when the engine does not exist yet, which lets the posted engine
		// setup start the game later.
		if (!this.gameStarted) {
			this.gameStarted = true;
			this.prepareAndStartGame();
		}
	}

	private void prepareAndStartGame() {
		// This returns early when puzzleReady comes before the posted engine setup has run, and
		// that setup starts the game then.
		if (this.mGameEngine == null) {
			return;
		}
		
		try {			
			gameController = new GameController(this.mGameEngine);			
			gameController.addToGameEngine(this.mGameEngine, 2);	
			gameController.setOnStopGame(new GameController.OnStopGame() {
				@Override
				public void onStop() {
					// The stop callback may come off the UI thread, so view changes are moved
					// there, and the stopped flag ensures the teardown and dialog happen only
					// once.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (stopped == false) {
								stopped = true;
								mGameEngine.stopGame();
								gameView.setVisibility(View.GONE);
								
								// After the view is hidden, the congratulations dialog is shown
								// 100 ms later.
								gameView.postDelayed(new Runnable() {
									@Override
									public void run() {
										Dialogs.showCongratulationsDialog(GamePuzzleActivity.this, new Runnable() {
											@Override
											public void run() {
												// Both fields are set before onBackPressed so that
												// the exit triggered from the dialog runs with them
												// already in place.
												isNeedDialogOnBackPressed = false;
												Settings.setBoolean(GamePuzzleActivity.this, "show_interstitial_on_back", true);
												onBackPressed();
											}
										});											
									}
								}, 100);									
							}
						}
					});					
				}
			});

			this.mGameEngine.startGame();
			gameView.setVisibility(View.VISIBLE);
			this.gameView.postInvalidate();
			
			// The pool is filled only after the engine has started, and the touch listener is
			// attached last, so no touch can draw from an empty pool during setup.
			for (int i = 0; i < DUMMY_OBJECT_POOL_SIZE; i++) {
				this.mDummyObjectPool.add(new DummyObject(this.mGameEngine));
			}
			
			findViewById(R.id.gameView).setOnTouchListener(this);			
		} 
		catch (Throwable e) {
			// failures while starting the game are ignored
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mGameEngine != null) {
			this.mGameEngine.stopGame();
		}
	}


	public void resumeGame() {
		mGameEngine.resumeGame();
	}

	public void exitGame() {
		mGameEngine.stopGame();
	}


	public class DummyObject extends Sprite {
		/**
		 * Time since init, which is reset each time the sprite is reused from the pool.
		 */
		private long mTotalMilis;


		public DummyObject(GameEngine g) {
			super(g, R.drawable.touch_visual, BodyType.Circular);
		}

		@Override
		public void startGame(GameEngine g) {

		}

		@Override
		public void onRemovedFromGameEngine() {
			super.onRemovedFromGameEngine();
			mDummyObjectPool.add(this);
		}

		@Override
		public void onUpdate(long elapsedMillis, GameEngine g) {
			mTotalMilis += elapsedMillis;
			// Once more than 200 ms have passed, the sprite is removed; the removal calls
			// onRemovedFromGameEngine, which puts the sprite back in the pool.
			if (mTotalMilis > 200) {
				g.removeGameObject(this);
			}
		}

		public void init(MotionEvent e) {
			mX = e.getX(e.getActionIndex());
			mY = e.getY(e.getActionIndex());

			mTotalMilis = 0;
		}
	}


	@Override
	public synchronized boolean onTouch(View v, MotionEvent e) {
		// Only a first or additional finger going down spawns a sprite; all other actions return
		// false and are not consumed.
		if ((e.getActionMasked() != MotionEvent.ACTION_DOWN)
				&& (e.getActionMasked() != MotionEvent.ACTION_POINTER_DOWN)) {
			return false;
		}
		
		// With all ten sprites on screen the pool is empty, so the touch is still consumed but
		// nothing is drawn.
		if (!this.mDummyObjectPool.isEmpty()) {
			DummyObject d = this.mDummyObjectPool.remove(0);
			d.init(e);
			d.addToGameEngine(mGameEngine, 0);
		}
		
		return true;
	}

}
