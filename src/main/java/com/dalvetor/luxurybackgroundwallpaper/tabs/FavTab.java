/*
 * Shows the user's favorite wallpapers in a grid, behind a lock overlay. The overlay is removed
 * after a rewarded video pays out, or at once when no video is available. The unlock state and the
 * favorite list are kept in the "prefs" SharedPreferences: the favorites are stored as a
 * ';'-joined ID string under "favorite". ReadImages posts that list to the server, splits the
 * reply into the parallel static arrays and calls load_gridview, which binds them to
 * CustomGridAdapter. In that adapter, heart taps edit the stored list and preview taps open
 * ImageActivity. Fetches bump MainActivity.pending_process_counter so a shared cover hides only
 * after every pending fetch has ended.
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

import com.gameanalytics.sdk.GameAnalytics;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.dalvetor.luxurybackgroundwallpaper.ImageActivity;
import com.dalvetor.luxurybackgroundwallpaper.JSONParser;
import com.dalvetor.luxurybackgroundwallpaper.MainActivity;
import com.dalvetor.luxurybackgroundwallpaper.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class FavTab extends Fragment {
    GridView myGridView;
    /**
     * Parallel arrays filled by ReadImages.onPostExecute, all sized to the number of small URLs
     * and matched by index. They are static, so each fetch replaces them for every instance of
     * this class.
     */
    public static String[] small_urls;
    public static String[] mid_urls;
    public static String[] large_urls;
    public static String[] name_array;
    public static String[] credit_name_array;
    public static String[] credit_url_array;
    public static String[] id_array;
    public int refresh_counter;
    public RelativeLayout rl;
    int width_grid;
    View rootView;
    View layout;
    TextView test;
    JSONParser jsonParser = new JSONParser();
    /**
     * Replaced in onCreateView before the first ReadImages starts; doInBackground posts to
     * whatever value this holds when it runs.
     */
    String URL = "null";
    int resume_counter = 0;
    int state = 1;
    boolean first_load = true;
    /**
     * Index into the seven item backgrounds. It is advanced on every getView call for the whole
     * fragment, so a cell's color depends on call order, not on its position.
     */
    int counter  = 0;
    Placement placement;
    Button btn_unlock;
    /**
     * Set to 1 by the reward callback or the no-video branch; the overlay's click listener fades
     * the overlay out only once this is 1.
     */
    int unlocked = 0;
    TextView unlock_title;
    TextView unlock_text;
    TextView fav_unlock_teaser_text;




    boolean activity_is_created;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.favtab_layout, container, false);
        layout = rootView.findViewById(R.id.tabfav);


        // Built from the app_id string resource, so each build of the app queries its own server
        // path.
        URL = "https://wallpaper-server.example/wallpaper/" + getString(R.string.app_id) + "/get_images_favorites.php";

        rl = rootView.findViewById(R.id.block_lock);
        unlock_text = rootView.findViewById(R.id.unlock_text);
        unlock_title = rootView.findViewById(R.id.unlocktitle);
        fav_unlock_teaser_text = rootView.findViewById(R.id.fav_teaser);

        // Registered before the unlock button can call showRewardedVideo, so
        // onRewardedVideoAdRewarded can update the overlay views looked up just above.
        rewarded_vid();
        Placement reward_placement = IronSource.getRewardedVideoPlacementInfo("placementName");
        if (reward_placement!=null) {
            reward_placement.getRewardName();
            reward_placement.getRewardAmount();
        }

        // Needs rl and the three unlock text views assigned above, and rootView for the button
        // lookup.
        check_locking(getActivity());

        activity_is_created = false;

        // First fetch for this view. setUserVisibleHint also fetches each time the tab becomes
        // visible, so both can run for one showing.
        new ReadImages().execute("name", "passwort", "");

        return rootView;
    }

    /**
     * Hides the overlay at once when the stored state is "unlocked". A missing key returns the
     * fallback string and so counts as locked. Otherwise it wires the overlay tap, which fades the
     * overlay only after unlocking, and the unlock button, which either plays a video or unlocks
     * directly.
     */
    public void check_locking(Context context){
        if (get_shared_preference("fav_unlock_state", context).equals("unlocked")) {
            Log.e("###", "vvv alread unlocked");
            rl.setVisibility(View.GONE);
        }

        else   {
            Log.e("###", "vvv notd unlocked");

            Log.e("###", "vvv access locked");

            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (unlocked == 1) {
                        // Fades the overlay over 800 ms and then sets it to GONE. An alpha of 0
                        // alone would leave the overlay catching touches meant for the grid
                        // beneath.
                        rl.animate().alpha(0.0f).setDuration(800).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                rl.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            });

            btn_unlock = rootView.findViewById(R.id.btn_unlock);

            btn_unlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // When a video is ready, no unlocking happens here. It waits for
                    // onRewardedVideoAdRewarded, so closing the video early leaves the tab locked.
                    if (IronSource.isRewardedVideoAvailable()){
                        Log.e("###", "vdiiop available");
                        IronSource.showRewardedVideo("placementName");
                        GameAnalytics.addDesignEventWithEventId("fav_unlocked:video_shown");
                    }

                    else {
                        // No video ready: the state is persisted and the overlay is removed right
                        // away, with no tap needed. On the reward path the overlay stays up
                        // showing the unlock texts until it is tapped.
                        save_shared_preference("fav_unlock_state", "unlocked");
                            btn_unlock.setVisibility(View.INVISIBLE);
                            fav_unlock_teaser_text.setVisibility(View.INVISIBLE);
                            unlock_text.setVisibility(View.VISIBLE);
                            unlock_title.setVisibility(View.VISIBLE);
                            unlocked = 1;
                            rl.setVisibility(View.GONE);
                            GameAnalytics.addDesignEventWithEventId("fav_unlocked:video_wasnt_ready");
                    }
                }
            });
                }
            }

    /**
     * Of these callbacks, only onRewardedVideoAdRewarded acts; every other one has an empty body.
     */
    public void rewarded_vid()
    {
        IronSource.setRewardedVideoListener(new RewardedVideoListener() {
            @Override
            public void onRewardedVideoAdOpened() {

            }

            @Override
            public void onRewardedVideoAdClosed() {

            }

            @Override
            public void onRewardedVideoAvailabilityChanged(boolean b) {

            }

            @Override
            public void onRewardedVideoAdStarted() {

            }

            @Override
            public void onRewardedVideoAdEnded() {

            }

            @Override
            public void onRewardedVideoAdRewarded(Placement placement) {

                Log.e("###", "vdieo ende succesful");

                // Persisting makes the next check_locking hide the overlay. Setting unlocked to 1
                // lets the overlay's own tap listener fade it out.
                save_shared_preference("fav_unlock_state", "unlocked");
                btn_unlock.setVisibility(View.INVISIBLE);
                fav_unlock_teaser_text.setVisibility(View.INVISIBLE);
                unlock_text.setVisibility(View.VISIBLE);
                unlock_title.setVisibility(View.VISIBLE);
                unlocked = 1;

            }

            @Override
            public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {

            }

            @Override
            public void onRewardedVideoAdClicked(Placement placement) {

            }
        });
    }

    /**
     * Splits the stored list on ';' and returns the index of the first case-insensitive match, or
     * -1. For example, with "12;7;3" stored, "7" returns 1 and "5" returns -1.
     */
    public int is_favorite(String img_id ){
        String fav_array = get_shared_preference("favorite",getActivity());
        String[] fav_array_splitted = fav_array.split(";");

        for (int i = 0; i < fav_array_splitted.length; i++) {
            if (fav_array_splitted[i].equalsIgnoreCase(img_id))
                return i;
        }
        return -1;
    }

    /**
     * Writes through the fragment's context. apply() updates the in-memory prefs at once, so the
     * next get_shared_preference already sees the value even though the disk write is
     * asynchronous.
     */
    public void save_shared_preference(String type, String value){

        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = this.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString(type, value);
        editor.apply();
    }

    /**
     * Takes an explicit Context because it is called with getActivity() from check_locking, the
     * adapter and ReadImages. It returns a fixed fallback string when the key is absent.
     */
    public String get_shared_preference(String type, Context c){
        SharedPreferences pref = c.getSharedPreferences("prefs",Context.MODE_PRIVATE);
        return pref.getString(type,"zerroo");
    }

    /**
     * Creates a new adapter over the current static arrays after every fetch, so the grid always
     * shows the latest server reply.
     */
    public void load_gridview(View rootView) {
        myGridView = rootView.findViewById(R.id.tabFavGridView);

        myGridView.setAdapter(new CustomGridAdapter(getActivity(), name_array, small_urls,mid_urls,large_urls,credit_name_array,credit_url_array,id_array));
    }


    /**
     * Holds the arrays passed in at construction. getCount uses items (the names), so every other
     * array must be at least that long.
     */
    public class CustomGridAdapter extends BaseAdapter {

        private Context context;
        private String[] items;
        private String[] small_urls_new;
        private String[] mid_urls_new;
        private String[] credit_name_array_new;
        private String[] credit_url_array_new;
        private String[] id_array;


        LayoutInflater inflater;

        public String[] large_urls_new;

        public CustomGridAdapter(Context context,  String[] items, String[] small_urls,String[] mid_urls,String[] large_urls,String[] credit_name_array,String[] credit_url_array,String[] id_array) {
            this.context = context;
            this.items = items;
            this.small_urls_new = small_urls;
            this.mid_urls_new = mid_urls;
            this.large_urls_new = large_urls;
            this.credit_name_array_new = credit_name_array;
            this.credit_url_array_new = credit_url_array;
            this.id_array = id_array;
            // Uses the fragment's getContext(), not the context parameter, to get the inflater.
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount () {
            return items.length;
        }

        @Override
        public Object getItem ( int position){
            return items[position];
        }

        @Override
        public long getItemId ( int position){
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {



            // Looked up in the fragment layout, not in the cell. It is one shared loading cover,
            // shown when the first mid URL is empty and hidden by any successful thumbnail load.
            final RelativeLayout cover = layout.findViewById(R.id.layout_cover);
            if (view == null) {
                view = inflater.inflate(R.layout.single_item, null);
            }

            width_grid = myGridView.getWidth();

            final ImageView heart_preview = view.findViewById(R.id.heart_icon);

            // Set the heart to colored or not
            if (is_favorite(id_array[position]) != -1) heart_preview
                    .setImageResource(R.drawable.heart_red_shadowed);
            else heart_preview
                    .setImageResource(R.drawable.heart_light_shadowed);


            // Toggle the favorite state when the heart is clicked
            heart_preview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Tokens are taken before the change, and the removal branch rebuilds the new
                    // string from them.
                    String[] fav_array_splitted = get_shared_preference("favorite",getActivity()).split(";");

                    Log.e("###", "favs before action:" + get_shared_preference("favorite",getActivity()));

                    // Check first if it already is in the array // then remove it
                    if (is_favorite(id_array[position])!=-1){

                        // Rebuilds the list, skipping the matched index. For example, removing "7"
                        // from "12;7;3" skips index 1 and saves "12;3". Nothing is saved inside
                        // the loop, so is_favorite returns the same index on every pass.
                        String new_favorite_string = "";
                        for (int i = 0; i<fav_array_splitted.length;i++){
                            if (i != is_favorite(id_array[position])) {
                                if (new_favorite_string!="") new_favorite_string = new_favorite_string + ";" + fav_array_splitted[i];
                                else new_favorite_string = fav_array_splitted[i];
                            }
                        }

                        save_shared_preference("favorite",new_favorite_string);
                        heart_preview.setImageResource(R.drawable.heart_light_shadowed);

                        // Add to database by id
                        MainActivity main = new MainActivity();
                        // Sends "false" here and "true" in the add branch, so the server record
                        // follows the heart state.
                        main.add_favorite_to_db(id_array[position], "false");
                    }

                    // Else add it
                    else {

                        // Adding prepends the ID. For example, adding "9" to "12;3" stores
                        // "9;12;3".
                        save_shared_preference("favorite", id_array[position] + ";" +get_shared_preference("favorite",getActivity()));
                        heart_preview.setImageResource(R.drawable.heart_red_shadowed);

                        // Add to database by id
                        MainActivity main = new MainActivity();
                        main.add_favorite_to_db(id_array[position], "true");
                    }
                }
            });



            final ImageView preview_image = view.findViewById(R.id.preview_image);

            int[] item_background = {R.drawable.item_background_1,R.drawable.item_background_2,R.drawable.item_background_3,R.drawable.item_background_4,R.drawable.item_background_5,R.drawable.item_background_6,R.drawable.item_background_7};

            // The counter wraps after 6, so the index stays within the seven backgrounds. A
            // recycled cell gets the next color on each rebind.
            preview_image.setBackgroundResource(item_background[counter]);

            counter++;
            if (counter>6)counter = 0;


            preview_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the tapped position and the parallel arrays, so ImageActivity can
                    // page through the favorites starting at the tapped one. The small URLs are
                    // not passed.
                    Intent intent = new Intent(getContext(), ImageActivity.class);
                    intent.putExtra("start_page", position);
                    intent.putExtra("mid_url_array", mid_urls_new );
                    intent.putExtra("max_url_array", large_urls_new );
                    intent.putExtra("name_array", items );
                    intent.putExtra("creditor_array", credit_name_array_new );
                    intent.putExtra("credit_url_array", credit_url_array_new);
                    intent.putExtra("id_array", id_array);


                    startActivity(intent);
                }

            });
            preview_image.setClipToOutline(true);

            if (mid_urls_new[0].equalsIgnoreCase(""))
                cover.setVisibility(View.VISIBLE);

            // Picasso loads the thumbnail asynchronously. The first successful load hides the
            // shared cover; on error the cover stays as it is.
            Picasso.with(getActivity()).load(Uri.parse(small_urls_new[position])).into(preview_image, new Callback() {
                @Override
                public void onSuccess() {
                    cover.setVisibility(View.GONE);
                }

                @Override
                public void onError() {

                }

            } );

            activity_is_created = true;

            return view ;
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        first_load = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Posts the favorite ID list to the server and rebuilds the static arrays from its ' ;
     * '-joined fields. Of the three execute arguments only the second is sent, as the password
     * parameter, which carries the literal "passwort".
     */
    public class ReadImages extends AsyncTask<String, String, JSONObject>
    {
        // read while the fragment is attached: the background thread may run after it detached
        String fav_list = get_shared_preference("favorite",getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("###", "FavTAb ReadImages Start Background porcess");
            // Runs on the UI thread. The matching decrement is in onPostExecute, which runs
            // whether or not the reply parsed, so the shared cover waits for every started fetch.
            MainActivity.pending_process_counter++;
        }
        @Override
        protected JSONObject doInBackground(String... args) {

            String password = args[1];

            HashMap<String, String> params = new HashMap<>();
            params.put("fav_list", fav_list);
            params.put("password", password);

            // A null result is handled in onPostExecute by the toast branch.
            return jsonParser.makeHttpRequest(URL,"POST",params);

        }


        @Override
        protected void onPostExecute(JSONObject db_return) {
            try {
                // getContext() is null once the fragment has detached while the request ran. In
                // that case no views or arrays are touched.
                if (db_return!=null && getContext()!=null) {
                    String url_small = db_return.getString("url_small");
                    String url_mid = db_return.getString("url_mid");
                    String url_large = db_return.getString("url_large");
                    String name = db_return.getString("name");
                    String creditor_name = db_return.getString("credit_name");
                    String creditor_url = db_return.getString("credit_url");
                    String img_id = db_return.getString("id");

                    // The splits use " ; " with spaces. URL and ID splits drop trailing empty
                    // fields, while the name and credit splits use -1 to keep them. For example,
                    // "a ; b ; " with -1 gives ["a","b",""] instead of ["a","b"].
                    String[] items_url_small = url_small.split(" ; ");
                    String[] items_url_mid = url_mid.split(" ; ");
                    String[] items_url_large = url_large.split(" ; ");
                    String[] items_name = name.split(" ; ", -1);

                    String[] items_creditor_name = creditor_name.split(" ; ", -1);
                    String[] items_creditor_url = creditor_url.split(" ; ", -1);
                    String[] items_id = img_id.split(" ; ");

                    // Every array is sized by the small-URL count, and the loop reads the other
                    // split results at the same index. So each field must have at least that many
                    // tokens.
                    small_urls = new String[items_url_small.length];
                    mid_urls = new String[items_url_small.length];
                    large_urls = new String[items_url_small.length];
                    name_array =  new String[items_url_small.length];
                    credit_name_array =  new String[items_url_small.length];
                    credit_url_array =  new String[items_url_small.length];
                    id_array =   new String[items_url_small.length];

                    for (int i = 0; i < items_url_small.length; i++) {
                        small_urls[i ] = items_url_small[i];
                        mid_urls[i ] = items_url_mid[i];
                        large_urls[i ] = items_url_large[i];
                        name_array[i ] = items_name[i];
                        credit_name_array[i ] = items_creditor_name[i];
                        credit_url_array[i ] = items_creditor_url[i];
                        id_array[i ] = items_id[i];
                    }

                    // An empty first credit name is read as no favorites: the no-favorites text is
                    // shown and the spinner hidden. The grid is still loaded below.
                    if (items_creditor_name[0].equalsIgnoreCase("")){
                        TextView message = rootView.findViewById(R.id.middle_text);
                        message.setText(getText(R.string.no_favorites_yet));
                        rootView.findViewById(R.id.spin_kit).setVisibility(View.INVISIBLE);
                    }

                    Log.e("###","FavTab - database readin finished");

                    load_gridview(rootView);


                }
                else if (getContext()!=null) {
                    Toast.makeText(getContext(), "Unable to retrieve any data from server tab fav", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.e("###", "FavTAb ReadImages ENDED Background porcess");
            // Reached after success, a null reply or a JSONException alike, so each increment in
            // onPreExecute is matched.
            MainActivity.pending_process_counter--;
            if (MainActivity.pending_process_counter==0){
                MainActivity.pending_cover.setVisibility(View.GONE);
            }
        }
    }

    /**
     * super is not called, so the default hint handling is skipped. The fetch runs every time the
     * tab is shown once its view was created; before that, onCreateView fetches.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        if (isVisibleToUser && rootView != null){
            new ReadImages().execute("name", "passwort", "");
        }

        Log.e("###","beacom visible");
    }
}
