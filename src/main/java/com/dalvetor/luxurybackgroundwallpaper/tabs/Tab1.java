/*
 * Shows the latest-popular wallpapers in a grid. onCreateView starts a background POST to the
 * popular-images endpoint. When the JSON arrives, its " ; "-separated lists are split into seven
 * parallel static arrays and bound to a grid adapter. Each cell loads a small preview with
 * Picasso, shows a heart from the favorite ids kept in SharedPreferences, toggles that favorite on
 * a heart tap, and opens ImageActivity on an image tap. MainActivity.pending_process_counter goes
 * up before the request and down after it, and the shared loading cover is hidden when it reaches
 * zero.
 */
package com.dalvetor.luxurybackgroundwallpaper.tabs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.gameanalytics.sdk.GameAnalytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.dalvetor.luxurybackgroundwallpaper.ImageActivity;
import com.dalvetor.luxurybackgroundwallpaper.JSONParser;
import com.dalvetor.luxurybackgroundwallpaper.MainActivity;
import com.dalvetor.luxurybackgroundwallpaper.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Tab1 extends Fragment {

    /**
     * Static, so one set is shared by every Tab1 instance and outlives the view.
     * ReadImages.onPostExecute fills all seven together, each sized to the count of small URLs, so
     * index i in every array describes the same wallpaper.
     */
    public static String[] small_urls;
    public static String[] mid_urls;
    public static String[] large_urls;
    public static String[] name_array;
    public static String[] credit_name_array;
    public static String[] credit_url_array;
    public static String[] id_array;


    /**
     * Used on the worker thread in ReadImages.doInBackground to send the request and parse the
     * reply.
     */
    JSONParser jsonParser = new JSONParser();

    GridView myGridView;
    /**
     * Placeholder until onCreateView builds the real endpoint from the app_id string resource.
     */
    String URLpop = "null";
    boolean activity_is_created;
    View rootView;
    View layout;

    /**
     * Stays true until the first onResume, so setUserVisibleHint ignores visibility changes that
     * arrive before that.
     */
    boolean first_load = true;
    /**
     * Index into the seven-entry background list in getView. It advances on each getView call, not
     * per position.
     */
    int counter = 0;
    int width_grid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.tab1_layout,
                container, false);
        // Root container of the tab; getView looks up the loading cover inside it.
        layout = rootView.findViewById(R.id.tab1);



        // Assigned before the task starts because ReadImages reads URLpop from its worker thread.
        URLpop = "http://wallpaper-server.example/wallpaper/" + getString(R.string.app_id) + "/get_images_popular.php";
        // The three arguments are not used. The request body is the fixed params map built in
        // doInBackground.
        new ReadImages().execute("name", "passwort", "");

        return rootView;
    }

    /**
     * Checks if the image is already saved as favorite in the save_manager.
     * @param id
     * @return number if image is already saved in favorites, return -1 if not saved
     */
    public int is_favorite(String id) {
        int position = -1;
        String favs = get_shared_preference("favorite");
        String[] favs_array;
        // Returns the index of id in the stored list, compared case-insensitively. For a stored
        // "7;42;", split drops the trailing empty piece and gives ["7","42"], so is_favorite("42")
        // is 1 and is_favorite("5") is -1. With nothing stored, "" splits into one empty element,
        // which no non-empty id matches.
        favs_array = favs.split(";");
        for (int i2 = 0; i2 < favs_array.length; i2++) {
            if (favs_array[i2].equalsIgnoreCase(id)) {
                position = i2;
                break;
            }
        }

        return position;
    }

    public void save_shared_preference(String key, String add) {

        // Needs an attached fragment, because getContext() supplies the private "prefs" file.
        SharedPreferences save_manager = this.getContext().getSharedPreferences(
                "prefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = save_manager.edit();
        editor.putString(key, add);
        // apply() writes to disk in the background but updates the in-memory value at once, so a
        // read right after this sees the new list.
        editor.apply();
    }

    public String get_shared_preference(String key) {

        SharedPreferences save_manager = this.getContext().getSharedPreferences(
                "prefs", Context.MODE_PRIVATE);

        // A missing key yields "" and never null, so callers can split the result without a null
        // check.
        return save_manager.getString(key, "");

    }

    /**
     * Loads the previews of the items and apply the function to the buttons.
     */
    public void load_gridview(View view) {

        // A new adapter is built on every call, so the grid shows whatever the static arrays hold
        // at that moment. Callers pass rootView.
        myGridView = view.findViewById(R.id.tabFavGridView);
        myGridView.setAdapter(new CustomGridAdapter(getActivity(), name_array, small_urls, mid_urls, large_urls, credit_name_array, credit_url_array, id_array));
    }

    @Override
    public void onResume() {
        super.onResume();
        // From the first resume onward, a visible hint may rebuild the grid.
        first_load = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        // This can be called before onCreateView, when rootView is null. The first_load check only
        // guards the very first call; until the first request has finished, the grid waits for it.
        if (visible && !first_load && name_array != null) {
            // Rebuilds only from the static arrays, with no new network request.
            load_gridview(rootView);
        }
    }

    public class ReadImages extends AsyncTask<String, String, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("###", "Tab1 ReadImages Start Background porcess");
            // Paired with the decrement at the end of onPostExecute; each task adds exactly one
            // pending process.
            MainActivity.pending_process_counter++;

        }

        @Override
        protected JSONObject doInBackground(String... args) {

            // The body is the same two fixed values on every request.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("id", "fff");
            params.put("add", "fff");
            // A null result is handled in onPostExecute as a failed load.
            return jsonParser.makeHttpRequest(URLpop, "POST", params);


        }

        @Override
         protected void onPostExecute(JSONObject json) {

            try {

                // A null context means the fragment is detached. Then neither branch runs, the
                // static arrays keep their earlier contents, and the counter below is still
                // lowered.
                if (json != null && getContext() != null) {

                    // success
                    String [] url_small =  json.getString("url_small").split(" ; ");
                    // The separator is the three characters " ; ". The URL and id lists use the
                    // default split, which drops trailing empty pieces. The name and both credit
                    // lists pass -1 to keep them, so "a ; " gives ["a"] by default but ["a",""]
                    // with -1.
                    String [] url_mid =  json.getString("url_mid").split(" ; ");
                    String [] url_large =  json.getString("url_large").split(" ; ");
                    String [] name =  json.getString("name").split(" ; ", -1);
                    String [] credit =  json.getString("credit_name").split(" ; ", -1);
                    String [] credit_url =  json.getString("credit_url").split(" ; ", -1);
                    String [] id =  json.getString("id").split(" ; ");
                    // Every array is sized by the small-URL count, and the loop reads each other
                    // list at the same index. Each server list must therefore have at least that
                    // many pieces, or the loop throws ArrayIndexOutOfBoundsException.
                    small_urls = new String[url_small.length];
                    mid_urls = new String[url_small.length];
                    large_urls = new String[url_small.length];
                    name_array = new String[url_small.length];
                    credit_name_array = new String[url_small.length];
                    credit_url_array = new String[url_small.length];
                    id_array = new String[url_small.length];
                    for (int i2 = 0; i2 < url_small.length; i2++) {
                        small_urls[i2] = url_small[i2];
                        mid_urls[i2] = url_mid[i2];
                        large_urls[i2] = url_large[i2];
                        name_array[i2] = name[i2];
                        credit_name_array[i2] = credit[i2];
                        credit_url_array[i2] = credit_url[i2];
                        id_array[i2] = id[i2];
                    }

                    Log.e("###", "Tab1 - database reading finished");

                    // rootView is already set, because the task is only started from onCreateView
                    // after inflation.
                    load_gridview(rootView);


                } else if (getContext() != null) {
                    Toast.makeText(getContext(),
                            "Unable to retrieve any data from server", Toast.LENGTH_LONG).show();

                }
            } catch (JSONException e) {
                // Thrown when any of the seven keys is missing. It is caught here so the counter
                // update below still runs.
                e.printStackTrace();
            }

            Log.e("###", "Tab1 ReadImages ENDED Background porcess");
            // Runs after success, empty reply and parse error alike. The cover is hidden only once
            // every task that raised the counter has lowered it.
            MainActivity.pending_process_counter--;
            if (MainActivity.pending_process_counter == 0) {
                MainActivity.pending_cover.setVisibility(View.GONE);
            }


        }
    }

    /**
     * Adapter over parallel arrays, where a grid position indexes every one of them.
     */
    public class CustomGridAdapter extends BaseAdapter {

        private Context context;

        private String[] items;
        private String[] small_urls_new;
        private String[] mid_urls_new;
        private String[] large_urls_new;
        private String[] credit_name_array_new;
        private String[] credit_url_array_new;
        private String[] id_array;
        LayoutInflater inflater;

        public CustomGridAdapter(Context context, String[] items, String[] small_urls, String[] mid_urls, String[] large_urls, String[] credit_name_array, String[] credit_url_array, String[] id_array) {

            this.context = context;
            this.items = items;
            this.small_urls_new = small_urls;
            this.mid_urls_new = mid_urls;
            this.large_urls_new = large_urls;
            this.credit_name_array_new = credit_name_array;
            this.credit_url_array_new = credit_url_array;
            this.id_array = id_array;
            // The stored arrays are the same references that were passed in, the static arrays at
            // construction time. The inflater comes from the fragment's context, not from the
            // context parameter.
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            // The names array sets the count, so each other array must be at least as long.
            return items.length;

        }

        @Override
        public Object getItem(int i) {
            return items[i];

        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, so ids are not stable across a reload.
            return i;

        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            // Loading cover of the tab. The first preview that loads successfully hides it; if
            // every load fails, it stays shown.
            RelativeLayout cover = layout.findViewById(R.id.layout_cover);

            View v = view;

            // A recycled cell keeps the settings of its earlier position, so everything below is
            // set again on every call.
            if (v == null) {

                v = inflater.inflate(R.layout.single_item, null);
            }

            width_grid = myGridView.getWidth();


            final ImageView heart_preview = v.findViewById(R.id.heart_icon);

            // Heart state is read from storage on each bind, so a recycled cell shows the icon for
            // its new position.
            if (is_favorite(id_array[position]) != -1) {
                heart_preview.setImageResource(R.drawable.heart_red_shadowed);

            } else {
                heart_preview.setImageResource(R.drawable.heart_light_shadowed);
            }

            heart_preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String favs = get_shared_preference("favorite");
                    String[] favs_array = favs.split(";");
                    Log.e("###", "favs before action:" + get_shared_preference("favorite"));
                    // Chooses remove or add from the stored list at click time, not from the icon
                    // shown.
                    if (is_favorite(id_array[position]) != -1) {
                        String new_favs = "";
                        // Copies every entry except the matching index, joined with ";". Removing
                        // 42 from "7;42;" gives the array ["7","42"], skips index 1, and stores
                        // "7".
                        for (int i2 = 0; i2 < favs_array.length; i2++) {
                            if (i2 != is_favorite(id_array[position])) {
                                if (new_favs != "") {
                                    new_favs = new_favs + ";" + favs_array[i2];
                                } else {
                                    new_favs = favs_array[i2];
                                }
                            }

                        }
                        save_shared_preference("favorite", new_favs);
                        heart_preview.setImageResource(R.drawable.heart_light_shadowed);

                        // reselect the buffered class to remove favorite
                        MainActivity new_instance = new MainActivity();
                        // Reports the change through add_favorite_to_db with "false"; the add path
                        // passes "true".
                        new_instance.add_favorite_to_db(id_array[position], "false");


                    } else {
                        // The new id is prepended. Adding 9 to "" stores "9;", and adding it to
                        // "7" stores "9;7".
                        save_shared_preference("favorite", id_array[position] + ";" + get_shared_preference("favorite"));
                        heart_preview.setImageResource(R.drawable.heart_red_shadowed);

                        // reselect the buffered class to add to favorite
                        MainActivity new_instance = new MainActivity();
                        new_instance.add_favorite_to_db(id_array[position], "true");


                        // The event is logged only while session_helper is below 10, and each
                        // logged event increments it. Flurry receives the name as a map, and
                        // GameAnalytics receives the map's string form appended to the event id.
                        if (new_instance.session_helper < 10) {
                            new_instance.session_helper++;
                            Map<String, String> set_favorites_log = new HashMap<>();
                            set_favorites_log.put("name", name_array[position]);
                            FlurryAgent.logEvent("set_favorite", set_favorites_log);

                            GameAnalytics.addDesignEventWithEventId("set_favorite:" + set_favorites_log);
                        }
                    }

                }
            });


            ImageView myImageView = v.findViewById(R.id.preview_image);

            //On click function
            myImageView.setOnClickListener(new View.OnClickListener()

            {
                @Override
                public void onClick(View v) {

                    // Passes the full arrays plus the tapped index as start_page, not just one
                    // item. Large URLs go under "max_url_array" and names under "name_array".
                    Intent intent = new Intent(getContext(), ImageActivity.class);

                    Bundle extras = new Bundle();
                    extras.putInt("start_page", position);
                    extras.putStringArray("mid_url_array", mid_urls_new);
                    extras.putStringArray("max_url_array", large_urls_new);
                    extras.putStringArray("name_array", items);
                    extras.putStringArray("creditor_array", credit_name_array_new);
                    extras.putStringArray("credit_url_array", credit_url_array_new);
                    extras.putStringArray("id_array", id_array);
                    intent.putExtras(extras);
                    startActivity(intent);

                }

            });

            //Apply the layout design for the grid-view items
            int[] item_background = new int[]{
                    R.drawable.item_background_1, R.drawable.item_background_2, R.drawable.item_background_3, R.drawable.item_background_4,
                    R.drawable.item_background_5, R.drawable.item_background_6, R.drawable.item_background_7};

            // Because counter follows call order, a cell can get a different background after
            // scrolling or rebinding.
            myImageView.setBackgroundResource(item_background[counter]);
            counter++;
            // Resetting after 6 keeps the index within 0 to 6 for item_background, which has 7 entries.
            if (counter > 6)
            {
                counter = 0;
            }

            myImageView.setClipToOutline(true); //Creates round corner


            // Loads the small preview URL. onSuccess hides the shared cover, and onError leaves
            // everything as it is.
            Picasso.with(getActivity()).load(Uri.parse(small_urls_new[position]))
                    .into(myImageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            cover.setVisibility(View.GONE);

                        }

                        @Override
                        public void onError() {

                        }
                    });
            activity_is_created = true;

            return v;
        }


    }
}
