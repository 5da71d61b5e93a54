/*
 * Drives the full-screen viewer opened from the Popular tab. Paging must update the title, credit
 * and heart. The heart toggles both the stored favourites and the server's like count. The
 * set-wallpaper, save and share buttons fetch the large image, asking for the storage permission
 * first when it is missing. One test walks rate() through the counts at which the rating dialog
 * may appear. Every test reaches the viewer through openViewer, which accepts consent beforehand
 * so that no Welcome dialog covers the grid or adds to the dialog counts.
 */
package com.dalvetor.luxurybackgroundwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dalvetor.luxurybackgroundwallpaper.tabs.Tab1;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ImageActivityTest extends AppTest {

    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.dalvetor.luxurybackgroundwallpaper";

    /** Starts the app and taps the Popular tab's preview at position. */
    private static ImageActivity openViewer(int position, boolean storageGranted) {
        prefs().edit().putString("terms_and_privacy_accpeted", "true").commit();
        MainActivity activity = startApp();
        GridView grid = tab(activity, Tab1.class).getView().findViewById(R.id.tabFavGridView);
        // The grid fills only after the Popular list has loaded, so the tap waits until a child at
        // position exists.
        waitFor(() -> grid.getChildCount() > position);
        grid.getChildAt(position).findViewById(R.id.preview_image).performClick();
        // Granted before the viewer is built, so its actions can run without a permission request.
        if (storageGranted) shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        ImageActivity viewer = next(activity, ImageActivity.class);
        settle();
        return viewer;
    }

    private static String text(ImageActivity viewer, int id) {
        return ((TextView) viewer.findViewById(id)).getText().toString();
    }

    private static int heart(ImageActivity viewer) {
        // Reads the resource the heart's drawable was created from, so the test can compare it
        // with icon_heart_red or icon_heart_light.
        return shadowOf(((ImageButton) viewer.findViewById(R.id.btn_set_image_as_favorite)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void viewerOpensAtTheTappedImageAndFollowsTheSettledPage() {
        ImageActivity viewer = openViewer(1, false);
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Tab1.name_array[1], text(viewer, R.id.image_title));
        assertEquals("Photo by " + Tab1.credit_name_array[1], text(viewer, R.id.tv_credits));
        assertEquals(R.drawable.icon_heart_light, heart(viewer));
        assertNotNull(((ImageView) viewer.findViewById(R.id.blurred_background_imageview)).getDrawable());

        int page = 2;
        // The target page becomes the only favourite before the swipe, so a red heart afterwards
        // shows the viewer checked the page it settled on.
        prefs().edit().putString("favorite", Tab1.id_array[page] + ";").commit();
        pager.beginFakeDrag();
        // A leftward drag of 90% of the page's inner width passes the paging threshold, so the
        // pager settles one page forward, from 1 to 2.
        pager.fakeDragBy(-0.9f * (pager.getWidth() - pager.getPaddingLeft() - pager.getPaddingRight()));
        pager.endFakeDrag();
        // Thirty frames of 20 ms, 600 ms in all, cover the settle animation.
        for (int frame = 0; frame < 30; frame++) {
            idle(20);
            pager.computeScroll(); // what each drawn frame does while the pager settles
        }
        settle();
        assertEquals(page, pager.getCurrentItem());
        assertEquals(Tab1.name_array[page], text(viewer, R.id.image_title));
        assertEquals("Photo by " + Tab1.credit_name_array[page], text(viewer, R.id.tv_credits));
        assertEquals(R.drawable.icon_heart_red, heart(viewer));

        viewer.findViewById(R.id.tv_credits).performClick();
        // The credit link must open the current page's credit URL, not the first page's.
        assertEquals(Tab1.credit_url_array[page], shadowOf(viewer).getNextStartedActivity().getDataString());
        viewer.findViewById(R.id.btn_close).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void viewerHeartAddsAndRemovesTheShownImage() {
        ImageActivity viewer = openViewer(0, false);
        String id = Tab1.id_array[0];
        // Server count before the tap; the like is sent in the background, so the test polls until
        // the count is one higher.
        int likes = likes(id);
        viewer.findViewById(R.id.btn_set_image_as_favorite).performClick();
        assertEquals(id + ";", prefs().getString("favorite", null));
        assertEquals(R.drawable.icon_heart_red, heart(viewer));
        waitFor(() -> likes(id) == likes + 1);

        viewer.findViewById(R.id.btn_set_image_as_favorite).performClick();
        // Removing the only favourite leaves an empty string in prefs rather than removing the
        // key.
        assertEquals("", prefs().getString("favorite", null));
        assertEquals(R.drawable.icon_heart_light, heart(viewer));
        waitFor(() -> likes(id) == likes);
    }

    @Test
    public void setWallpaperSetsTheLargeImageCountsItAndAsksForARating() {
        ImageActivity viewer = openViewer(0, true);
        // With storage granted, the tap goes straight to the download; FLAG_SYSTEM below is the
        // home-screen wallpaper.
        viewer.findViewById(R.id.btn_use_image).performClick();
        WallpaperManager wallpapers = WallpaperManager.getInstance(viewer);
        waitFor(() -> shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        settle();
        assertEquals(270, shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM).getWidth());
        // Counts are kept as strings in prefs, and the first wallpaper set stores "1".
        assertEquals("1", prefs().getString("counter_images_selected", null));

        // The rating dialog is looked up only after 6000 ms of looper time, the time it needs to
        // appear.
        idle(6000);
        AlertDialog rating = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you like this app?", shadowOf(rating).getTitle().toString());
        // Accepting opens the store page and sets rate_already_clicked, which the rate test shows
        // suppresses later prompts.
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(STORE, shadowOf(viewer).getNextStartedActivity().getDataString());
        assertEquals("true", prefs().getString("rate_already_clicked", null));
    }

    @Test
    public void rateAsksOnlyAtTheCountsOfRateFreqUntilRatingWasAccepted() {
        // The viewer starts from a stored count of 1, so the first rate() makes 2, which is not in
        // rate_freq 1;5;15, and no dialog appears.
        prefs().edit().putString("counter_images_selected", "1").commit();
        ImageActivity viewer = openViewer(0, false);
        viewer.rate();
        idle(7000);
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        // These three calls give 3, 4 and 5, and 5 is in rate_freq, so the dialog comes after the
        // wait.
        viewer.rate();
        viewer.rate();
        viewer.rate();
        idle(7000);
        AlertDialog rating = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you like this app?", shadowOf(rating).getTitle().toString());
        // Declining starts no activity.
        rating.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertNull(shadowOf(viewer).getNextStartedActivity());

        prefs().edit().putString("rate_already_clicked", "true").commit();
        // The next call makes 15, a rate_freq value, so only rate_already_clicked keeps the dialog
        // away; the one shown dialog is the earlier declined one.
        viewer.counter_images_setted = 14;
        viewer.rate();
        idle(7000);
        assertEquals("15", prefs().getString("counter_images_selected", null));
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        prefs().edit().remove("rate_already_clicked").commit();
        // 0 plus one gives 1, a rate_freq value, but the viewer is closed before the wait ends, so
        // the pending dialog never shows.
        viewer.counter_images_setted = 0;
        viewer.rate();
        viewer.findViewById(R.id.btn_close).performClick();
        idle(7000);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void saveWritesTheLargeImageIntoTheAppsFolder() {
        ImageActivity viewer = openViewer(0, true);
        viewer.findViewById(R.id.btn_options).performClick();
        // Saving runs in the background; the toast count marks when it is done.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("Image saved in the folder \"Luxury Background Wallpaper\"", ShadowToast.getTextOfLatestToast());
        // saved(0) is where the file must land: the large URL's last path segment inside the app's
        // folder.
        assertTrue(saved(0).length() > 0);

        // Pointing the first large URL at an address that yields no image makes the next save end
        // with the server error toast.
        viewer.input_max_url_array[0] = "http://wallpaper-server.example/wallpaper/images/missing_large.png";
        viewer.findViewById(R.id.btn_options).performClick();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Unable to retrieve the image from server", ShadowToast.getTextOfLatestToast());
    }

    private static File saved(int position) {
        String url = Tab1.large_urls[position];
        // For a URL ending in /x.png the file is Luxury Background Wallpaper/x.png on external
        // storage.
        return new File(Environment.getExternalStorageDirectory(), "Luxury Background Wallpaper/" + url.substring(url.lastIndexOf('/') + 1));
    }

    @Test
    public void shareOpensAChooserWithTheImageAndTheStoreLink() {
        ImageActivity viewer = openViewer(0, true);
        viewer.findViewById(R.id.btn_share_image).performClick();
        // The chooser arrives only after the image is written; peek leaves the intent in place for
        // getNextStartedActivity below.
        waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals("file://" + saved(0).getAbsolutePath(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));
    }

    @Test
    public void withoutStorageTheActionsAskForItARefusalSaysSoAndAGrantRunsTheActionOnce() {
        ImageActivity viewer = openViewer(0, false);
        viewer.findViewById(R.id.btn_options).performClick();
        // Request code 2 is the storage request, reused below when results are fed back by hand.
        assertEquals(2, shadowOf(viewer).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(viewer).getNextStartedActivity().getAction());
        // A denial only shows a toast and runs no action.
        viewer.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Storage permission denied", ShadowToast.getTextOfLatestToast());

        shadowOf(viewer.getApplication()).grantPermissions(STORAGE);
        // With the grant in place, the result runs the action the options tap left pending, the
        // save, which brings the toast count to 2.
        viewer.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Image saved"));

        // permission_action chooses what a granted result runs, so share and setbg are checked
        // without tapping their buttons.
        viewer.permission_action = "share";
        viewer.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        settle();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(viewer).getNextStartedActivity().getAction());
        // One chooser and no second activity: each grant runs the action once.
        assertNull(shadowOf(viewer).getNextStartedActivity());

        viewer.permission_action = "setbg";
        viewer.onRequestPermissionsResult(2, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> shadowOf(WallpaperManager.getInstance(viewer)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);
        settle();
        // setbg starts no activity and adds no toast, so the count stays 2.
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
