// Small replacement for the sage game engine (not served here), written from its callers.
package sage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import sage.sound.SoundManager;

/**
 * Runs the game objects in layers: while the game runs, a tick on the main thread updates every
 * object with the elapsed milliseconds, checks the sprites' collisions and redraws the view.
 */
public class GameEngine {
    private static final long TICK_MILLIS = 16;

    private final Activity activity;
    private final StandardGameView gameView;
    private final List<List<GameObject>> layers = new ArrayList<>();
    private final List<GameObject> objectsToAdd = new ArrayList<>();
    private final List<Integer> layersToAdd = new ArrayList<>();
    private final List<GameObject> objectsToRemove = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SoundManager soundManager;
    private boolean running;
    private long lastTick;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            update(now - lastTick);
            lastTick = now;
            if (running) {
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public GameEngine(Activity activity, StandardGameView gameView, int layerCount) {
        this.activity = activity;
        this.gameView = gameView;
        for (int i = 0; i < layerCount; i++) {
            layers.add(new ArrayList<GameObject>());
        }
        gameView.setGameLayers(layers);
    }

    public void setSoundManager(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    public int getWidth() {
        return gameView.getWidth();
    }

    public int getHeight() {
        return gameView.getHeight();
    }

    public Activity getActivity() {
        return activity;
    }

    public void startGame() {
        applyPending();
        for (List<GameObject> layer : layers) {
            for (GameObject gameObject : layer) {
                gameObject.startGame(this);
            }
        }
        resumeGame();
    }

    public void stopGame() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public void resumeGame() {
        if (!running) {
            running = true;
            lastTick = SystemClock.uptimeMillis();
            handler.postDelayed(tick, TICK_MILLIS);
        }
    }

    public void addGameObject(GameObject gameObject, int layer) {
        objectsToAdd.add(gameObject);
        layersToAdd.add(layer);
    }

    public void removeGameObject(GameObject gameObject) {
        objectsToRemove.add(gameObject);
    }

    /** Sound effects follow the game's events also while no game runs. */
    public void onGameEvent(GameEvent gameEvent) {
        if (soundManager != null) {
            soundManager.playSoundForGameEvent(gameEvent);
        }
    }

    private void update(long elapsedMillis) {
        applyPending();
        List<Sprite> sprites = new ArrayList<>();
        for (List<GameObject> layer : layers) {
            for (GameObject gameObject : layer) {
                gameObject.onUpdate(elapsedMillis, this);
                if (gameObject instanceof Sprite) {
                    sprites.add((Sprite) gameObject);
                }
            }
        }
        for (int i = 0; i < sprites.size(); i++) {
            for (int j = i + 1; j < sprites.size(); j++) {
                if (sprites.get(i).checkCollision(sprites.get(j))) {
                    sprites.get(i).onCollision(this, sprites.get(j));
                    sprites.get(j).onCollision(this, sprites.get(i));
                }
            }
        }
        applyPending();
        gameView.invalidate();
    }

    private void applyPending() {
        for (GameObject gameObject : new ArrayList<>(objectsToRemove)) {
            for (List<GameObject> layer : layers) {
                if (layer.remove(gameObject)) {
                    gameObject.onRemovedFromGameEngine();
                }
            }
        }
        objectsToRemove.clear();
        for (int i = 0; i < objectsToAdd.size(); i++) {
            layers.get(layersToAdd.get(i)).add(objectsToAdd.get(i));
        }
        objectsToAdd.clear();
        layersToAdd.clear();
    }
}
