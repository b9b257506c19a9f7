// Small replacement for the multi-touch controller (not served here), written from PuzzleView's
// calls: one finger drags the object under it; scale and angle stay as they were.
package org.metalev.multitouch.controller;

import android.view.MotionEvent;

public class MultiTouchController<T> {

    public interface MultiTouchObjectCanvas<T> {
        T getDraggableObjectAtPoint(PointInfo touchPoint);

        void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

        boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

        void selectObject(T obj, PointInfo touchPoint);
    }

    private final MultiTouchObjectCanvas<T> objectCanvas;
    private final PointInfo currPt = new PointInfo();
    private final PositionAndScale startPos = new PositionAndScale();
    private final PositionAndScale newPos = new PositionAndScale();
    private T selectedObject;
    private float startX;
    private float startY;

    public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas) {
        this.objectCanvas = objectCanvas;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        currPt.set(event, action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL);
        if (action == MotionEvent.ACTION_DOWN) {
            selectedObject = objectCanvas.getDraggableObjectAtPoint(currPt);
            if (selectedObject != null) {
                objectCanvas.getPositionAndScale(selectedObject, startPos);
                startX = currPt.getX();
                startY = currPt.getY();
                objectCanvas.selectObject(selectedObject, currPt);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (selectedObject != null) {
                // Pointer 0's travel since the down event is added to the start offset: start xOff
                // 100, down at x 40, now at x 70 gives xOff 130. The library's controller also
                // uses a second finger to change scale and angle; here a second finger is ignored.
                newPos.set(startPos.xOff + currPt.getX() - startX, startPos.yOff + currPt.getY() - startY,
                        startPos.updateScale, startPos.scale, startPos.updateScaleXY, startPos.scaleX, startPos.scaleY,
                        startPos.updateAngle, startPos.angle);
                objectCanvas.setPositionAndScale(selectedObject, newPos, currPt);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (selectedObject != null) {
                selectedObject = null;
                objectCanvas.selectObject(null, currPt);
            }
        }
        return true;
    }

    public static class PointInfo {
        private int numPoints;
        private float[] xs = new float[0];
        private float[] ys = new float[0];
        private float[] pressures = new float[0];
        private boolean isDown;

        private void set(MotionEvent event, boolean isDown) {
            numPoints = event.getPointerCount();
            xs = new float[numPoints];
            ys = new float[numPoints];
            pressures = new float[numPoints];
            for (int i = 0; i < numPoints; i++) {
                xs[i] = event.getX(i);
                ys[i] = event.getY(i);
                pressures[i] = event.getPressure(i);
            }
            this.isDown = isDown;
        }

        public void set(PointInfo other) {
            numPoints = other.numPoints;
            xs = other.xs.clone();
            ys = other.ys.clone();
            pressures = other.pressures.clone();
            isDown = other.isDown;
        }

        public boolean isDown() {
            return isDown;
        }

        public float getX() {
            return xs[0];
        }

        public float getY() {
            return ys[0];
        }

        public float[] getXs() {
            return xs;
        }

        public float[] getYs() {
            return ys;
        }

        public float[] getPressures() {
            return pressures;
        }

        public int getNumTouchPoints() {
            return numPoints;
        }
    }

    public static class PositionAndScale {
        private float xOff;
        private float yOff;
        private boolean updateScale;
        private float scale;
        private boolean updateScaleXY;
        private float scaleX;
        private float scaleY;
        private boolean updateAngle;
        private float angle;

        public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
                        float scaleX, float scaleY, boolean updateAngle, float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.updateScale = updateScale;
            this.scale = scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }

        public float getXOff() {
            return xOff;
        }

        public float getYOff() {
            return yOff;
        }
    }
}
