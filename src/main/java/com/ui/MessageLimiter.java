/*
 * Caps how many new chats a user may start, keeping the start count, the current limit and the
 * time the limit was hit in user preferences so they survive restarts. The constructor and
 * isChatAllowed first reset all three once 12 hours have passed since the limit was hit.
 * setCurrentChat counts a chat when the current peer's chat gets its first start time. When a new
 * chat would go over the limit, isChatAllowed records the hit time and shows LimitDialog if the
 * host's isRewarded() is true; otherwise it raises the limit by one and allows the chat. The host
 * activity must implement ChatContracts.ChatScreen and, for the dialog, be an AppCompatActivity.
 */
package com.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.talmetec.Analytics;
import com.selralix.socialafire.R;
import com.welvelix.client.database.UserDatabase;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service.UserPrefs;

import java.util.concurrent.TimeUnit;

public class MessageLimiter {

    /**
     * Keys are prefixed with the class name; the hit-time entry holds -1 between a reset and the
     * next refused chat.
     */
    private static final String PREF_START_COUNT= MessageLimiter.class.getName() + ".PREFERENCE_MESSAGE_START_COUNT";
    private static final String PREF_LIMIT_HIT_TIME = MessageLimiter.class.getName() + ".PREFERENCE_MESSAGE_LIMIT_HIT_TIME";
    private static final String PREF_LIMIT = MessageLimiter.class.getName() + ".PREFERENCE_MESSAGE_LIMIT";


    /**
     * Last chat passed to setCurrentChat, compared with the next one to detect a chat that has
     * just started.
     */
    private UserDatabase.ChatHistoryResult currentChat;
    /**
     * Peer from the latest isChatAllowed call, reused by increaseLimit for its re-check.
     */
    private String currentUserId = null;
    /**
     * Set from the dialog's watch button and read once through consumeLimitHit.
     */
    private boolean limitHit = false;

    private Activity activity;

    /**
     * In-memory copy of the stored limit; increaseLimit writes it back to preferences.
     */
    private int chatLimit;


    public MessageLimiter(Activity activity) {
        this.activity = activity;
        ContactPrivacyManager.CachedProfile currentUserProfile =
                ((ChatContracts.ChatScreen)activity).getCurrentProfile();
        // Resetting before the limit is read means an expired limit is replaced by the default
        // here.
        resetIfExpired(currentUserProfile.getGender());
        int defaultChatLimit = ((ChatContracts.ChatScreen)activity).getState().getChatMessageLimit(currentUserProfile.getGender());
        // Falls back to the screen state's gender-based limit when no limit has been stored.
        chatLimit = UserPrefs.getIntPreference(this.activity, PREF_LIMIT, defaultChatLimit);
    }

    private void resetIfExpired(String gender) {
        long limitHitTime = UserPrefs.getLongPreference(activity, PREF_LIMIT_HIT_TIME);
        // -1 is the value resetLimits writes, meaning no hit is pending.
        if (limitHitTime > -1) {
            // Timeframe
            if (System.currentTimeMillis() - limitHitTime > 12 * 60 * 60 * 1000) {
                Logger.logInfo("MessageLimit Resetting limits on timeout");
                int defaultChatLimit =  ((ChatContracts.ChatScreen)activity).getState().getChatMessageLimit(gender);
                resetLimits(activity, defaultChatLimit);
            }
        }
    }

    /**
     * Static so LimitDialog can reset without a limiter instance: clears the hit time, stores the
     * new limit and zeroes the start count.
     */
    public static void resetLimits(Context context, int chatLimitCount) {
        UserPrefs.setLongPreference(context, PREF_LIMIT_HIT_TIME, -1L);
        UserPrefs.setIntPreference(context, PREF_LIMIT, chatLimitCount);
        UserPrefs.setIntPreference(context, PREF_START_COUNT, 0);
    }

    /**
     * Counts a new chat when the same peer's chat gets its first start time.
     */

    public void setCurrentChat(UserDatabase.ChatHistoryResult chatHistoryResult) {

        // Only counts when the previous chat has the same peer (case-insensitive) and its start
        // time went from zero or less to positive; switching peers never counts.
        if(currentChat != null
                && currentChat.getPeerUuid().equalsIgnoreCase(chatHistoryResult.getPeerUuid())) {
            if (currentChat.getChatStartTime() <= 0
                    && chatHistoryResult.getChatStartTime() > 0) {
                Logger.logInfo("MessageLimitNew chat started. increment count ");

                int count = UserPrefs.getIntPreference(this.activity, PREF_START_COUNT,0);
                count++;
                UserPrefs.setIntPreference(this.activity, PREF_START_COUNT,count);
            }
        }
        // Stored on every call, so the next call compares against this chat.
        currentChat = chatHistoryResult;
    }

    public boolean isChatAllowed(String userId, boolean showDialog) {
        boolean isChatAllowed = false;
        ContactPrivacyManager.CachedProfile currentUserProfile =
                ((ChatContracts.ChatScreen)activity).getCurrentProfile();
        resetIfExpired(currentUserProfile.getGender());
        int currentCount = UserPrefs.getIntPreference(this.activity, PREF_START_COUNT, 0);
        if(currentChat != null) {
            Logger.logInfo("MessageLimitcurrent User id = " + userId
                    + " chat history user id =" + currentChat.getPeerUuid());
        }
        // With limit 5, a count of 4 is allowed (4 + 1 <= 5) and a count of 5 is refused, unless
        // the current chat's peer equals userId exactly and has at least one sent message.
        if( (currentCount + 1 <= chatLimit) ||
                (currentChat != null && currentChat.getPeerUuid().equals(userId)
                        && currentChat.getSentCount() > 0 )) {
            // Still under the limit, or already chatting with this user.
            isChatAllowed = true;
        }
        // Kept even when refused, so increaseLimit re-checks the same peer.
        currentUserId = userId;
        if (!isChatAllowed && showDialog) {
            Logger.logInfo("MessageLimit Chat limit hit");
            if (((ChatContracts.ChatScreen)activity).isRewarded()) {
                long limitHitTime =
                        UserPrefs.getLongPreference(activity, PREF_LIMIT_HIT_TIME);
                // Only the first refusal is timed, so later refusals do not push the 12-hour reset
                // further out.
                if (limitHitTime == -1) {
                    UserPrefs.setLongPreference(activity, PREF_LIMIT_HIT_TIME, System.currentTimeMillis());
                }
                showLimitDialog();
            } else {
                Logger.logError("MessageLimitvideo ad not available, allowing user chat");
                // increaseLimit re-checks with showDialog false, so it cannot reach this branch
                // again; while still refused it raises the limit from, say, 5 to 6.
                increaseLimit(1);
                isChatAllowed = true;
            }
        }
        // currentCount is the value read before any limit increase.
        Logger.logInfo("MessageLimitnew chat allowed = " + isChatAllowed
                + " current chat count = "+currentCount);
        return isChatAllowed;
    }

    /**
     * Only raises the limit while the chat is refused, so a call made when the chat is already
     * allowed leaves the limit unchanged.
     */
    public void increaseLimit(int count) {
        if(!isChatAllowed(currentUserId, false)) {
            Logger.logInfo("Increase chat count since user has completed video");
            chatLimit += count;
            UserPrefs.setIntPreference(activity, PREF_LIMIT, chatLimit);
        }
    }

    private void showLimitDialog() {
        ContactPrivacyManager.CachedProfile currentUserProfile =
                ((ChatContracts.ChatScreen)activity).getCurrentProfile();
        LimitDialog dialog = new LimitDialog(UserPrefs.getLongPreference(activity, PREF_LIMIT_HIT_TIME),
                ((ChatContracts.ChatScreen)activity).getState().getWatchVideoReward(currentUserProfile.getGender()));
        dialog.show(((AppCompatActivity)activity).getSupportFragmentManager().beginTransaction(), "LIMIT_EXCEEDED_DIALOG");
    }

    /**
     * Returns the flag and clears it, so a single true is reported to only one caller.
     */
    public boolean consumeLimitHit() {
        boolean limitHit = this.limitHit;
        this.limitHit = false;
        return limitHit;
    }

    public void setLimitHit(boolean value) {
        this.limitHit = value;
    }

    /**
     * Shows the time left until limits reset, with a cancel button and a watch-video button.
     */
    public static class LimitDialog extends DialogFragment {
        View dialogRoot;
        private View cancelButton;
        private View watchVideoButton;
        private TextView timerText;
        long limitHitTime;
        int limitCount;

        CountDownTimer countDownTimer;

        private ChatContracts.ChatScreen callbacks;

        /**
         * Android re-creates fragments through this constructor; limitHitTime and limitCount are
         * then zero.
         */
        @SuppressLint("ValidFragment")
        public LimitDialog() {

        }

        @SuppressLint("ValidFragment")
        public LimitDialog(long limitHitTime, int limitCount) {
            this.limitHitTime = limitHitTime;
            this.limitCount = limitCount;

        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        public int getTheme() {
            return R.style.TransparentDialogTheme;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            dialogRoot = inflater.inflate(R.layout.message_limit_exceeded_dialog, container, false);
            cancelButton = dialogRoot.findViewById(R.id.cancel_button);
            watchVideoButton = dialogRoot.findViewById(R.id.watch_video);
            timerText = (TextView) dialogRoot.findViewById(R.id.timer);
            TextView subtitle = (TextView)dialogRoot.findViewById(R.id.message_subtitle);
            subtitle.setText(getString(R.string.unlock_chat_subtitle, limitCount));
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LimitDialog.this.dismiss();
                }
            });
            watchVideoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the hit flag through the host's header and calls isReady() on the host,
                    // then closes.
                    callbacks.getHeader().setLimitHit(true);
                    String msg = "watchvideo_click_" + Analytics.getGenderLabel(callbacks.getCurrentProfile().getGender());
                    Analytics.logVideoWatch(getContext(), msg);
                    callbacks.isReady();
                    dismiss();
                }
            });

            // Time left in the 12-hour window; a hit 2 hours ago gives 36,000,000 ms, shown as
            // 10:00:00.
            long remaining = 12 * 60 * 60 * 1000 - (System.currentTimeMillis() - limitHitTime);
            updateTimer(remaining);

            // Ticks once a second; onFinish resets limits through the static resetLimits and
            // closes the dialog.
            countDownTimer = new CountDownTimer(remaining, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    updateTimer(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    // Relies on the context being the ChatScreen host that onAttach checked.
                    ContactPrivacyManager.CachedProfile currentUserProfile =
                            ((ChatContracts.ChatScreen)getContext()).getCurrentProfile();
                    // Limits expire after 12 hours
                    resetLimits(getContext(),callbacks.getState().getChatMessageLimit(currentUserProfile.getGender()));
                    dismiss();
                }
            };
            countDownTimer.start();
            return dialogRoot;
        }

        private void updateTimer(long remaining) {
            // Splits milliseconds into clock parts: 3,725,000 ms gives 1 h, 62 - 60 = 2 min, 3725
            // - 3600 - 120 = 5 s.
            long hours = TimeUnit.MILLISECONDS.toHours(remaining);
            long mins = TimeUnit.MILLISECONDS.toMinutes(remaining) - TimeUnit.HOURS.toMinutes(hours);
            long secs = TimeUnit.MILLISECONDS.toSeconds(remaining) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(mins);
            timerText.setText(getString(R.string.unlock_chat_timer_text, hours, mins, secs));
        }

        @Override
        public void onAttach(Context activity) {
            super.onAttach(activity);
            // Fails early if the host does not implement ChatScreen, since the buttons and timer
            // call back through callbacks.
            if(!((Activity) activity instanceof ChatContracts.ChatScreen)) {
                throw new IllegalArgumentException("Host activity must implement UiFragmentCallbacks.ActivityCallbacks");
            }
            callbacks = (ChatContracts.ChatScreen) activity;
        }


        @Override
        public void onStart() {
            super.onStart();
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            // Dims whatever is behind the dialog to 70%.
            windowParams.dimAmount = .7f;
            windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(windowParams);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Stops the timer so it does not keep updating or reset limits after the dialog
            // closes.
            countDownTimer.cancel();
            super.onDismiss(dialog);
        }

        @Override
        public void onStop() {
            // Stops the timer when the dialog stops as well.
            countDownTimer.cancel();
            super.onStop();
        }
    }


}
