package app.watch;

import com.badlogic.gdx.Game;

/** The libGDX application the live wallpaper runs: it shows the watch face. */
public class WallpaperCore extends Game {
    @Override
    public void create() {
        setScreen(new WatchFaceScreen());
    }
}
