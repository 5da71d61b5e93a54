package com.dalvetor.luxurybackgroundwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.view.View;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTabsAndDrawerAndReadsTheControlValues() throws Exception {
        MainActivity activity = startApp();

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        String[] titles = {"Favourites", "Popular", "Latest", "More"};
        for (int i = 0; i < 4; i++) assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        assertEquals(1, tabs.getSelectedTabPosition());
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigationView)).getMenu();
        assertEquals("Wallpapers Contact Share app Imprint Terms Privacy", titlesOf(menu));

        assertEquals("1;5;15", prefs().getString("rate_freq", null));
        assertEquals("stub-ad-key", MainActivity.app_key_irnsrc);
        assertEquals(3, TabFragment.ad_rate);
        assertEquals(30, TabFragment.min_ad_pause);
        assertEquals(2, TabFragment.own_popup_rate);
        assertEquals("[\"p1\",\"p2\",\"p3\"]", prefs().getString("active_popup_ids", null));
        assertEquals("otherapp", new JSONObject(prefs().getString("popup_directory_p3", null)).getString("show_in"));
        assertEquals(View.GONE, activity.findViewById(R.id.cover_while_pending_work).getVisibility());
    }

    private static String titlesOf(Menu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) titles.append(i > 0 ? " " : "").append(menu.getItem(i).getTitle());
        return titles.toString();
    }
}
