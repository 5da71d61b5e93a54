/*
 * Shows app recommendations fetched from the server in a grid. onCreateView starts
 * ReadAppRecommendations, which posts this app's ID and splits five ';'-joined reply fields into
 * parallel arrays. It then hands them to load_gridview, which binds CustomGridAdapter. Tapping a
 * recommendation opens its click URL and logs the click to Flurry and GameAnalytics. The fetch
 * shares MainActivity.pending_process_counter with the other tabs, so the common cover hides only
 * when all of them have finished.
 */
package com.dalvetor.luxurybackgroundwallpaper.tabs;

import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.flurry.android.FlurryAgent;
import com.gameanalytics.sdk.GameAnalytics;
import com.squareup.picasso.Picasso;
import com.dalvetor.luxurybackgroundwallpaper.JSONParser;
import com.dalvetor.luxurybackgroundwallpaper.MainActivity;
import com.dalvetor.luxurybackgroundwallpaper.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreTab extends Fragment {

    GridView myGrid;
    JSONParser jsonParser = new JSONParser();
    /**
     * Set in onCreateView. load_gridview finds the grid through it, so a fetch result can only be
     * shown after the view exists.
     */
    View rootview;
    List<String> list_app_names;
    List<String> list_click_url;
    List<String> list_image_src;
    List<String> list_text;
    List<String> list_title;
    TextView no_recos;

    /**
     * Raw ';'-joined strings from the last reply, overwritten on each fetch.
     */
    String returned_app_names;
    String returned_image_src;
    String returned_click_url;
    String returned_title;
    String returned_text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootview = inflater.inflate(R.layout.fragment_more_tab, container, false);
        no_recos = rootview.findViewById(R.id.tv_no_recos);
        // Fetches every time the view is created. The three arguments are ignored by
        // doInBackground.
        new ReadAppRecommendations().execute("", "", "");

        return rootview;
    }

    /**
     * getCount comes from app_names, and getView indexes the other four arrays at the same
     * position, so they must be at least as long.
     */
    public class CustomGridAdapter extends BaseAdapter {

        private Context context;
        private String[] app_names;
        private String[] image_src;
        private String[] click_url;
        private String[] advertising_title;
        private String[] advertising_text;

        LayoutInflater inflater;

        public CustomGridAdapter(Context context,  String[] app_names, String[] image_src,  String[] click_url, String[] advertising_title, String[] advertising_text) {
            this.context = context;
            this.app_names = app_names;
            this.image_src = image_src;
            this.click_url = click_url;
            this.advertising_title = advertising_title;
            this.advertising_text = advertising_text;

            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount () {
            return app_names.length;
        }

        @Override
        public Object getItem ( int position){
            return app_names[position];
        }

        @Override
        public long getItemId ( int position){
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            if (view == null) {
                view = inflater.inflate(R.layout.single_app_recommendation, null);
            }


            final ImageView preview_image = view.findViewById(R.id.preview_image);
            View gradient_color = view.findViewById(R.id.gradient_color);

            // Clips both views to their outline, so the background shape's corners also apply to
            // the image and the gradient.
            preview_image.setClipToOutline(true);
            gradient_color.setClipToOutline(true);

            // Fill in the title and text of the recommendation
            TextView title = view.findViewById(R.id.tv_title);
            TextView text = view.findViewById(R.id.tv_text);

            title.setText(advertising_title[position]);
            text.setText(advertising_text[position]);

            // Loads asynchronously into the cell's image view and reloads whenever a recycled cell
            // is bound to a new position.
            Picasso.with(context).load(image_src[position]).into(preview_image);

            preview_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Open the recommended app and log the click to analytics
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(click_url[position]));
                    // An ACTION_VIEW intent lets the system pick the handler for the URL. It is
                    // started with the context handed to the adapter by onPostExecute.
                    context.startActivity(i);
                    Map<String, String> articleParams = new HashMap<String, String>();
                    articleParams.put("app_name",app_names[position]);
                    FlurryAgent.logEvent("recommendations_clicked", articleParams);
                    // The app name is appended to the event ID, for example
                    // "recommendations_clicked:Foo", so each app gets its own design event.
                    GameAnalytics.addDesignEventWithEventId("recommendations_clicked:"+app_names[position]);
                }

            });


            Log.e("###", "start item:" + app_names[position]);


            return view ;
        }

    }

    public void load_gridview(Context context, String[] app_names, String[] image_src, String[] click_url, String[] advertising_title, String[] advertising_text) {
        myGrid = rootview.findViewById(R.id.moreTabGrid);

        // Replaces any earlier adapter with one over the newest arrays.
        myGrid.setAdapter(new CustomGridAdapter(context, app_names, image_src,click_url,advertising_title,advertising_text));


    }


    public class ReadAppRecommendations extends AsyncTask<String, String, JSONObject> {


        /**
         * Fixed for all apps; the caller is identified by the calling_app_id parameter instead.
         */
        String recommendations_url = "https://wallpaper-server.example/wallpaper/get_app_recommendations.php";
        // read while the fragment is attached: the background thread may run after it detached
        String calling_app_id = getString(R.string.app_id);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.e("###", "MoreTab Start Background porcess");
            // Matched by the decrement at the end of onPostExecute, which runs even when the reply
            // is null or unparsable.
            MainActivity.pending_process_counter++;

        }
        @Override
        protected JSONObject doInBackground(String... args) {

            HashMap<String, String> params = new HashMap<>();
            params.put("calling_app_id",calling_app_id);

            return jsonParser.makeHttpRequest(recommendations_url,"POST",params);
            }

        @Override
        protected void onPostExecute(JSONObject db_result) {
            Log.i("###", "postexute" + db_result);

            // Skips all view updates when the reply is null or the fragment has detached, but the
            // counter below is still decremented.
            if (db_result!=null && getContext()!=null) {
                Log.e("###", "db_result$:" + db_result);


                try {
                    returned_app_names = db_result.getString("array_app_name");
                    returned_image_src = db_result.getString("array_image_src");
                    returned_click_url = db_result.getString("array_click_url");
                    returned_title = db_result.getString("array_title");
                    returned_text = db_result.getString("array_text");

                    // The names are split without a limit, which drops trailing empty fields. The
                    // other four fields use -1 to keep them, so a blank last entry stays aligned.
                    // For example, names "A;B" and texts "x;" give [A,B] and [x,""].
                    String[] app_names = returned_app_names.split(";");
                    String[] image_src = returned_image_src.split(";", -1);
                    String[] click_url = returned_click_url.split(";", -1);
                    String[] advertising_title = returned_title.split(";", -1);
                    String[] advertising_text = returned_text.split(";", -1);

                    // Decides on the raw string: an empty app-name field shows the
                    // no-recommendations text instead of building a grid.
                    if (returned_app_names.length()>0)
                        load_gridview(getContext(),app_names, image_src,click_url,advertising_title,advertising_text);

                    else {
                        no_recos.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("###","json fail:"+e);

                }

            }

            Log.e("###", "MoreTab Ended Background porcess");
            MainActivity.pending_process_counter--;
            // The cover is hidden only when every tab's pending fetch has finished, not just this
            // one.
            if (MainActivity.pending_process_counter==0){
                MainActivity.pending_cover.setVisibility(View.GONE);
            }
            }

        }
    }
