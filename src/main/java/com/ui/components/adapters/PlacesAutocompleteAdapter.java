/*
 * Lists place autocomplete predictions by their full text and turns a position into a place id
 * through getPlaceId. A tap calls onItemLongClick and a long press calls onItemAction, each with
 * the adapter position and a null uid. setPredictions sends narrow change notices so only the
 * affected row ranges rebind.
 */
package com.ui.components.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.ui.components.ChatActionListener;
import com.selralix.socialafire.R;

import java.util.ArrayList;

public class PlacesAutocompleteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<AutocompletePrediction> predictions;
    private ChatActionListener listener;

    public PlacesAutocompleteAdapter(ArrayList<AutocompletePrediction> predictions, ChatActionListener listener) {
        this.predictions = predictions;
        this.listener = listener;
    }

    /**
     * The first list calls notifyDataSetChanged() alone. After that, old and new sizes pick the ranges. E.g. 5 old
     * and 3 new gives changed(0, 3) then removed(3, 2); 3 old and 5 new gives changed(0, 3) then inserted(3, 2); 4 old and
     * 0 new gives removed(0, 4). Two empty lists fall to the last branch with zero-length ranges. A null
     * argument is accepted only while no list is held.
     */
    public void setPredictions(ArrayList<AutocompletePrediction> predictions) {
        if(this.predictions == null){
            this.predictions = predictions;
            notifyDataSetChanged();
        }else {
            int size1 = this.predictions.size();
            int size2 = predictions.size();
            this.predictions = predictions;
            // size2 != 0 sends two empty lists to the last branch instead of this one.
            if (size1 == size2 && size2 != 0) {
                notifyItemRangeChanged(0, size1);
            } else if (size1 > size2) {
                if (size2 == 0) {
                    notifyItemRangeRemoved(0, size1);
                } else {
                    notifyItemRangeChanged(0, size2);
                    notifyItemRangeRemoved(size2, size1 - size2);
                }
            } else {
                notifyItemRangeChanged(0, size1);
                notifyItemRangeInserted(size1, size2 - size1);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPredictionViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPrediction((PlacePredictionViewHolder) holder, position);
    }

    public PlacePredictionViewHolder createPredictionViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent, so layout parameters from the root of the row layout are not
        // applied.
        return new PlacePredictionViewHolder(View.inflate(parent.getContext(), R.layout.view_places_search, null));
    }

    public void bindPrediction(PlacePredictionViewHolder holder, int position) {
        // getFullText(null) returns the text without styling, which is then flattened to a String.
        holder.setTitle(predictions.get(position).getFullText(null).toString());
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both give 0 rows.
        return predictions == null || predictions.isEmpty() ? 0 : predictions.size();
    }

    public String getPlaceId(int position) {
        String placeId = null;
        // Returns null when the position is past the end or the prediction is null; a negative
        // position throws from get.
        if(predictions.size() > position){
            AutocompletePrediction prediction = predictions.get(position);
            if(prediction != null){
                placeId = prediction.getPlaceId();
            }
        }
        return placeId;
    }

    class PlacePredictionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView titleView;

        PlacePredictionViewHolder(View itemView) {
            super(itemView);
            // The title view is the one with the platform id text1 inside the row layout.
            titleView = (TextView) itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            View view =  itemView.findViewById(R.id.imageView_item_icon_left);
            ((ImageView)view).setImageResource(R.drawable.marker_search);
            view.setVisibility(View.VISIBLE);
        }

        public void setTitle(String title) {
            titleView.setText(title);
        }

        @Override
        public void onClick(View view) {
            listener.onItemLongClick(view, getAdapterPosition(), null);
        }

        @Override
        public boolean onLongClick(View view) {
            listener.onItemAction(view, getAdapterPosition(), null);
            // Returning false leaves the long press unconsumed, unlike the chat list listeners,
            // which return true.
            return false;
        }
    }
}
