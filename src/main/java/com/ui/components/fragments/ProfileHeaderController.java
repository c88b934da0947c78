/*
 * Drives the collapsing-toolbar header of a chat screen for one profile. The constructor takes the
 * host activity, which must also implement ChatContracts.ChatScreen, and wires the header click
 * and two slide animations. bindUser fills the name and detail TextSwitchers, the verified icon
 * and the avatar, using ProfileTextFormatter to turn a CachedProfile into a name/age line and a
 * work-location summary. The detail switcher first shows a presence line, and a Handler callback
 * two seconds later swaps in the summary with the slide animations. currentUser, isOtherUser and
 * profileText, as left by the latest bindUser, are what the click listener packs into the
 * EditProfileActivity intent.
 */
package com.ui.components.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextSwitcher;

import com.talmetec.Analytics;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.ui.ChatContracts;
import com.ui.editprofile.EditProfileActivity;
import com.ui.transform.CircleCrop;
import com.ui.map.MapIconCache;
import com.ui.map.UserMarker;
import com.util.AppHelper;
import com.selralix.socialafire.R;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.log.Logger;
import com.welvelix.client.model.StorageUtils;
import com.welvelix.client.model.TransferItem;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.util.ProfileUtils;

public class ProfileHeaderController {


    /**
     * Held as both Activity and Context through getActivity and getContext; each view lookup goes
     * through it at call time.
     */
    private android.support.v7.app.AppCompatActivity activity;
    /**
     * The same object as activity, cast in the constructor, so a host that does not implement
     * ChatScreen fails there with a ClassCastException.
     */
    ChatContracts.ChatScreen callback;
    /**
     * Profile from the latest bindUser; the click listener and the Glide target read it when they
     * run, not when they were created.
     */
    ContactPrivacyManager.CachedProfile currentUser;
    ProfileTextFormatter profileText;
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that builds the
     * controller.
     */
    private Handler handler = new Handler();

    /**
     * A single instance, so that removeCallbacks in bindUser can cancel the summary swap still
     * pending from an earlier bind.
     */
    private Runnable refreshDetailRunnable;

    /**
     * Shared by every bind; they are attached to the detail switcher only after the presence text
     * is set, so only the later summary swap animates.
     */
    Animation slideInAnimation;
    Animation slideOutAnimation;

    public ProfileHeaderController(android.support.v7.app.AppCompatActivity activity) {

        this.activity = activity;
        this.callback = (ChatContracts.ChatScreen) activity;
        // Setup the edit click listener
        bindEditClickListener(this.activity.findViewById(R.id.toolbar_drag_view));

        CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) this.activity.findViewById(R.id.collapsingToolbar);
        // Both titles are turned off because the name and detail switchers take their place in the
        // toolbar.
        toolbarLayout.setTitleEnabled(false);
        this.activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        profileText = new ProfileTextFormatter();

        refreshDetailRunnable = new Runnable() {
            @Override
            public void run() {
                updateDetailText();
            }
        };

        slideInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
        // Factor 3 decelerates more sharply than the default of 1; the 2000 ms length matches the
        // delay before the summary swap.
        slideInAnimation.setInterpolator(new DecelerateInterpolator(3));
        slideInAnimation.setDuration(2000);

        slideOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left);
        slideOutAnimation.setDuration(2000);
        slideOutAnimation.setInterpolator(new DecelerateInterpolator(3));
    }

    /**
     * Run by the handler two seconds after a bind; the switcher is looked up again because the
     * layout may have changed, and the animations bindUser attached make the summary slide in over
     * the presence line.
     */
    private void updateDetailText() {
        TextSwitcher detailSwitcher = (TextSwitcher) getActivity().findViewById(R.id.toolbar_user_detail);

        if (detailSwitcher != null) {
            detailSwitcher.setText(profileText.getSummaryText());
        }
    }

    private Activity getActivity() {
        return activity;
    }

    private Context getContext() {
        return activity;
    }

    public void bindUser(String userId, boolean isOnLine, int genderFlags, ContactPrivacyManager.CachedProfile user) {
        // Cancel first, so a summary from the previous user cannot replace this user's presence
        // line.
        handler.removeCallbacks(refreshDetailRunnable);

        final TextSwitcher nameSwitcher = (TextSwitcher) getActivity().findViewById(R.id.toolbar_user_name);

        if (nameSwitcher != null) {
            // Animations are removed before blanking, so the reset happens at once instead of
            // sliding the old text out.
            nameSwitcher.setInAnimation(null);
            nameSwitcher.setOutAnimation(null);
            nameSwitcher.setText("");
        }
        final TextSwitcher detailSwitcher = (TextSwitcher) getActivity().findViewById(R.id.toolbar_user_detail);

        if (detailSwitcher != null) {
            detailSwitcher.setInAnimation(null);
            detailSwitcher.setOutAnimation(null);
            detailSwitcher.setText("");
        }

        ImageView verifiedIcon = (ImageView) getActivity().findViewById(R.id.toolbar_user_verified_icon);

        currentUser = user;

        // A user whose id equals the gcm_defaultSenderId resource gets no summary line and no
        // avatar.
        boolean isServerUser = (userId.equals(getContext().getString(R.string.gcm_defaultSenderId)));
        // True only when the caller passed offline and the user is not the server user; the click
        // listener sends its negation as IS_SELF.
        isOtherUser = ((!isOnLine) && (!isServerUser));

        // Must run before the visibility check below, which reads the summary it produces.
        profileText.populate(getContext(), user);

        if ((!profileText.getSummaryText().isEmpty()) && (!isServerUser)) {
            if (detailSwitcher != null) {
                detailSwitcher.setVisibility(View.VISIBLE);
            }
        } else {
            if (detailSwitcher != null) {
                detailSwitcher.setVisibility(View.GONE);

            }
        }
        // A verified user's icon comes from MapIconCache with the caller's genderFlags when the
        // cache exists; otherwise only the low four bits of the profile's own flags pick the
        // drawable, e.g. 0x21 gives 1 and the male icon, 0x12 gives 2 and the female one.
        if (user.isVerified()) {
            if (verifiedIcon != null) {
                verifiedIcon.setVisibility(View.VISIBLE);
                if (MapIconCache.getInstance() != null) {
                    Bitmap bitmap = MapIconCache.getInstance().getUserBitmap(genderFlags, true, false);
                    verifiedIcon.setImageBitmap(bitmap);
                } else {
                    verifiedIcon.setImageResource(((ProfileUtils.genderFlags(user.getGender()) & 0xf) == 1) ? R.drawable.map_verified_male : R.drawable.map_verified_female);
                }
            }
        } else {
            if (verifiedIcon != null) {
                verifiedIcon.setVisibility(View.GONE);
            }
        }

        if (nameSwitcher != null) {

            // The name switcher shows the detail text (name, gender label and age), not the bare
            // user name.
            nameSwitcher.setText(profileText.getDetailText());

        }

        if (detailSwitcher != null) {

            String okText;

            UserMarker marker = callback.getUser(currentUser.getUserId());

            long last24Hours = System.currentTimeMillis() - 86400000L;

            // With a map marker, online means the marker has a user picture; an offline user with
            // an empty formatted time falls back to the few_mins string.
            if (marker != null) {
                boolean isOnline = marker.hasUserPicture();
                long lastseen = marker.getUser().getLastSeen();
                String lastseentext = LastSeenFormatter.formatLastSeen(getContext(), lastseen, isOnline, false);
                if (isOnline) {
                    okText = getContext().getString(R.string.user_online, lastseentext);
                } else {
                    if (lastseentext.isEmpty()) {
                        lastseentext = getContext().getString(R.string.few_mins);
                    }
                    okText = getContext().getString(R.string.editprofile_last_seen_time, lastseentext);

                }
            } else {
                // Without a marker the caller's online flag decides, and online is shown with an
                // empty time argument.
                if (isOnLine) {
                    okText = getContext().getString(R.string.user_online, "");
                } else {
                    okText = getContext().getString(R.string.user_out_of_range);
                }
            }
            // The presence text is set with no animations, then the slide animations are attached
            // so that only the summary swap at 2000 ms animates.
            detailSwitcher.setInAnimation(null);
            detailSwitcher.setOutAnimation(null);
            detailSwitcher.setText(okText);

            detailSwitcher.setInAnimation(slideInAnimation);
            detailSwitcher.setOutAnimation(slideOutAnimation);

            handler.postDelayed(refreshDetailRunnable, 2000);

        }

        // The avatar loads only when the profile image view exists, the user is not the server
        // user and there is at least one image item; the first item is used.
        ImageView view = getProfileImageView();
        if (view != null && !isServerUser && currentUser.getImItems().size() > 0) {
            view.setImageBitmap(null);
            TransferItem profileImageItem = currentUser.getImItems().get(0);
            String profileImageURL = "";
            // Online users load the item's local path for both full image and thumbnail; offline
            // ones map the remote URL to a storage path, the thumbnail from the remote URL with
            // "_thumb" appended before mapping.
            if (isOnLine) {
                profileImageURL = profileImageItem.getLocalPath();
            } else {
                profileImageURL = StorageUtils.getProfilePicPath(currentUser.getUserId(), profileImageItem.getRemoteUrl());
            }
            String thumbUrl = isOnLine ? profileImageURL : StorageUtils.getProfilePicPath(currentUser.getUserId(), profileImageItem.getRemoteUrl() + "_thumb");

            // Created once and reused; Glide clears the previous request on a target when a new
            // one is started into it, so a slower earlier avatar cannot land after a rebind.
            if (avatarTarget == null) {
                avatarTarget = new com.bumptech.glide.request.target.SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                        // The view is looked up again on delivery, since the layout may no longer
                        // contain it.
                        ImageView view = getProfileImageView();

                        // The bitmap is cropped to a circle of the app's icon size in both
                        // dimensions, and that same bitmap goes to the header and to the user's
                        // map marker.
                        Bitmap croppedBitmap = CircleCrop.cropCircle(resource, AppHelper.requireInstance().getIconSize(), AppHelper.requireInstance().getIconSize());
                        if (view != null) {
                            view.setImageBitmap(croppedBitmap);
                        }

                        // now update on the map too.
                        UserMarker marker = callback.getUser(currentUser.getUserId());
                        if (marker != null) {
                            marker.setPicture(croppedBitmap);
                        }
                    }
                };
            }

            // The full load uses the application context, while the thumbnail uses the activity;
            // the cache-timestamp signature makes a changed timestamp bypass the cached image, and
            // Integer.MIN_VALUE asks Glide for the original size.
            Glide.with(getActivity().getApplicationContext())
                    .load(profileImageURL)
                    .asBitmap().signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(user.getCacheTimestamp())))
                    .thumbnail(Glide.with(getActivity())
                            .load(thumbUrl)
                            .asBitmap())
                    .override(Integer.MIN_VALUE, Integer.MIN_VALUE).into(avatarTarget);
        }
    }

    /**
     * Holds the results of the last populate call; the getters return null until a non-null user
     * has been populated, and a null user leaves earlier values in place.
     */
    public static class ProfileTextFormatter {
        private String userName;
        private String summaryText;
        private String detailText;
        private String location;
        private String distance;

        public void populate(Context context, ContactPrivacyManager.CachedProfile user) {
            if (user != null) {

                String username = null;
                int userPrefs = 0;
                String dob = null;
                String workid = null;
                String location = null;
                boolean isAnonymous = false;

                // For the server user none of the profile fields are read, so the privacy flags
                // stay 0 and the name comes from the server_user string.
                boolean isServerUser = user.getUserId().equals(context.getString(R.string.gcm_defaultSenderId));
                if (!isServerUser) {
                    username = user.getFirstName();
                    dob = user.getBirthday();
                    userPrefs = user.getPrivacyFlags();
                    workid = user.getWorkExperience();
                    location = user.getUserLink();
                }

                // Bit 0 marks anonymous and bit 1 private; for example flags 3 set both, flags 2
                // only private.
                isAnonymous = ((userPrefs & 1) == 1);
                boolean isPrivate = ((userPrefs & 2) == 2);

                String myLastLocation = UserPrefs.getStringPreference(context, "preference_my_last_login_location_country", null);
                if (isServerUser) {
                    username = context.getString(R.string.server_user);
                } else {
                    // The full name is shown only for friends who are not anonymous. Everyone else
                    // keeps the first name.
                    if ((!isAnonymous) && user.isFullyEnabled()) {
                        // The flag false passed to getDisplayName is kept as given; its meaning
                        // lies in CachedProfile.
                        username = user.getDisplayName(false);
                    }
                }

                userName = username;
                Logger.assertTrue((userName != null), "FIXME ::: User name can't be null. ");

                // The location comes from getUserLink; null or empty becomes the unknown_location
                // string, otherwise only the text before the first comma is kept, e.g. "Lyon,
                // France" gives "Lyon".
                if (location == null || location.isEmpty()) {
                    location = context.getString(R.string.unknown_location);
                } else {

                    int index = location.indexOf(',');
                    if (index != -1) {
                        String sub = location.substring(index, location.length());
                        sub = sub.trim();
                        if ((myLastLocation != null) && (sub.equalsIgnoreCase(myLastLocation))) {
                            location = location.substring(0, index);
                        } else {
                            location = location.substring(0, index);
                        }
                    }
                }

                // With a birthday the line is "name, label-age", e.g. "Ann, F-29" for a fully
                // enabled user; others get the formatted age range plus the years string, and an
                // empty gender label drops the dash. Without a birthday it is the name alone.
                String detailString = "";
                if (dob != null) {
                    String gender = Analytics.getGenderLabel(user.getGender());
                    if (!gender.isEmpty()) {
                        gender = gender + "-";
                    }
                    int age = ProfileUtils.ageFromBirthDate(dob);
                    String ageString = AppHelper.formatAgeRange(age) + " " + context.getString(R.string.years);
                    detailString = userName + ", " + gender;
                    if (user.isFullyEnabled()) {
                        detailString += String.valueOf(age);
                    } else {
                        detailString += ageString;
                    }
                } else {
                    detailString = userName;
                }
                detailText = detailString;
                // The summary always uses the non-private formatWork result; only the distance
                // field depends on the full-enable and private flags.
                String distanceString = AppHelper.getInstance(context).formatWork(workid, false);

                if (user.isFullyEnabled()) {
                    distance = AppHelper.getInstance(context).formatWork(workid, isPrivate ? false : true);
                } else {
                    distance = distanceString;
                }

                String locationString = location;

                // A null formatWork result leaves the summary as the location alone; otherwise
                // e.g. "Engineer" and "Lyon" give "Engineer - Lyon".
                if (distanceString != null) {
                    locationString = distanceString + " - " + locationString;
                }

                this.location = location;

                summaryText = locationString;
            }
        }


        public String getUserName() {
            return userName;
        }


        public String getDetailText() {
            return detailText;
        }

        public String getSummaryText() {
            return summaryText;
        }


    }

    /**
     * Returns the name from the last populate: the server label, the display name for a
     * non-anonymous fully enabled user, or the first name.
     */
    public String getDisplayName() {
        return profileText.getUserName();
    }

    /**
     * Returns null when the drag view is absent; the picture is searched only inside the drag
     * view.
     */
    private ImageView getProfileImageView() {

        android.view.View dragView = getActivity().findViewById(R.id.toolbar_drag_view);

        return (dragView != null) ? (ImageView) dragView.findViewById(R.id.toolbar_profile_pic) : null;

    }

    /**
     * Opens EditProfileActivity with request code 563. For your own profile, online is set to true
     * and last seen to now. A marker for the user overrides both of these and adds LATLNG: the
     * SphericalUtil distance from the user's own position to the marker position, divided by 1000.0.
     */
    private void bindEditClickListener(android.view.View dragView) {
        dragView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                Intent intent = new Intent(getActivity(), EditProfileActivity.class);
                intent.putExtra("intent_data_user_profile_bundle", currentUser);
                intent.putExtra("IS_SELF", !isOtherUser);

                // These defaults for the self case are overwritten below whenever the user has a
                // map marker.
                if (isOtherUser == false) {
                    intent.putExtra("ONLIESTATUS", true);
                    intent.putExtra("LASTSEEN", System.currentTimeMillis());
                }
                // The edit screen receives the same two texts the header shows, read at click
                // time.
                intent.putExtra("USER_NAME", profileText.getDetailText());
                intent.putExtra("INTENT_DATA_USER_DETAIL", profileText.getSummaryText());
                UserMarker marker = callback.getUser(currentUser.getUserId());
                if (marker != null) {
                    LatLng myCenter = callback.getMapHandler().getSelfPosition();
                    intent.putExtra("ONLIESTATUS", marker.hasUserPicture());
                    intent.putExtra("LASTSEEN", marker.getUser().getLastSeen());
                    intent.putExtra("LATLNG", com.google.maps.android.SphericalUtil.computeDistanceBetween(myCenter, marker.getPosition()) / 1000.0);
                }
                activity.startActivityForResult(intent, 563);
            }
        });
    }

    /**
     * Set by bindUser and read only by the click listener.
     */
    private boolean isOtherUser;

    /**
     * Raw type; the single Bitmap target created in bindUser is stored here.
     */
    private com.bumptech.glide.request.target.SimpleTarget avatarTarget;

}
