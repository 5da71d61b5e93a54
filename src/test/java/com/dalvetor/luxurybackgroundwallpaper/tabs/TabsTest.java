/*
 * Exercises the four tabs against the backend. Popular and Latest must list the server's ranking
 * and newest-first order, and hearts must update the stored favourites and the server's likes.
 * Favourites stays locked until it is unlocked directly or by a rewarded video, and More lists the
 * recommended apps. Later tests cover failure toasts, answers with blank trailing fields, tabs
 * shown before their data arrives, and answers arriving after the activity is destroyed. The last
 * two hold the background tasks in a list and release them at a chosen moment.
 */
package com.dalvetor.luxurybackgroundwallpaper.tabs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetor.luxurybackgroundwallpaper.AppTest;
import com.dalvetor.luxurybackgroundwallpaper.ImageActivity;
import com.dalvetor.luxurybackgroundwallpaper.MainActivity;
import com.dalvetor.luxurybackgroundwallpaper.R;
import com.dalvetor.luxurybackgroundwallpaper.TabFragment;
import com.ironsource.mediationsdk.IronSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class TabsTest extends AppTest {

    @Test
    public void popularTabShowsTheRankingTogglesAFavouriteAndOpensTheViewer() throws Exception {
        MainActivity activity = startApp();
        GridView grid = grid(tab(activity, Tab1.class).getView());
        // The server sends each field as one string joined by " ; ", split here into the ids the
        // tab must list in the same order.
        String[] ids = post(WALLPAPERS + "get_images_popular.php").getString("id").split(" ; ");
        assertArrayEquals(ids, Tab1.id_array);
        assertEquals(ids.length, grid.getCount());

        View item = grid.getChildAt(0);
        ImageView heart = item.findViewById(R.id.heart_icon);
        int likes = likes(ids[0]);
        // The tap stores the id with a trailing ';' and sends the like in the background, hence
        // the poll below.
        heart.performClick();
        assertEquals(ids[0] + ";", prefs().getString("favorite", null));
        assertEquals(R.drawable.heart_red_shadowed, shadowOf(heart.getDrawable()).getCreatedFromResId());
        waitFor(() -> likes(ids[0]) == likes + 1);
        heart.performClick();
        assertEquals("", prefs().getString("favorite", null));
        assertEquals(R.drawable.heart_light_shadowed, shadowOf(heart.getDrawable()).getCreatedFromResId());
        waitFor(() -> likes(ids[0]) == likes);

        grid.getChildAt(1).findViewById(R.id.preview_image).performClick();
        // The viewer gets the tapped position and the tab's whole arrays, with large_urls under
        // max_url_array.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra("start_page", -1));
        assertArrayEquals(ids, viewer.getStringArrayExtra("id_array"));
        assertArrayEquals(Tab1.large_urls, viewer.getStringArrayExtra("max_url_array"));
    }

    @Test
    public void removingAFavouriteKeepsTheOthersInOrder() {
        // Favourites are ids joined by ';'; removing the middle one must leave "w6;w4" in the same
        // order.
        prefs().edit().putString("favorite", "w6;w2;w4").commit();
        MainActivity activity = startApp();
        GridView grid = grid(tab(activity, Tab1.class).getView());
        // The grid follows the server's Popular order, so w2's position is looked up instead of
        // assumed.
        int position = Arrays.asList(Tab1.id_array).indexOf("w2");
        ImageView heart = grid.getChildAt(position).findViewById(R.id.heart_icon);
        assertEquals(R.drawable.heart_red_shadowed, shadowOf(heart.getDrawable()).getCreatedFromResId());

        int likes = likes("w2");
        heart.performClick();
        assertEquals("w6;w4", prefs().getString("favorite", null));
        assertEquals(R.drawable.heart_light_shadowed, shadowOf(heart.getDrawable()).getCreatedFromResId());
        // Removing a stored favourite brings the server count one below where it started.
        waitFor(() -> likes("w2") == likes - 1);
        // Adds w2's like back so the server count ends as it began.
        post(ADD_FAVORITE, "id", "w2", "add", "true");
    }

    @Test
    public void latestTabShowsTheNewestFirstAndOpensTheViewer() throws Exception {
        MainActivity activity = startApp();
        // Latest is page 2 of the tab pager.
        TabFragment.viewPager.setCurrentItem(2);
        settle();
        GridView grid = grid(tab(activity, Tab2.class).getView());
        String[] names = post(WALLPAPERS + "get_images_latest.php").getString("name").split(" ; ");
        // Ivory Palace must lead the Latest answer, as the newest wallpaper.
        assertEquals("Ivory Palace", names[0]);
        assertArrayEquals(names, Tab2.name_array);
        assertEquals(names.length, grid.getCount());

        grid.getChildAt(0).findViewById(R.id.preview_image).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, viewer.getIntExtra("start_page", -1));
        assertArrayEquals(names, viewer.getStringArrayExtra("name_array"));
    }

    @Test
    public void favouritesUnlockAtOnceWithoutAVideoThenListTheStoredOnes() {
        // Two favourites are stored before start; the tab lists them in that order.
        prefs().edit().putString("favorite", "w2;w5").commit();
        MainActivity activity = startApp();
        View tab = tab(activity, FavTab.class).getView();
        View lock = tab.findViewById(R.id.block_lock);
        assertEquals(View.VISIBLE, lock.getVisibility());
        // With no rewarded video available, the unlock button opens the tab at once and stores
        // fav_unlock_state.
        tab.findViewById(R.id.btn_unlock).performClick();
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals("unlocked", prefs().getString("fav_unlock_state", null));

        TabFragment.viewPager.setCurrentItem(0);
        settle();
        GridView grid = grid(tab);
        assertEquals(2, grid.getCount());
        // Grid items are the favourites' names, looked up from the server's data.
        assertEquals("Velvet Night", grid.getItemAtPosition(0));
        assertEquals("Ivory Palace", grid.getItemAtPosition(1));

        int likes = likes("w5");
        // Removing the last favourite of two leaves "w2" with no separator.
        grid.getChildAt(1).findViewById(R.id.heart_icon).performClick();
        assertEquals("w2", prefs().getString("favorite", null));
        waitFor(() -> likes("w5") == likes - 1);
        post(ADD_FAVORITE, "id", "w5", "add", "true");
        // The tap opens the viewer at position 1 with the ids the grid listed, w2 and w5.
        grid.getChildAt(1).findViewById(R.id.preview_image).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, viewer.getIntExtra("start_page", -1));
        assertArrayEquals(new String[]{"w2", "w5"}, viewer.getStringArrayExtra("id_array"));
    }

    @Test
    public void aRewardedVideoUnlocksTheFavouritesAndATapLiftsTheLock() {
        // With a video available, the unlock button plays it (the flag clears), and the lock stays
        // until the reward arrives.
        IronSource.rewardedVideoAvailable = true;
        MainActivity activity = startApp();
        View tab = tab(activity, FavTab.class).getView();
        tab.findViewById(R.id.btn_unlock).performClick();
        assertFalse(IronSource.rewardedVideoAvailable);
        View lock = tab.findViewById(R.id.block_lock);
        // Tapping the lock before the reward changes nothing.
        lock.performClick();
        assertEquals(View.VISIBLE, lock.getVisibility());

        // The reward callback stores the unlock and shows the unlocked title; a further lock tap
        // then removes the lock once the looper has run.
        IronSource.rewardedVideoListener.onRewardedVideoAdRewarded(null);
        assertEquals("unlocked", prefs().getString("fav_unlock_state", null));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.unlocktitle).getVisibility());
        lock.performClick();
        idle(1000);
        assertEquals(View.GONE, lock.getVisibility());
    }

    @Test
    public void withoutFavouritesTheTabSaysSo() {
        // Unlocked with no favourites stored, so the tab shows its empty-state cover.
        prefs().edit().putString("fav_unlock_state", "unlocked").commit();
        MainActivity activity = startApp();
        TabFragment.viewPager.setCurrentItem(0);
        settle();
        View tab = tab(activity, FavTab.class).getView();
        assertEquals(View.GONE, tab.findViewById(R.id.block_lock).getVisibility());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.layout_cover).getVisibility());
        assertEquals("No favourites yet: tap a heart to add one.", ((TextView) tab.findViewById(R.id.middle_text)).getText().toString());
    }

    @Test
    public void moreTabListsTheOtherAppsAndOpensTheTappedOne() throws Exception {
        MainActivity activity = startApp();
        TabFragment.viewPager.setCurrentItem(3);
        settle();
        MoreTab more = tab(activity, MoreTab.class);
        GridView grid = more.getView().findViewById(R.id.moreTabGrid);
        assertEquals(2, grid.getCount());
        View item = grid.getChildAt(0);
        assertEquals("Pattern Wallpapers", ((TextView) item.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Endless patterns in every colour", ((TextView) item.findViewById(R.id.tv_text)).getText().toString());
        item.findViewById(R.id.preview_image).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.dalvetor.patternwallpaper", shadowOf(activity).getNextStartedActivity().getDataString());

        // onPostExecute is called by hand, so the counter is raised first, as a task started by
        // the app would have raised it.
        MainActivity.pending_process_counter++;
        // Empty strings in every field mean no recommendations, which makes tv_no_recos visible.
        more.new ReadAppRecommendations().onPostExecute(new JSONObject(
                "{\"array_app_name\":\"\",\"array_image_src\":\"\",\"array_click_url\":\"\",\"array_title\":\"\",\"array_text\":\"\"}"));
        assertEquals(View.VISIBLE, more.getView().findViewById(R.id.tv_no_recos).getVisibility());
    }

    @Test
    public void failedLoadsSaySoWhereTheTabsDoAndStillHideTheCover() {
        MainActivity activity = startApp();
        String notJson = "http://wallpaper-server.example/wallpaper/images/w1_small.png";
        String nobodyListens = "http://wallpaper-server.example:1/wallpaper/luxurybackgroundwallpaper/get_images_popular.php";
        Tab1 popular = tab(activity, Tab1.class);
        Tab2 latest = tab(activity, Tab2.class);
        FavTab favourites = tab(activity, FavTab.class);

        // Made visible by hand to check that failed loads still hide it.
        MainActivity.pending_cover.setVisibility(View.VISIBLE);
        // An unused port gives a connection failure and a PNG answer a parse failure; either way
        // JSONParser returns null.
        popular.URLpop = nobodyListens;
        popular.new ReadImages().execute("", "", "");
        latest.URL = notJson;
        latest.new ReadImages().execute("", "", "");
        settle();
        // Each failed wallpaper load shows a toast, and Latest's, labelled with its tab, comes
        // last.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("Unable to retrieve any data from server tab 2", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, MainActivity.pending_cover.getVisibility());

        MainActivity.pending_cover.setVisibility(View.VISIBLE);
        // Only one more toast follows, from Favourites, so the failed recommendations load adds
        // none of its own.
        favourites.URL = nobodyListens;
        favourites.new ReadImages().execute("", "", "");
        TabFragment.viewPager.setCurrentItem(3);
        settle();
        MoreTab more = tab(activity, MoreTab.class);
        MoreTab.ReadAppRecommendations recommendations = more.new ReadAppRecommendations();
        recommendations.recommendations_url = notJson;
        recommendations.execute("", "", "");
        settle();
        assertEquals("Unable to retrieve any data from server tab fav", ShadowToast.getTextOfLatestToast());
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(View.GONE, MainActivity.pending_cover.getVisibility());
    }

    @Test
    public void aLastWallpaperWithoutCreditOrAppWithoutTextStillShows() throws Exception {
        prefs().edit().putString("fav_unlock_state", "unlocked").commit();
        MainActivity activity = startApp();
        JSONObject wallpapers = post(WALLPAPERS + "get_images_latest.php");
        // Each credit field is cut right after its last " ; ", so "a ; b" becomes "a ; " and the
        // last wallpaper has no credit.
        for (String field : new String[]{"credit_name", "credit_url"}) {
            String values = wallpapers.getString(field);
            wallpapers.put(field, values.substring(0, values.lastIndexOf(" ; ") + 3));
        }
        int last = wallpapers.getString("id").split(" ; ").length - 1;
        // Three handlers are called by hand, one per wallpaper tab, so the counter is raised by
        // three.
        MainActivity.pending_process_counter += 3;
        tab(activity, Tab1.class).new ReadImages().onPostExecute(wallpapers);
        tab(activity, Tab2.class).new ReadImages().onPostExecute(wallpapers);
        tab(activity, FavTab.class).new ReadImages().onPostExecute(wallpapers);
        // Each tab's array still has an entry for the last wallpaper, holding an empty string.
        for (String[] credits : new String[][]{Tab1.credit_name_array, Tab2.credit_url_array, FavTab.credit_name_array}) {
            assertEquals("", credits[last]);
        }

        TabFragment.viewPager.setCurrentItem(3);
        settle();
        MoreTab more = tab(activity, MoreTab.class);
        MainActivity.pending_process_counter++;
        // Recommendations are split on plain ';'; "Text;" leaves the second app without text,
        // which must show as empty.
        more.new ReadAppRecommendations().onPostExecute(new JSONObject("{\"array_app_name\":\"A;B\",\"array_image_src\":\"a.png;b.png\","
                + "\"array_click_url\":\"https://a.example;https://b.example\",\"array_title\":\"A;B\",\"array_text\":\"Text;\"}"));
        GridView grid = more.getView().findViewById(R.id.moreTabGrid);
        waitFor(() -> grid.getChildCount() == 2);
        assertEquals("", ((TextView) grid.getChildAt(1).findViewById(R.id.tv_text)).getText().toString());
    }

    @Test
    public void tabsShownBeforeTheirWallpapersArriveShowThemOnceTheyDo() {
        List<Runnable> requests = new ArrayList<>();
        // Background tasks are captured instead of run, so the tabs are created and shown before
        // any answer arrives.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        Tab1.name_array = Tab2.name_array = null; // as on a fresh start of the app
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Moving to Latest and back shows the tabs while their data is still missing.
        TabFragment.viewPager.setCurrentItem(2);
        TabFragment.viewPager.setCurrentItem(1);
        // Restores the default executor, then the held requests run.
        ShadowPausedAsyncTask.reset();
        requests.forEach(Runnable::run);
        settle();
        // Popular, already shown, now lists every wallpaper of the answer.
        assertEquals(Tab1.id_array.length, grid(tab(activity, Tab1.class).getView()).getCount());
    }

    @Test
    public void answersArrivingAfterTheAppClosedAreDropped() {
        List<Runnable> requests = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        TabFragment.viewPager.setCurrentItem(2);
        // Latest is pointed at an unused port, so its answer is a failure that would otherwise
        // raise a toast.
        tab(app.get(), Tab2.class).URL = "http://wallpaper-server.example:1/wallpaper/luxurybackgroundwallpaper/get_images_latest.php";
        // The activity is destroyed before any held request runs.
        app.pause().stop().destroy();
        ShadowPausedAsyncTask.reset();
        requests.forEach(Runnable::run);
        settle();
        // No toast appears, since answers arriving after destruction are dropped, yet the pending
        // cover still ends hidden.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(View.GONE, MainActivity.pending_cover.getVisibility());
    }

    private static GridView grid(View tab) {
        GridView grid = tab.findViewById(R.id.tabFavGridView);
        // Grids fill only after their load, so this waits for at least one laid-out child.
        waitFor(() -> grid.getChildCount() > 0);
        return grid;
    }
}
