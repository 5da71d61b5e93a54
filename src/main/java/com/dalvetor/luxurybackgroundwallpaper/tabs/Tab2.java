/*
 * Shows the latest wallpapers in a grid. onCreateView sends one background POST to the
 * latest-images endpoint. The reply's " ; "-joined lists become seven parallel static arrays, and
 * a grid adapter is bound to them. Each cell loads a preview with Picasso and shows a heart icon
 * from the semicolon-separated favorite ids in SharedPreferences. A heart tap adds or removes that
 * id, and an image tap opens ImageActivity. The task raises MainActivity.pending_process_counter
 * at start and lowers it at the end, and the shared loading cover is hidden when the counter hits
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
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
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

public class Tab2 extends Fragment {

    /**
     * Used by ReadImages on its worker thread to send the POST and parse the JSON reply.
     */
    JSONParser jsonParser = new JSONParser();
    /**
     * Class-level arrays shared by every Tab2 instance and kept after the view goes away.
     * onPostExecute replaces all seven at once with arrays of equal length, and index i in each
     * refers to the same wallpaper.
     */
    public static String[] small_urls;
    public static String[] mid_urls;
    public static String[] large_urls;
    public static String[] name_array;
    public static String[] credit_name_array;
    public static String[] credit_url_array;
    public static String[] id_array;
    GridView myGridView;
    public int refresh_counter;
    /**
     * Holds "null" until onCreateView builds the real endpoint from the app_id resource; the task
     * starts only after that.
     */
    String URL = "null";
    boolean activity_is_created;
    Button single_item;
    View rootView;
    TextView test;
    View layout;

    /**
     * Cleared by the first onResume. Until then, visibility hints do not rebuild the grid.
     */
    boolean first_load = true;
    /**
     * Picks one of seven cell backgrounds and advances on every getView call, independent of
     * position.
     */
    int counter = 0;
    int width_grid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.tab2_layout,
                container, false);
        // Root container in which getView finds the loading cover.
        layout = rootView.findViewById(R.id.tab2);



        URL = "http://wallpaper-server.example/wallpaper/" + getString(R.string.app_id) + "/get_images_latest.php";

        // These arguments are not used. Only the fixed params map goes into the request.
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
        // Finds id's index in the stored list, ignoring case. A stored "3;18;" splits to
        // ["3","18"], since the trailing empty piece is dropped, so is_favorite("18") returns 1
        // and an absent id returns -1. An empty store splits to [""], which matches no non-empty
        // id.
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

        // getContext() must be non-null here, so this works only while the fragment is attached.
        SharedPreferences save_manager = this.getContext().getSharedPreferences(
                "prefs", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = save_manager.edit();
        editor.putString(key, add);
        // apply() saves asynchronously but updates the in-memory value immediately, so the next
        // read returns the new list.
        editor.apply();
    }

    public String get_shared_preference(String key) {

        SharedPreferences save_manager = this.getContext().getSharedPreferences(
                "prefs", Context.MODE_PRIVATE);

        // Returns "" for a missing key, never null, so callers can split the result directly.
        return save_manager.getString(key, "");
    }

    /**
     * Loads the previews of the items and apply the function to the buttons.
     */
    public void load_gridview(View view) {

        // Each call builds a fresh adapter over the current static arrays; rootView is the view
        // passed in.
        myGridView = view.findViewById(R.id.tabFavGridView);
        myGridView.setAdapter(new CustomGridAdapter(getActivity(), name_array, small_urls, mid_urls, large_urls, credit_name_array, credit_url_array, id_array));
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the first resume, becoming visible may rebuild the grid.
        first_load = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        // The hint can arrive before onCreateView, and then rootView is still null. Before the
        // data is loaded, the grid waits for it.
        if (visible && !first_load && name_array != null) {
            // Uses only the arrays already loaded; no new request is sent.
            load_gridview(rootView);
        }
    }

    public class ReadImages extends AsyncTask<String, String, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("###", "TAB2 ReadImages Start Background porcess");
            // Each task raises the counter once here and lowers it once at the end of
            // onPostExecute.
            MainActivity.pending_process_counter++;

        }

        @Override
        protected JSONObject doInBackground(String... args) {

            // The request body is the same two constant values every time.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("id", "fff");
            params.put("add", "fff");

            // A null return counts as failure in onPostExecute and shows a toast.
            return jsonParser.makeHttpRequest(URL, "POST", params);


        }

        @Override
         protected void onPostExecute(JSONObject json) {

            try {

                // When the fragment is detached, getContext() is null and both branches are
                // skipped. The arrays then keep their earlier data, but the counter still drops
                // below.
                if (json != null && getContext() != null) {
                    // success
                    String [] url_small =  json.getString("url_small").split(" ; ");
                    // Splits on the three-character " ; ". URLs and ids use the default split,
                    // which removes trailing empty pieces. Names and credits use -1 to keep them,
                    // so "x ; " yields ["x"] by default and ["x",""] with -1.
                    String [] url_mid =  json.getString("url_mid").split(" ; ");
                    String [] url_large =  json.getString("url_large").split(" ; ");
                    String [] name =  json.getString("name").split(" ; ", -1);
                    String [] credit =  json.getString("credit_name").split(" ; ", -1);
                    String [] credit_url =  json.getString("credit_url").split(" ; ", -1);
                    String [] id =  json.getString("id").split(" ; ");
                    // All seven arrays take the small-URL count as their length, and the loop
                    // reads every other list at the same index. Each list from the server must
                    // hold at least that many pieces, or ArrayIndexOutOfBoundsException is thrown.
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

                    Log.e("###", "Tab 2 -database readin finished");

                    // rootView is non-null, because the task only starts from onCreateView after
                    // inflation.
                    load_gridview(rootView);


                } else if (getContext() != null) {
                    Toast.makeText(getContext(),
                            "Unable to retrieve any data from server tab 2", Toast.LENGTH_LONG).show();

                }
            } catch (JSONException e) {
                // Raised when one of the seven keys is absent. Catching it here keeps the counter
                // update below reachable.
                e.printStackTrace();
            }
            Log.e("###", "TAB2 ReadImages ENDED Background porcess");
            // Reached after success, null reply and parse error. The cover disappears only when
            // every task that raised the counter has lowered it.
            MainActivity.pending_process_counter--;
            if (MainActivity.pending_process_counter == 0) {
                MainActivity.pending_cover.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Adapter over parallel arrays; one grid position indexes all of them.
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
            // Keeps the references passed in, so it reads the static arrays that existed when it
            // was built. The inflater uses the fragment's context, not the context parameter.
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The length of the names array is the item count; the other arrays must be at least
            // that long.
            return items.length;

        }

        @Override
        public Object getItem(int i) {
            return items[i];

        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids change when the data is reloaded.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            // Loading cover for the tab, hidden by the first successful preview load; it stays
            // visible if every load fails.
            RelativeLayout cover = layout.findViewById(R.id.layout_cover);

            View v = view;

            // A recycled cell arrives with another position's state, so each property below is set
            // again on every call.
            if (v == null) {

                v = inflater.inflate(R.layout.single_item, null);
            }

            width_grid = myGridView.getWidth();

            final ImageView heart_preview = v.findViewById(R.id.heart_icon);

            // Reads storage on every bind, so a reused cell shows the right heart for its new
            // position.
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
                    // Add or remove is decided from the stored list at tap time, not from the
                    // icon.
                    if (is_favorite(id_array[position]) != -1) {
                        String new_favs = "";
                        // Builds a new list from every entry except the matched index, joined by
                        // ";". Removing 18 from "3;18;" splits into ["3","18"], skips index 1, and
                        // saves "3".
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
                        // Sends the change to add_favorite_to_db as "false"; adding sends "true".
                        new_instance.add_favorite_to_db(id_array[position], "false");


                    } else {
                        // Puts the new id in front. Adding 5 to "" saves "5;", and adding it to
                        // "3" saves "5;3".
                        save_shared_preference("favorite", id_array[position] + ";" + get_shared_preference("favorite"));
                        heart_preview.setImageResource(R.drawable.heart_red_shadowed);

                        // reselect the buffered class to add to favorite
                        MainActivity new_instance = new MainActivity();
                        new_instance.add_favorite_to_db(id_array[position], "true");


                        // Logs only while session_helper is below 10, incrementing it per event.
                        // Flurry gets the name map, and GameAnalytics gets the map's text form
                        // appended to the event id.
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

                    // Sends whole arrays and the tapped index as start_page. Large URLs are stored
                    // as "max_url_array" and names as "name_array".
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

            // counter is shared and advances per getView call, not per position, so backgrounds
            // can shift on scroll. The reset below keeps it within item_background's 7 entries.
            myImageView.setBackgroundResource(item_background[counter]);
            counter++;
            if (counter > 6)
            {
                counter = 0;
            }

            myImageView.setClipToOutline(true); //Creates round corner


            // Loads the small preview URL into the cell. onSuccess hides the shared cover, and
            // onError does nothing.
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
