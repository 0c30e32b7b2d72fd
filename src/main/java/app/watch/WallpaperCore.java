package app.watch;

import com.badlogic.gdx.Game;

/** The libGDX application the live wallpaper runs: it shows the watch face. */
public class WallpaperCore extends Game {
    @Override
    public void create() {
        setScreen(new WatchFaceScreen());
    }

    /** Game only hides its screen; the face's textures and batches are released here. */
    @Override
    public void dispose() {
        super.dispose();
        screen.dispose();
    }
}
