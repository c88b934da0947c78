/*
 * Keeps one user's location info for a map item and drives that user's Google Maps marker icon
 * between a large picture marker and a small dot. update merges each incoming LocationsInfo into
 * the held one through applyUpdate, raises pending flags that callers drain with consumeUpdateFlag
 * and consumeMoveFlag, and may post run on the handler to mark the user offline later. The
 * renderer passes markers in through setMarker or attachMarker; these load the profile picture
 * with Glide and hand it to setPicture, which sets the icon at once or stores bitmaps for a
 * running expand or collapse animation. The static collapsingUsers list is shared with the
 * renderer, and many accessors assert they run on the main thread.
 */
package com.ui.map;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.content.res.AppCompatResources;
import android.view.animation.LinearInterpolator;

import com.bumptech.glide.RequestManager;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.ui.transform.CircleCrop;
import com.util.AppHelper;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;
import com.welvelix.client.model.StorageUtils;
import com.welvelix.util.ProfileUtils;
import com.welvelix.location.LocationsInfo;

import java.util.ArrayList;

/**
 * Map item for a user. Draws the user's marker and animates it between
 * the expanded picture and the collapsed dot.
 */
public class UserMarker extends MapItem implements Runnable
{
    /**
     * Notified from run after the user is marked offline, and only when removal on collapse was
     * requested.
     */
    public interface Callback
    {
        void onRefresh(UserMarker marker);
    }

    /**
     * Only stored and returned here through setSizeAnimator and getSizeAnimator; nothing in this
     * class starts or cancels it.
     */
    private ValueAnimator sizeAnimator = null;
    /**
     * Each animator is non-null from its start until its end listener clears it, and setPicture
     * reads that to decide whether to set the icon directly or only store bitmaps.
     */
    private Animator collapseAnimator;
    private Animator expandAnimator;

    /**
     * Used in place of the info's photo for the self marker, and set only through setSelfPhotoUrl.
     */
    private String selfPhotoUrl;
    /**
     * Latest merged info, replaced on every update; the previous one is recycled after its values
     * are copied over.
     */
    private LocationsInfo user;
    /**
     * Marker bound to this item, or null after clearMarker; the animation listeners read this
     * field on every frame rather than capturing it.
     */
    private Marker marker = null;
    private Circle circle;
    private RequestManager imageLoader;

    /**
     * Fixed at construction; it selects the self paths for pictures, offline scheduling and bitmap
     * retention.
     */
    private boolean isSelf = false;
    private boolean selected;
    private boolean highlighted = false;
    /**
     * Its negation is the last argument given to MapIconCache whenever a cached gender icon is
     * chosen.
     */
    private boolean thumbnail = false;

    private Callback callback = null;

    /**
     * When set, run also reports to the callback after marking the user offline.
     */
    private boolean removeOnCollapse = false;


    // If the picture is Expanded.
    private boolean expanded = false;
    private boolean pictureFailed = false;
    // Represents if the user has changed any value in the bean and needs to be updated.
    private boolean pendingUpdate = false;
    /**
     * Raised only when an update carried a new photo JSON, and cleared by consumeMoveFlag.
     */
    private boolean pendingMove = false;

    private double accuracy;
    /**
     * Holds the part of the self status text from the first comma onward, set in setLocation.
     */
    private String statusText;
    private int dotSize;

    /**
     * Derived from the gender string on every update; only the low four bits are used to pick the
     * gender colour, drawable and icons.
     */
    private int genderFlags;
    /**
     * Offline window in milliseconds: scheduleRefresh keeps a recently seen user online until this
     * much time has passed since the last-seen time.
     */
    private long timestamp;

    /**
     * Full-size rendered marker, shown when expanded and used as the source image for every
     * animation frame.
     */
    public Bitmap markerBitmap;
    // Picture drawn on the unScaled collapsed marker.
    public Bitmap pictureBitmap;
    /**
     * Name part of the self status text, preferred by getLocationName over the info's location.
     */
    private String firstName;
    // List of currently collapsing users.
    static final ArrayList<UserMarker> collapsingUsers = new ArrayList<>();


    /**
     * Must be built on the main thread; the timestamp is passed to MapItem and also kept as the
     * offline window.
     */
    public UserMarker(LocationsInfo info, RequestManager loader, boolean self, Callback markerCallback,
            long timestamp, Handler handler)
    {
        super(info, handler, timestamp);
        Logger.assertTrue(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId(), "FIX ME");
        isSelf = self;
        imageLoader = loader;
        callback = markerCallback;
        this.timestamp = timestamp;
    }

    /**
     * Maps the low four bits of the flags to a colour resource: 1 male, 2 female, 0 unknown; any
     * other value, such as flags 0x13 masking to 3, returns 0.
     */
    public static int getGenderColor(int flags)
    {
        switch(flags & 0xF)
        {
            case 1:
                return R.color.male;
            case 2:
                return R.color.female;
            case 0:
                return R.color.unknown;
        }

        return 0;
    }

    /**
     * Same mapping as getGenderColor but to circle drawables, again returning 0 for any other
     * masked value.
     */
    public static int getGenderDrawable(int flags)
    {
        switch(flags & 0xF)
        {
            case 1:
                return R.drawable.circle_male;
            case 2:
                return R.drawable.circle_female;
            case 0:
                return R.drawable.circle_neutral_gender;
        }

        return 0;
    }

    /**
     * For other users only, and only when the info reports offline: if the last-seen time lies
     * inside the timestamp window, the info is set online and run is posted for the remaining
     * time. Example: timestamp 300000 with last seen 120000 ms ago gives 180000, so run marks the
     * user offline three minutes later; seen 400000 ms ago, nothing is posted.
     */
    private void scheduleRefresh(LocationsInfo info, Handler handler)
    {
        if (!isSelf)
        {
            // Removing first keeps at most one pending run per marker, so each update restarts the
            // countdown, and an online update leaves none pending.
            handler.removeCallbacks(this);
            if (!info.isOnline())
            {
                long offlineTime = System.currentTimeMillis() - info.getLastSeen();
                long scheduleTime = timestamp - offlineTime;
                if (scheduleTime > 0)
                {
                    // The last-seen time is kept unchanged so run can later flip only the online
                    // flag.
                    info.setOnlineAndLastSeen(true, info.getLastSeen());
                    handler.postDelayed(this, scheduleTime);
                }
            }
        }
    }

    @Override
    public void run()
    {
        // Reads the current held info, which may be a later one than the info that posted this
        // run, or null after clearMarker.
        LocationsInfo info = getUser();
        if(info !=null )
        {
            info.setOnlineAndLastSeen(false, info.getLastSeen());
            if(removeOnCollapse)
            {
                callback.onRefresh(this);
            }
        }
    }

    /**
     * Merges info with the previous user: each empty string, or sentinel number, in info is filled
     * from the old value, and a present new value marks the update as changed. Returns only
     * whether the online state differs; the pending flags carry the rest. Example: old online, new
     * offline with only a first name gives check true and updated true, and pendingMove stays
     * false because no photo JSON came.
     */
    private boolean applyUpdate(LocationsInfo info, Handler handler)
    {
        boolean updated = false;
        boolean check = false;
        boolean pictureUpdated = false;

        // Runs before the comparison below, so a recently seen offline user already reads as
        // online there and does not count as a change.
        scheduleRefresh(info, handler);

        // Fill the empty fields from the previous info, then recycle it.
        if(user != null)
        {
            String firstName = null;
            String lastName = null;
            String gender = null;
            String dob = null;
            String workEx = null;
            String pictureJson = null;
            String userLocation = null;
            String relationship = null;
            String entityId = null;
            String organization = null;
            String aboutMe = null;
            // 0xff for head size and -1 for the age bounds serve as the not-sent markers tested
            // below.
            int headSize = 0xff;
            long dateJoined = 0;
            int ageFrom = -1;
            int ageTo = -1;

            check = user.isOnline() != info.isOnline();
            firstName = info.getFirstName();
            lastName = info.getLastName();
            gender = info.getGender();
            dob = info.getBirthday();
            workEx = info.getWorkExperience();
            pictureJson = info.getProfilePhotosJson();
            userLocation = info.getUserLocation();
            relationship = info.getRelationship();
            entityId = info.getEntityId();
            organization = info.getOrganization();
            aboutMe = info.getAboutMe();
            headSize = info.getHeadSize();
            ageFrom = info.getAgeFrom();
            ageTo = info.getAgeTo();
            dateJoined = info.getCreationTime();

            // This branch assigns updated rather than only raising it, so a missing first name
            // starts the flag from the online change alone.
            if((firstName == null || firstName.isEmpty()))
            {
                firstName = user.getFirstName();
                updated = check;
            }
            else
            {
                updated = true;
            }

            if((lastName == null || lastName.isEmpty()))
            {
                lastName = user.getLastName();
            }
            else
            {
                updated = true;
            }
            if((gender == null || gender.isEmpty()))
            {
                gender = user.getGender();
            }
            else
            {
                updated = true;
            }
            if((dob == null || dob.isEmpty()))
            {
                dob = user.getBirthday();
            }
            else
            {
                updated = true;
            }
            if((workEx == null || workEx.isEmpty()))
            {
                workEx = user.getWorkExperience();
            }
            else
            {
                updated = true;
            }
            if((pictureJson == null || pictureJson.isEmpty()))
            {
                pictureJson = user.getProfilePhotosJson();
            }
            else
            {
                pictureUpdated = true;
                updated = true;
            }
            if((userLocation == null || userLocation.isEmpty()))
            {
                userLocation = user.getUserLocation();
            }
            else
            {
                updated = true;
            }
            // Entity id, relationship, organization and head size are filled in but never mark the
            // update as changed.
            if((entityId == null || entityId.isEmpty()))
            {
                entityId = user.getEntityId();
            }
            if((relationship == null || relationship.isEmpty()))
            {
                relationship = user.getRelationship();
            }

            if((organization == null || organization.isEmpty()))
            {
                organization = user.getOrganization();
            }

            // Only null counts as missing here, so an empty string replaces and clears the
            // previous text.
            if(aboutMe == null)
            {
                aboutMe = user.getAboutMe();
            }
            else
            {
                updated = true;
            }

            if(headSize == 0xFF)
            {
                headSize = user.getHeadSize();
            }

            if(ageTo == -1)
            {
                ageTo = user.getAgeTo();
            }
            else
            {
                updated = true;
            }

            if(ageFrom == -1)
            {
                ageFrom = user.getAgeFrom();
            }
            else
            {
                updated = true;
            }

            // Zero or a negative creation time counts as missing and is taken from the previous
            // info.
            if(dateJoined <= 0)
            {
                dateJoined = user.getCreationTime();
            }
            else
            {
                updated = true;
            }

            // Writes the merged values back into info, which becomes the held user; the verified,
            // active and jid values come from info itself.
            info.populate(0, info.isVerifiedUser(),info. isActive(),info. getJid(), firstName, lastName, dob, gender,
                    workEx, userLocation, headSize, ageFrom, ageTo, relationship, aboutMe, entityId, organization,
                    pictureJson, dateJoined);

            // Recycled only after its values were copied, since the merged info no longer needs
            // it.
            user.recycle();
        }

        user = info;
        genderFlags = ProfileUtils.genderFlags(user.getGender());

        // A new photo JSON raises both flags; any other changed field raises only the update flag.
        pendingMove = pictureUpdated;
        pendingUpdate = pictureUpdated || updated;

        return check;
    }

    @Override
    public synchronized boolean update(LocationsInfo info, Handler handler, long timestamp)
    {
        // The new timestamp is stored before applyUpdate so scheduleRefresh works with the fresh
        // window.
        super.update(info, handler, timestamp);
        this.timestamp = timestamp;
        return applyUpdate(info, handler);
    }

    public LocationsInfo getUser()
    {
        return user;
    }

    public int getGender()
    {
        Logger.assertTrue(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId(), "FIX ME");
        return genderFlags & 0xF;
    }

    /**
     * Self returns the stored URL unchanged; other users use the first profile photo, and scaled
     * turns it into the thumbnail storage path built from the item id. With no held user and not
     * self, the result is null.
     */
    public String getPictureUrl(boolean scaled)
    {
        Logger.assertTrue(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId(), "FIX ME");
        String url = null;
        if(isSelf)
        {
            url = selfPhotoUrl;
        }
        else if(user != null)
        {
            url = user.getFirstProfilePhoto();
            if(scaled)
            {
                url = StorageUtils.getProfilePicPath(getItemId(), url) + "_thumb";
            }
        }
        return url;
    }

    public boolean setSelfPhotoUrl(String selfPhotoUrl)
    {
        Logger.assertTrue(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId(), "FIX ME");
        boolean ret = true;
        Logger.assertTrue(isSelf,"This method can only be used on Self");
        this.selfPhotoUrl = selfPhotoUrl;
        return ret;
    }


    public boolean isSelf()
    {
        Logger.assertTrue(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId(), "FIX ME");
        return isSelf;
    }

    public Circle getCircle()
    {
        Logger.assertTrue(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId(), "FIX ME");
        return circle;
    }

    void setCircle(Circle circle)
    {
        Logger.assertTrue(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId(), "FIX ME");
        this.circle = circle;
    }

    public boolean isSelected()
    {
        Logger.assertTrue(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId(), "FIX ME");
        return selected;
    }

    /**
     * True when an info is held and reports online; the rendering paths use this to choose the
     * photo dot over the cached gender icon.
     */
    public boolean hasUserPicture()
    {
        return (user != null && user.isOnline());
    }

    public void setSelected(boolean selected)
    {
        Logger.assertTrue(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId(), "FIX ME");
        this.selected = selected;
    }

    public void onRemoved()
    {

    }

    public boolean isUserOnline()
    {
        Logger.assertTrue(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId(), "FIX ME");
        return user.isVerifiedUser();
    }

    @Override
    public int getItemType()
    {
        Logger.assertTrue(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId(), "FIX ME");
        return TYPE_USER;
    }

    public double getAccuracy()
    {
        Logger.assertTrue(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId(), "FIX ME");
        return accuracy;
    }

    public void setAccuracy(double accuracy)
    {
        Logger.assertTrue(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId(), "FIX ME");
        this.accuracy = accuracy;
    }

    int getDotSize()
    {
        Logger.assertTrue(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId(), "FIX ME");
        return dotSize;
    }

    void setDotSize(int dotSize)
    {
        Logger.assertTrue(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId(), "FIX ME");
        this.dotSize = dotSize;
    }

    /**
     * For an expanding self marker, starts a Glide load of the scaled picture, keyed by the user's
     * creation time so a changed value forces a reload, and hands the circle-cropped bitmap or a
     * cached gender bitmap to setPicture. The expand animation starts in every case without
     * waiting for the load.
     */
    private void updateMarkerIcon(final Marker marker, boolean expand)
    {
        if(expand && isSelf)
        {
            String photoUrl = getPictureUrl(true);
            if (photoUrl != null)
            {
                imageLoader.load(photoUrl).asBitmap()
                        .signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(user.getCreationTime())))
                        .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>()
                        {
                            @Override
                            public void onResourceReady(final Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> animation)
                            {
                                final int size = AppHelper.requireInstance().getIconSize();
                                Bitmap cropped = CircleCrop.cropCircle(bitmap, size, AppHelper.requireInstance().getIconSize());
                                setPicture(cropped);
                            }

                            @Override
                            public void onLoadFailed(Exception e, Drawable errorDrawable)
                            {
                                setPicture(MapIconCache.getInstance().getUserBitmap(getGender(), isUserOnline(),!thumbnail));
                            }
                        });
            }
        }

        animateExpand();
    }

    /**
     * Cancels a running collapse, then, unless already expanded, builds the full marker bitmap
     * when none is cached (female circle for gender 2, male otherwise) and grows it from 30% to
     * full size around its centre, setting a new icon on each frame.
     */
    private void animateExpand()
    {
        // Cancelling runs the collapse end listener, which clears markerBitmap for other users, so
        // the null check below rebuilds it.
        if(collapseAnimator != null && collapseAnimator.isRunning())
        {
            collapseAnimator.cancel();
        }

        if(expanded == false)
        {
            expanded = true;

            if(markerBitmap == null)
            {
                markerBitmap = MapMarkerRenderer.createUserMarker(AppHelper.requireInstance().getContext(),
                        MapMarkerRenderer.drawableToBitmap(AppCompatResources.getDrawable(AppHelper.requireInstance().getContext(),
                                getGender() == 2 ? R.drawable.circle_female : R.drawable.circle_male)),
                        this);
            }

            expandAnimator = ValueAnimator.ofFloat(0.3f, 1f);
            expandAnimator.setDuration(AppHelper.requireInstance().getContext().getResources().getInteger(R.integer.USER_MARKER_EXPAND_ANIMATION_TIME));
            expandAnimator.setInterpolator(new LinearInterpolator());
            ((ValueAnimator) expandAnimator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                // Bounds, scratch rect and frame bitmap are sized from markerBitmap when the
                // animation starts and reused for every frame.
                Rect bounds = new Rect(0, 0, markerBitmap.getWidth(), markerBitmap.getHeight());
                RectF rect = new RectF();
                float fullWidth = bounds.width();
                float fullHeight = bounds.height();
                Bitmap frame = Bitmap.createBitmap(markerBitmap.getWidth(), markerBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas();

                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    // At factor 0.3 on a 100 by 100 bitmap the target is 30 by 30 from (35,35) to
                    // (65,65), so the icon stays centred while it grows.
                    float factor = (float) animation.getAnimatedValue();
                    float width = bounds.width() * factor;
                    float height = bounds.height() * factor;
                    rect.set((fullWidth - width) / 2,
                            (fullHeight - height) / 2,
                            (fullWidth + width) / 2,
                            (fullHeight + height) / 2);

                    // The reused frame is cleared before each draw, and the canvas is detached
                    // afterwards so it holds no bitmap between frames.
                    canvas.setBitmap(frame);
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    canvas.drawBitmap(markerBitmap, bounds, rect, null);
                    canvas.setBitmap(null);
                    // Failures in setting the icon are logged instead of being thrown out of the
                    // animation callback.
                    try
                    {
                        marker.setIcon(toIconDescriptor(frame));
                        if(isSelf)
                        {
                            Logger.assertTrue(marker.isVisible(),"FIXME :: self marker invisible");
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.logException(e);
                    }
                }
            });
            expandAnimator.addListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator a)
                {
                    try
                    {
                        marker.setIcon(toIconDescriptor(markerBitmap));
                    }
                    catch (Exception e)
                    {
                        Logger.logException(e);
                    }

                    expandAnimator.removeAllListeners();
                    expandAnimator = null;
                }
            });
            expandAnimator.start();
        }
    }

    /**
     * Called by the renderer: self and selected items go through updateMarkerIcon and expand,
     * while other items attach their photo when online and otherwise collapse to the gender icon.
     */
    void setMarker(final Marker marker, boolean show)
    {
        this.marker = marker;
        if (isDot() || isSelf)
        {

            Logger.assertTrue(!isSelf || marker != null, "Self Marker can't be NULL ");
            updateMarkerIcon(marker, show);
        }
        else
        {
            if(marker != null)
            {
                if(hasUserPicture())
                {
                    attachMarker(marker);
                }
                else
                {
                    animateCollapse();
                }
            }
        }
    }

    /**
     * True for self and for the selected user; these get the full picture marker, the others the
     * small dot.
     */
    boolean isDot()
    {
        return isSelf || selected;
    }

    /**
     * Cancels a running expand. When not expanded, it only sets the cached gender icon for an
     * offline user and returns; otherwise it shrinks markerBitmap from full size to 30% and ends
     * on the dot icon.
     */
    private void animateCollapse()
    {
        if(expandAnimator != null && expandAnimator.isRunning())
        {
            expandAnimator.cancel();
        }
        if(expanded == false)
        {
            if(!hasUserPicture())
            {
                Bitmap bitmap = MapIconCache.getInstance().getUserBitmap(getGender(), isUserOnline(), !thumbnail);
                marker.setIcon(toIconDescriptor(bitmap));
            }
            return;
        }
        expanded = false;
        // The frame listener below reads markerBitmap's size when it is created, so this path
        // needs a built marker bitmap.
        Logger.assertTrue(markerBitmap != null , "FIXME :: User picture is NULL on collapsing -> " + getItemId());
        collapseAnimator = ValueAnimator.ofFloat(1f, 0.3f);
        // Listed while collapsing so the renderer can clear this marker when it joins a cluster;
        // removed again by the end listener or clearMarker.
        collapsingUsers.add(this);
        collapseAnimator.setDuration(AppHelper.requireInstance().getContext().getResources().getInteger(R.integer.USER_MARKER_COLLAPSE_ANIMATION_TIME));
        collapseAnimator.setInterpolator(new LinearInterpolator());
        ((ValueAnimator) collapseAnimator).addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            Bitmap frame = Bitmap.createBitmap(markerBitmap.getWidth(), markerBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas();
            Rect bounds = new Rect(0, 0, markerBitmap.getWidth(), markerBitmap.getHeight());
            RectF rect = new RectF();

            float fullWidth = bounds.width();
            float fullHeight = bounds.height();

            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                float factor = (float) animation.getAnimatedValue();
                float width = bounds.width() * factor;
                float height = bounds.height() * factor;
                rect.set((fullWidth - width) / 2,
                        (fullHeight - height) / 2,
                        (fullWidth + width) / 2,
                        (fullHeight + height) / 2);

                canvas.setBitmap(frame);
                canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(markerBitmap, bounds, rect, null);
                canvas.setBitmap(null);

                try
                {
                    marker.setIcon( toIconDescriptor(frame));
                    if (isSelf)
                    {
                        Logger.assertTrue(marker.isVisible(), "FIXME :: self marker invisible");
                    }
                }
                catch (Exception e)
                {
                    Logger.logException(e);
                }
            }
        });
        collapseAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator a)
            {
                // Ends on the scaled stored picture for an online user and on the cached gender
                // bitmap otherwise, then frees the bitmaps so the next expand rebuilds them; the
                // self marker keeps its marker bitmap.
                try
                {
                    Bitmap bitmap = null;
                    if(hasUserPicture())
                    {
                        bitmap = scaleDot(pictureBitmap);
                    }
                    else
                    {
                        bitmap = MapIconCache.getInstance()
                                .getUserBitmap(getGender(),isUserOnline(),!thumbnail);
                    }
                    marker.setIcon(toIconDescriptor(bitmap));
                }
                catch (Exception e)
                {
                    Logger.logException(e);
                }
                collapsingUsers.remove(UserMarker.this);
                if(!isSelf)
                {
                    markerBitmap = null;
                }
                pictureBitmap = null;
                collapseAnimator.removeAllListeners();
                collapseAnimator = null;
            }
        });
        collapseAnimator.start();
    }


    /**
     * Cancels the marker's animations and drops its circle and marker.
     *
     * @param removeBitmap
     *          true to also drop the marker bitmap and recycle the user info.
     */
    public void clearMarker(boolean removeBitmap)
    {
        // Stop any animations
        if (collapseAnimator != null) collapseAnimator.cancel();
        // Removed here as well as in the end listener; removing an absent entry leaves the list
        // unchanged.
        collapsingUsers.remove(this);
        collapseAnimator = null;

        if (expandAnimator != null) expandAnimator.cancel();
        expandAnimator = null;

        // The user info is recycled only when removeBitmap is true; the renderer passes false so a
        // clustered user keeps its data.
        if (removeBitmap)
        {
            markerBitmap = null;

            if (user != null)
            {
                Logger.logVerbose("SocialMapUser clearing info for user :: " + user.getJid());
                user.recycle();
                user = null;
            }
        }

        if (circle != null) circle.remove();
        circle = null;

        // With no marker, later picture loads fail inside setPicture, and those failures are
        // swallowed there.
        marker = null;
    }

    /**
     * Self only: splits at the first comma, so 'Home, at work' gives the name 'Home' and the
     * status ', at work', since the comma stays in the status part. Without a comma the whole text
     * is the name and the status keeps its old value; null changes neither.
     */
    public void setLocation(String statusText)
    {
        Logger.assertTrue(isSelf,"FIXME :: Use Location for peers from LocationsInfo");
        if(statusText != null)
        {
            int position = statusText.indexOf(',');
            if (position != -1)
            {
                String statusMsg = statusText.substring(position, statusText.length());
                firstName = statusText.substring(0, position);
                this.statusText = statusMsg.trim();
            }
            else
            {
                firstName = statusText;
            }

        }
    }

    /**
     * Prefers the self name from setLocation, then the info's user location, and returns null when
     * neither is set.
     */
    public String getLocationName()
    {
        if(firstName != null)
        {
            return firstName;
        }
        if(user != null && user.getUserLocation() != null)
        {
            return user.getUserLocation();
        }
        return null;
    }

    public String getStatusText()
    {
        return statusText;
    }

    /**
     * Self shows first and last name, other users only the first; a held user is required.
     */
    public String getDisplayName()
    {
        String fName = user.getFirstName();
        Logger.assertTrue(fName != null && !fName.isEmpty(), "First Name must be present");
        return  isSelf ? fName + " " + user.getLastName() : fName;
    }

    /**
     * Read-and-clear, so each pending update is reported once.
     */
    public boolean consumeUpdateFlag()
    {
        boolean ret = pendingUpdate;
        pendingUpdate = false;
        return ret;
    }

    public boolean consumeMoveFlag()
    {
        boolean ret = pendingMove;
        pendingMove = false;
        return ret;
    }

    /**
     * Returns whether the value changed, letting callers redraw only on a real change.
     */
    public boolean setThumbnail(boolean val)
    {
        boolean ret = (thumbnail != val);
        thumbnail = val;
        return ret;
    }

    public boolean isThumbnail()
    {
        return thumbnail;
    }


    public String getUserId()
    {
        return user.getBirthday();
    }

    public void setHighlighted(boolean val)
    {
        highlighted = val;
    }

    public boolean isHighlighted()
    {
        return highlighted;
    }

    /**
     * Binds the marker and loads the scaled picture the same way as updateMarkerIcon, but without
     * any animation; setPicture then draws the icon. No load starts when no URL is found.
     */
    void attachMarker(final Marker marker)
    {
        this.marker = marker;
        String photoUrl = getPictureUrl(true);
        if (photoUrl != null)
        {
            imageLoader.load(photoUrl).asBitmap()
                    .signature(new com.bumptech.glide.signature.StringSignature(String.valueOf(user.getCreationTime())))
                    .into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>()
                    {
                        @Override
                        public void onResourceReady(final Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> animation)
                        {
                            final int size = AppHelper.requireInstance().getIconSize();
                            Bitmap cropped = CircleCrop.cropCircle(bitmap, size, AppHelper.requireInstance().getIconSize());
                            setPicture(cropped);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable)
                        {
                            super.onLoadFailed( e, errorDrawable);
                            Logger.logVerbose("SocialMapUserUser profile pic load failed. Error : " + (e != null ? e.getMessage() : "NULL Exception") );
                            setPicture(MapIconCache.getInstance().getUserBitmap(getGender(), isUserOnline(), !thumbnail));
                        }
                    });
        }
    }

    /**
     * With no animation in progress, a self or selected marker gets the full rendered marker, and
     * other selected users also keep the picture for a later collapse, while an unselected online
     * user gets the scaled dot and an offline one gets nothing. During an animation the bitmaps
     * are only stored; the frames read the new markerBitmap and the collapse end uses the new
     * pictureBitmap.
     */
    public void setPicture(Bitmap bitmap)
    {
        try
        {
            if (expandAnimator == null && collapseAnimator == null)
            {
                if(isDot())
                {
                    markerBitmap = MapMarkerRenderer.createUserMarker(AppHelper.requireInstance().getContext(), bitmap, this);
                    // Prepare the collapsed view
                    if(!isSelf)
                    {
                        pictureBitmap = bitmap;
                    }
                    marker.setIcon(toIconDescriptor(markerBitmap));
                }
                else if(hasUserPicture())
                {
                    marker.setIcon(toIconDescriptor(scaleDot(bitmap)));
                }
            }
            else
            {
                markerBitmap = MapMarkerRenderer.createUserMarker(AppHelper.requireInstance().getContext(), bitmap, this);
                pictureBitmap = bitmap;
            }
        }
        catch (Exception ignored)
        {
        }
    }

    // Creates a scaled down dot using the bitmap
    private Bitmap scaleDot(Bitmap pic)
    {
        // Scales the picture to a square of the dimension resource's size, then wraps it in the
        // online marker for an online user or the plain user marker otherwise.
        Resources res = AppHelper.requireInstance().getContext().getResources();
        int dotScaledSize = res.getDimensionPixelSize(R.dimen.stalker_online_user_dot_size);
        Bitmap scaledPic = Bitmap.createScaledBitmap(pic, dotScaledSize, dotScaledSize, true);

        Bitmap bitmap;
        if(hasUserPicture())
        {
             bitmap = MapMarkerRenderer.createOnlineMarker(AppHelper.requireInstance().getContext(), scaledPic, this);
        }
        else
        {
            bitmap = MapMarkerRenderer.createUserMarker(AppHelper.requireInstance().getContext(), scaledPic, this);
        }
        return  bitmap;
    }

    /**
     * Icon used before the marker is created: the rendered marker for a self or selected item once
     * built, otherwise the cached gender icon.
     */
    public BitmapDescriptor getMarkerIcon()
    {
        if (isDot())
        {
            if(markerBitmap != null)
            {
                return toIconDescriptor(markerBitmap);
            }
            else
            {
                return MapIconCache.getInstance()
                        .getMarkerIcon(AppHelper.requireInstance().getContext(), getGender(), isUserOnline(),!isThumbnail());
            }
        }
        else
        {
            return MapIconCache.getInstance()
                    .getMarkerIcon(AppHelper.requireInstance().getContext(), getGender(), isUserOnline(),!isThumbnail());
        }
    }

    public BitmapDescriptor toIconDescriptor(Bitmap bitmap)
    {
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public void setSizeAnimator(ValueAnimator animator)
    {
        sizeAnimator = animator;
    }

    public ValueAnimator getSizeAnimator()
    {
        return sizeAnimator;
    }

    public boolean shouldRemoveOnCollapse()
    {
        return removeOnCollapse;
    }

    public void setRemoveOnCollapse(boolean removeOnCollapse)
    {
        this.removeOnCollapse = removeOnCollapse;
    }

    /**
     * Keeps the marker for later picture loads without touching its icon (a moving user's
     * stand-alone marker).
     */
    void setMarkerOnly(Marker marker)
    {
        this.marker = marker;
    }

    /**
     * Self only: true while the stored speed (like) factor is above 1.
     */
    public boolean isBoosted()
    {
        return isSelf && com.welvelix.client.chat2.AccountSessionBase.getSpeed(AppHelper.requireInstance().getContext()) > 1.0f;
    }
}
