/*
 * onUpdate releases balloons on a timer while any remain. Each Balloon moves itself and ends
 * either past the top or by a collision, and reports the end through balloonGone. balloonGone
 * counts the ends and calls the listener. startGame resets the shared counters and must run before
 * each round.
 */
package balloongame;

import android.graphics.Canvas;

import com.syneno.games.puzzles.girls.R;

import java.util.Random;

import sage.BodyType;
import sage.GameEngine;
import sage.GameObject;
import sage.Sprite;

/**
 * Releases one round of balloons from the bottom edge. Each rises until a touch pops it or it
 * leaves the top; when every balloon of the round is gone, onStop is called once.
 */
public class GameController extends GameObject {
    private static final int BALLOONS_PER_ROUND = 8;
    private static final long RELEASE_INTERVAL_MILLIS = 400;
    /** Screen heights a balloon rises per second. */
    private static final float SPEED = 0.5f;

    public interface OnStopGame {
        void onStop();
    }

    private final GameEngine gameEngine;
    private final Random random = new Random();
    private OnStopGame onStopGame;
    private long sinceRelease;
    private int released;
    private int gone;

    public GameController(GameEngine gameEngine) {
        this.gameEngine = gameEngine;
    }

    public void setOnStopGame(OnStopGame onStopGame) {
        this.onStopGame = onStopGame;
    }

    @Override
    public void startGame(GameEngine gameEngine) {
        // Starting at the full interval lets the first balloon go out on the first update that
        // sees a laid-out view.
        sinceRelease = RELEASE_INTERVAL_MILLIS;
        released = 0;
        gone = 0;
    }

    @Override
    public void onUpdate(long elapsedMillis, GameEngine gameEngine) {
        sinceRelease += elapsedMillis;
        // The game view is laid out only after it is shown; balloons wait for its size.
        if (released < BALLOONS_PER_ROUND && sinceRelease >= RELEASE_INTERVAL_MILLIS && gameEngine.getHeight() > 0) {
            // Resetting to zero rather than subtracting the interval drops any surplus, so one
            // long frame releases at most one balloon.
            sinceRelease = 0;
            released++;
            new Balloon(random.nextFloat() * gameEngine.getWidth(), gameEngine.getHeight()).addToGameEngine(gameEngine, 1);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
    }

    private void balloonGone() {
        gone++;
        // Testing for equality rather than at-least calls the listener once, on the eighth end;
        // nothing is called when no listener is set.
        if (gone == BALLOONS_PER_ROUND && onStopGame != null) {
            onStopGame.onStop();
        }
    }

    class Balloon extends Sprite {
        private boolean popped;

        Balloon(float x, float bottom) {
            super(gameEngine, R.drawable.balloon, BodyType.Circular);
            mX = x;
            // Half the bitmap height below the bottom edge mirrors the exit test in onUpdate, so
            // the balloon starts just out of view.
            mY = bottom + mBitmap.getHeight() / 2f;
        }

        @Override
        public void startGame(GameEngine gameEngine) {
        }

        @Override
        public void onUpdate(long elapsedMillis, GameEngine gameEngine) {
            // The rise scales with screen height: at 1000 px and a 16 ms frame it is 0.5 * 1000 *
            // 16 / 1000 = 8 px.
            mY -= SPEED * gameEngine.getHeight() * elapsedMillis / 1000f;
            // popped lets only the first of the two ends, leaving the top or colliding, count the
            // balloon.
            if (!popped && mY < -mBitmap.getHeight() / 2f) {
                popped = true;
                gameEngine.removeGameObject(this);
                balloonGone();
            }
        }

        @Override
        public void onCollision(GameEngine gameEngine, Sprite otherObject) {
            // Overlaps with other balloons are ignored; any other sprite pops it.
            if (!popped && !(otherObject instanceof Balloon)) {
                popped = true;
                gameEngine.onGameEvent(BalloonGameEvent.BalloonPopped);
                gameEngine.removeGameObject(this);
                balloonGone();
            }
        }
    }
}
