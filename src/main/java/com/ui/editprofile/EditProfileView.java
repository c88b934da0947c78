package com.ui.editprofile;

import android.support.v7.widget.RecyclerView;

import com.welvelix.client.iq.RatingIQ;
import com.welvelix.client.model.TransferItem;

/**
 * Range methods take a start position and an item count. onRangeMoved takes a from/to position
 * pair instead.
 */
public interface EditProfileView {
    void showLoading2();

    void hideLoading2();

    void setStatusIndicator(int resId);

    void updateRange(int positionStart, int itemCount);

    void onItemsChanged(int positionStart, int itemCount, int payload);

    void onViewHolderUpdated(RecyclerView.w vh, int progress, int max);

    void showItem(TransferItem photo, int position);

    void setProgress(float progress);

    void onRangeRemoved(int positionStart, int itemCount);

    void onRangeInserted(int positionStart, int itemCount);

    void setSelected(int position, boolean isSelected);

    void onRangeMoved(int fromPosition, int toPosition);

    void setMode(final int modeValue);

    void onRefresh();

    RatingIQ getProfile();
}
