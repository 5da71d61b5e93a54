/*
 * Checks MainActivity's start and its shell: the four tabs and the drawer, and the control values
 * read at start into prefs and statics. It also covers the consent dialog, which returns on each
 * resume until accepted, and the no-network dialog. The drawer and header links are checked along
 * with their analytics logs. The timing and rate rules decide between the app's own popups and
 * interstitial ads, with idle(31000) passing half a minute of app time.
 */
package com.dalvetor.luxurybackgroundwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Menu;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.ironsource.mediationsdk.IronSource;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

// instrumented, so that the ads' clock (System.currentTimeMillis) is the looper's
@Config(instrumentedPackages = "com.dalvetor.luxurybackgroundwallpaper")
public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTabsAndDrawerAndReadsTheControlValues() throws Exception {
        MainActivity activity = startApp();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Favourites", "Popular", "Latest", "More"};
        for (int i = 0; i < 4; i++) assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        // Popular, at index 1, is the tab shown first.
        assertEquals(1, tabs.getSelectedTabPosition());
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu();
        assertEquals("Wallpapers Contact Share app Imprint Terms Privacy", titlesOf(menu));

        assertEquals("1;5;15", prefs().getString("rate_freq", null));
        assertEquals("stub-ad-key", MainActivity.app_key_irnsrc);
        assertEquals(3, TabFragment.ad_rate);
        assertEquals(30, TabFragment.min_ad_pause);
        assertEquals(2, TabFragment.own_popup_rate);
        // Popups are listed as a JSON array string, with each one's settings under
        // popup_directory_<id>. p3's show_in of otherapp is why only p1 and p2 fit later.
        assertEquals("[\"p1\",\"p2\",\"p3\"]", prefs().getString("active_popup_ids", null));
        assertEquals("otherapp", new JSONObject(prefs().getString("popup_directory_p3", null)).getString("show_in"));
        // The cover is hidden once the start loads are done.
        assertEquals(View.GONE, activity.findViewById(R.id.cover_while_pending_work).getVisibility());
    }

    private static String titlesOf(Menu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) titles.append(i > 0 ? " " : "").append(menu.getItem(i).getTitle());
        return titles.toString();
    }

    @Test
    public void consentIsAskedOnResumeUntilAcceptedAndItsButtonsOpenTheDocuments() {
        // No consent is stored, so the Welcome dialog shows after setup.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        MainActivity activity = controller.get();

        // The positive button opens the terms page without accepting, so the dialog comes back on
        // the next resume.
        consentDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(APP + "luxurybackgroundwallpaper/documents/terms.html", shadowOf(activity).getNextStartedActivity().getDataString());
        // Pause and resume run the consent check again, showing a new dialog until acceptance is
        // stored.
        controller.pause().resume();
        consentDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertEquals(APP + "luxurybackgroundwallpaper/documents/privacy.html", shadowOf(activity).getNextStartedActivity().getDataString());
        controller.pause().resume();
        AlertDialog dialog = consentDialog();
        // Only the neutral button stores acceptance.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(10);
        assertEquals("true", prefs().getString("terms_and_privacy_accpeted", null));

        controller.pause().resume();
        // No new dialog after acceptance: the latest is still the accepted one, and it is closed.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(dialog.isShowing());
    }

    private static AlertDialog consentDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Welcome", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void withoutNetworkADialogSaysSoAndItsButtonClosesTheApp() {
        prefs().edit().putString("terms_and_privacy_accpeted", "true").commit();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection at start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = startApp();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No connection", shadowOf(dialog).getTitle().toString());
        // The neutral button finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(10);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerItemsAndHeaderOpenTheirPagesAndAreLogged() {
        MainActivity activity = startApp();
        NavigationView navigation = activity.findViewById(R.id.navigationView);
        Menu menu = navigation.getMenu();

        // performIdentifierAction runs the same handler as tapping the drawer item.
        menu.performIdentifierAction(R.id.mail, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("contact@backend.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mailto: selector limits the chooser to mail apps, while the inner intent carries the
        // address and a text with debug infos.
        assertEquals("mailto:", mail.getSelector().getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Debug-infos:"));

        menu.performIdentifierAction(R.id.share, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nhttps://play.google.com/store/apps/details?id=com.dalvetor.luxurybackgroundwallpaper"));

        int[] pages = {R.id.imprint, R.id.terms, R.id.privacy};
        String[] names = {"imprint", "terms", "privacy"};
        for (int i = 0; i < pages.length; i++) {
            menu.performIdentifierAction(pages[i], 0);
            assertEquals(APP + "luxurybackgroundwallpaper/documents/" + names[i] + ".html", shadowOf(activity).getNextStartedActivity().getDataString());
        }

        navigation.getHeaderView(0).findViewById(R.id.sidebar_background).performClick();
        assertEquals("https://play.google.com/store/apps/dev?id=dalvetor", shadowOf(activity).getNextStartedActivity().getDataString());
        // Drawer and header taps are also logged as design events under the GameAnalytics tag.
        assertTrue(logged("design event sidebar_selected:mail"));
        assertTrue(logged("design event sidebar_selected:header_clicked"));
    }

    private static boolean logged(String message) {
        // Only an exact message match counts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameAnalytics")) if (item.msg.equals(message)) return true;
        return false;
    }

    @Test
    public void anOwnPopupShowsAfterEnoughSwitchesAndTimeCountsShowAndClickAndCloses() {
        MainActivity activity = startApp();
        ViewPager pager = TabFragment.viewPager;
        // Three switches within the first 30 seconds (min_ad_pause) bring no popup.
        switchTabs(pager, 3);
        assertEquals(View.GONE, MainActivity.popup_layout.getVisibility());

        // After more than min_ad_pause, a single further switch brings up the popup.
        idle(31000);
        switchTabs(pager, 1);
        waitFor(() -> MainActivity.popup_layout.getVisibility() == View.VISIBLE && MainActivity.popup_imageview.getVisibility() == View.VISIBLE);
        // Either fitting popup, p1 or p2, may be chosen, so the test finds the shown one by its
        // showed counter and checks that the other stayed at "0".
        String shown = "1".equals(prefs().getString("p1showed_counter", null)) ? "p1" : "p2";
        assertEquals("0", prefs().getString(("p1".equals(shown) ? "p2" : "p1") + "showed_counter", null));

        // A click raises that popup's click counter and opens its store link.
        MainActivity.popup_imageview.performClick();
        assertEquals("1", prefs().getString(shown + "click_counter", null));
        assertEquals(shown.equals("p1") ? "https://play.google.com/store/apps/details?id=com.dalvetor.patternwallpaper"
                : "https://play.google.com/store/apps/details?id=com.dalvetor.natureshots", shadowOf(activity).getNextStartedActivity().getDataString());
        MainActivity.close_popup.performClick();
        assertEquals(View.GONE, MainActivity.popup_layout.getVisibility());
    }

    @Test
    public void adsWaitForTheRateOfSwitchesAndAReadyInterstitialComesFirst() {
        startApp();
        ViewPager pager = TabFragment.viewPager;
        idle(31000);
        // Two switches after the pause stay below ad_rate 3, so nothing shows.
        switchTabs(pager, 2);
        assertEquals(View.GONE, MainActivity.popup_layout.getVisibility());

        IronSource.interstitialReady = true;
        // The third switch reaches ad_rate; a ready interstitial is shown instead of an own popup,
        // and showing it clears interstitialReady.
        switchTabs(pager, 1);
        assertFalse(IronSource.interstitialReady);
        assertEquals(View.GONE, MainActivity.popup_layout.getVisibility());

        // After another full pause, three switches with no interstitial ready fall back to the own
        // popup.
        idle(31000);
        switchTabs(pager, 3);
        assertEquals(View.VISIBLE, MainActivity.popup_layout.getVisibility());
    }

    private static void switchTabs(ViewPager pager, int times) {
        for (int i = 0; i < times; i++) {
            // Alternates between Popular (1) and Latest (2) so that each call is a real page
            // change, settling after each one.
            pager.setCurrentItem(pager.getCurrentItem() == 1 ? 2 : 1);
            settle();
        }
    }

    @Test
    public void fittingPopupsAreThoseForAllOrThisAppUnderTheirShowAndClickLimits() {
        MainActivity activity = startApp();
        TabFragment tabs = (TabFragment) activity.getSupportFragmentManager().findFragmentById(R.id.containerView);
        // p3 is left out by show_in otherapp; p1 and p2 fit, in that order.
        assertEquals(Arrays.asList("p1", "p2"), tabs.get_fitting_popups());

        // A show count of 3 is enough to drop p1.
        prefs().edit().putString("p1showed_counter", "3").commit();
        assertEquals(Collections.singletonList("p2"), tabs.get_fitting_popups());
        // A single click is enough to drop p2, leaving no fitting popup.
        prefs().edit().putString("p2click_counter", "1").commit();
        assertEquals(Collections.emptyList(), tabs.get_fitting_popups());
    }
}
