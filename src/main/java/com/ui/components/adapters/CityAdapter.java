package com.ui.components.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.c.a.h.b.j;
import com.c.a.j_2;
import com.util.CityListLoader;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;

import java.util.Vector;

/**
 * Cities come from the vector given to setCities, which is kept as passed. Until the first call,
 * the count is zero.
 */
public class CityAdapter extends RecyclerView.a_2<RecyclerView.w> {

    private Vector<CityListLoader.City> cities;
    private CityClickListener listener;
    private j_2 imageLoader;

    public CityAdapter(j_2 imageLoader, CityClickListener listener) {
        this.imageLoader = imageLoader;
        this.listener = listener;
    }

    public void setCities(Vector<CityListLoader.City> cities) {
        this.cities = cities;
        d();
    }

    @Override
    public RecyclerView.w b(ViewGroup parent, int viewType) {
        return createViewHolder(parent, viewType);
    }

    public CityViewHolder createViewHolder(ViewGroup parent, int viewType) {
        final CityViewHolder holder = new CityViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.earlybird_city_item, parent, false));
        return holder;
    }

    @Override
    public void a(RecyclerView.w holder, int i) {
        final CityViewHolder cityHolder = (CityViewHolder) holder;
        CityListLoader.City city = cities.get(i);
        // Image load failures are only logged. Both callbacks return false.
        imageLoader.a(city.getUrl())
                .a(new com.c.a.h.f_2<String, com.c.a.d.d.b.b_2>() {
                    @Override
                    public boolean a(Exception e, String model, j<com.c.a.d.d.b.b_2> target, boolean isFirstResource) {
                        Logger.logError("Exception occurred = " + e);
                        return false;
                    }

                    @Override
                    public boolean a(com.c.a.d.d.b.b_2 resource, String model, j<com.c.a.d.d.b.b_2> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        return false;
                    }
                })
                .a(cityHolder.cityImageView);
        cityHolder.cityNameView.setText(city.getName());
        // The click listener reads the city from the holder when the click happens, so it reports
        // the city last bound to that holder.
        cityHolder.city = city;
        cityHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCitySelected(cityHolder.city);
            }
        });
    }

    @Override
    public int a() {
        // A null vector counts as no rows.
        return cities != null ? cities.size() : 0;
    }


    private class CityViewHolder extends RecyclerView.w {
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
