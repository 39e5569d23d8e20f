/*
 * Stand-in for the Wear support library's CanvasWatchFaceService, which no registry here serves.
 * It plays the watch's host only as far as WearService calls it: the engine keeps the holder,
 * the visibility, the ambient mode and the style it is given, and invalidate() draws one frame
 * through the holder at once.
 */
package android.support.wearable.watchface;

import android.app.Service;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

public abstract class CanvasWatchFaceService extends Service {

    public abstract Engine onCreateEngine();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class Engine {
        private SurfaceHolder holder;
        private boolean visible;
        private boolean ambient;
        private WatchFaceStyle watchFaceStyle;

        public void onCreate(SurfaceHolder holder) {
            this.holder = holder;
        }

        public void onDestroy() {
        }

        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        public void onApplyWindowInsets(WindowInsets insets) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            ambient = inAmbientMode;
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public void invalidate() {
            Canvas canvas = holder.lockCanvas();
            onDraw(canvas, holder.getSurfaceFrame());
            holder.unlockCanvasAndPost(canvas);
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isInAmbientMode() {
            return ambient;
        }

        /** No cards peek here, so the card takes no room. */
        public Rect getPeekCardPosition() {
            return new Rect();
        }

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
            this.watchFaceStyle = watchFaceStyle;
        }
    }
}
