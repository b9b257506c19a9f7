// Small replacement for the sage game engine (not served here), written from its callers.
package sage;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/** Draws the engine's layers, the first layer at the bottom. */
public class StandardGameView extends View {
    private List<List<GameObject>> layers;

    public StandardGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setGameLayers(List<List<GameObject>> layers) {
        this.layers = layers;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (layers == null) {
            return;
        }
        for (List<GameObject> layer : layers) {
            for (GameObject gameObject : layer) {
                gameObject.onDraw(canvas);
            }
        }
    }
}
