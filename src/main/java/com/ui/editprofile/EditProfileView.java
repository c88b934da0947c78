/*
 * Callback contract that profile rows use to report photo selection, swaps, removal and updates,
 * age range, slider, gender preference and edit actions to their host, and to read the host's
 * RatingIQ profile through getProfile.
 */
package com.ui.editprofile;

import android.support.v7.widget.RecyclerView;

import com.welvelix.client.iq.RatingIQ;
import com.welvelix.client.model.TransferItem;

/**
 * The profile rows' callbacks to EditProfileActivity.
 */
public interface EditProfileView {
    void closeWithProfileResult();

    void hideLoading2();

    void onPhotoSlotSelected(int position);

    void onEditAction(int type, int position);

    void onAgeRangeChanged(int startAge, int endAge, int viewIndex);

    void onViewHolderAction(RecyclerView.ViewHolder viewHolder, int action, int index);

    void onPhotoUpdated(TransferItem photo, int position);

    void onSliderChanged(float value);

    void requestPhotoPermissions(int position, int index);

    void swapPhotos(int from, int to);

    void showPhotoAt(int index, boolean b2);

    void onGenderPreferenceChanged(int fromPos, int toPos);

    void onPhotoRemoved(int position);

    void onRefresh();

    RatingIQ getProfile();
}
