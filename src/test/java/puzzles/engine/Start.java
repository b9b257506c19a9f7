package puzzles.engine;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host: mvn test -Dtest=Start opens the launcher activity and writes a
 * screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        GalleryActivity activity = (GalleryActivity)App.launch().get();
        // The tiles' pictures load on the image loader's threads; the photo tile has none.
        App.waitFor(() -> ImageLoader.getInstance().getMemoryCache().keys().size() >= activity.pathes.size() - 1);
        System.out.println("Screenshot: " + App.screenshot(activity, "start"));
    }
}
