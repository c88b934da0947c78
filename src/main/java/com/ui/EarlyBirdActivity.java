/*
 * Screen listing cities in a two-column grid; choosing one returns its coordinates to the caller.
 * The city list is read from the shared state. If that list is null or empty, a CityListLoader
 * fetches it, and its callbacks store the result back in the state and fill the adapter. A city
 * tap records preferences and analytics, then finishes with RESULT_OK. The faint background image
 * and item spacing are purely visual.
 */
package com.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.talmetec.Analytics;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.ui.components.adapters.CityAdapter;
import com.util.BaseGoogleActivity;
import com.util.CityListLoader;
import com.selralix.socialafire.R;
import com.welvelix.client.service.UserPrefs;

import java.util.Vector;

public class EarlyBirdActivity extends BaseGoogleActivity implements CityAdapter.CityClickListener, CityListLoader.CityListCallback {
    RecyclerView recyclerView;
    CityAdapter adapter;
    String gender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.early_bird_activity);

        // The value may be null if the launching intent lacks this extra; it is only passed on to
        // analytics.
        gender = getIntent().getStringExtra("intent_data_user_gender");

        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        recyclerView = (RecyclerView) findViewById(R.id.list);

        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);

        adapter = new CityAdapter(Glide.with(this), this);
        // The adapter is filled from the cached state right away; if that list is empty, the
        // loader below fills it later.
        adapter.setCities(getState().getRemoteItems());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Applies the same spacing on every side of each item. Neighbouring items therefore sit
        // two spacings apart, while the grid edges get one spacing.
        SpacingItemDecoration decoration = new SpacingItemDecoration(this, R.dimen.value_16);

        recyclerView.addItemDecoration(decoration);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.PM01));
        }

        // Background image drawn faintly
        Glide.with(this).load(R.drawable.chat_bg)
                .listener(new RequestListener<Integer, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, Integer model, Target<GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource, Integer model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Drawable alpha runs from 0 to 255, so 35 draws the image at about 14
                        // percent opacity.
                        resource.setAlpha(35);
                        // Returning false in both callbacks lets Glide carry on and set the
                        // resource or handle the error itself.
                        return false;
                    }
                })
                .into((ImageView) findViewById(R.id.background_image));


        Vector<CityListLoader.City> cities = getState().getRemoteItems();

        // A null or empty cached list triggers a load. The loader is not stored; it reports back
        // through onCitiesLoaded or onCitiesLoadFailed.
        if(cities != null && cities.size() > 0) {
            adapter.setCities(cities);
        }
        else {
            showProgressDialog();

            new CityListLoader(this, this,  getState().getEarlyBirdXmlName());
        }
    }

    @Override
    public void onCitySelected(CityListLoader.City city) {

        // Records that a location jump happened and when it happened, before the result goes back
        // to the caller.
        UserPrefs.setBooleanPreference(this, "preference_user_jumped_to_location", true);
        UserPrefs.setLongPreference(this, "preference_user_jumped_to_location_time", System.currentTimeMillis());
        Analytics.logLocationJump(this, city, gender);
        Intent intent = new Intent();

        // The caller reads the chosen coordinates from these two extras when it receives
        // RESULT_OK.
        intent.putExtra("CITY_LAT", city.getLatitude());
        intent.putExtra("CITY_LNG", city.getLongitude());

        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onCitiesLoaded(final Vector<CityListLoader.City> cities) {
        // Nothing is stored or shown if the activity is already finishing.
        if(!isFinishing()) {
            // The shared state is updated directly on the calling thread, while adapter and dialog
            // changes are posted to the UI thread.
            getState().setRemoteItems(cities);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setCities(cities);
                    hideProgressDialog();
                }
            });
        }
    }

    @Override
    public void onCitiesLoadFailed() {
        // No dialog is shown here; the only effect is hideProgressDialog.
        hideProgressDialog();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case android.R.id.home:
                // The Up button behaves exactly like the back button.
                onBackPressed();
                handled = true;
                break;

        }

        // Items other than home fall back to the superclass handling.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Sets the same pixel inset on all four sides of every item.
     */
    public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpacingItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        public SpacingItemDecoration(Context context, int dimenResId) {
            // Converts the dimension resource to whole pixels for the current screen density.
            this(context.getResources().getDimensionPixelSize(dimenResId));
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // This overwrites whatever offsets the superclass call set.
            outRect.set(spacing, spacing, spacing, spacing);
        }
    }
}
