/*
 * Stand-in for the Wear support library's WatchFaceStyle, which no registry here serves: the
 * style that a watch face asks of the system UI, kept as it was set on the builder.
 */
package android.support.wearable.watchface;

import android.content.Context;

public class WatchFaceStyle {
    public static final int PEEK_MODE_VARIABLE = 0;
    public static final int PEEK_MODE_SHORT = 1;
    public static final int BACKGROUND_VISIBILITY_INTERRUPTIVE = 0;

    int cardPeekMode;
    int backgroundVisibility;
    boolean showSystemUiTime = true;
    int statusBarGravity;
    int hotwordIndicatorGravity;

    public static class Builder {
        private final WatchFaceStyle style = new WatchFaceStyle();

        public Builder(Context context) {
        }

        public Builder setCardPeekMode(int peekMode) {
            style.cardPeekMode = peekMode;
            return this;
        }

        public Builder setBackgroundVisibility(int backgroundVisibility) {
            style.backgroundVisibility = backgroundVisibility;
            return this;
        }

        public Builder setShowSystemUiTime(boolean showSystemUiTime) {
            style.showSystemUiTime = showSystemUiTime;
            return this;
        }

        public Builder setStatusBarGravity(int gravity) {
            style.statusBarGravity = gravity;
            return this;
        }

        public Builder setHotwordIndicatorGravity(int gravity) {
            style.hotwordIndicatorGravity = gravity;
            return this;
        }

        public WatchFaceStyle build() {
            return style;
        }
    }
}
