/*
 * Main screen that hosts the tab content and a navigation drawer. It fetches per-app control
 * values from a backend and uses them to start the ad, Flurry and GameAnalytics SDKs and to store
 * popup data in shared preferences. onCreate wires the popup overlay and the click-blocking cover,
 * then starts ReadGeneralDbValues. After that it either shows a closing dialog when offline or
 * builds the tabs and drawer. The task's onPostExecute fills the drawer header, and access_popup
 * later shows one stored popup by loading its image after a short delay. String counters, the
 * terms flag and the unlock state live in the private "prefs" file, and several views and keys are
 * static fields that point at whichever instance ran onCreate last.
 */
package com.dalvetor.luxurybackgroundwallpaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.flurry.android.FlurryAgent;
import com.gameanalytics.sdk.GameAnalytics;
import com.google.android.material.navigation.NavigationView;
import com.ironsource.mediationsdk.IronSource;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    NavigationView mNavigationView;
    FragmentManager mFragmentManager;
    FragmentTransaction mFragmentTransaction;
    DrawerLayout mDrawerLayout;
    String sidebar_text,sidebar_title;
    /**
     * Backend keys that stay null in a fresh process until ReadGeneralDbValues reads them. The
     * exception is app_key_irnsrc, which onCreate first sets to a placeholder.
     */
    public static String app_key_irnsrc,flurry_key,ga_game_key,ga_secret_key;
    /**
     * One parser instance is shared by AddFavortieToDB and ReadGeneralDbValues.
     */
    JSONParser jsonParser = new JSONParser();
    String sidebar_url,sidebar_click_url;
    public static int ad_rate, own_popup_rate;
    /**
     * Assigned in onCreate; being static, these refer to the views of the most recently created
     * activity and must not be used before onCreate has run.
     */
    public static ImageView popup_imageview,close_popup;
    public static RelativeLayout popup_layout;
    public static RelativeLayout pending_cover;
    boolean allow_offline_usage;
    /**
     * Incremented in ReadGeneralDbValues.onPreExecute and decremented at the end of its
     * onPostExecute, both on the main thread.
     */
    public static int pending_process_counter; // zählt laufende hintergrundprozesse
    public static String app_id;
    public int session_helper=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, because the views only exist after
        // inflation.
        setContentView(R.layout.activity_main);

        //App ID ausm string lesen
        app_id = getString(R.string.app_id);


        //popup setzen (zunächst ist es nur da aber unsichtbar)
        popup_imageview = findViewById(R.id.popup_image);
        popup_layout = findViewById(R.id.popup_layout);
        // Clips the image to the view's outline, which by default follows its background shape.
        popup_imageview.setClipToOutline(true);
        close_popup = findViewById(R.id.close_popup);

        //popup buttons klickbar machen
        popup_stuff();

        //variablen mit platzhaltern befüllen bevor die db werte da sind
        app_key_irnsrc = "no value";
        sidebar_url = "keine url";
        sidebar_click_url= "keine url";
        sidebar_title= "keine url";
        sidebar_text= "keine url";
        allow_offline_usage = true;

        //cover der klicks während hintergrundarbeit abfängt
        pending_cover=findViewById(R.id.cover_while_pending_work);
        // An empty listener is enough here: a clickable view consumes the touch, so nothing
        // beneath the cover reacts.
        pending_cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //wenn draufgeklickt wird macht er nix

            }
        });

        //als erstes werte fuer sidebar etc aus db lesen
        new ReadGeneralDbValues().execute("", "", "");

        //wenn keine verbindung zum internet dann app beenden
        if (!isNetworkAvailable(getApplicationContext())) {
            // The backend task above is already running at this point. When offline, only the
            // dialog is shown and the tabs and drawer menu are never set up, but the task's
            // onPostExecute still inflates the drawer header.
            stop_if_no_connection();
        }
        else{
            // toolbarTabs runs before sidebar because the drawer menu listener closes
            // mDrawerLayout, which toolbarTabs assigns.
            toolbarTabs();
            sidebar();

        }



    }

    //diese methode fodert zur akzeptenz der terms und privacy auf
    public void stop_access() {
        // Non-cancelable dialog; onResume shows it on every resume until the preference holds
        // "true". Only the neutral button stores that value. The other two buttons open the terms
        // or privacy page and dismiss, so coming back from the browser triggers onResume and the
        // dialog again.
        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle(getString(R.string.welcome_and_accept_title));
        ad.setCancelable(false); // This blocks the 'BACK' button
        ad.setMessage(getString(R.string.welcome_and_accept_text1) + " " + getString(R.string.app_name) + ". " + getString(R.string.welcome_and_accept_text2));


        ad.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.welcome_and_accept_opt_accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stored as the string "true" because onResume compares with equals("true"). Any
                // other value, including the missing-key default, counts as not accepted.
                save_shared_preference("terms_and_privacy_accpeted", "true", getApplicationContext());
                GameAnalytics.addDesignEventWithEventId("legacy_alert:accepted");
                dialog.dismiss();
            }
        });

        ad.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.drawer_terms_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The document address is built from the app_id string resource, the same pattern
                // the drawer uses for imprint, terms and privacy.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://backend.example/wallpaper/" + getString(R.string.app_id) + "/documents/terms.html"));
                startActivity(browserIntent);
                GameAnalytics.addDesignEventWithEventId("legacy_alert:read_terms");
                dialog.dismiss();

            }
        });
        ad.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.drawer_privacy_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://backend.example/wallpaper/" + getString(R.string.app_id) + "/documents/privacy.html"));
                startActivity(browserIntent);
                GameAnalytics.addDesignEventWithEventId("legacy_alert:read_privacy");
                dialog.dismiss();

            }
        });
        ad.show();
    }

    /**
     * Counts and shows one popup. It increments the show counter, makes the overlay visible with
     * image and close button hidden, and after 700 ms loads src_url with Picasso, revealing both
     * only on success. Must run on a thread with a Looper, such as the main thread, because new
     * Handler() binds to the calling thread.
     */
    public void access_popup(final Context ctx, final String popup_id,final String src_url ,final String click_url) {

        //für zählstatistiken
        int counterint = Integer.parseInt(get_shared_preference(popup_id+ "showed_counter",ctx));
        counterint++;
        save_shared_preference(popup_id+ "showed_counter","" + counterint,ctx);
        //altes bild entfernen, damit es nicht kurz vor dem neuen angezeigt wird
        popup_imageview.setImageResource(0);


        // The overlay becomes visible at once so it blocks taps beneath it, while image and close
        // button stay hidden until the image has loaded.
        popup_layout.setVisibility(View.VISIBLE);
        popup_imageview.setVisibility(View.INVISIBLE);
        close_popup.setVisibility(View.INVISIBLE);

        // The same map is sent with both the showed and the clicked event.
        final Map<String, String> paramter = new HashMap<String, String>();
        paramter.put("popup_id", popup_id);


        Handler handle = new Handler();
        handle.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Picasso delivers this callback on the main thread, so the views can be changed
                // directly inside it.
                Picasso.with(ctx).load(src_url).into(popup_imageview, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {



                        FlurryAgent.logEvent("popup_showed", paramter);
                        GameAnalytics.addDesignEventWithEventId("popup_showed:"+popup_id); //extra design event stuff
                        Log.e("###","found popup showed:" + popup_id);

                        // The click listener is attached only after a successful load, so the
                        // image never reacts to taps before it is shown.
                        popup_imageview.setVisibility(View.VISIBLE);
                        close_popup.setVisibility(View.VISIBLE);
                        popup_imageview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                FlurryAgent.logEvent("popup_clicked", paramter);
                                GameAnalytics.addDesignEventWithEventId("popup_clicked:"+popup_id);

                                //zählt wie oft das popup angeklickt wurde
                                int counterint = Integer.parseInt(get_shared_preference(popup_id+ "click_counter",ctx));
                                counterint++;
                                save_shared_preference(popup_id+ "click_counter","" + counterint,ctx);

                                //Verlinkung zur popup click website
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(click_url));
                                ctx.startActivity(browserIntent);

                            }
                        });

                    }

                    // A failed load is only logged; the visibility set before the delay is not
                    // changed here.
                    @Override
                    public void onError() {
                        Log.e("###","picasso fail");
                    }
                });
            }
        }, 700);
        //bild wird erst verzögert geladen


    }

    //popup hintergrund schluckt klicks, schließen-button blendet popup aus
    public void popup_stuff(){
        // Must run after the popup views are found in onCreate, since it dereferences popup_layout
        // and close_popup.
        popup_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //wenn draufgeklickt wird macht er nix

            }
        });

        close_popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // GONE hides the whole overlay, image and button included; access_popup sets it
                // back to VISIBLE on the next call.
                popup_layout.setVisibility(View.GONE);
            }
        });


    }

    /**
     * Reads from the private "prefs" file through the application context. A missing key returns
     * the marker "zerroo", which never equals "true" or "unlocked", so flags read as unset.
     */
    public String get_shared_preference(String ref ,Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);
        return prefs.getString(ref, "zerroo");
    }
    /**
     * apply() updates the in-memory values at once and writes to disk asynchronously, so a read
     * right after this already sees the new value.
     */
    public void save_shared_preference(String ref ,String data,Context ctx) {
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(ref, data);
        edit.apply();
    }


    /**
     * Checks connectivity again itself, so it does nothing when a connection exists. The dialog
     * cannot be closed with Back, and its only button finishes the activity.
     */
    public void stop_if_no_connection() {
        if (!isNetworkAvailable(getApplicationContext())) {
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setTitle(getText(R.string.nointernet_title).toString());
            ad.setMessage(getText(R.string.nointernet_content).toString());
            ad.setCancelable(false); // This blocks the 'BACK' button

            ad.setButton(AlertDialog.BUTTON_NEUTRAL, getText(R.string.nointernet_button).toString(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            ad.show();

        }
    }


    /**
     * Configures the drawer menu: each tapped item is handled by its id, then one Flurry and one
     * GameAnalytics event named after the choice is sent.
     */
    public void sidebar() {
        mNavigationView = findViewById(R.id.navigationView);
        mNavigationView.setCheckedItem(0);
        mNavigationView.getCheckedItem();
        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // closeDrawers acts on mDrawerLayout, which toolbarTabs must have assigned before
                // any item is tapped.
                mDrawerLayout.closeDrawers();

                // Stays empty for item ids not matched below, so the events then carry an empty
                // name, e.g. "sidebar_selected:".
                String drawer_selection = "";
                     Log.e("###","menuitem as string" + menuItem.toString());
                switch (menuItem.getItemId()) {
                    case R.id.wallpaper:
                        drawer_selection = "wallpaper";
                        break;
                    case R.id.mail:


                        // Device details are appended to the mail body, such as the API level from
                        // Build.VERSION.SDK_INT. The version text is a fixed literal, not read
                        // from the package.
                        String crash_nfo = "Debug-infos:";

                        crash_nfo = crash_nfo + "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")"; //os version und generelle Version

                        crash_nfo = crash_nfo + "\n OS API Level: " + Build.VERSION.SDK_INT; //api level der android version

                        crash_nfo = crash_nfo + "- Device: " + Build.DEVICE; //gerätename

                        crash_nfo = crash_nfo + "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")"; //modell und produkt


                        crash_nfo = crash_nfo + "\n Version Name(Code): 1.0.0(1)";


                        Intent mailtoIntent = new Intent(Intent.ACTION_SENDTO);
                        mailtoIntent.setData(Uri.parse("mailto:"));

                        // ACTION_SEND carries recipient, subject and body. The ACTION_SENDTO
                        // mailto selector limits the chooser to apps that handle mailto, so plain
                        // share targets are left out.
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"contact@backend.example"});
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - " + getString(R.string.mail_contact));
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Your Message:" + "\n\n\n\n\n\n" + "(" + crash_nfo + ")");
                        emailIntent.setSelector(mailtoIntent);


                        startActivity(Intent.createChooser(emailIntent, "Send email..."));

                        drawer_selection = "mail";
                        break;
                    case R.id.share:
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                        // The store link is built from getPackageName(), so it follows the
                        // installed package id.
                        String share_text = getString(R.string.share_app_text) + "\n" + "https://play.google.com/store/apps/details?id=" + getPackageName();
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_app_subject) + " " + getString(R.string.app_name));
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, share_text);
                        startActivity(intent);
                        drawer_selection = "share";
                        break;
                    case R.id.imprint:
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://backend.example/wallpaper/" + getString(R.string.app_id) + "/documents/imprint.html"));
                        startActivity(browserIntent);
                        drawer_selection = "imprint";
                        break;
                    case R.id.terms:
                        Intent browserIntent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://backend.example/wallpaper/" + getString(R.string.app_id) + "/documents/terms.html"));
                        startActivity(browserIntent1);
                        drawer_selection = "terms";
                        break;
                    case R.id.privacy:
                        Intent browserIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://backend.example/wallpaper/" + getString(R.string.app_id) + "/documents/privacy.html"));
                        startActivity(browserIntent2);
                        drawer_selection = "privacy";
                        break;
                }
                final Map<String, String> paramter = new HashMap<String, String>();
                paramter.put("name", drawer_selection);
                FlurryAgent.logEvent("sidebar_selected", paramter);
                GameAnalytics.addDesignEventWithEventId("sidebar_selected:" + drawer_selection);

                // Returning false means the tapped item is not shown as selected in the menu.
                return false;
            }

        });
        // Marks the wallpaper entry as checked once the listener is in place.
        mNavigationView.setCheckedItem(R.id.wallpaper);



    }


    /**
     * Puts a new TabFragment into containerView and links the toolbar icon to the drawer. commit()
     * is asynchronous, so the fragment is attached after this method returns.
     */
    public void toolbarTabs() {
        mFragmentManager = getSupportFragmentManager();
        mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.containerView, new TabFragment()).commit();
        mDrawerLayout = findViewById(R.id.drawerLayout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ActionBarDrawerToggle mActionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name);
        mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
        // Makes the toolbar icon match the drawer's current open or closed state.
        mActionBarDrawerToggle.syncState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards the activity lifecycle to IronSource, matching the onResume call below.
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        IronSource.onResume(this);

        //terms bzw. privacy bestätigen lassen falls nötig
        if(!get_shared_preference("terms_and_privacy_accpeted", getApplicationContext()).equals("true"))
        {
            stop_access();
        }

    }
    /**
     * The third task argument is passed as an empty string and is not read by the task.
     */
    public void add_favorite_to_db(String id,String add){
        new MainActivity.AddFavortieToDB().execute(id, add, "");

    }
    /**
     * Posts a favorite change for one id to the per-app endpoint and only logs the reply.
     */
    public class AddFavortieToDB extends AsyncTask<String, String, JSONObject> {

        String myUrl;
        /**
         * Copied from the static field when the task object is constructed, so onCreate must
         * already have set MainActivity.app_id. A later change does not affect a task that already
         * exists.
         */
        String app_id = MainActivity.app_id;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("###","addfav  on pre");
        }

        @Override
        protected JSONObject doInBackground(String... args) {


            Log.e("###","addfav  do in bg, iapp id = " + app_id);
            String id = args[0];
            String add = args[1];
            // The endpoint path contains app_id, so each app posts to its own directory on the
            // backend.
            String url = "http://backend.example/wallpaper/" + app_id + "/add_favorite.php";

            // Building Parameters
            HashMap<String, String> params = new HashMap<>();
            params.put("id", id);
            params.put("add", add);

            // getting product details by making HTTP request
            return jsonParser.makeHttpRequest(url, "POST", params);
        }

        /**
         * After completing background task
         **/
        protected void onPostExecute(JSONObject json) {
            Log.e("###","addfav  onpost, result:" + json);
            if (json != null) {

                try {

                    Log.e("###","addfav  result wasnt null, value:" + json);

                    // getString throws JSONException when result_code or before_likes is missing,
                    // and the catch below only logs it.
                    Log.e("###","result_code returned:" + json.getString("result_code") + "-before likes:" + json.getString("before_likes"));

                } catch (JSONException e) {
                    e.printStackTrace();

                    Log.e("###","errorcode:" + e);
                }
            }
        }
    }


    /**
     * getActiveNetworkInfo returns null when no network is active, which yields false. A network
     * that is still connecting also counts as available.
     */
    public boolean isNetworkAvailable(Context context) {
        boolean outcome = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            outcome = true;
        }


        return outcome;
    }


    /**
     * Fetches this app's control values. It then starts the SDKs, stores rates and popup data, and
     * builds the drawer header.
     */
    public class ReadGeneralDbValues extends AsyncTask<String, String, JSONObject> {

        String db_controls_url = "https://backend.example/wallpaper/read_db_control_values.php";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //status wert: app arbeitet gerade im hintergrund
            Log.e("###", "MainAcitivty ReadyGenralDBVAlues Start Background porcess");
            // Balanced by the decrement at the end of onPostExecute, which runs whether or not the
            // reply could be parsed.
            pending_process_counter++;
        }

        protected JSONObject doInBackground(String... args) {
            String add = args[1];
            String id = args[0];
            // Building Parameters
            HashMap<String, String> params = new HashMap<>();
            params.put("id", id);
            params.put("add", add);
            // Besides the passed id and add values (empty strings when started from onCreate), the
            // app_id resource is sent as calling_app_id.
            params.put("calling_app_id", getString(R.string.app_id));

            return jsonParser.makeHttpRequest(db_controls_url, "POST", params);
        }

        protected void onPostExecute(JSONObject json) {

            Log.i("###", "postexute" + (json != null));
            if (json != null) {

                try {
                    // A sidebar image URL equal to the app id is only logged; reading continues
                    // with that value.
                    if(json.getString("v_sidebar_image_url").equalsIgnoreCase(getString(R.string.app_id)))
                    {
                        Log.e("###","db reading error");
                    }
                    Log.e("###", "jsonvalues::" + json.names());

                    // Each getString throws JSONException for a missing key, which skips every
                    // later step, SDK starts included. For example, a missing flurry_key leaves
                    // IronSource started but Flurry and GameAnalytics not.
                    sidebar_url = json.getString("v_sidebar_image_url");
                    sidebar_click_url = json.getString("sidebar_image_click_url");
                    sidebar_title = json.getString("sidebar_title");
                    sidebar_text = json.getString("sidebar_text");
                    app_key_irnsrc = json.getString("ad_id_irnsrc");
                    // Called right after app_key_irnsrc is assigned, because it reads that field.
                    activate_ironsource();
                    flurry_key = json.getString("flurry_key");
                    activate_flurry_tracking();
                    ga_game_key = json.getString("ga_game_key");
                    ga_secret_key = json.getString("ga_secret_key");
                    start_game_analytics();
                    // Values go into a new TabFragment object that is not attached here;
                    // own_popup_rate is also copied into this activity's static field.
                    TabFragment tf = new TabFragment();
                    tf.ad_rate = json.getInt("ad_popup_rate");
                    tf.own_popup_rate = own_popup_rate = json.getInt("ad_own_popup_rate");

                    tf.min_ad_pause = json.getInt("min_time_between_ads_secs");
                    // rate_freq is stored as the raw string from the response.
                    save_shared_preference("rate_freq", json.getString("rate_freq"), getApplicationContext());

                    // popup_list arrives as a string holding a JSON object keyed by popup id, so
                    // it is parsed a second time.
                    JSONObject popup_list = new JSONObject(json.getString("popup_list"));
                    // When the object is empty, the previously stored active_popup_ids and popup
                    // entries stay unchanged.
                    if (popup_list.length() > 0) {
                        ArrayList<String> popup_ids = new ArrayList<>();

                        JSONArray namesJson = popup_list.names();
                        // Key names are saved as the JSONArray text, e.g. ids a and b give
                        // ["a","b"].
                        save_shared_preference("active_popup_ids", "" + namesJson, getApplicationContext());
                        Log.e("###","json names?"+ namesJson);

                        for (int i = 0; i < namesJson.length(); i++) {

                            popup_ids.add("" + namesJson.get(i));

                            //daten jedes popups einzeln speichern
                            JSONObject popup_data = new JSONObject(popup_list.getString(popup_ids.get(i)));

                            // Each popup object is serialized again and stored under
                            // "popup_directory_" plus its id.
                            save_shared_preference("popup_directory_" + popup_ids.get(i), "" + popup_data, getApplicationContext());
                            Log.e("###","whats inside the save value?:"+ get_shared_preference("popup_directory_" + popup_ids.get(i), getApplicationContext()));
                        }
                    }


                    Log.e("###", "MainActivity - db reading finsihed, values:"
                            + "\n" + sidebar_url
                            + "\n" + sidebar_click_url
                            + "\n" + sidebar_title
                            + "\n" + sidebar_text
                            + "\n" + "popup anzahl:" + popup_list.length()
                    );

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("###","error reading values db error:" + e);
                }
            }
            Log.e("###", "MainAcitivty ReadyGenralDBVAlues Ended Background porcess");
            // Sits outside the null check and the try block, so a null reply or a JSON error still
            // releases the counter.
            pending_process_counter--;


            // The header is built even when reading failed. In that case sidebar_url and
            // sidebar_click_url still hold the placeholders set in onCreate.
            NavigationView mNavigationView = findViewById(R.id.navigationView);
            // inflateHeaderView adds a new header view on each call.
            View header =   mNavigationView.inflateHeaderView(R.layout.sidebar_header);
            ImageView header_background = header.findViewById(R.id.sidebar_background);
            TextView header_title = header.findViewById(R.id.sidebar_title);
            TextView header_text = header.findViewById(R.id.sidebar_text);

            // The default drawable is set as the background; Picasso below loads the remote image
            // as the image content on top of it.
            header_background.setBackgroundResource(R.drawable.sidebar_image_default);
            header_background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sidebar_click_url));
                    startActivity(browserIntent);
                    final Map<String, String> paramter = new HashMap<String, String>();
                    paramter.put("name", "header_clicked");
                    FlurryAgent.logEvent("sidebar_selected", paramter);
                    GameAnalytics.addDesignEventWithEventId("sidebar_selected:" + "header_clicked");
                }
            });
            header_text.setText(R.string.app_name);
            header_text.setText("");

            Picasso.with(getApplicationContext()).load(Uri.parse(sidebar_url)).into(header_background);


        }
    }
    /**
     * Needs flurry_key to be assigned first; ReadGeneralDbValues calls this right after reading
     * the key.
     */
    public void activate_flurry_tracking() {
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(getApplicationContext(), flurry_key);

    }

    public void activate_ironsource() {
        // Any stored value other than "unlocked", the missing-key default included, counts as the
        // free version.
        boolean unlock_state = get_shared_preference("fav_unlock_state",getApplicationContext()).equals("unlocked");
        if (!unlock_state) { // free app
            // The free version initializes the interstitial and rewarded video units, the unlocked
            // version only the interstitial.
            IronSource.init(this, app_key_irnsrc, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO);
        } else { // full pro version
            IronSource.init(this, app_key_irnsrc, IronSource.AD_UNIT.INTERSTITIAL);
        }
    }

    public void start_game_analytics(){
        // The order is configure the build name, initialize with both keys, then send the
        // SessionStart design event.
        GameAnalytics.configureBuild("android 1.0.0");
        GameAnalytics.initializeWithGameKey(this, ga_game_key, ga_secret_key);
        GameAnalytics.addDesignEventWithEventId("SessionStart");



    }


}
