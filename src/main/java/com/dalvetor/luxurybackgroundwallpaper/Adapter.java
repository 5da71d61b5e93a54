/*
 * Supplies the pages of a ViewPager. The page count comes from the models list, but each page is a
 * freshly inflated card whose image Picasso loads from mid_urls at the same position, so mid_urls
 * needs at least as many entries as models. Pages are added to and removed from the container
 * directly, and each inflated view is also the key that identifies its page.
 */
package com.dalvetor.luxurybackgroundwallpaper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * The cards of ImageActivity's pager: one card a model, showing that page's image.
 */
public class Adapter extends PagerAdapter {

    private List<Model> models;
    private Context context;
    private String[] mid_urls;

    public Adapter(List<Model> models, Context context, String[] mid_urls, String[] max_urls) {
        this.models = models;
        this.context = context;
        this.mid_urls = mid_urls;
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view.equals(object);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // Inflated without attaching (false) because addView below attaches it; the view returned
        // is the key isViewFromObject compares against.
        View view = LayoutInflater.from(context).inflate(R.layout.card_item, container, false);
        ImageView image = view.findViewById(R.id.image);
        Picasso.with(context).load(mid_urls[position]).into(image);
        container.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
