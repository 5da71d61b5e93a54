/*
 * Hosts a four-page tabbed pager and, as the user switches pages, decides whether to show an
 * IronSource interstitial or one of the app's own popups, whose records are kept as JSON strings
 * in SharedPreferences. onCreateView sets up the pager and tabs, registers the page listener and
 * starts IronSource setup, which fetches the advertiser ID on a background task before init and
 * the first interstitial load. The listener uses shared counters and timestamps together with the
 * static min_ad_pause, ad_rate and own_popup_rate. get_fitting_popups filters popup IDs by target
 * app and per-user show and click limits, and show_popup picks one of them at random. Every
 * preference read and write goes through the private "prefs" file, where a missing key reads as
 * "empty".
 */
package com.dalvetor.luxurybackgroundwallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.google.android.material.tabs.TabLayout;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.dalvetor.luxurybackgroundwallpaper.tabs.FavTab;
import com.dalvetor.luxurybackgroundwallpaper.tabs.MoreTab;
import com.dalvetor.luxurybackgroundwallpaper.tabs.Tab1;
import com.dalvetor.luxurybackgroundwallpaper.tabs.Tab2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabFragment extends Fragment {

    public static TabLayout tabLayout;
    public static ViewPager viewPager;
    /**
     * Page count returned by getCount; positions 0 to 3 map to the four tab fragments built in
     * getItem.
     */
    public static int int_items = 4; // Anzahl der Tabs
    public View v;
    /**
     * Seconds to wait after the last ad; it is multiplied by 1000 to compare with millisecond
     * timestamps.
     */
    public static int min_ad_pause;
    /**
     * Page switches required between ads; 0 turns the ad check off entirely.
     */
    public static int ad_rate;
    /**
     * How many interstitials may be shown in a row before the next eligible switch shows an own
     * popup instead.
     */
    public static int own_popup_rate;
    MainActivity ma;
    List<String> fitting_popups;

    // ironsource
    private final String TAG = "DemoActivity";
    private final String FALLBACK_USER_ID = "userId";

    /**
     * Millisecond time of the last ad, set at view creation so no ad appears before min_ad_pause
     * has passed.
     */
    public long last_ad_time;
    /**
     * Page selections since the last reset; it is compared against ad_rate.
     */
    public int switch_counter = 0;
    /**
     * Interstitials shown since the last own popup; it is compared against own_popup_rate.
     */
    public int count_ads_until_own_popup = 0;
    /**
     * Set when an interstitial opens and read when it closes to measure how long it stayed open.
     */
    long interstitial_open_time = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.tab_layout, null);

        ma = new MainActivity();
        // Starting the pause clock here means the first ad can come at the earliest min_ad_pause
        // seconds after the view is created.
        last_ad_time = System.currentTimeMillis();
        fitting_popups = new ArrayList<>();
        own_popup_rate=ma.own_popup_rate;

        tabLayout = v.findViewById(R.id.tabs);
        viewPager = v.findViewById(R.id.viewpager);
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        // Tab setup is posted to the tab layout's queue, so it runs after this method has
        // returned.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
                // here is where you can connect you ViewPager
            }
        });
        // Position 1 is Tab1, so the pager opens on the second tab rather than on favorites.
        viewPager.setCurrentItem(1);//setting the initial value

        // The listener is added after setCurrentItem(1), so that initial selection is not counted
        // in switch_counter.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                switch_counter++;
                viewPager.getAdapter().notifyDataSetChanged();
                Log.e("###", "last ad + pause mal 1000=" + (last_ad_time + (min_ad_pause * 1000)) + " - current:" + System.currentTimeMillis());

                // Worked example: with min_ad_pause 30 and last_ad_time T, nothing happens until
                // the current time passes T + 30000 ms; after that, with ad_rate 3, the ad check
                // runs once switch_counter reaches 3.
                if (((last_ad_time + (min_ad_pause * 1000)) < System.currentTimeMillis()) && (ad_rate != 0)) {
                    // minimum ad pause is reached and adrate an counter is correct too
                    if (switch_counter >= ad_rate) {
                        // passt alles
                        // ====================================================
                        // hier checkt ma noch ob da mehr ads als conf kommen, prüft sa zählerstand fpr irnfrischen ad
                        if (count_ads_until_own_popup < own_popup_rate) {
                            // prüfte sa ad ready ?
                            if(IronSource.isInterstitialReady()) {
                                // The counter rises before showing, so after own_popup_rate
                                // interstitials the next eligible switch takes the own-popup
                                // branch below.
                                count_ads_until_own_popup++;
                                // ironsource popup anzeigen
                                IronSource.showInterstitial();

                                FlurryAgent.logEvent("ironsource interstitial showed");
                                switch_counter = 0;
                                last_ad_time = System.currentTimeMillis();
                            }else if(!IronSource.isInterstitialReady()) {
                                // With no interstitial ready, an own popup is shown instead and a
                                // load is requested so an interstitial may be ready at the next
                                // eligible switch.
                                count_ads_until_own_popup=0;
                                // popup anzeigen
                                show_popup();
                                // irnsrc reload
                                IronSource.loadInterstitial();
                                // reset variablen
                                switch_counter = 0;
                                last_ad_time = System.currentTimeMillis();
                            }

                        } else {
                            // This branch resets only the popup counter, not switch_counter or
                            // last_ad_time, so the very next page switch is still eligible for an
                            // ad.
                            count_ads_until_own_popup=0;
                            // popup anzeigen
                            show_popup();
                        }
                        // ====================================================
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        startIronSourceInitTask(ma.app_key_irnsrc);
        return v;

    }

    /**
     * nextInt(size) gives an index from 0 to size - 1, so each fitting popup is equally likely;
     * with an empty list nothing is shown.
     */
    public void show_popup() {
        // open a random one of the fitting popups
        List<String> final_lst = get_fitting_popups();
        for (int i = 0; i < final_lst.size(); i++) {
            Log.e("###", "popup no " + i + " = " + final_lst.get(i));
        }

        if (final_lst.size() > 0) {
            int number = new Random().nextInt(final_lst.size());
            Log.e("###", "number:" + number);
            JSONObject json = null;
            try {
                // A missing record reads as "empty", which is not valid JSON, so the JSONException
                // path skips the popup; otherwise its image_src and click_url go to access_popup.
                json = new JSONObject(get_shared_preference("popup_directory_" + final_lst.get(number)));
                Log.e("###", "final json src:"+json.getString("image_src"));
                ma.access_popup(getActivity(), final_lst.get(number), json.getString("image_src"), json.getString("click_url"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // remove popups if user shown/click is higher than the defined value
    // also removes popups that arent from current app
    public List<String> get_fitting_popups() {
        // Works in two passes: the first keeps IDs whose show_in targets this app, the second
        // keeps those still under both per-user limits.
        List<String> return_lst = new ArrayList<>();
        JSONArray temp_array = null;
        try {
            temp_array = new JSONArray(get_shared_preference("active_popup_ids"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing or unparsable "active_popup_ids" leaves temp_array null, which skips this loop
        // and yields no popup.
        fitting_popups.clear();
        for (int i = 0; temp_array != null && i < temp_array.length(); i++) {
            // <editor-fold desc="show in">
            try {
                // A record that fails to parse or lacks show_in throws here, and only that ID is
                // skipped; the loop goes on with the next one.
                JSONObject temp_json = new JSONObject(get_shared_preference("popup_directory_" + temp_array.get(i)));
                String apps_to_show_on = temp_json.getString("show_in");
                // check if show_in = "all" or if current game is in lst
                if (apps_to_show_on.equals("all")) {
                    // fitting_popups is a field, rebuilt on each call; the duplicate check below
                    // keeps return_lst free of repeats.
                    fitting_popups.add("" + temp_array.get(i));
                } else if (!apps_to_show_on.equals("")) {
                    // show_in is matched exactly against R.string.app_id with no trimming; for
                    // example, "x,y" with app_id "y" splits into ["x","y"] and matches at index 1,
                    // while "x, y" would not match.
                    String[] app_lst = apps_to_show_on.split(",");
                    for (int b = 0; b < app_lst.length; b++) {
                        if (app_lst[b].equals(getString(R.string.app_id))) {
                            // add
                            fitting_popups.add("" + temp_array.get(i));
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // </editor-fold>
        }
        Log.e("###", "current fitting poups:" + fitting_popups);

        for (int i = 0; i < fitting_popups.size(); i++) {
            JSONObject temp_json = null;
            try {
                temp_json = new JSONObject(get_shared_preference("popup_directory_" + fitting_popups.get(i)));
                // Per-popup counters are stored as numeric strings under the popup ID followed
                // directly by "showed_counter" or "click_counter".
                String already_shown_shared_pref = get_shared_preference(fitting_popups.get(i) + "showed_counter");
                String already_click_shared_pref = get_shared_preference(fitting_popups.get(i) + "click_counter");
                Log.e("###", fitting_popups.get(i) + " - alrady show sharedpref:" + already_shown_shared_pref);
                Log.e("###", fitting_popups.get(i) + " - alrady click sharedpref:" + already_click_shared_pref);
                // checkt, ob less than show, click json
                // check both (js + shared pref)
                // <editor-fold desc="shared pref check">
                if (already_shown_shared_pref.equals("empty")) {
                    // nur wenn nicht übergeht
                    save_shared_preference(fitting_popups.get(i) + "showed_counter", "0");
                    // Missing counters are written as "0" and also set locally, so the parseInt
                    // calls below read "0" rather than "empty".
                    already_shown_shared_pref = "0";
                }
                if (already_click_shared_pref.equals("empty")) {
                    save_shared_preference(fitting_popups.get(i) + "click_counter", "0");
                    already_click_shared_pref = "0";
                }
                // </editor-fold>


                Log.e("###", fitting_popups.get(i) + " - alrady show json:" + Integer.parseInt(temp_json.getString("max_show_user")));
                Log.e("###", fitting_popups.get(i) + " - alrady click json:" + Integer.parseInt(temp_json.getString("max_click_user")));

                // Both limits must be strictly above the stored count; with max_show_user "5", a
                // stored count of 4 passes and a count of 5 excludes the popup.
                if (Integer.parseInt(already_shown_shared_pref) < Integer.parseInt(temp_json.getString("max_show_user"))) {
                    Log.e("###", "already lcicekd ocunter:" + already_click_shared_pref);
                    if (Integer.parseInt(already_click_shared_pref) < Integer.parseInt(temp_json.getString("max_click_user"))) {
                        // adde cases
                        // checkt, no prev existed
                        boolean exists_yet = false;
                        // Linear duplicate check, so the same ID listed twice in active_popup_ids
                        // appears only once in the result.
                        for (int c = 0; c < return_lst.size(); c++) {
                            if (return_lst.get(c).equals(fitting_popups.get(i))) {
                                // auf schon vorhanden
                                exists_yet = true;
                            }
                        }
                        // nur wena noch nicht vorhanen
                        if (exists_yet == false) {
                            Log.e("###", "found a popup:" + fitting_popups.get(i) + "[maxshow=" + temp_json.getString("max_show_user") + ";realshow=" + already_shown_shared_pref + ";maxclick=" + temp_json.getString("max_click_user") + ";realclick=" + already_click_shared_pref + "]");
                            return_lst.add(fitting_popups.get(i));
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.e("###", "available popups:" + temp_array);
        Log.e("###", "fitting popups:" + fitting_popups);
        Log.e("###", "reutnr lsit::" + return_lst);


        // The returned order follows active_popup_ids, minus the IDs that were filtered out.
        return return_lst;
    }

    // local shared preference
    public String get_shared_preference(String keyword) {
        // getActivity() must be non-null, so this only works while the fragment is attached;
        // "empty" is the sentinel that callers test for missing keys.
        SharedPreferences settings = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return settings.getString(keyword, "empty");
    }

    public void save_shared_preference(String reference, String value) {
        SharedPreferences settings = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(reference, value);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this sees the new value.
        editor.apply();
    }


    // ======================================================
    //  IRONSOURE ==========
    // ======================================================
    private void startIronSourceInitTask(String app_key) {
        // The advertiser ID is fetched in doInBackground, off the main thread; onPostExecute then
        // runs init on the main thread.
        new AsyncTask<Void, Void, String>() {

            protected String doInBackground(Void... params) {
                return IronSource.getAdvertiserId(getActivity());
            }

            @Override
            protected void onPostExecute(String advertiserId) {
                // A null or empty advertiser ID falls back to FALLBACK_USER_ID, so setUserId
                // always receives a non-empty value.
                final String userId = TextUtils.isEmpty(advertiserId) ?
                        FALLBACK_USER_ID : advertiserId;
                initIronSource(app_key, userId);
            }
        }.execute();
    }

    private void initIronSource(String app_key, String appUserId) {
        // The user ID is set before init, so init runs with it already in place.
        IronSource.setUserId(appUserId);
        IronSource.init(getActivity(), app_key);
        IntegrationHelper.validateIntegration(getActivity());

        IronSource.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onInterstitialAdReady() {
                Log.e("###", "IronSource - is interstittt ready");
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
                Log.e("###", "is adload failed interstittt");
            }

            @Override
            public void onInterstitialAdOpened() {
                Log.e("###", "is interstittt opendede");
                interstitial_open_time = System.currentTimeMillis();

            }

            /**
             * Invoked when the ad closes and the user is about to return to the application.
             */
            @Override
            public void onInterstitialAdClosed() {
                Log.e("###", "is interstittt cloesed");
                // Worked example: opened at 1000 ms and closed at 1200 ms gives 1300 > 1200, so
                // the close counts as immediate and an error event is logged.
                if ((interstitial_open_time + 300) > System.currentTimeMillis()) {
                    // ad immediately closed
                    Log.e("###", "warning, ad immediately closed");
                    FlurryAgent.logEvent("ERROR_irnsrc_interstitial_crash_immedieate_close");
                }
                interstitial_open_time = System.currentTimeMillis();
                // A new interstitial is requested after each close, so one may be ready by the
                // next eligible page switch.
                IronSource.loadInterstitial();
            }

            @Override
            public void onInterstitialAdShowSucceeded() {
                Log.e("###", "is adshow succeed");
            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
                Log.e("###", "is adshow failed interstittt");

            }

            @Override
            public void onInterstitialAdClicked() {
                Log.e("###", "is ad cliecked interstittt");

            }
        });
        // First load after init; later loads come from the close callback and from the not-ready
        // branch in onPageSelected.
        IronSource.loadInterstitial();
    }

    @Override
    public void onResume() {
        super.onResume();
        // IronSource is told about resume and pause through the fragment's lifecycle callbacks.
        IronSource.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        IronSource.onPause(getActivity());
    }

    /**
     * FragmentPagerAdapter keeps the fragments it creates and calls getItem only when a page's
     * fragment does not exist yet.
     */
    class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Map<String, String> articleParams = new HashMap<String, String>();

            articleParams.put("page", position + "");
            // Because this is logged in getItem, the event marks when a page fragment is created,
            // not each time the page is selected.
            FlurryAgent.logEvent("page_selected", articleParams);

            if (position == 0) {
                return new FavTab();
            } else if (position == 1) {
                return new Tab1();
            } else if (position == 2) {
                return new Tab2();
            } else if (position == 3) {
                return new MoreTab();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same position order as getItem: favorites, Tab1, Tab2, then more.
            switch (position) {
                case 0:
                    return getText(R.string.fav_tab);
                case 1:
                    return getText(R.string.tab1);
                case 2:
                    return getText(R.string.tab2);
                case 3:
                    return getString(R.string.tab_more);
            }
            return null;
        }

        @Override
        public int getCount() {
            // Reads the static int_items, so changing it changes the page count without touching
            // this adapter.
            return int_items;
        }
    }
}
