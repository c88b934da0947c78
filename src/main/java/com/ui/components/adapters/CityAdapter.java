/*
 * Shows a list of cities, each with an image loaded through Glide and a name, and reports the
 * tapped city through CityClickListener. setCities replaces the list and rebinds every row; until
 * it is called the adapter has no rows.
 */
package com.ui.components.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.RequestManager;
import com.util.CityListLoader;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;

import java.util.Vector;

public class CityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference and null until setCities; getItemCount treats null as empty.
     */
    private Vector<CityListLoader.City> cities;
    private CityClickListener listener;
    private RequestManager imageLoader;

    public CityAdapter(RequestManager imageLoader, CityClickListener listener) {
        this.imageLoader = imageLoader;
        this.listener = listener;
    }

    public void setCities(Vector<CityListLoader.City> cities) {
        this.cities = cities;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCityViewHolder(parent, viewType);
    }

    public CityViewHolder createCityViewHolder(ViewGroup parent, int viewType) {
        return new CityViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.earlybird_city_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        final CityViewHolder cityHolder = (CityViewHolder) holder;
        CityListLoader.City city = cities.get(i);
        // The image is loaded again on each bind. The listener only logs failures; returning false
        // from both callbacks leaves Glide's usual handling of the target in place.
        imageLoader.load(city.getUrl())
                .listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                        Logger.logError("Exception occurred = " + e);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })
                .into(cityHolder.cityImageView);
        cityHolder.cityNameView.setText(city.getName());
        // The click listener reads holder.city when the tap happens, so a recycled holder reports
        // the city it currently shows.
        cityHolder.city = city;
        cityHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCitySelected(cityHolder.city);
            }
        });
    }

    @Override
    public int getItemCount() {
        return cities != null ? cities.size() : 0;
    }


    private class CityViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        public TextView cityNameView;
        public ImageView cityImageView;
        public CityListLoader.City city;

        public CityViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            cityNameView = (TextView) itemView.findViewById(R.id.city_text);
            cityImageView = (ImageView) itemView.findViewById(R.id.city_image);
        }
    }

    public interface CityClickListener {
        void onCitySelected(CityListLoader.City city);
    }
}
