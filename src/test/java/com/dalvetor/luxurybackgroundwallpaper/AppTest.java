/*
 * Base for the app's Robolectric tests. Its helpers let background loads finish by advancing the
 * paused main looper in small steps until MainActivity.pending_process_counter drops back to zero.
 * The static flags that tests share are reset before each test. Other helpers call the backend
 * directly through JSONParser, so a test can compare the server's like counts with what the UI
 * sent.
 */
package com.dalvetor.luxurybackgroundwallpaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.ironsource.mediationsdk.IronSource;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as Android does and waits for its work, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String APP = "http://backend.example/wallpaper/";
    protected static final String WALLPAPERS = "http://wallpaper-server.example/wallpaper/luxurybackgroundwallpaper/";
    protected static final String ADD_FAVORITE = APP + "luxurybackgroundwallpaper/add_favorite.php";

    @Before
    public void resetStatics() {
        // Statics outlive one test in the same JVM, so leftover pending work or ad flags would
        // otherwise skew waits and ad decisions.
        MainActivity.pending_process_counter = 0;
        IronSource.interstitialReady = false;
        IronSource.rewardedVideoAvailable = false;
    }

    protected static MainActivity startApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Lets the background loads end and the main looper's clock move on. */
    protected static void settle() {
        waitFor(() -> MainActivity.pending_process_counter == 0);
        // After the counter reaches zero, eight 50 ms steps (400 ms of looper time) let posted
        // callbacks such as view updates run.
        for (int i = 0; i < 8; i++) idle(50);
    }

    protected static void idle(long millis) {
        try {
            // The real sleep gives background threads wall-clock time, since idleFor moves only
            // the looper's clock.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static void waitFor(BooleanSupplier done) {
        // At most 300 polls, about 15 s of looper time and 6 s of real sleep, before the assertion
        // fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) idle(50);
        assertTrue("waited in vain", done.getAsBoolean());
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    protected static JSONObject post(String url, String... keysAndValues) {
        HashMap<String, String> params = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) params.put(keysAndValues[i], keysAndValues[i + 1]);
        return new JSONParser().makeHttpRequest(url, "POST", params);
    }

    /** The server's likes of a wallpaper: a like and its removal, answered with the likes before. */
    protected static int likes(String id) {
        post(ADD_FAVORITE, "id", id, "add", "true");
        // The add raises the count by one and the removal reports the count before it, so
        // subtracting one gives the untouched count. With 7 likes, the add makes 8, the removal
        // answers before_likes 8, and 7 is returned.
        return post(ADD_FAVORITE, "id", id, "add", "false").optInt("before_likes") - 1;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T tab(MainActivity activity, Class<T> type) {
        Fragment tabs = activity.getSupportFragmentManager().findFragmentById(R.id.containerView);
        for (Fragment fragment : tabs.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return (T) fragment;
        }
        return null;
    }

    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }
}
