/*
 * Renders a jigsaw puzzle on an Android view and lets the user drag pieces, through a multitouch
 * controller, until each snaps into its cell on a square board. loadImages builds one Img per cell
 * from PNG files, setPositions scatters the pieces, loadParams may then restore saved state, and
 * unloadImages writes that state to SharedPreferences. Touch events go from onTouchEvent into the
 * controller, which calls back getDraggableObjectAtPoint, selectObject, getPositionAndScale and
 * setPositionAndScale; Img.setPos checks the bounds and snaps a piece that lands near its target.
 * Drawing keeps two cached bitmaps and dirty flags so that only changed pieces are painted live
 * each frame, and the order of mImages is both the z-order and the hit-test order. Sounds go to
 * the GameEngine, and OnPuzzleReady fires on a touch-up when every piece is fixed.
 */
package puzzles.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import balloongame.BalloonGameEvent;

import com.syneno.games.puzzles.girls.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;

import sage.GameEngine;

/**
 * Acts as the controller's canvas with Img as the draggable type; most access to the piece list is
 * wrapped in synchronized(mImages) so touch, layout and draw calls see one consistent list.
 */
public class PuzzleView extends View implements MultiTouchObjectCanvas<PuzzleView.Img> {

    /**
     * List order is the z-order: later entries are drawn over earlier ones within the fixed and
     * unfixed groups, hit-testing scans from the end, and the cached drawing treats the last entry
     * as the grabbed piece.
     */
    private ArrayList<Img> mImages = new ArrayList<Img>();
    private MultiTouchController<Img> multiTouchController = new MultiTouchController<Img>(this);
    private PointInfo currTouchPoint = new PointInfo();

    private boolean mShowDebugInfo = false;

    /**
     * Bit flags tested with & in getPositionAndScale; mode 0, with neither bit set, means uniform
     * scale and no rotation.
     */
    private static final int UI_MODE_ROTATE = 1, UI_MODE_ANISOTROPIC_SCALE = 2;

    private int mUIMode = UI_MODE_ROTATE;

    /**
     * Pixel gap between the top and bottom of the view and the square board; getSize, getOffsetY
     * and the background bounds all derive from it.
     */
    private float borderOffset;
    /**
     * Threshold compared in isNeedFixed against the squared distance between a dropped piece's
     * center and its target cell center.
     */
    private float tolerance;
    private Context context;

    private Paint mLinePaintTouchPointCircle = new Paint();

    private Drawable bgDrawable;
    private Drawable bgBoard;
    private Drawable bgFinishedImage;
    private Drawable bgGrayImage;
    private GameEngine gameEngine;
    private Paint paint = new Paint();

    /**
     * Dirty flags consumed by drawPuzzles: redrawBmp rebuilds the piece cache with every piece,
     * redrawWithoutSelectedBmp rebuilds it without the last list entry so that piece can be
     * painted live on top.
     */
    private boolean redrawBmp = true;
    private boolean redrawWithoutSelectedBmp = true;
    /**
     * cvs paints into bmp (background plus pieces) and cvsBackground into bmpBackground
     * (background, board and optional gray hint); both are created on the first draw after
     * loading.
     */
    private Canvas cvs;
    private Canvas cvsBackground;
    private Bitmap bmp;
    private Bitmap bmpBackground;
    private boolean grayImageEnabled = false;
    /**
     * Set when the gray hint image or its toggle changes, so the background cache is repainted
     * before the pieces.
     */
    private boolean redrawGrayImage = false;
    private boolean loaded = false;
    private int puzzleNumber = 1;
    private int variantNumber = -1;
    private String puzzleFilePath = null;
    /**
     * Pieces per board side; the puzzle holds cardsNumber*cardsNumber pieces, e.g. 3 gives 9.
     */
    private int cardsNumber = 3;
    /**
     * Parsed in Img.setPos, which looks for a "<position>=" entry ending at ";" and reads a
     * percent from it to shift the piece's left drag limit.
     */
    private String templateOffsets;
    private boolean redrawWithMove = false;
    /**
     * Unfixed-piece counts taken at touch-down and touch-up; equal counts mean no piece snapped
     * during the gesture.
     */
    private int countNotFixed = 0;
    private int countNotFixedOld = 0;
    /**
     * Set after the win; every sound helper returns early once it is true.
     */
    private boolean puzzleAlreadyReady = false;

    public void setOnPuzzleReady(OnPuzzleReady onPuzzleReady) {
        this.onPuzzleReady = onPuzzleReady;
    }

    private OnPuzzleReady onPuzzleReady;

    public PuzzleView(Context context) {
        this(context, null);
    }

    public PuzzleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PuzzleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        this.context = context;

        borderOffset = getResources().getDimension(R.dimen.border_offset);
        tolerance = getResources().getDimension(R.dimen.tolerance);
        mLinePaintTouchPointCircle.setColor(Color.YELLOW);
        mLinePaintTouchPointCircle.setStrokeWidth(5);
        mLinePaintTouchPointCircle.setStyle(Paint.Style.STROKE);
        mLinePaintTouchPointCircle.setAntiAlias(true);

        setBackgroundColor(Color.BLACK);

        // The hint overlay starts on or off according to a boolean resource.
        grayImageEnabled = context.getResources().getBoolean(R.bool.enable_hint_key_by_default);

        bgDrawable = getResources().getDrawable(R.drawable.bg);
        bgBoard = getResources().getDrawable(R.drawable.board);

        // Replaces the Paint created at field initialisation.
        paint = new Paint();
        paint.setColor(Color.LTGRAY);
        paint.setStyle(Paint.Style.FILL);
    }

    protected void setGameEngine(final GameEngine gameEngine) {
        this.gameEngine = gameEngine;
    }

    /**
     * Each sound helper forwards an event only when a GameEngine has been set and the puzzle has
     * not yet been completed.
     */
    private void startSoundGood() {
        if(puzzleAlreadyReady){
            return;
        }
        if (gameEngine != null) gameEngine.onGameEvent(BalloonGameEvent.GoodSound);
    }

    private void startSoundBad() {
        if(puzzleAlreadyReady){
            return;
        }
        if (gameEngine != null) gameEngine.onGameEvent(BalloonGameEvent.BadSound);
    }

    private void startSoundWin() {
        if(puzzleAlreadyReady){
            return;
        }

        // The Handler is bound to the calling thread's looper (the UI thread when called from
        // onTouchEvent); the win event is sent 500 ms later, checking gameEngine again at that
        // time.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gameEngine != null) gameEngine.onGameEvent(BalloonGameEvent.WinSound);
            }
        }, 500);
    }

    public void setBgFinishedImage(Bitmap bmp) {
        bgFinishedImage = new BitmapDrawable(bmp);
        invalidate();
    }

    public void setBgGrayImage(Bitmap bmp) {
        bgGrayImage = new BitmapDrawable(bmp);
        // Alpha 140 out of 255 makes the hint picture translucent over the board; the flag forces
        // the background cache to be rebuilt.
        bgGrayImage.setAlpha(140);
        redrawGrayImage = true;
        invalidate();
    }

    /**
     * Flips the hint overlay, schedules the background cache rebuild and returns the new state.
     */
    public boolean toggleBgGrayImageEnabled() {
        grayImageEnabled = !grayImageEnabled;
        redrawGrayImage = true;
        invalidate();
        return grayImageEnabled;
    }

    public boolean isGrayImageEnabled() {
        return grayImageEnabled;
    }

    /**
     * Index i becomes each piece's position, which is both its target cell and its key in saved
     * preferences.
     */
    public void loadImages(Context context, int puzzleNumber, int variantNumber, String templateOffsets, String puzzleFilePath, int cardsNumber) {
        synchronized (mImages) {
            mImages.clear();
            this.puzzleNumber = puzzleNumber;
            this.variantNumber = variantNumber;
            this.templateOffsets = templateOffsets;
            this.puzzleFilePath = puzzleFilePath;
            this.cardsNumber = cardsNumber;
            Resources res = context.getResources();
            // Piece files are puzzle_1_1.png up to puzzle_1_N.png in the app's external files
            // directory, with N = cardsNumber squared (9 for a 3x3 grid).
            for (int i = 0; i < cardsNumber * cardsNumber; ++i) {
                String path = context.getExternalFilesDir(null).toString() + "/puzzle_1_" + (i+1) + ".png";
                mImages.add(new Img(path, res, i, variantNumber, cardsNumber));
            }

            // Second pass: each Img reads its drawable and glow, measures itself and takes a
            // random starting position.
            for (int i = 0, n = mImages.size(); i < n; i++) {
                mImages.get(i).load(res);
            }
        }
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
        invalidate();
    }

    /**
     * Entries of positions are looked up by piece position and are fractions of the view size; the
     * center is shifted by half the piece extent so the piece's left/top edge lands on the point,
     * e.g. x 0.1 in a 1000 px view with a 200 px wide piece gives center 200 and minX 100.
     */
    public void setPositions(List<PointF> positions) {
        synchronized (mImages) {
            for (int i = 0; i < mImages.size(); i++) {
                PointF pos = positions.get(mImages.get(i).position);
                float customOffset = mImages.get(i).getMaxX() - mImages.get(i).getMinX();
                float customOffsetY = mImages.get(i).getMaxY() - mImages.get(i).getMinY();
                float pX = pos.x * getWidth() + customOffset / 2;
                float pY = pos.y * getHeight() + customOffsetY / 2;
                mImages.get(i).setPos(pX, pY, mImages.get(i).getScaleX(), mImages.get(i).getScaleY(), 0);
            }
            // Saved state, when present, overrides the scattered positions just set.
            loadParams();
            invalidate();
        }
    }

    public void unloadImages(boolean savePuzzles) {
        synchronized (mImages) {
            int n = mImages.size();
            if (savePuzzles) {
                // For puzzle 4 on a 3x3 grid the file is "puzzles4_3" with keys such as "centerX0"
                // to "centerX8"; need_reload marks the saved state as valid and apply writes it
                // asynchronously.
                String key = puzzleNumber + "_" + cardsNumber;
                SharedPreferences sPref = context.getSharedPreferences("puzzles" + key, Context.MODE_PRIVATE);
                Editor ed = sPref.edit();
                ed.putInt("version", 2);
                ed.putBoolean("need_reload", true);
                for (int i = 0; i < n; i++) {
                    mImages.get(i).saveParams(ed, mImages.get(i).position);
                }
                ed.apply();
            }
            // Drawables are dropped after saving, so draw skips these pieces until load runs
            // again.
            for (int i = 0; i < n; i++) {
                mImages.get(i).unload();
            }
        }
    }

    public void loadParams() {
        synchronized (mImages) {
            int pieceCount = mImages.size();
            String key = puzzleNumber + "_" + cardsNumber;
            SharedPreferences sPref = context.getSharedPreferences("puzzles" + key, Context.MODE_PRIVATE);
            // A file without a version counts as version 1, the older layout in which each piece
            // reads its own keys from the shared "puzzles" file.
            int oldVersion = sPref.getInt("version", 1);
            if (oldVersion == 1) {
                synchronized (mImages) {
                    for (int ix = 0; ix < pieceCount; ++ix) {
                        mImages.get(ix).loadParams();
                    }
                    Log.d("PuzzleView", "loadParams version 1");
                }
            } else {
                // Version 2 state is restored only when unloadImages saved it and no clear has run
                // since.
                boolean need_reload = sPref.getBoolean("need_reload", false);
                if (need_reload) {
                    for (int ix = 0; ix < pieceCount; ++ix) {
                        mImages.get(ix).loadParams(sPref, mImages.get(ix).position);
                    }
                }
            }
            Log.d("PuzzleView", "loadParams version 2");
        }
    }

    /**
     * Marks saved state as stale: version 2 with need_reload false makes loadParams restore
     * nothing; commit writes synchronously, and being static it works without a view.
     */
    public static void clearAllParams(Context context, int puzzleNumber, int cardsNumber) {
        String key = puzzleNumber + "_" + cardsNumber;
        SharedPreferences sPref = context.getSharedPreferences("puzzles" + key, Context.MODE_PRIVATE);
        Editor ed = sPref.edit();
        ed.putInt("version", 2);
        ed.putBoolean("need_reload", false);
        ed.commit();
    }

    /**
     * Same reset as clearAllParams for the puzzle this view currently shows.
     */
    public void clearParams() {
        String key = puzzleNumber + "_" + cardsNumber;
        SharedPreferences sPref = context.getSharedPreferences("puzzles" + key, Context.MODE_PRIVATE);
        Editor ed = sPref.edit();
        ed.putInt("version", 2);
        ed.putBoolean("need_reload", false);
        ed.commit();
    }

    /**
     * Board side length; in a 1280x720 view with borderOffset 20 the board is 680 px, getOffsetX
     * gives (1280 - 680) / 2 = 300 and getOffsetY gives 20, so the board starts at (300, 20).
     */
    private float getSize() {
        return getHeight() - borderOffset * 2;
    }

    private float getOffsetX() {
        return (getWidth()  - getSize()) / 2;
    }

    private float getOffsetY() {
        return borderOffset;
    }

    public void hintPuzzlePiece() {
        for (int i = 0; i < mImages.size(); i++) {
            mImages.get(i).setShowHint(false);
        }

        // Takes the first unfixed piece in list order, swaps it with the last entry so it draws on
        // top and marks it for live redraw; if every piece is fixed no hint is shown.
        for (int i = 0; i < mImages.size(); i++) {
            if (mImages.get(i).fixed) continue;
            Img tmp = mImages.get(i);
            mImages.set(i, mImages.get(mImages.size() - 1));
            mImages.set(mImages.size() - 1, tmp);
            tmp.redraw = true;

            tmp.setShowHint(true);
            break;
        }

        invalidate();
    }

    /**
     * Shared by onDraw and saveDraw; piece painting happens only after setLoaded(true), before
     * that just the background layers.
     */
    private void drawPuzzles(Canvas canvas) {
        if (isInEditMode()) return;
        if (mImages == null) return;

        synchronized (mImages) {
            // Centers the square board horizontally: in 1280x720 offsetBg is 280, the board spans
            // 280 to 1000, and the finished and gray images, inset by borderOffset, span 300 to
            // 980, matching getOffsetX and getSize.
            float offsetBg = (getWidth() - getHeight())/2;
            bgDrawable.setBounds(0, 0, getWidth(), getHeight());
            bgBoard.setBounds((int) offsetBg, 0, (int) (offsetBg+getHeight()), getHeight());
            if (bgFinishedImage != null)
                bgFinishedImage.setBounds((int) (offsetBg + borderOffset), (int) borderOffset, (int) (offsetBg+getHeight() - borderOffset), (int) (getHeight() - borderOffset));
            if (bgGrayImage != null)
                bgGrayImage.setBounds((int) (offsetBg + borderOffset), (int) borderOffset, (int) (offsetBg+getHeight() - borderOffset), (int) (getHeight() - borderOffset));
            if (loaded) {

                int n = mImages.size();

                if (bmp == null) {
                    // Both caches are sized to the view at the first loaded draw.
                    bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    bmpBackground = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    cvs = new Canvas(bmp);
                    cvsBackground = new Canvas(bmpBackground);
                    bgDrawable.draw(cvsBackground);
                    bgBoard.draw(cvsBackground);
                    // bgGrayImage must have been set through setBgGrayImage before drawing with
                    // grayImageEnabled, since it is drawn here without a null check.
                    if (grayImageEnabled) bgGrayImage.draw(cvsBackground);
                }

                if (redrawGrayImage) {
                    bgDrawable.draw(cvsBackground);
                    bgBoard.draw(cvsBackground);
                    if (grayImageEnabled) bgGrayImage.draw(cvsBackground);
                    cvs.drawBitmap(bmpBackground, 0, 0, null);
                    // Fixed pieces are painted first so loose pieces always appear above the
                    // snapped ones.
                    for (int i = 0; i < n; i++) if (mImages.get(i).fixed) mImages.get(i).draw(cvs);
                    for (int i = 0; i < n; i++) if (!mImages.get(i).fixed) mImages.get(i).draw(cvs);
                    redrawGrayImage = false;
                }

                if (redrawWithoutSelectedBmp) {
                    cvs.drawBitmap(bmpBackground, 0, 0, null);
                    // Stops at n - 1: the last entry is the grabbed piece, painted live below
                    // through its redraw flag.
                    for (int i = 0; i < (n - 1); i++) if (mImages.get(i).fixed) mImages.get(i).draw(cvs);
                    for (int i = 0; i < (n - 1); i++) if (!mImages.get(i).fixed) mImages.get(i).draw(cvs);
                    redrawWithoutSelectedBmp = false;
                }

                // Each block repaints from bmpBackground, so if several flags are set the last
                // block run decides the cache content.
                if (redrawBmp) {
                    cvs.drawBitmap(bmpBackground, 0, 0, null);
                    for (int i = 0; i < n; i++) if (mImages.get(i).fixed) mImages.get(i).draw(cvs);
                    for (int i = 0; i < n; i++) if (!mImages.get(i).fixed) mImages.get(i).draw(cvs);
                    redrawBmp = false;
                }
                canvas.drawBitmap(bmp, 0, 0, null);
                if (!redrawBmp) {
                    // Pieces whose redraw flag is set (the dragged, hinted or animating one) are
                    // painted straight onto the view over the cache; Img.draw clears the flag
                    // unless an animation is running.
                    for (int i = 0; i < n; i++) if (mImages.get(i).redraw) if (mImages.get(i).fixed) mImages.get(i).draw(canvas);
                    for (int i = 0; i < n; i++) if (mImages.get(i).redraw) if (!mImages.get(i).fixed) mImages.get(i).draw(canvas);
                }
                if (bgFinishedImage != null) {
                    // The finished picture covers everything once setBgFinishedImage has been
                    // called.
                    bgFinishedImage.draw(canvas);
                    Log.d("AAA","bgFinishedImage.draw(canvas)");
                }

                if (mShowDebugInfo) {
                    // Show all debug handles
                    drawMultitouchDebugMarks(canvas);
                }
            } else {
                bgDrawable.draw(canvas);
                bgBoard.draw(canvas);
                if (grayImageEnabled) bgGrayImage.draw(canvas);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawPuzzles(canvas);
    }

    public void trackballClicked() {
        // Cycles 1, 2, 0, 1; see getPositionAndScale for what each mode enables.
        mUIMode = (mUIMode + 1) % 3;
        invalidate();
    }

    /**
     * Display the points (up to 2) that are currently undergoing touch events
     */
    private void drawMultitouchDebugMarks(Canvas canvas) {
        if (currTouchPoint.isDown()) {
            float[] xs = currTouchPoint.getXs();
            float[] ys = currTouchPoint.getYs();
            float[] pressures = currTouchPoint.getPressures();
            // Circle radius grows with pressure, e.g. pressure 0.5 gives 50 + 40 = 90 px.
            int numPoints = Math.min(currTouchPoint.getNumTouchPoints(), 2);
            for (int i = 0; i < numPoints; i++)
                canvas.drawCircle(xs[i], ys[i], 50 + pressures[i] * 80, mLinePaintTouchPointCircle);
            if (numPoints == 2)
                canvas.drawLine(xs[0], ys[0], xs[1], ys[1], mLinePaintTouchPointCircle);
        }
    }

    /**
     * Records gesture state before passing every event to the controller, which drives the
     * callbacks below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        synchronized (mImages) {
            // On touch-down the cache is rebuilt without the top piece and the unfixed pieces are
            // counted.
            if (event.getAction() == MotionEvent.ACTION_DOWN && mImages != null && mImages.size() != 0) {
                redrawWithoutSelectedBmp = true;
                mImages.get(mImages.size() - 1).redraw = true;

                redrawWithMove = true;

                countNotFixed = 0;

                for(int i = 0; i < mImages.size(); i++){
                    if(!mImages.get(i).fixed){
                        countNotFixed++;
                    }
                }
                Log.d("SOUND","sound ACTION_DOWN countNotFixed = " + countNotFixed);

                invalidate();
            }
            // On touch-up the full cache is rebuilt and the unfixed pieces are counted again.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                redrawBmp = true;

                boolean finished = true;

                countNotFixedOld = 0;
                for(int i = 0; i < mImages.size(); i++){
                    if(!mImages.get(i).fixed){
                        countNotFixedOld++;
                        finished = false;
                    }
                }


                Log.d("SOUND","sound ACTION_DOWN countNotFixed = " + countNotFixed + " countNotFixedOld = " + countNotFixedOld);
                // E.g. 4 unfixed at touch-down and 3 at touch-up means a snap happened (Img.setPos
                // played the good sound); 4 and 4 plays the bad sound.
                if(countNotFixed == countNotFixedOld){
                    startSoundBad();
                }

                // Win handling runs only with a listener; startSoundWin must run before
                // puzzleAlreadyReady is set, or it would return early and no win sound would play.
                if (finished) {
                    if (onPuzzleReady != null) {
                        startSoundWin();
                        puzzleAlreadyReady = true;
                        onPuzzleReady.puzzleReady();
                    }
                }
                invalidate();
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // The first move after a touch-down requests one more cache rebuild without the
                // top piece once the drag is under way.
                if (redrawWithMove) {
                    redrawWithoutSelectedBmp = true;
                    redrawWithMove = false;
                }
            }
            return multiTouchController.onTouchEvent(event);
        }
    }

    //---------------------------------------------
    // Methods for/from MultiTouchObjectCanvas
    //---------------------------------------------

    @Override
    public Img getDraggableObjectAtPoint(PointInfo touchPoint) {
        // Returns the topmost unfixed piece whose axis-aligned bounds hold the point; fixed pieces
        // can never be grabbed, and null means no drag starts.
        synchronized (mImages) {
            float x = touchPoint.getX(), y = touchPoint.getY();
            // Find the topmost image that touch is on
            for (int i = mImages.size() - 1; i >= 0; i--) {
                Img im = mImages.get(i);
                if (im.containsPoint(x, y) && !im.fixed) {
                    return im;
                }
            }
            return null;
        }
    }

    @Override
    public void selectObject(Img obj, PointInfo touchPoint) {
        synchronized (this.mImages) {
            currTouchPoint.set(touchPoint);
            if (obj != null && mImages != null && mImages.size() != 0) {
                // Move image to the top of the stack when selected
                int i = mImages.indexOf(obj);
                Img tmp = mImages.get(i);
                mImages.set(i, mImages.get(mImages.size() - 1));
                mImages.set(mImages.size() - 1, tmp);
                tmp.redraw = true;
            }
            invalidate();
        }
    }

    @Override
    public void getPositionAndScale(Img obj, PositionAndScale objPosAndScaleOut) {
        // Mode flags choose uniform versus separate X/Y scaling and whether rotation is offered.
        objPosAndScaleOut.set(obj.getCenterX(), obj.getCenterY(),
                (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (obj.getScaleX() + obj.getScaleY()) / 2,
                (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, obj.getScaleX(), obj.getScaleY(),
                (mUIMode & UI_MODE_ROTATE) != 0, obj.getAngle());
    }

    @Override
    public boolean setPositionAndScale(Img obj, PositionAndScale newObjPosAndScale,
                                       PointInfo touchPoint) {
        // Invalidates only when the piece accepted the move; returning false tells the controller
        // the move was rejected.
        currTouchPoint.set(touchPoint);
        boolean ok = obj.setPos(newObjPosAndScale);
        if (ok)
            invalidate();
        return ok;
    }

    /**
     * Renders the current state into a new bitmap through the same pipeline as onDraw, consuming
     * pending dirty flags as a screen draw would.
     */
    public Bitmap saveDraw() {
        Bitmap outBmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(outBmp);
        drawPuzzles(c);
        return outBmp;
    }

    /**
     * One puzzle piece: its drawable, glow image, placement and bounds, snap state and the short
     * scale animation played after a snap.
     */
    class Img {
        private Drawable drawable;
        private Drawable selected;
        private int width;
        private int height;

        private float centerX;
        private float centerY;
        private float scaleX;
        private float scaleY;
        private float angle;
        /**
         * Axis-aligned bounds computed from center, intrinsic size and scale; they ignore angle.
         */
        private float minX;
        private float minY;
        private float maxX;
        private float maxY;
        private String path;
        private boolean firstLoad;

        private boolean fixed = false;

        /**
         * Row-major index of the target cell, e.g. 5 on a 3x3 grid is row 1, column 2.
         */
        private int position = 0;
        private boolean showHint = false;
        private int variantNumber = 0;
        private int cardsNumber = 0;
        public boolean redraw = true;

        private int displayWidth;
        private int displayHeight;

        /**
         * Pieces must keep some overlap with the view inset by this many pixels on every side.
         */
        private static final float SCREEN_MARGIN = 100; // onscreen margin
        /**
         * Animation state: animScale grows by delta each draw until it passes 7, then shrinks back
         * to -1.
         */
        private int delta = 1;
        private boolean animatePiece = false;
        private int animScale = 0;

        public Img(String path, Resources res, int position, int variantNumber, int cardsNumber) {
            this.angle = 0;
            this.path = path;
            this.firstLoad = true;
            this.position = position;
            this.variantNumber = variantNumber;
            this.cardsNumber = cardsNumber;
            // Captures the view size now; load captures it again before placing the piece.
            getMetrics(res);
        }

        /**
         * Writes every placement field under keys suffixed with index, the layout read back by
         * loadParams(SharedPreferences, int).
         */
        public void saveParams(Editor ed, int index) {
            ed.putInt("position" + index, position);
            ed.putInt("width" + index, width);
            ed.putInt("height" + index, height);
            ed.putInt("displayWidth" + index, displayWidth);
            ed.putInt("displayHeight" + index, displayHeight);
            ed.putFloat("centerX" + index, centerX);
            ed.putFloat("centerY" + index, centerY);
            ed.putFloat("scaleX" + index, scaleX);
            ed.putFloat("scaleY" + index, scaleY);
            ed.putFloat("angle" + index, angle);
            ed.putFloat("minX" + index, minX);
            ed.putFloat("minY" + index, minY);
            ed.putFloat("maxX" + index, maxX);
            ed.putFloat("maxY" + index, maxY);
            ed.putBoolean("fixed" + index, fixed);
        }

        public boolean loadParams() {
            // Older layout: puzzle 4, 3x3, position 5 gives keys like "centerX_4_3_5_" and the
            // flag "need_reload4_3" in the shared "puzzles" file; each missing key keeps the
            // current value.
            String key = puzzleNumber + "_" + cardsNumber + "_" + position + "_";
            String keyNeedReload = puzzleNumber + "_" + cardsNumber;
            SharedPreferences sPref = context.getSharedPreferences("puzzles", Context.MODE_PRIVATE);
            boolean need_reload = sPref.getBoolean("need_reload" + keyNeedReload, false);
            Log.d("PuzzleView", "check loadParams2 params for puzzleNumber = " + puzzleNumber + " position = " + position + " need_reload = " + need_reload);
            if (need_reload) {
                position = sPref.getInt("position_" + key, position);
                width = sPref.getInt("width_" + key, width);
                height = sPref.getInt("height_" + key, height);
                displayWidth = sPref.getInt("displayWidth_" + key, displayWidth);
                displayHeight = sPref.getInt("displayHeight_" + key, displayHeight);
                centerX = sPref.getFloat("centerX_" + key, centerX);
                centerY = sPref.getFloat("centerY_" + key, centerY);
                scaleX = sPref.getFloat("scaleX_" + key, scaleX);
                scaleY = sPref.getFloat("scaleY_" + key, scaleY);
                angle = sPref.getFloat("angle_" + key, angle);
                minX = sPref.getFloat("minX_" + key, minX);
                minY = sPref.getFloat("minY_" + key, minY);
                maxX = sPref.getFloat("maxX_" + key, maxX);
                maxY = sPref.getFloat("maxY_" + key, maxY);
                fixed = sPref.getBoolean("fixed_" + key, fixed);
            }
            return need_reload;
        }

        public void loadParams(SharedPreferences sPref, int index) {

            // Each missing key keeps the field's current value, so a partial save leaves the rest
            // untouched.
            position = sPref.getInt("position" + index, position);
            width = sPref.getInt("width" + index, width);
            height = sPref.getInt("height" + index, height);
            displayWidth = sPref.getInt("displayWidth" + index, displayWidth);
            displayHeight = sPref.getInt("displayHeight" + index, displayHeight);
            centerX = sPref.getFloat("centerX" + index, centerX);
            centerY = sPref.getFloat("centerY" + index, centerY);
            scaleX = sPref.getFloat("scaleX" + index, scaleX);
            scaleY = sPref.getFloat("scaleY" + index, scaleY);
            angle = sPref.getFloat("angle" + index, angle);
            minX = sPref.getFloat("minX" + index, minX);
            minY = sPref.getFloat("minY" + index, minY);
            maxX = sPref.getFloat("maxX" + index, maxX);
            maxY = sPref.getFloat("maxY" + index, maxY);
            fixed = sPref.getBoolean("fixed" + index, fixed);
        }

        private void getMetrics(Resources res) {
            displayWidth = PuzzleView.this.getWidth();
            displayHeight = PuzzleView.this.getHeight();
        }

        private BitmapDrawable drawableFromAssetFilename(String filename) {
            AssetManager am = context.getAssets();
            InputStream is = null;
            // If opening fails the trace is printed, is stays null and close is skipped.
            try {
                is = am.open(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return new BitmapDrawable(context.getResources(), bitmap);
        }

        public void load(Resources res) {
            getMetrics(res);

            drawable = BitmapDrawable.createFromPath(path);
            // E.g. a 3x3 grid, variant 2 and position 4 load the glow
            // "sd/glow/3x3/2/puzzle_3x3_5.png".
            String gridSize = cardsNumber + "x" + cardsNumber;

            // Glow outline drawn when the piece is hinted
            selected = drawableFromAssetFilename("sd/glow/" + gridSize + "/" + variantNumber + "/puzzle_"+ gridSize +"_"+(position+1)+".png");

            // Intrinsic size in pixels; setPos multiplies it by scale to get on-screen bounds.
            width = drawable.getIntrinsicWidth();
            height = drawable.getIntrinsicHeight();

            float newX, newY, newScaleX, newScaleY;

            if (firstLoad) {
                newX = (float) (Math.random() * (displayWidth - 2 * SCREEN_MARGIN) + SCREEN_MARGIN);
                newY = (float) (Math.random() * (displayHeight - 2 * SCREEN_MARGIN) + SCREEN_MARGIN);

                // For 3x3, scale is 0.43 / 3 * 4 ≈ 0.573; with a 680 px board and a 400 px piece,
                // scaleSize is 1.7 and the piece is drawn at about 0.975, roughly 390 px across.
                float scale = 0.43f/cardsNumber*4;
                float scaleSize = 1f/Math.max(width, height)*getSize();

                newScaleX = newScaleY = scaleSize * scale;

                firstLoad = false;

            } else {
                newX = centerX;
                newY = centerY;
                newScaleX = scaleX;
                newScaleY = scaleY;

                // Pulls the center back inside the margin when the whole piece lies beyond it on
                // an axis.
                if (maxX < SCREEN_MARGIN) {
                    newX = SCREEN_MARGIN;
                } else if (minX > displayWidth - SCREEN_MARGIN) {
                    newX = displayWidth - SCREEN_MARGIN;
                }
                if (maxY < SCREEN_MARGIN) {
                    newY = SCREEN_MARGIN;
                } else if (minY > displayHeight - SCREEN_MARGIN) {
                    newY = displayHeight - SCREEN_MARGIN;
                }
            }

            setPos(newX, newY, newScaleX, newScaleY, 0);
        }

        public void unload() {
            drawable = null;
        }

        private PointF isNeedFixed(float x, float y) {
            return isNeedFixed(x, y, false);
        }

        /**
         * Computes the center of this piece's target cell; with force it is always returned,
         * otherwise only when the point is close enough.
         */
        private PointF isNeedFixed(float x, float y, boolean force) {
            float sizeH = getSize();
            float offsetX = getOffsetX();
            float offsetY = getOffsetY();

            Log.d("Puzzle","isNeedFixed sizeH = " + sizeH);
            float fX = 0;
            float fY = 0;
            int index = 0;
            // The nested loop finds row and column of position: 3x3, position 5, size 600 gives fX
            // = 5/6 * 600 = 500 and fY = 3/6 * 600 = 300, before the board offsets are added.
            for (int i = 0; i < cardsNumber; i++) {
                for (int j = 0; j < cardsNumber; j++) {
                    if (position == index) {
                        fX = ((j * 2 + 1) / (2f * cardsNumber)) * sizeH;
                        fY = ((i * 2 + 1) / (2f * cardsNumber)) * sizeH;
                    }
                    index++;
                }
            }

            float diffX = (fX + offsetX) - x;
            float diffY = (fY + offsetY) - y;

            // The squared distance is compared directly with tolerance.
            boolean closeEnough = (diffX * diffX + diffY * diffY) < tolerance;
            return !closeEnough && !force ? null : new PointF(fX + offsetX, fY + offsetY);
        }

        private boolean isInsideRect(RectF rect, PositionAndScale newImgPosAndScale) {
            if (rect.contains(newImgPosAndScale.getXOff() - width, newImgPosAndScale.getYOff() - height))
                return true;
            if (rect.contains(newImgPosAndScale.getXOff() + width, newImgPosAndScale.getYOff() + height))
                return true;
            if (rect.contains(newImgPosAndScale.getXOff() - width, newImgPosAndScale.getYOff() + height))
                return true;
            if (rect.contains(newImgPosAndScale.getXOff() + width, newImgPosAndScale.getYOff() - height))
                return true;
            return false;
        }

        /**
         * Called for every drag step; scale and angle from the controller are ignored, only the
         * offset is used with the current scale and angle 0.
         */
        public boolean setPos(PositionAndScale newImgPosAndScale) {
            redraw = true;
            // Fixed pieces report success without moving, so the controller keeps the gesture
            // while the piece stays put.
            if (fixed) return true;

            float marginScreenWidth = getResources().getDisplayMetrics().widthPixels * 1f;
            float marginScreenHeight = getResources().getDisplayMetrics().heightPixels * 1f;

            float topBorderWidth = getResources().getDimensionPixelSize(R.dimen.top_border_left_offset_for_buttons);
            float leftBorderHeight = getResources().getDimensionPixelSize(R.dimen.left_border_top_offset_for_buttons);
            float leftBorderBottomHeight = getResources().getDimensionPixelSize(R.dimen.left_border_bottom_offset_for_buttons);
            float bottomBorderWidth = getResources().getDimensionPixelSize(R.dimen.bottom_border_left_offset_for_buttons);

            RectF topBorderRect = new RectF(0,0,topBorderWidth,leftBorderHeight);
            RectF bottomBorderRect = new RectF(0,marginScreenHeight-leftBorderBottomHeight,bottomBorderWidth,marginScreenHeight);

            // E.g. position 3 with "3=40:...;" in templateOffsets gives the text after "3=", cut
            // at ":", so proc is 40; for two-digit positions the extra "=" is removed by replace.
            int indexStart = templateOffsets.indexOf(position+"=");
            int indexEnd = templateOffsets.indexOf(";",indexStart);
            String procText = templateOffsets.substring(indexStart + 2, indexEnd).split(":")[0];
            procText = procText.replace("=","");
            int proc = Integer.parseInt(procText);

            // Half the piece width minus proc percent of it: a 200 px wide piece with proc 30
            // gives 100 - 60 = 40, so the center must stay right of leftBorderHeight + 40.
            float customOffsetToStart = ((maxX-minX)/2f)-((maxX-minX)*(proc/100f));

            if(newImgPosAndScale.getXOff()-customOffsetToStart < leftBorderHeight){
                return false;
            }

            // The center must also stay within the screen's width and height.
            if (newImgPosAndScale.getXOff() > marginScreenWidth) return false;
            if (newImgPosAndScale.getYOff() > marginScreenHeight) return false;
            if (newImgPosAndScale.getYOff() < 0) return false;


            // Without a snap the piece just moves; with a snap it is fixed, animated, hints
            // cleared, good sound played and placed exactly on the cell center.
            PointF result = isNeedFixed(newImgPosAndScale.getXOff(), newImgPosAndScale.getYOff());
            if (result == null) {
                return setPos(newImgPosAndScale.getXOff(), newImgPosAndScale.getYOff(), scaleX, scaleY, 0);
            } else {
                fixed = true;
                animatePiece = true;
                for (int i = 0; i < mImages.size(); i++) {
                    mImages.get(i).setShowHint(false);
                }
                startSoundGood();
                animScale = 0;
                boolean good = setPos(result.x, result.y, scaleX, scaleY, 0);
                invalidate();
                return good;
            }
        }

        private boolean setPos(float centerX, float centerY, float scaleX, float scaleY, float angle) {
            // width / 2 is integer division, so a 201 px wide piece at scale 1 gives a half-width
            // of 100.
            float halfWidth = (width / 2) * scaleX;
            float halfHeight = (height / 2) * scaleY;
            float minXTmp = centerX - halfWidth;
            float minYTmp = centerY - halfHeight;
            float maxXTmp = centerX + halfWidth;
            float maxYTmp = centerY + halfHeight;

            // Rejects a placement whose bounds would not overlap the view inset by SCREEN_MARGIN,
            // leaving the previous placement in place.
            if ((minXTmp > displayWidth - SCREEN_MARGIN)
                    || (maxXTmp < SCREEN_MARGIN)
                    || (minYTmp > displayHeight - SCREEN_MARGIN)
                    || (maxYTmp < SCREEN_MARGIN)) {
                return false;
            }

            this.centerX = centerX;
            this.centerY = centerY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.angle = angle;
            this.minX = minXTmp;
            this.minY = minYTmp;
            this.maxX = maxXTmp;
            this.maxY = maxYTmp;
            return true;
        }

        /**
         * Hit test on the stored axis-aligned bounds, inclusive on all edges.
         */
        public boolean containsPoint(float x, float y) {
            return (minX <= x && x <= maxX && minY <= y && y <= maxY);
        }

        public void draw(Canvas canvas) {
            if (drawable != null) {

                canvas.save();
                float centerX = (maxX + minX) / 2;
                float centerY = (maxY + minY) / 2;

                // Trace after a snap: animScale goes 1 to 8, delta flips, then 7 down to -1, where
                // the animation stops; bounds grow by animScale pixels on each side, up to 8.
                if(animatePiece){
                    animScale = animScale+delta;
                    if(animScale > 7) delta = -delta;
                    else if(animScale == -1){
                        animatePiece = false;
                    }
                }

                Log.d("animScale","animScale = " + animScale);
                if(animScale >= 0) {
                    drawable.setBounds((int) minX-animScale, (int) minY-animScale, (int) maxX+animScale, (int) maxY+animScale);
                }else{
                    drawable.setBounds((int) minX, (int) minY, (int) maxX, (int) maxY);
                }

                canvas.translate(centerX, centerY);
                // angle is kept in radians; Canvas.rotate takes degrees.
                canvas.rotate(angle * 180 / (float) Math.PI);
                canvas.translate(-centerX, -centerY);

                // With a hint the glow is drawn first at the target cell, then the piece, then the
                // glow again over the piece's own bounds.
                if (selected != null && isShowHint()) {
                    PointF result = isNeedFixed(0, 0, true);

                    float halfWidth = (width / 2) * scaleX;
                    float halfHeight = (height / 2) * scaleY;
                    float tmpMinX = result.x - halfWidth;
                    float tmpMinY = result.y - halfHeight;
                    float tmpMaxX = result.x + halfWidth;
                    float tmpMaxY = result.y + halfHeight;
                    selected.setBounds((int) (tmpMinX), (int) (tmpMinY), (int) (tmpMaxX), (int) (tmpMaxY));
                    selected.draw(canvas);
                }
                drawable.draw(canvas);
                if (selected != null && isShowHint()) {
                    selected.setBounds((int) (minX), (int) (minY), (int) (maxX), (int) (maxY));
                    selected.draw(canvas);
                }

                canvas.restore();
                redraw = false;

                // While animating, each draw re-flags the piece and the cache and invalidates,
                // which produces the next frame.
                if(animatePiece){
                    redraw = true;
                    redrawBmp = true;
                    invalidate();
                }


            }
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public float getCenterX() {
            return centerX;
        }

        public float getCenterY() {
            return centerY;
        }

        public float getScaleX() {
            return scaleX;
        }

        public float getScaleY() {
            return scaleY;
        }

        public float getAngle() {
            return angle;
        }

        public float getMinX() {
            return minX;
        }

        public float getMaxX() {
            return maxX;
        }

        public float getMinY() {
            return minY;
        }

        public float getMaxY() {
            return maxY;
        }

        public boolean isShowHint() {
            return showHint;
        }

        /**
         * Only sets the flag; callers invalidate the view.
         */
        public void setShowHint(boolean showHint) {
            this.showHint = showHint;
        }
    }

    /**
     * Called on a touch-up when no piece is left unfixed.
     */
    public interface OnPuzzleReady {
        public void puzzleReady();
    }
}
