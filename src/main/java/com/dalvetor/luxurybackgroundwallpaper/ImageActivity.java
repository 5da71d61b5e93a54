/*
 * Shows a swipeable pager of wallpaper images passed in by the launching intent, with a blurred,
 * dimmed copy of the current image behind the cards, and title, credit and button alphas that fade
 * as the user swipes. When a swipe settles on a different card, load_new_resources updates the
 * texts and favorite heart and loads the mid-size image into the background, which is blurred once
 * Picasso reports success. The buttons save, share or set the full-size image. Each first stores
 * permission_action, so that if storage permission must be requested, onRequestPermissionsResult
 * can resume the same action. Favorites, a counter of set images and rating-prompt state are
 * strings in the "prefs" shared preferences, with favorites kept as a ';'-separated id list.
 * ShareTask downloads and saves the image off the main thread, then shares it or reports the saved
 * folder.
 */
package com.dalvetor.luxurybackgroundwallpaper;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.gameanalytics.sdk.GameAnalytics;
import com.ironsource.mediationsdk.IronSource;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.wasabeef.blurry.Blurry;

public class    ImageActivity extends AppCompatActivity  {

    /**
     * Progress dialog created and shown by set_background; it is public and is not dismissed in
     * this class.
     */
    public ProgressDialog pDialog;
    /**
     * Parallel arrays from the launching intent, all indexed by pager position; current_page
     * selects the entry used for texts, links, favorites and downloads.
     */
    String[] input_max_url_array, input_mid_url_array, input_credit_url_array, input_name_array, input_creditor_array, input_id_array;
    int current_page, input_start_page;
    TextView image_title,tv_credits_to, black_view;
    ImageView blurred_background_imageview;
    Adapter adapter;
    List<Model> models;
    RelativeLayout blurr_surface;
    Integer[] colors = null;
    ViewPager viewPager;

    ImageButton btn_close, btn_options, btn_set_favorit, btn_set_background, btn_share_image;
    /**
     * Last position reported by onPageSelected; compared with last_locked_position to tell whether
     * the pager has settled on a different card.
     */
    int view_pager_official_positon;
    boolean only_saving;
    ArgbEvaluator argbEvaluator = new ArgbEvaluator();
    /**
     * Pending action ("download", "setbg" or "share"), kept across the asynchronous permission
     * request.
     */
    public String permission_action;
    /**
     * Set by animate_control_fade on the first frame of each drag: "right_to_left" when that first
     * offset is at most 0.5, "left_to_right" otherwise.
     */
    String scroll_direction = "none" ;
    /**
     * True while the pager rests at offset 0, so the next non-zero offset decides
     * scroll_direction.
     */
    boolean first_movement = true;

    long last_frame_time = 0;
    /**
     * Number of images set, mirrored in the "counter_images_selected" preference and compared
     * against "rate_freq" in rate().
     */
    int counter_images_setted;
    Context mycontext;
    boolean locked_at_new_image;
    /**
     * Page whose title, credits and blurred background are currently shown.
     */
    int last_locked_position;
    /**
     * Overlay that swallows taps for 300 ms after each settle.
     */
    RelativeLayout click_blocker;
    /**
     * Index 0 receives, as text, the page number whose midpoint was crossed during a drag; index 1
     * receives the text "false".
     */
    String[] position_state_position_islocked;
    /**
     * Set once per drag when the midpoint is crossed, so the position is recorded only once;
     * cleared by load_new_resources.
     */
    boolean border_crossed=false;
    /**
     * True until the first onPageScrolled call, which comes from the initial placement rather than
     * a user swipe, so no swipe event is logged for it.
     */
    boolean not_moved_yet=true;

    boolean already_set_new_values;
    // wird benötigt wegen Funktion Share->Image saved in Folder..
    public boolean save_true_share_false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);

        permission_action = "";

        mycontext = this.getApplicationContext();

        // An unset counter reads back as "" from get_shared_preference, so it starts at zero
        // instead of being parsed.
        if(get_shared_preference("counter_images_selected").equals("")){
            counter_images_setted = 0;
        }else{
            counter_images_setted = Integer.parseInt(get_shared_preference("counter_images_selected"));
        }


        click_blocker= findViewById(R.id.click_blocker);
        // The empty listener makes the blocker consume taps that would otherwise reach the cards
        // or buttons beneath it.
        click_blocker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        position_state_position_islocked = new String[2];

        //room for status bar:


        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        Log.e("###","statusbarheight:"+getResources().getDimensionPixelSize(resourceId));

        // The top margin equals the system status_bar_height dimension, so the container starts
        // below the status bar.
        RelativeLayout.LayoutParams mRlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        mRlp.setMargins(0, getResources().getDimensionPixelSize(resourceId), 0, 0);

        RelativeLayout my_ll=findViewById(R.id.container);
        my_ll.setLayoutParams(mRlp);



        blurr_surface= findViewById(R.id.blurr_surface);
        blurred_background_imageview= findViewById(R.id.blurred_background_imageview);
        image_title= findViewById(R.id.image_title);
        black_view = findViewById(R.id.black);


        tv_credits_to = findViewById(R.id.tv_credits);
        btn_close = findViewById(R.id.btn_close);
        btn_options = findViewById(R.id.btn_options);
        btn_set_favorit = findViewById(R.id.btn_set_image_as_favorite);
        btn_set_background = findViewById(R.id.btn_use_image);
        btn_share_image =   findViewById(R.id.btn_share_image);


        Intent intent = getIntent();
        input_mid_url_array = intent.getStringArrayExtra("mid_url_array");
        input_max_url_array = intent.getStringArrayExtra("max_url_array");
        input_name_array = intent.getStringArrayExtra("name_array");
        input_creditor_array = intent.getStringArrayExtra("creditor_array");
        input_credit_url_array = intent.getStringArrayExtra("credit_url_array");
        input_id_array = intent.getStringArrayExtra("id_array");
        input_start_page = intent.getIntExtra("start_page", -1);
        current_page = input_start_page;



        // Missing extras are only logged; execution continues and the arrays are indexed right
        // below.
        if (input_mid_url_array == null || input_max_url_array == null || input_name_array == null || input_creditor_array == null || input_credit_url_array == null || input_id_array == null|| input_start_page == -1) {
            Log.e("###", "parameteres missing");
        }

        // activate favorit button if favorite
        if(is_favorite(input_id_array[input_start_page])!=-1) {
            btn_set_favorit.setImageResource(R.drawable.icon_heart_red);
        }




        // start fills the texts for the start page, the onclick methods attach listeners, and
        // start_card builds the pager and moves it to input_start_page.
        start();
        onclick_image();
        onclick_btn_close();
        onclick_btn_options();
        onclick_tv_credits_to(input_credit_url_array);
        onclick_btn_set_favorite();
        onclick_btn_setbackground();
        onclick_btn_share_image();

        start_card();

        // load_new_resources runs after start_card, so the pager already sits on the start page;
        // the black overlay starts opaque and eases to 0.3 once the background is blurred.
        black_view.setAlpha(1);
        load_new_resources();




    }

    public void start_card() {
        models = new ArrayList<>();

        // One placeholder Model per mid-size URL, so the adapter reports as many cards as there
        // are images; the Model texts are fixed.
        for(int i = 0;i<input_mid_url_array.length;i++) {

            models.add(new Model("Brochure", "Brochure is an informative paper document (often also used for advertising) that can be folded into a template"));

        }

        adapter = new Adapter(models, this,input_mid_url_array,  input_max_url_array);


        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        // Horizontal padding of 130 px lets the neighbouring cards show at the edges.
        viewPager.setPadding(130, 0, 130, 0);


        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {


                // Scroll frames drive animate_control_fade with the live offset, text fading
                // included.
                if(System.currentTimeMillis()>last_frame_time+16)animate_control_fade(positionOffset,false);




               // Offset 0 means the pager rests on a card; the first call is also treated as
               // resting because not_moved_yet is still true.
               if(positionOffset==0|| not_moved_yet){
                    // Im not moving
                   if(!not_moved_yet){
                       GameAnalytics.addDesignEventWithEventId("image_swipte_event");
                   }
                   not_moved_yet = false;

                   // Taps are blocked briefly after settling, so a tap right after a swipe does
                   // not reach the card or buttons.
                   click_blocker.setVisibility(View.VISIBLE);
                   Handler delete_click_blocker = new Handler();
                   delete_click_blocker.postDelayed(new Runnable() {
                       public void run() {
                           click_blocker.setVisibility(View.GONE);
                       }
                   }, 300);


               }else{

                   //Im moving
                   if(positionOffset>0.5&&scroll_direction.equals("right_to_left")&&!border_crossed){
                       // Dragging toward the next card: once the offset passes 0.5, position+1,
                       // the card becoming dominant, is recorded.
                       position_state_position_islocked[0]=""+(position+1);
                       Log.e("###","border crossed right to left");
                       border_crossed=true;
                   }else if(positionOffset<=0.5&&scroll_direction.equals("left_to_right")&&!border_crossed){
                       // Dragging back: the offset falls from near 1, and at or below 0.5 the card
                       // at position takes over. Example: swiping from card 4 back to 3, "3" is
                       // stored.
                       position_state_position_islocked[0]=""+position;
                       Log.e("###","border crossed left to rgiht");
                       border_crossed=true;
                   }

                   position_state_position_islocked[1]="false";
               }



            }

            @Override
            public void onPageSelected(int position) {
                view_pager_official_positon = position;
                GameAnalytics.addDesignEventWithEventId("image_viewed:"+input_name_array[position]);
            }

            @Override
            public void onPageScrollStateChanged(int state) {


                // Only an idle state on a different card reloads; a drag that snaps back to the
                // same card leaves the background alone.
                if(state==ViewPager.SCROLL_STATE_IDLE){
                    // nur wenn  nicht zwischen zwei karten liegt
                    if(view_pager_official_positon!=last_locked_position) {
                        load_new_resources();
                        // The texts are hidden here and faded back in by the Picasso success
                        // callback in load_new_resources.
                        image_title.setAlpha(0);
                        tv_credits_to.setAlpha(0);
                    }
                }
            }


        });


        // Set before setCurrentItem so that settling on the start page does not count as a change.
        last_locked_position = input_start_page;
        viewPager.setCurrentItem(input_start_page);

    }



    public void load_new_resources(){


        // The settled page is locked first, because animate_control_fade compares it with
        // view_pager_official_positon.
        last_locked_position = view_pager_official_positon;
        // Offset 0 restores the buttons to full alpha and resets first_movement; text alpha is
        // left untouched because of the skip flag.
        animate_control_fade(0,true);
        border_crossed=false;



        current_page = last_locked_position;

        image_title.setText(input_name_array[current_page]);
        tv_credits_to.setText(getText(R.string.credtis_to)+" "+input_creditor_array[current_page]);

        if(is_favorite(input_id_array[current_page])!=-1) {
            btn_set_favorit.setImageResource(R.drawable.icon_heart_red);
        } else {
            btn_set_favorit.setImageResource(R.drawable.icon_heart_light);
        }

        // The background uses the mid-size URL; the full-size one is fetched only for saving,
        // sharing and setting.
        Uri imageUri = Uri.parse(input_mid_url_array[last_locked_position]);

        black_view.setAlpha(1);
        Picasso.with(getApplicationContext()). //Picasso Library
                load(imageUri).
                into(blurred_background_imageview, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        // Removes the previous blur overlay before the newly loaded image is
                        // blurred.
                        Blurry.delete(blurr_surface);

                        Handler delay_delete_blurry = new Handler();
                        // After 150 ms the texts fade in, blurr_surface is blurred with radius 35
                        // and sampling 2, and the black overlay eases to 0.3 alpha.
                        delay_delete_blurry.postDelayed(new Runnable() {
                            public void run() {
                                image_title.animate().alpha(1).setDuration(400).start();
                                tv_credits_to.animate().alpha(1).setDuration(400).start();
                                Blurry.with(getApplicationContext()).radius(35).sampling(2).onto(blurr_surface);
                                black_view.animate().alpha(0.3f).setDuration(400).start();
                            }
                        }, 150);



                    }

                    @Override
                    public void onError() {

                    }



                });


    }




    /**
     * Maps a swipe offset to alphas. The buttons, title and credits get fade = |offset - 0.5| * 2
     * and the black overlay gets 1 - fade, so the controls vanish and the image darkens most at
     * the midpoint. Example: offset 0.25 gives fade 0.5 and overlay 0.5; offset 0.5 gives fade 0
     * and overlay 1. With skip_text_animation the title and credits keep their alpha.
     */
    public void animate_control_fade(float position_offset, boolean skip_text_animation) {

        System.currentTimeMillis();

        float fade_position_position_offset;
        float fade_position_position_offset_COUNTER;

        // scroll_direction is decided only on the first non-rest frame of a drag, then kept until
        // the offset returns to 0.
        if (first_movement) {
            if (position_offset > 0.5f) {
                scroll_direction = "left_to_right";

            } else {
                scroll_direction = "right_to_left";

            }

        }
        if (position_offset == 0) {
            first_movement = true;
        } else {
            first_movement = false;
        }
        fade_position_position_offset = 0.1f;

        if (position_offset == 0.5f) {
            fade_position_position_offset = 0.0f;
        }

        if (position_offset == 1) {
            fade_position_position_offset = 1;

        }
        if (position_offset == 0) {
            fade_position_position_offset = 1;
        }

        // These two branches cover every offset, so they set the final value. Example: 0.8 gives
        // (0.8 - 0.5) * 2 = 0.6.
        if (position_offset < 0.5f) {
            fade_position_position_offset = (0.5f - position_offset) * 2;

        }  if (position_offset >= 0.5f) {
            fade_position_position_offset = (position_offset - 0.5f) * 2;
        }

        // The counter value is 1 - fade, e.g. 0.4 for fade 0.6.
        fade_position_position_offset_COUNTER = (fade_position_position_offset - 1) * (-1);





        if (scroll_direction.equals("left_to_right")) {
            // Fading applies only while the pager still reports the locked card. In a
            // left_to_right drag it applies above 0.5 or at rest; otherwise the overlay is opaque
            // and the texts are hidden.
            if ( (position_offset > 0.5f || position_offset ==0 )&&view_pager_official_positon==last_locked_position) {
                black_view.setAlpha(fade_position_position_offset_COUNTER);
                Log.e("###","black fade permitte");
                if(!skip_text_animation){
                    image_title.setAlpha(fade_position_position_offset);
                    tv_credits_to.setAlpha(fade_position_position_offset);
                }
            } else {
                black_view.setAlpha(1);
                image_title.setAlpha(0);
                tv_credits_to.setAlpha(0);
            }

        } else if (scroll_direction.equals("right_to_left") &&view_pager_official_positon==last_locked_position) {
            // In a right_to_left drag the fade applies below 0.5; past the midpoint the overlay
            // turns opaque and the texts hide.
            if (position_offset < 0.5f) {
                black_view.setAlpha(fade_position_position_offset_COUNTER);
                if(!skip_text_animation){
                    image_title.setAlpha(fade_position_position_offset);
                    tv_credits_to.setAlpha(fade_position_position_offset);
                }

            } else {
                black_view.setAlpha(1);
                image_title.setAlpha(0);
                tv_credits_to.setAlpha(0);
            }
        } else {
            Log.e("###","some errors");
        }



        // The buttons follow fade in every branch, whatever the direction.
        btn_share_image.setAlpha(fade_position_position_offset);
        btn_close.setAlpha(fade_position_position_offset);
        btn_options.setAlpha(fade_position_position_offset);
        btn_set_favorit.setAlpha(fade_position_position_offset);
        btn_set_background.setAlpha(fade_position_position_offset);

    }




    /**
     * Returns the index of id in the ';'-separated "favorite" preference, compared
     * case-insensitively, or -1 if it is absent. Example: with "a7;b3" and id "B3" the result is
     * 1.
     */
    public int is_favorite(String id){
        String[] favorite_array = get_shared_preference("favorite").split(";");

        int output = -1;
        for(int i = 0;i<favorite_array.length;i++) {
            if (favorite_array[i].equalsIgnoreCase(id)) {
                Log.e("###","foundfavorite, id:"+id);
                output = i;
                break;
            }
        }
        return (output);
    }



    /**
     * Fills the title and credit line for current_page and stretches the background view by 1.5
     * horizontally and 2 vertically.
     */
    public void start() {
        image_title.setText(input_name_array[current_page]);
        blurred_background_imageview.setScaleX(1.5f);
        blurred_background_imageview.setScaleY(2f);
        tv_credits_to.setText(getText(R.string.credtis_to)+" "+input_creditor_array[current_page]);
        // The underline flag is ORed into the existing paint flags, so the other flags stay set.
        tv_credits_to.setPaintFlags(tv_credits_to.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);



    }



    public void onclick_image(){

        Log.e("###","onlcick image");
    }

    public void onclick_btn_close(){
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the superclass back handling directly, closing the activity as a back
                // press would.
                ImageActivity.super.onBackPressed();
            }
        });
    }

    public void onclick_btn_options(){
        btn_options.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save_true_share_false = true;
                permission_action = "download";
                // true means save only. If permission is missing, the request is made and
                // onRequestPermissionsResult starts the task.
                if(isStoragePermissionGranted())new ShareTask(ImageActivity.this,true).execute(input_max_url_array[current_page]);
            }
        });
    }

    public void onclick_tv_credits_to(final String[] open_url){
        tv_credits_to.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i;
                // current_page is read at click time, so the link follows the card shown.
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(open_url[current_page]));
                startActivity(i);
            }
        });
    }

    public void onclick_btn_set_favorite(){
        btn_set_favorit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String[] favorite_array = get_shared_preference("favorite").split(";");
                Log.e("###","favs before action:"+get_shared_preference("favorite"));
                if(is_favorite(input_id_array[current_page])!=-1) {
                    // if allready a favorite, remove favorite
                    String new_favorite_array = "";
                    // Rebuilds the list without the entry found. Example: removing "b3" from
                    // "a7;b3;c1" yields "a7;c1".
                    for(int i = 0;i<favorite_array.length;i++) {
                        if (i!=is_favorite(input_id_array[current_page])){
                            if (new_favorite_array!=""){
                                new_favorite_array += ";"+favorite_array[i];
                            } else {
                                new_favorite_array = favorite_array[i];
                            }
                        }
                    }
                    save_shared_preference("favorite", new_favorite_array);
                    btn_set_favorit.setImageResource(R.drawable.icon_heart_light);
                    // add_favorite_to_db is called on a newly constructed MainActivity object,
                    // with "false" on removal and "true" on add.
                    MainActivity myinstance =  new MainActivity();
                    myinstance.add_favorite_to_db(input_id_array[current_page],"false");

                } else {
                    // add favorite

                    save_shared_preference("favorite",input_id_array[current_page]+";"+get_shared_preference("favorite"));
                    // The id was prepended as "id;" plus the old list. Example: adding "c1" to
                    // "a7" stores "c1;a7", and with no prior list the trailing ';' adds no entry
                    // on split.
                    btn_set_favorit.setImageResource(R.drawable.icon_heart_red);
                    MainActivity myinstance =  new MainActivity();
                    myinstance.add_favorite_to_db(input_id_array[current_page],"true");
                    // Favorite analytics are logged only while session_helper on this fresh
                    // MainActivity object is below 10.
                    if(myinstance.session_helper<10){
                        myinstance.session_helper++;
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("name", input_name_array[current_page]);
                        FlurryAgent.logEvent("set_favorite",params);
                        GameAnalytics.addDesignEventWithEventId("set_favorite:"+input_name_array[current_page]);
                    }


                }
            }
        });
    }

    public void onclick_btn_setbackground(){
        btn_set_background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                permission_action = "setbg";
                // If permission is missing, set_background runs later from
                // onRequestPermissionsResult; the analytics below are logged on every click
                // regardless.
                if(isStoragePermissionGranted()) set_background();

                Map<String, String> params = new HashMap<String, String>();
                params.put("name", input_name_array[current_page]);
                FlurryAgent.logEvent("set_wallpaper",params);
                GameAnalytics.addDesignEventWithEventId("set_wallpaper:"+input_name_array[current_page]);
            }
        });
    }

    public void set_background(){
        // BitmapLoader receives the full-size URL and "1"; the progress dialog shown next cannot
        // be cancelled by the user.
        BitmapLoader bitmapLoader = new BitmapLoader(this);
        bitmapLoader.execute( input_max_url_array[current_page],"1");
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.image_preparing));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();

    }



    /**
     * Rate dialog
     */
    public void rate(){

        // Each call counts one more set image and persists it before checking the schedule.
        counter_images_setted++;
        save_shared_preference("counter_images_selected",""+counter_images_setted);
        Log.e("###","images setted:"+counter_images_setted+"--- ratefreq:"+get_shared_preference("rate_freq"));

        // "rate_freq" holds ';'-separated counts at which to prompt. Example: "3;10" prompts after
        // the third and tenth image, unless rating was already accepted.
        String[] rate_array = get_shared_preference("rate_freq").split(";");
        String already_clicked = get_shared_preference("rate_already_clicked");

        for(int i = 0; i<rate_array.length;i++){
            if(!already_clicked.equals("true")&&rate_array[i].equals(""+counter_images_setted)){
                Handler delay_rate_dialog = new Handler();
                // The dialog appears 6 s after the matching count.
                delay_rate_dialog.postDelayed(new Runnable() {
                    public void run() {
                        // a viewer left in the meantime has no window left to show it on
                        if (isFinishing() || isDestroyed()) return;
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ImageActivity.this);
                        AlertDialog alertDialog = alertDialogBuilder.create();

                        alertDialog.setTitle(getString(R.string.rate_title));
                        alertDialog.setMessage(getString(R.string.rate_text));


                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.rate_option_rate),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent i;
                                        // Opens the app's store page by package name;
                                        // "rate_already_clicked" then becomes "true", so the
                                        // prompt is not shown again.
                                        i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                                        startActivity(i);
                                        save_shared_preference("rate_already_clicked", "true");
                                        FlurryAgent.logEvent("rating_accepted");
                                        GameAnalytics.addDesignEventWithEventId("rating_dialog:rating_accepted");

                                        dialog.dismiss();
                                    }
                                });

                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.rate_option_later),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // "Later" only dismisses, so the prompt returns at the
                                        // next matching count.
                                        dialog.dismiss();
                                        FlurryAgent.logEvent("rating_denied");
                                        GameAnalytics.addDesignEventWithEventId("rating_dialog:rating_denied");
                                    }
                                });
                        alertDialog.show();

                    }
                }, 6000);

            }
        }
    }

    public void onclick_btn_share_image(){
        btn_share_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save_true_share_false = false;
                permission_action = "share";
                // false means share after saving; a missing permission takes the same resume path.
                if(isStoragePermissionGranted())new ShareTask(ImageActivity.this,false).execute(input_max_url_array[current_page]);

            }
        });
    }

    /**
     * Returns true if writing external storage is allowed. On API 23+ without it, it asks with
     * request code 2 and returns false, and the caller's action resumes in
     * onRequestPermissionsResult.
     */
    public  boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("###","Permission is granted");
                return true;
            } else {
                Log.v("###","Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v("###","Permission is granted");
            return true;
        }
    }




    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 2: {

                // Only the first result is checked, because only one permission is requested.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                    // Resumes the action the click stored; any other value does nothing.
                    switch (permission_action) {
                        case "download":
                            new ShareTask(ImageActivity.this,true).execute(input_max_url_array[current_page]);
                            break;
                        case "setbg":
                            set_background();
                            break;
                        case "share":
                            new ShareTask(ImageActivity.this,false).execute(input_max_url_array[current_page]);
                            break;

                        default:

                            break;
                    }

                } else {
                    Toast.makeText(this, getString(R.string.permissin_denied), Toast.LENGTH_SHORT).show();
                }
                return;
            }

        }
    }











/**
 * Downloads one full-size image URL and saves it, passing the saved path to onPostExecute, or null
 * on failure. The only_saving flag is stored on the activity, not the task, and onPostExecute
 * reads it there to choose between sharing and a saved toast.
 */
public class ShareTask extends AsyncTask<String, String, String> {

    private Context context;
    private ProgressDialog pDialog;

    public ShareTask(Context context, boolean only_saving) {
        this.context = context;
        ImageActivity.this.only_saving = only_saving;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog uses the given context and is shown before the work starts; onPostExecute
        // dismisses it.
        pDialog = new ProgressDialog(context);
        pDialog.setMessage(getString(R.string.image_preparing));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);
        pDialog.show();
    }



    Bitmap bmImg = null;
    String image_url;
    URL myFileUrl;
    String myFileUrl1;

    File file;


    // execute in background
    protected String doInBackground(String... args) {
        //Prepare to share Bitmap
        try {
            // args[0] is the full-size image URL.
            myFileUrl = new URL(args[0]);
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            // A failed download leaves bmImg null. The compress call below then throws inside the
            // catch, and onPostExecute reports the failure.
            bmImg = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //save image to sd card
        try {
            // A failed URL parse leaves myFileUrl null here, so nothing is saved either.
            String path = myFileUrl.getPath();
            // The file name is the last segment of the URL path, e.g. "/img/photo.jpg" becomes
            // "photo.jpg"; an existing file with that name is overwritten.
            String filename = path.substring(path.lastIndexOf('/') + 1);
            File root = Environment.getExternalStorageDirectory();
            // Saves into a folder named after the app under the external storage root; mkdirs
            // leaves an existing folder as it is.
            File dir = new File(root.getAbsolutePath() + "/" + getText(R.string.app_name) + "/");
            dir.mkdirs();

            Log.e("###","iamge saved: directory:"+dir+" - filename:"+filename);
            file = new File(dir, filename);

            // Written as JPEG at quality 100; try-with-resources closes the stream even when
            // compress throws.
            try (FileOutputStream out = new FileOutputStream(file)) {
                bmImg.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            }
            return file.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    protected void onPostExecute(String str) {


        pDialog.dismiss();

        // null means the download, decode or write failed.
        if (str == null) {
            Toast.makeText(context, "Unable to retrieve the image from server", Toast.LENGTH_LONG).show();
            return;
        }

        //scan the saved file so it becomes visible to other apps
        MediaScannerConnection.scanFile(ImageActivity.this.getApplicationContext(), new String[]{file.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });

        if (!only_saving) {
            // if not only saving, share

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));

            // The share text combines a string resource, the app name and the app's store page
            // address built from the package name.
            share.putExtra(Intent.EXTRA_TEXT, getText(R.string.image_share_text1) + " " + getString(R.string.app_name) + "!\n" + "https://play.google.com/store/apps/details?id=" + getPackageName());
            startActivity(Intent.createChooser(share, "Share Image"));
            pDialog.dismiss();


        } else {

            //toast: image saved
            Toast.makeText(context, getString(R.string.image_saved_folder) + " \"" + getString(R.string.app_name) + "\"", Toast.LENGTH_LONG).show();
        }

    }


}

    /*
     * Shared Preferences:  "prefs"
     */
    public void save_shared_preference(String name_id,String shared_preference_value) {

        // apply writes asynchronously, while reads in this process see the new value at once.
        SharedPreferences pref = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(name_id, shared_preference_value);
        editor.apply();
    }

    /**
     * Reads from the same "prefs" file; an unset key returns "", which callers treat as missing.
     */
    public String get_shared_preference(String name_id) {
        SharedPreferences pref = getSharedPreferences("prefs", MODE_PRIVATE);
        return pref.getString(name_id, "");
    }

    @Override public void onResume() {
        super.onResume();
        // Lifecycle changes are forwarded to IronSource here and in onPause.
        IronSource.onResume(this);
    }

    @Override public void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

}
