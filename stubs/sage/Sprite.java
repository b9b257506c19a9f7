// Small replacement for the sage game engine (not served here), written from its callers.
package sage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

/** A bitmap drawn centred on (mX, mY) that collides with other sprites as a circle
 * (the only body type) of half the bitmap's size. */
public abstract class Sprite extends GameObject {
    protected float mX;
    protected float mY;
    protected final Bitmap mBitmap;

    protected Sprite(GameEngine gameEngine, int drawableRes, BodyType bodyType) {
        mBitmap = BitmapFactory.decodeResource(gameEngine.getActivity().getResources(), drawableRes);
    }

    public float getRadius() {
        return mBitmap.getWidth() / 2f;
    }

    public boolean checkCollision(Sprite other) {
        float dx = mX - other.mX;
        float dy = mY - other.mY;
        float distance = getRadius() + other.getRadius();
        return dx * dx + dy * dy < distance * distance;
    }

    public void onCollision(GameEngine gameEngine, Sprite otherObject) {
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, mX - mBitmap.getWidth() / 2f, mY - mBitmap.getHeight() / 2f, null);
    }
}
