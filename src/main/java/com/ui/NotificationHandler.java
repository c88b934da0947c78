/*
 * Builds and posts the app's system notifications through one shared NotificationManagerCompat. It
 * covers a grouped inbox-style message notification, per-user profile-picture updates with a big
 * picture, user-joined alerts, an inactivity nudge and a timed reminder. A lazily created
 * singleton holds a base builder that the constructor configures once and that every message post
 * reuses; showMessageNotification fills messageLines and summaryText, and showInboxNotification
 * then reads them to build and post. Avatars load asynchronously through Glide and their callbacks
 * post later. Each launch PendingIntent opens MainActivity with extras that record which kind of
 * notification started it.
 */
package com.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat.BigPictureStyle;
import android.support.v4.app.NotificationCompat.InboxStyle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.ui.transform.CircleCrop;
import com.util.AppHelper;
import com.util.MessageCursor;
import com.selralix.socialafire.MainActivity;
import com.selralix.socialafire.R;
import com.welvelix.client.chat2.AccountSessionBase.SessionSnapshot;
import com.welvelix.client.database.UserDatabase.ChatCursor;
import com.welvelix.client.listener.ContactPrivacyManager.CachedProfile;
import com.welvelix.client.log.Logger;
import com.welvelix.client.model.StorageUtils;
import com.welvelix.client.model.TransferItem;
import com.welvelix.client.service.UserPrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Vector;

/**
 * Handles displaying Notifications to the User
 */
public class NotificationHandler {

    /**
     * Created on the first getInstance call, so the context of that first call is the one
     * baseBuilder keeps; later calls with other contexts reuse it.
     */
    private static NotificationHandler instance;

    /**
     * Posts and cancels everything shown here: fixed id 121 for messages, 123 for inactivity, 124
     * for link joins and 125 for the time reminder, plus per-user ids from notificationIdFor.
     */
    private NotificationManagerCompat notificationManager = null;
    /**
     * The builder is mutated in place and reused by every message post, so sound, vibration, large
     * icon and text from the last post persist until overwritten; the silent branch in
     * showMessageNotification resets them for this reason.
     */
    private NotificationCompat.Builder baseBuilder;
    /**
     * Rasterised once in the constructor; used as the fallback large icon and, in
     * notifyProfileChange, only for its width and height as the crop size.
     */
    private Bitmap defaultAvatar = null;

    /**
     * The last Glide target that delivered a message avatar; it is cleared when the next one
     * succeeds, so only one delivered avatar target is held at a time.
     */
    private SimpleTarget<Bitmap> messageTarget;
    /**
     * Same role as messageTarget, but for profile-picture loads in showProfilePictureNotification.
     */
    private SimpleTarget<Bitmap> profileTarget;

    /*
     * Millisecond arrays mapping vibration pulses & intervals
     */
    private long[] messageVibratePattern = {0, 250};
    /**
     * The patterns alternate wait and buzz durations starting with a wait: here 0 ms wait, 20 ms
     * buzz, 5 ms pause, 50 ms buzz; the message pattern is a single 250 ms pulse.
     */
    private long[] profileVibratePattern = {0, 20, 5, 50};

    /*
     * Define message notification content
     */
    private String summaryText = null;
    /**
     * Rebuilt on each message post and read later by showInboxNotification, possibly from a Glide
     * callback. The capacity of 7 matches the seven lines the inbox shows, but the list grows past
     * it when there are more messages.
     */
    private ArrayList<String> messageLines = new ArrayList<>(7);

    /**
     * Returns the shared handler, building it with this call's context only when none exists yet.
     */
    public static NotificationHandler getInstance(Context ctx) {
        if (null == instance) {
            instance = new NotificationHandler(ctx);
        }
        return instance;
    }

    /**
     * Renders the default avatar drawable into a bitmap and sets the attributes that every message
     * notification shares.
     */
    private NotificationHandler(Context context) {
        notificationManager = NotificationManagerCompat.from(context);

        /** Load default avatar **/
        Drawable avatar = AppCompatResources.getDrawable(context, R.drawable.dp_vesica);
        // A drawable need not be a bitmap, so it is drawn into an ARGB_8888 bitmap of its
        // intrinsic size so that it can serve as a large icon.
        defaultAvatar = Bitmap.createBitmap(avatar.getIntrinsicWidth(),
                avatar.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(defaultAvatar);

        avatar.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        avatar.draw(canvas);
        // Detaches the canvas so that it no longer draws into defaultAvatar.
        canvas.setBitmap(null);

        /*
         * Initialize Notification Compat Manager
         * Define common attributes across notifications here
         */
        baseBuilder = new NotificationCompat.Builder(context);

        // Applies the toolbar colour and auto-cancel, so a tap dismisses the notification; high
        // priority and the message category shape how the system ranks and shows it.
        baseBuilder.setColor(ResourcesCompat.getColor(context.getResources(), R.color.APPTOOLBAR_COLOR, context.getTheme()));
        baseBuilder.setAutoCancel(true);
        baseBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        baseBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
        baseBuilder.setSmallIcon(R.drawable.ic_status_bar);
    }

    /**
     * Scales src to cover the width and height of toAlpha, centres it, and keeps only the part
     * inside the oval inscribed in that size; only the dimensions of toAlpha are read, not its
     * pixels. Example: a 200x100 src into 100x100 gives scale 1.0 and dx -50, cutting 50 px from
     * each side.
     */
    private static Bitmap cropToCircle(Bitmap src, Bitmap toAlpha) {
        Bitmap output = Bitmap.createBitmap(toAlpha.getWidth(),
                toAlpha.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, toAlpha.getWidth(), toAlpha
                .getHeight());
        RectF rectF = new RectF(rect);


        paint.setAntiAlias(true);

        // Clears the output to fully transparent so that everything outside the oval stays
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);
        // This opaque oval becomes the mask that the SRC_IN paint below keeps source pixels
        // inside.
        canvas.drawOval(rectF, paint);

        float dx = 0.0f;
        float dy = 0.0f;
        Matrix m = new Matrix();
        float scale;
        int dstHeight = toAlpha.getHeight();
        int dstWidth = toAlpha.getWidth();
        final int bitmapWidth = src.getWidth();
        final int bitmapHeight = src.getHeight();
        // Compares aspect ratios by cross-multiplying to avoid division. When src is relatively
        // wider, its height is matched and the excess width is split evenly through a negative dx;
        // otherwise the width is matched and dy centres it vertically.
        if (bitmapWidth * dstHeight > bitmapHeight * dstWidth) {
            scale = (float) dstHeight / (float) bitmapHeight;
            dx = (dstWidth - bitmapWidth * scale) * 0.5f;
        } else {
            scale = (float) dstWidth / (float) bitmapWidth;
            dy = (dstHeight - bitmapHeight * scale) * 0.5f;
        }

        m.setScale(scale, scale);
        // Rounds the centring offsets to whole pixels before the translation is applied after the
        // scale.
        m.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));

        // With SRC_IN, source pixels are kept only where the oval already drew, which produces the
        // circular cut.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(src, m, paint);
        canvas.drawBitmap(output, rect, rect, paint);
        canvas.setBitmap(null);

        return output;
    }

    /**
     * Does nothing while sign-up is in progress or unless the sync state equals 9, and cancels id
     * 121 when no sessions remain. Otherwise it turns every session cursor into lines, picks the
     * title, summary and launch target by sender count, and posts with a bundled image, the
     * default avatar or an asynchronously loaded avatar.
     */
    public void showMessageNotification(SessionSnapshot sessionSnapshot) {

        // The default is true, so if the preference was never stored, sign-up counts as in
        // progress and nothing is shown.
        boolean firstTimeSetup = UserPrefs
                .getBooleanPreference(baseBuilder.mContext, "PREFERENCE_SIGN_UP_IN_PROGRESS", true);

        if (!firstTimeSetup && (UserPrefs.getFacebookSyncState(baseBuilder.mContext) == 9)) {


            HashMap<String, ChatCursor> sessions = sessionSnapshot.getSessions();
            String userId;
            // size counts sessions, one per sender key, not messages; messageCount below totals
            // the messages.
            int size = sessions.size();

            if (size == 0) {
                /* No pending messages: clear the inbox notification */
                notificationManager.cancel(121);
                return;
            }

            {
                String userName = null;
                CachedProfile profile = null;
                TransferItem cachedImage = null;
                int namedSenders = 0, unknownSenders = 0;
                int messageCount = 0;


                // Seeds userId; the loop below overwrites it, ending on key index 0, which is the
                // only sender when size is 1.
                userId = (String) sessions.keySet().toArray()[0];
                String ticker = baseBuilder.mContext.getString(R.string.app_name);
                messageLines.clear();

                // Walks the keys in reverse of the HashMap iteration order, which is unspecified,
                // so the line order across senders is arbitrary. After the loop, profile and
                // userName hold the values from the last session processed, unless that session
                // had neither a profile tag nor the server id, in which case profile keeps an
                // earlier value.
                for (int i = sessions.size() - 1; i >= 0; i--) {
                    userId = (String) sessions.keySet().toArray()[i];
                    ChatCursor sessionPtr = sessions.get(userId);
                    Cursor userCv = sessionPtr.getCursor();
                    Object bundle = sessionPtr.getTag();

                    if (bundle instanceof CachedProfile) {
                        profile = (CachedProfile) bundle;
                        // A cached image is taken only when there is exactly one sender; it
                        // decides later whether an avatar load happens.
                        if ((sessions.size() == 1) && (profile.getImItems().size() > 0)) {
                            cachedImage = profile.getImItems().elementAt(0);
                        }
                        if (profile.isFullyEnabled()) {
                            // When bit 0 of the privacy flags is set, only the first name is
                            // shown; otherwise the display name is used. Fully enabled profiles
                            // count as named senders and the rest as unknown, which later chooses
                            // the launch type.
                            userName = (profile.getPrivacyFlags() & 1) == 1
                                    ? profile.getFirstName() : profile.getDisplayName(false);
                            namedSenders++;
                        } else {
                            unknownSenders++;
                            userName = profile.getFirstName();
                        }
                    } else if (userId.equals(baseBuilder.mContext.getString(R.string.gcm_defaultSenderId))) {
                        // A session keyed by the gcm_defaultSenderId string carries no profile
                        // tag, so a local CachedProfile is built with the server_user name and an
                        // empty image vector; it gives createProfileIntent a profile to parcel
                        // when that sender is alone.
                        profile = new CachedProfile();
                        userName = baseBuilder.mContext.getString(R.string.server_user);
                        profile.populate(userId, userName, "", "",
                                "", "", "", "male", "","",
                                "", baseBuilder.mContext.getString(R.string.server_user), false, true, false, false, 0, 0, -1, new Vector<TransferItem>());
                    } else {
                        // Any other untagged sender is labelled unknown_user.
                        userName = baseBuilder.mContext.getString(R.string.unknown_user);
                    }
                    Logger.assertTrue(userName != null, "FIXME:: User name cannot be NULL here");

                    // Adds every row of this sender's cursor to the total that drives the summary
                    // wording below.
                    messageCount += userCv.getCount();
                    userCv.moveToFirst();
                    do {
                        String body = MessageCursor.getBody(userCv);
                        String cooked;

                        // Type 0 rows show the body as is. Type 1 rows carry a numeric code in the
                        // body that maps to a friend-request string for 0, 2 and 3. Any other code
                        // or type yields an empty line.
                        switch (MessageCursor.getMessageType(userCv)) {
                            case 0:
                                cooked = body;
                                break;
                            case 1:
                                switch (Integer.valueOf(body)) {
                                    case 0:
                                        cooked = baseBuilder.mContext.getString(R.string.peer_friend_req_unfriend_notification);
                                        break;
                                    case 2:
                                        cooked = baseBuilder.mContext.getString(R.string.peer_friend_req_notification);
                                        break;
                                    case 3:
                                        cooked = baseBuilder.mContext.getString(R.string.peer_friend_req_accept_notification);
                                        break;
                                    default:
                                        cooked = "";
                                }
                                break;
                            default:
                                cooked = "";
                                break;
                        }

                        // With two or more senders each line reads like "Name: hi"; with one
                        // sender the title already names them.
                        if (size > 1) {
                            /* For multiple messages show 'Person: Message' else for a single
                             * message this qualifier is redundant
                             */
                            cooked = userName + ": " + cooked;
                        }
                        // Lines are added in cursor order for each sender, and
                        // showInboxNotification keeps the last seven of them.
                        messageLines.add(cooked);
                    } while (userCv.moveToNext());
                }

                PendingIntent quickLaunchIntent;
                // Several senders open MainActivity at the inbox. The type extra is 2 when named
                // senders are at least as many as unknown ones, and 3 otherwise.
                // FLAG_UPDATE_CURRENT with request code 0 refreshes the extras of a matching
                // pending intent instead of creating another.
                if (size > 1) {
                    /* For more than 1 message create a launch Intent to inbox from notification */
                    Intent notificationIntent = new Intent(baseBuilder.mContext, MainActivity.class);
                    notificationIntent.putExtra("LAUNCHED_FROM_NOTIFICATION", true);
                    notificationIntent.putExtra("INTENT_NOTIFICATION_LAUNCH_NOTIFICATION_TYPE",
                            namedSenders >= unknownSenders ? 2 : 3);
                    notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    quickLaunchIntent =
                            PendingIntent.getActivity(baseBuilder.mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    Logger.assertTrue(profile != null, "FIXME :: Profile Null for Notification from Single User");
                    /* For a single message launch the chat view for the single user who sent the
                     * message. */
                    profile.isFullyEnabled();
                    // A single sender opens the chat for that profile through a chat launch with
                    // request code 0, and the title becomes the sender's name instead of the app
                    // name.
                    quickLaunchIntent = createProfileIntent(baseBuilder.mContext, profile,
                            false);
                    ticker = userName;
                }

                // Example: 5 messages from 2 senders format notification_summary_nM_nC with (5,
                // 2); 3 messages from one sender format new_messages_from_single_user with (3,
                // name); a single message uses its own line as the summary.
                if (messageCount > 1) {
                    if (size > 1) {
                        summaryText = baseBuilder.mContext.getString(R.string.notification_summary_nM_nC,
                                messageCount, size);
                    } else {
                        summaryText = baseBuilder.mContext.getString(R.string.new_messages_from_single_user,
                                messageCount, userName);
                    }
                } else {
                    // With one message in total, messageLines holds exactly that one line.
                    summaryText = messageLines.get(0);
                }

                // The summary is stored in a field because showInboxNotification reads it again,
                // possibly later from a Glide callback.
                baseBuilder.setContentText(summaryText);
                baseBuilder.setContentIntent(quickLaunchIntent);
                baseBuilder.setContentTitle((CharSequence) ticker);

                /*
                 * A forced post is a fresh notification: vibrate and play a sound.
                 * Otherwise keep it silent.
                 */
                if (sessionSnapshot.isForced()) {
                    /* Set vibrate notification preferences */
                    boolean enableVibrate = PreferenceManager.getDefaultSharedPreferences(baseBuilder.mContext)
                            .getBoolean("pref_key_message_vibrate_notification", true);
                    // The vibrate preference defaults to on when it was never set.
                    if (enableVibrate) {
                        baseBuilder.setVibrate(messageVibratePattern);
                    } else {
                        baseBuilder.setVibrate((long[]) null);
                    }
                    /* Set sound notification preferences */
                    String audioUri = PreferenceManager.getDefaultSharedPreferences(baseBuilder.mContext).getString("pref_key_message_play_notification",
                            Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + baseBuilder.mContext.getPackageName() + "/" +
                                    R.raw.inbox_notification_tone).toString());

                    // Plays the tone URI stored in preferences; the default is the bundled tone,
                    // addressed as an android.resource URI built from the package name and the raw
                    // resource id.
                    baseBuilder.setSound(Uri.parse(audioUri), AudioManager.STREAM_NOTIFICATION);
                } else {
                    // A refresh that is not forced clears defaults, sound and vibration on the
                    // shared builder, so settings left from an earlier forced post are not
                    // replayed.
                    baseBuilder.setDefaults(0);
                    baseBuilder.setSound((Uri) null);
                    baseBuilder.setVibrate((long[]) null);
                }

                // The bundled launcher icon is used for several senders or for the server sender,
                // and the default avatar for a lone sender without an image. Only a lone,
                // non-server sender with a cached image reaches the asynchronous load.
                if ((sessions.size() != 1) || (cachedImage == null) ||
                        (userId.equals(baseBuilder.mContext.getString(R.string.gcm_defaultSenderId)))) {
                    if (size > 1) {
                        showInboxNotification(BitmapFactory.decodeResource(
                                baseBuilder.mContext.getApplicationContext().getResources(), R.drawable.ic_launcher));
                    } else if ((size == 1) && (userId.equals(baseBuilder.mContext.getString(R.string.gcm_defaultSenderId)))) {
                        showInboxNotification(BitmapFactory.decodeResource(
                                baseBuilder.mContext.getApplicationContext().getResources(), R.drawable.ic_launcher));
                    } else {
                        showInboxNotification(defaultAvatar);
                    }
                } else {
                    // Prefers the downloaded local file; when it is missing, it falls back to the
                    // thumbnail path built from the user id and remote URL with a "_thumb" suffix.
                    String cacheImageFilePath = cachedImage.getLocalPath();
                    if ((cacheImageFilePath == null) || (!new File(cacheImageFilePath).exists())) {
                        cacheImageFilePath = StorageUtils.getProfilePicPath(userId, cachedImage.getRemoteUrl()) + "_thumb";
                    }

                    // Both dimensions come from the same icon size, so the requested avatar is
                    // square.
                    int iconW = com.util.AppHelper.getInstance(baseBuilder.mContext.getApplicationContext()).getIconSize();
                    int iconH = AppHelper.getInstance(baseBuilder.mContext.getApplicationContext()).getIconSize();
                    // The signature is the profile's cache timestamp, so a newer picture for the
                    // same path misses Glide's cache instead of reusing the old bitmap.
                    Glide.with(baseBuilder.mContext.getApplicationContext()).load(cacheImageFilePath)
                            .asBitmap()
                            .centerCrop()
                            .signature(new StringSignature(String.valueOf(profile.getCacheTimestamp())))
                            .override(iconW, iconH)
                            .transcoder(new CircleCrop(baseBuilder.mContext.getApplicationContext(), iconW, iconH))
                            .dontAnimate()
                            .into(new SimpleTarget<Bitmap>(iconW, iconH) {
                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    super.onLoadFailed(e, errorDrawable);
                                    // The callback runs after this method returns; it re-checks
                                    // the session map under its lock and posts only while it still
                                    // has one entry. On failure the default avatar is used, with
                                    // whatever messageLines and summaryText hold at that moment.
                                    synchronized (sessions) {
                                        if (sessions.size() == 1) {
                                            showInboxNotification(defaultAvatar);
                                        }
                                    }

                                    /* Release Glide resources */
                                    Glide.clear(this);
                                }

                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    synchronized (sessions) {
                                        if (sessions.size() == 1) {
                                            // Posts with the loaded avatar through the same shared
                                            // builder and text fields as the synchronous path.
                                            showInboxNotification(resource);
                                        }
                                    }

                                    /* Release Glide resources */
                                    if (messageTarget != null) {
                                        // Clears the previous successful target before storing
                                        // this one, so its bitmap is released; this target stays
                                        // held until the next success replaces it.
                                        Glide.clear(messageTarget);
                                    }
                                    messageTarget = this;
                                }
                            });
                }
            }
        }
    }

    /**
     * Sets the large icon, then posts under id 121, replacing any earlier message notification,
     * with the stored summary and at most the last seven lines.
     */
    private void showInboxNotification(Bitmap image) {
        baseBuilder.setLargeIcon(image);
        InboxStyle inboxStyle = new InboxStyle(baseBuilder);
        inboxStyle.setSummaryText(summaryText);

        int numStories = messageLines.size();
        if (numStories > 7) {
            numStories -= 7;
        } else {
            numStories = 0;
        }
        for (int i = numStories; i < messageLines.size(); ++i) {
            inboxStyle.addLine(messageLines.get(i));
        }

        // InboxStyle.build builds through the attached base builder, so the title, text, intent,
        // sound and icon set earlier are included.
        Notification notification = inboxStyle.build();
        notificationManager.notify(121, notification);
    }

    /**
     * Acts only for forced snapshots, outside sign-up, and while the profile-picture preference is
     * on. A fresh builder is made for each call, so profile notifications share no builder state
     * with messages. Posting happens only after Glide delivers the first image; with no images or
     * a failed load, nothing is posted.
     */
    public void showProfilePictureNotification(Context ctx, final SessionSnapshot sessionSnapshot) {
        boolean firstTimeSetup = UserPrefs
                .getBooleanPreference(ctx, "PREFERENCE_SIGN_UP_IN_PROGRESS", true);

        if (!firstTimeSetup && PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(
                "pref_key_profilepic_receive_notification", true)) {
            if (sessionSnapshot.isForced()) {
                final CachedProfile newAccount = sessionSnapshot.getProfile();
                final String userId = newAccount.getUserId();

                final NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
                builder.setColor(ResourcesCompat.getColor(ctx.getResources(),
                        R.color.APPTOOLBAR_COLOR, ctx.getTheme()));
                builder.setSmallIcon(R.drawable.ic_status_bar);
                builder.setAutoCancel(true);
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
                builder.setCategory(NotificationCompat.CATEGORY_SOCIAL);
                builder.setContentText(ctx.getString(R.string.profile_change_notification));
                // Applies the same privacy rule as message titles: with bit 0 set only the first
                // name is shown, otherwise the display name.
                builder.setContentTitle((newAccount.getPrivacyFlags() & 1) == 1 ? (CharSequence) newAccount.getFirstName()
                        : (CharSequence) newAccount.getDisplayName(false));
                // Passing true gives the launch type 4 and a request code from the user id hash,
                // so each user's update intent stays separate from chat launches.
                builder.setContentIntent(createProfileIntent(builder.mContext, newAccount, true));
                /* Set vibrate notification preferences */
                boolean enableVibrate = PreferenceManager.getDefaultSharedPreferences(builder.mContext)
                        .getBoolean("pref_key_message_vibrate_notification", true);
                if (enableVibrate) {
                    // Uses the message vibrate preference, but with the distinct profile pattern.
                    builder.setVibrate(profileVibratePattern);
                } else {
                    builder.setVibrate((long[]) null);
                }
                /* Set sound notification preferences */
                String audioUri = PreferenceManager.getDefaultSharedPreferences(baseBuilder.mContext).getString("pref_key_message_play_notification",
                        Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + baseBuilder.mContext.getPackageName() + "/" +
                                R.raw.inbox_notification_tone).toString());
                // Uses the same preferred or bundled tone as message notifications.
                builder.setSound(Uri.parse(audioUri), AudioManager.STREAM_NOTIFICATION);

                Vector<TransferItem> avatars = newAccount.getImItems();
                if (avatars.size() > 0) {
                    TransferItem url = avatars.elementAt(0);
                    // Loads the full picture path without "_thumb", because the bitmap is shown
                    // both as the expanded big picture and, cropped, as the icon.
                    String cacheImageFilePath = StorageUtils.getProfilePicPath(newAccount.getUserId(), url.getRemoteUrl());
                    Glide.with(builder.mContext.getApplicationContext()).load(cacheImageFilePath)
                            .asBitmap()
                            .signature(new StringSignature(String.valueOf(newAccount.getCacheTimestamp())))
                            .dontAnimate()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    super.onLoadFailed(e, errorDrawable);
                                    /* Release Glide resources */
                                    Glide.clear(this);
                                }

                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    // Posting happens here, on the callback, with the builder
                                    // captured from the enclosing call.
                                    notifyProfileChange(resource, userId, builder);

                                    /* Release Glide resources */
                                    if (profileTarget != null) {
                                        Glide.clear(profileTarget);
                                    }
                                    // Keeps this target and clears the one from the previous
                                    // success, just as messageTarget is handled.
                                    profileTarget = this;
                                }
                            });
                }
            }
        }
    }

    /**
     * Shows the uncropped bitmap as the expanded picture and a circular crop, sized like
     * defaultAvatar, as the large icon. A null bitmap is logged and leaves the icon null. Posting
     * under notificationIdFor(userId) means that a second update from the same user replaces the
     * first, while different users get separate entries.
     */
    private void notifyProfileChange(Bitmap resource, String userId, NotificationCompat.Builder builder) {
        BigPictureStyle bigPictureStyle = new BigPictureStyle(builder);
        bigPictureStyle.setSummaryText(builder.mContext.getString(R.string.profile_change_notification));
        if (resource != null) {
            bigPictureStyle.bigPicture(resource);
            // bigPicture is set before resource is reassigned, so the expanded view keeps the full
            // image while only the icon is cropped.
            resource = cropToCircle(resource, defaultAvatar);
        } else {
            Logger.logError("NotificaionsHandler :::  Bitmap is null for user profile notification");
        }

        /* Add rounded profile image as expanded and recessed icon */
        builder.setLargeIcon(resource);

        notificationManager.notify(notificationIdFor(userId), bigPictureStyle.build());
    }

    /**
     * A per-user request code for profile-update launches and 0 for chat launches keeps the
     * PendingIntents apart. FLAG_CANCEL_CURRENT replaces any earlier one, so the extras carry the
     * current parcelled profile.
     */
    private PendingIntent createProfileIntent(Context ctx, CachedProfile account,
                                              boolean addProfileUpdateExtra) {
        // The chat arguments travel as a nested Bundle under intent_data_chat_view_args. The start
        // view is 0 for fully enabled profiles and 1 otherwise, and the launch source is 5. The
        // notification type is 4 for profile updates, and otherwise 2 or 3 by the same enabled
        // check.
        Intent notificationIntent = new Intent(ctx, MainActivity.class);
        Bundle launchUserViewArg = new Bundle();
        launchUserViewArg.putBoolean("PROFILE_PIC_UPDATE_NOTIFICATION_LAUNCH", addProfileUpdateExtra);
        launchUserViewArg.putParcelable("intent_data_user_profile_bundle", account);
        launchUserViewArg.putInt("INTENT_DATA_CHAT_START_VIEW", account.isFullyEnabled() ?
                0 : 1);
        launchUserViewArg.putInt("INTENT_DATA_CHAT_LAUNCH_FROM",
                5);
        notificationIntent.putExtra("LAUNCHED_FROM_NOTIFICATION", true);
        notificationIntent.putExtra("INTENT_NOTIFICATION_LAUNCH_NOTIFICATION_TYPE",
                addProfileUpdateExtra ? 4 :
                        account.isFullyEnabled() ? 2
                                : 3);
        // setFlags replaces any flags, so only CLEAR_TOP applies here, unlike the addFlags calls
        // in the other launch intents.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("intent_data_chat_view_args", launchUserViewArg);

        int requestCode = addProfileUpdateExtra ? account.getUserId().hashCode() : 0;
        PendingIntent quickLaunchIntent =
                PendingIntent.getActivity(ctx, requestCode, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        return quickLaunchIntent;
    }

    /**
     * Passing cancel as true only removes id 123. Otherwise it posts a nudge with a randomly
     * chosen message from AppInactivityMessages.
     */
    public void showInactivityNotification(Context ctx, boolean cancel) {
        if (cancel) {
            notificationManager.cancel(123);
            return;
        }

        Intent notificationIntent = new Intent(ctx, MainActivity.class);
        notificationIntent.putExtra("LAUNCHED_FROM_NOTIFICATION", true);
        notificationIntent.putExtra("INTENT_NOTIFICATION_LAUNCH_NOTIFICATION_TYPE",
                5);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent quickLaunchIntent =
                PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);

        String[] inactiveMessages = ctx.getResources().getStringArray(R.array.AppInactivityMessages);
        // nextInt(n) returns 0 to n-1, so the index is always in range; an empty array would make
        // nextInt throw.
        int which = Math.abs(new Random().nextInt(inactiveMessages.length));
        builder.setContentIntent(quickLaunchIntent)
                .setContentTitle((CharSequence) ctx.getString(R.string.app_name))
                .setColor(ResourcesCompat.getColor(ctx.getResources(), R.color.APPTOOLBAR_COLOR, ctx.getTheme()))
                .setContentText(inactiveMessages[which])
                .setSmallIcon(R.drawable.ic_status_bar)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher));

        /* Set sound notification preferences */
        String audioUri = PreferenceManager.getDefaultSharedPreferences(baseBuilder.mContext).getString("pref_key_message_play_notification",
                Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + builder.mContext.getPackageName() + "/" +
                        R.raw.inbox_notification_tone).toString());
        // Uses the same preferred or bundled tone as the other notifications.
        builder.setSound(Uri.parse(audioUri), AudioManager.STREAM_NOTIFICATION);
        builder.setAutoCancel(true);

        Notification notification = builder.build();
        // The fixed id 123 means repeated calls replace the nudge instead of stacking, and cancel
        // can find it.
        notificationManager.notify(123, notification);
    }

    /**
     * Ignores anything that is not a CachedProfile and does nothing during sign-up. Link joins
     * post under fixed id 124 and other joins under the sender's id. Without an image the post is
     * immediate; otherwise it waits for the avatar and posts nothing if the load fails.
     */
    public void showUserJoinedNotification(Context ctx, Object profileObject, boolean isLinkUser) {
        boolean firstTimeSetup = UserPrefs
                .getBooleanPreference(ctx, "PREFERENCE_SIGN_UP_IN_PROGRESS", true);

        // instanceof is already false for null, so that check adds no separate case.
        if (!firstTimeSetup && profileObject != null && profileObject instanceof CachedProfile) {
            CachedProfile friendProfile = (CachedProfile) profileObject;
            Logger.logError("Somebody followed me UUID = " + friendProfile.getUserId());

            Intent notificationIntent = new Intent(ctx, MainActivity.class);
            notificationIntent.putExtra("LAUNCHED_FROM_NOTIFICATION", true);
            // The type extra is 1 for a link join and 7 for any other join, and the user id
            // travels in INTENT_DATA_NOTIFICATION_ARGS.
            notificationIntent.putExtra("INTENT_NOTIFICATION_LAUNCH_NOTIFICATION_TYPE",
                    isLinkUser ? 1 :
                            7);
            Bundle userProfile = new Bundle(1);
            userProfile.putString("USER_ID", friendProfile.getUserId());
            notificationIntent.putExtra("INTENT_DATA_NOTIFICATION_ARGS", userProfile);
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Uses notificationIdFor as the request code, so each user's pending intent is
            // distinct; FLAG_CANCEL_CURRENT replaces an older one with the same code.
            PendingIntent quickLaunchIntent =
                    PendingIntent.getActivity(ctx, notificationIdFor(friendProfile.getUserId()), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);

            // Stays true for link joins; only the other branch replaces it with the
            // new-user-joined preference.
            boolean canShowForTest = true;

            if (isLinkUser) {
                builder.setContentIntent(quickLaunchIntent)
                        .setContentTitle((CharSequence) ctx.getString(R.string.notify_user_join_title))
                        .setContentText(ctx.getString(R.string.notify_user_joined_with_link, friendProfile.getDisplayName(false)))
                        .setColor(ResourcesCompat.getColor(ctx.getResources(), R.color.APPTOOLBAR_COLOR, ctx.getTheme()))
                        .setSmallIcon(R.drawable.ic_status_bar)
                        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher));
            } else {
                String gender = friendProfile.getGender();
                // Any gender other than "male", in any letter case, picks the "her" string.
                String pronoun = gender.equalsIgnoreCase("male") ?
                        ctx.getString(R.string.him) : ctx.getString(R.string.her);
                String message = null;
                // nextInt(5) yields 0 to 4, so every case assigns a message; message 4 takes no
                // pronoun argument.
                int which = new Random().nextInt(5);

                switch (which) {
                    case 0:
                        message = ctx.getString(R.string.new_user_joined_message_0, pronoun);
                        break;

                    case 1:
                        message = ctx.getString(R.string.new_user_joined_message_1, pronoun);
                        break;

                    case 2:
                        message = ctx.getString(R.string.new_user_joined_message_2, pronoun);
                        break;

                    case 3:
                        message = ctx.getString(R.string.new_user_joined_message_3, pronoun);
                        break;

                    case 4:
                        message = ctx.getString(R.string.new_user_joined_message_4);
                        break;
                }

                // When this preference is off, the notification is built but never posted.
                canShowForTest = PreferenceManager.getDefaultSharedPreferences(
                        ctx).getBoolean("pref_key_new_user_joined_notification", true);
                builder.setContentIntent(quickLaunchIntent)
                        .setContentTitle((CharSequence) ctx.getString(R.string.new_user_joined_title, friendProfile.getFirstName()))
                        .setContentText(message)
                        .setColor(ResourcesCompat.getColor(ctx.getResources(), R.color.APPTOOLBAR_COLOR, ctx.getTheme()))
                        .setSmallIcon(R.drawable.ic_status_bar)
                        .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher));
            }

            /* Show the notification unless the new-user-joined preference turned it off */
            if (canShowForTest) {
                builder.setAutoCancel(true);
                /* Set sound notification preferences */
                String audioUri = PreferenceManager.getDefaultSharedPreferences(baseBuilder.mContext).getString("pref_key_message_play_notification",
                        Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + builder.mContext.getPackageName() + "/" +
                                R.raw.inbox_notification_tone).toString());
                builder.setSound(Uri.parse(audioUri), AudioManager.STREAM_NOTIFICATION);

                // Both dimensions come from the same icon size, so the avatar is requested square.
                int iconW = com.util.AppHelper.getInstance(builder.mContext.getApplicationContext()).getIconSize();
                int iconH = AppHelper.getInstance(builder.mContext.getApplicationContext()).getIconSize();
                Vector<TransferItem> url = friendProfile.getImItems();
                if (url.size() > 0) {
                    TransferItem imageContent = url.elementAt(0);
                    // Always loads the thumbnail path, with no check for a local full file as the
                    // message path does.
                    String cacheImageFilePath = StorageUtils.getProfilePicPath(friendProfile.getUserId(), imageContent.getRemoteUrl()) + "_thumb";
                    Glide.with(builder.mContext.getApplicationContext()).load(cacheImageFilePath)
                            .asBitmap()
                            .centerCrop()
                            .signature(new StringSignature(String.valueOf(friendProfile.getCacheTimestamp())))
                            .override(iconW, iconH)
                            .transcoder(new CircleCrop(builder.mContext.getApplicationContext(), iconW, iconH))
                            .dontAnimate()
                            .into(new SimpleTarget<Bitmap>(iconW, iconH) {
                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    super.onLoadFailed(e, errorDrawable);
                                    /* Release Glide resources */
                                    Glide.clear(this);
                                }

                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    // Replaces the launcher icon set above with the loaded avatar
                                    // on the same builder, then posts under the id chosen by join
                                    // type.
                                    builder.setLargeIcon(resource);

                                    if (isLinkUser) {
                                        notificationManager.notify(124, builder.build());
                                    } else {
                                        notificationManager.notify(notificationIdFor(friendProfile.getUserId()), builder.build());
                                    }
                                }
                            });
                } else {
                    // With no images, it posts right away with the bundled launcher icon.
                    if (isLinkUser) {
                        notificationManager.notify(124, builder.build());
                    } else {
                        notificationManager.notify(notificationIdFor(friendProfile.getUserId()), builder.build());
                    }
                }
            }
        }
    }

    /**
     * Posts a fixed reminder under id 125, so a repeat replaces it. The launch intent carries no
     * extras, unlike the other notifications.
     */
    public void showTimeNotification(Context ctx) {
        Intent notificationIntent = new Intent(ctx, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent quickLaunchIntent =
                PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);

        builder.setContentIntent(quickLaunchIntent)
                .setContentTitle((CharSequence) ctx.getString(R.string.social_afire_time_title))
                .setColor(ResourcesCompat.getColor(ctx.getResources(), R.color.APPTOOLBAR_COLOR, ctx.getTheme()))
                .setContentText(ctx.getString(R.string.social_afire_time_message))
                .setSmallIcon(R.drawable.ic_status_bar)
                .setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_launcher));

        /* Set sound notification preferences */
        String audioUri = PreferenceManager.getDefaultSharedPreferences(baseBuilder.mContext).getString("pref_key_message_play_notification",
                Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + builder.mContext.getPackageName() + "/" +
                        R.raw.inbox_notification_tone).toString());
        // Uses the same preferred or bundled tone as the other notifications.
        builder.setSound(Uri.parse(audioUri), AudioManager.STREAM_NOTIFICATION);
        builder.setAutoCancel(true);

        Notification notification = builder.build();
        notificationManager.notify(125, notification);
    }

    /**
     * Example: "12345" has at most 20 characters and parses whole to 12345. A value such as
     * 4294967297 is cut to int by the cast and becomes 1. If the trailing part does not parse, the
     * second half is parsed instead: "ab1234" becomes "234", giving 234. The result passes through
     * Math.abs.
     */
    private int notificationIdFor(String UUID) {
        /* Derive the notification id from the trailing characters of the user id,
         * falling back to its second half when those do not parse as a number.
         */
        String cooked;
        // A long holds at most 19 digits, so 20 trailing digits above the long maximum fail to
        // parse and take the fallback path.
        final int DEFAULT_PHONE_LEN_MSB = 20;
        int length = UUID.length();

        if (length > DEFAULT_PHONE_LEN_MSB) {
            cooked = UUID.substring((length - DEFAULT_PHONE_LEN_MSB), length);
        } else {
            cooked = UUID;
        }

        int notificationCode;

        try {
            notificationCode = (int) Long.parseLong(cooked);
        } catch (Exception e) {
            notificationCode = (int) Long.parseLong(UUID.substring(
                    UUID.length() / 2, UUID.length()));
        }

        // The sign is dropped, so a trailing part such as "-42" gives the id 42.
        return Math.abs(notificationCode);
    }
}
