// Small replacement for the sage game engine (not served here), written from its callers.
package sage;

import android.graphics.Canvas;

public abstract class GameObject {

    public abstract void startGame(GameEngine gameEngine);

    public abstract void onUpdate(long elapsedMillis, GameEngine gameEngine);

    public abstract void onDraw(Canvas canvas);

    public void onRemovedFromGameEngine() {
    }

    public void addToGameEngine(GameEngine gameEngine, int layer) {
        gameEngine.addGameObject(this, layer);
    }
}
