// Stand-in for the Wear support library's WatchFaceStyle (not served): keeps the values a watch face sets.
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    public int cardPeekMode;
    public int peekOpacityMode;
    public int backgroundVisibility;
    public int statusBarGravity;
    public int hotwordIndicatorGravity;
    public boolean showSystemUiTime;
    public boolean acceptsTapEvents;

    public static class Builder {
        private final WatchFaceStyle style = new WatchFaceStyle();

        /**
         * The service is ignored, though the library uses it to name the watch face.
         */
        public Builder(Service service) {
        }

        public Builder setCardPeekMode(int mode) {
            style.cardPeekMode = mode;
            return this;
        }

        public Builder setPeekOpacityMode(int mode) {
            style.peekOpacityMode = mode;
            return this;
        }

        public Builder setBackgroundVisibility(int visibility) {
            style.backgroundVisibility = visibility;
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

        public Builder setShowSystemUiTime(boolean show) {
            style.showSystemUiTime = show;
            return this;
        }

        public Builder setAcceptsTapEvents(boolean accepts) {
            style.acceptsTapEvents = accepts;
            return this;
        }

        /**
         * Returns the one shared style, so later setters change built styles.
         */
        public WatchFaceStyle build() {
            return style;
        }
    }
}
