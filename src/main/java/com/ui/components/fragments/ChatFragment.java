/*
 * Shows one conversation with a peer and drives every action the user can take on it. Chat state
 * arrives as Message objects on uiHandler, mostly what 401 carrying a
 * UserDatabase.ChatHistoryResult, in reply to requests sent through XmppServiceHandler with
 * uiHandler as the reply target. Local broadcasts caught by eventReceiver turn service events into
 * new requests or typing-indicator updates. The typing box sends throttled typing status.
 * ChatActionModeCallback handles selecting, copying, editing and deleting messages, and the
 * options menu handles friend, block, clear and move actions. peerProfile is shared by nearly
 * every method and is replaced as updates arrive; the receiver is registered in onCreate, skipped
 * on the first onResume after onCreateView, and re-registered on later resumes after onPause
 * unregisters it.
 */
package com.ui.components.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talmetec.Analytics;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.ui.MenuTinter;
import com.ui.SettingsActivity;
import com.ui.components.ChatActionListener;
import com.ui.components.ChatTypingBoxUI;
import com.ui.components.DialogHelper;
import com.ui.components.ImageLoader;
import com.ui.components.adapters.ChatAdapter;
import com.ui.map.UserMarker;
import com.util.AppHelper;
import com.util.BaseGoogleActivity;
import com.util.InterstitialAdManager;
import com.util.PermissionActivity;
import com.selralix.socialafire.R;
import com.welvelix.client.database.UserDatabase;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service.GooglePlayServiceIntegration;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;
import com.welvelix.util.ProfileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * For showing/sending messages on a chat.
 * contains all the action mode logic to perform various action on chat messages.
 */
public class ChatFragment extends UiBaseFragment implements GestureDetector.OnGestureListener, DialogHelper.ConfirmCallback, InterstitialAdManager.AdClosedListener {
    /**
     * True when the peer's user id equals the gcm_defaultSenderId string resource. It hides the
     * typing box and greys out or disables the friend and block menu actions.
     */
    private boolean isServerChat;
    private RecyclerView messageList;
    private View emptyChatView;
    TextView expiryInfo;
    /**
     * Ids of messages the adapter reported as shown through onMessageShown. They are held here
     * until readStatusRunnable sends them in one batch.
     */
    final List pendingReadIds = new ArrayList();
    /**
     * Runs one second after the latest onMessageShown; each call removes and re-posts it, so a
     * burst of shown messages becomes a single requestMessagePatch. While the fragment is not
     * visible it keeps the queue and retries every five seconds, so no read status is sent for an
     * off-screen chat.
     */
    final Runnable readStatusRunnable = new Runnable() {
        @Override
        public void run() {
            if (getUserVisibleHint()) {
                Logger.assertTrue(pendingReadIds.size() > 0, "FIXME ::: Read Status Queue is empty");
                // The ids are copied into an array before the list is cleared, so the request gets
                // a snapshot that later onMessageShown calls cannot change.
                String[] msgIds = new String[pendingReadIds.size()];
                pendingReadIds.toArray(msgIds);
                XmppServiceHandler.getInstance().requestMessagePatch(peerProfile.getUserId(), msgIds, uiHandler);
                pendingReadIds.clear();
            } else
                uiHandler.postDelayed(this, 5 * 1000);
        }
    };
    /**
     * A non-null typingStopRunnable means a "typing" status was sent and a "stopped" status is
     * scheduled; null means the next keystroke starts a new burst. typingResetRunnable clears the
     * peer's typing indicator five seconds after the last state-1 update.
     */
    Runnable typingStopRunnable = null;
    Runnable typingResetRunnable = null;
    Runnable hideBannerRunnable = null;
    private boolean peerDeleted;
    /**
     * One-second countdown behind the expiry banner. It is cancelled before a replacement is
     * created, on pause, when the banner hides and when the peer becomes fully enabled.
     */
    CountDownTimer expiryTimer = null;
    /**
     * Holds the most recently created dialog. confirmDeleteSelected checks it to avoid stacking a
     * second dialog, and onDestroy dismisses it if it is still showing.
     */
    private Dialog dialog;
    private View.OnTouchListener touchListener = null;   //touch listener to touch events on the chat list.
    /**
     * Time in millis of the last "typing" status sent. sendMessage resets it to 0.
     */
    private long lastTypingSent = 0;
    private android.support.v7.view.ActionMode actionMode = null;
    private MenuItem clearAllItem, addFriendItem, unfriendItem, blockItem, blockReportItem, moveChatItem;
    /**
     * True while action mode is editing a selected message. Sending in this state goes through the
     * edit branch of sendMessage.
     */
    private boolean isEditing = false;
    /**
     * Set in the 401 handler from the typing box state of an unconfirmed chat; the edit action
     * shows a toast instead of editing while it is true.
     */
    private boolean editBlocked;
    /**
     * Positions restored from saved state. They are applied on the first 401 reply, when the
     * adapter has data, and then cleared.
     */
    private int[] savedSelection = null;
    /**
     * Blocks a second action-mode item while one is in progress. It is reset by resetEditState, by
     * the delete dialog's dismiss or cancel listeners, and when an edit is refused.
     */
    private boolean actionBusy = false;
    private ChatAdapter chatAdapter = null;
    private RequestManager requestManager;
    private boolean autoScroll = true;
    private UserDatabase.ChatHistoryResult chatState;
    private boolean isMuted;
    private ContactPrivacyManager.CachedProfile peerProfile = null;
    private boolean typingStatusEnabled = true;
    private boolean sendTextEnabled = false;
    /**
     * Set by onCreateView because onCreate already registered the receiver and setupChatView
     * already fetched. The first onResume after the view is built skips doing both again.
     */
    private boolean skipNextResume = false;
    /**
     * Set when the block-and-report activity returns RESULT_OK; the blocked dialog is shown on the
     * next onResume and the flag is cleared.
     */
    private boolean showBlockedDialog = false;
    private View disableInfoContainer;
    private Toast toast;
    private ChatTypingBoxUI typingBox = null;
    private boolean friendRequestPossible = false;
    /**
     * Mirrors the last setUserVisibleHint value and is saved and restored across recreation. The
     * 401 handler and refreshIfVisible use it with getUserVisibleHint to decide whether to refresh
     * the header.
     */
    private boolean isVisibleToUser = true;
    /**
     * Tab of the conversation, read from launch arguments with -1 as default. It becomes 0 when
     * the peer turns fully enabled and alternates between 1 and 2 through onPositive. The adapter
     * mode, the move menu item and the toolbar colour all read it.
     */
    private int chatListType = -1;
    private NativeExpressAdView chatAdView;
    private View adSeparator;
    private int launchSource = -1;
    /**
     * Reply target for every XmppServiceHandler request and the queue for this fragment's delayed
     * runnables. Once the fragment has no activity it returns false, so late replies touch no
     * views.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (getActivity() == null)
                return false;

            switch (msg.what) {

                // Full chat-state reply. It updates the header and adapter, then the typing box,
                // the peer profile, any restored selection and the empty view, in that order.
                case 401: {
                    Logger.logInfo("ChatFragment  Event code = " + XmppServiceHandler.getMessageName(msg.arg1));
                    chatState = (UserDatabase.ChatHistoryResult) msg.obj;
                    hostCallbacks.getHeader().setCurrentChat(chatState);
                    boolean wasFriend = chatState.isFriendConfirmed();
                    // Read before applyUpdate, so the options menu is rebuilt only when the
                    // adapter goes from empty to filled. The clear-chat item's enabled state
                    // depends on that count.
                    int initLen = chatAdapter.getLastPosition();
                    ContactPrivacyManager.CachedProfile newPeerProfile = chatState.getPeer();
                    // Compares the old peerProfile with the new one before it is replaced further
                    // down. Only a change from not fully enabled to fully enabled moves the chat
                    // to list type 0.
                    if (newPeerProfile != null && !peerProfile.isFullyEnabled() && newPeerProfile.isFullyEnabled()) {
                        chatListType = 0;
                        chatAdapter.setMode(chatListType);
                    }

                    chatAdapter.setMode(chatListType);
                    chatAdapter.applyUpdate(chatState, msg.arg1);
                    friendRequestPossible = chatState.canSendFriendRequest();
                    if (initLen == 0)
                        getActivity().supportInvalidateOptionsMenu();

                    ProfileHeaderController profileInfo = hostCallbacks.getUserHeader();
                    String peerName = profileInfo.getDisplayName();

                    // Typing-box rules apply only to chats that are not confirmed friends. DND
                    // mode wins first. A disabled or awaiting state clears the draft. Request
                    // status 3 with no received messages clears it and shows the awaiting-peer
                    // banner. Otherwise the banner hides unless the peer is deleted, so the
                    // deleted notice stays up.
                    if (!chatState.isFriendConfirmed()) {
                        ChatTypingBoxUI.TypingBoxState state = typingBox.computeTypingBoxState(chatState.getSentCount(), chatState.getRecvCount(), chatState.canSendMsg(), isMuted, true, false);
                        boolean isDnd = UserPrefs.getBooleanPreference(getContext(), "PREFERNECE_DND_MODE", false);
                        if (isDnd) {
                            typingBox.setDndMode(true, false);
                        } else if ((state == ChatTypingBoxUI.TypingBoxState.TYPING_BOX_STATE_DISABLED) || state == ChatTypingBoxUI.TypingBoxState.TYPING_BOX_STATE_AWAITING) {
                            typingBox.clearTypedText();
                        } else if (chatState.getRequestStatus() == 3 && chatState.getRecvCount() < 1) {
                            typingBox.clearTypedText();
                            showTypingStatus(getString(R.string.await_peer_details, peerName));
                        } else if (!peerDeleted) {
                            hideTypingStatus();
                        }
                        // Editing is allowed only in the AVAILABLE and LIMITED states. For
                        // confirmed friends this branch is skipped and editBlocked keeps its
                        // previous value.
                        editBlocked = state != ChatTypingBoxUI.TypingBoxState.TYPING_BOX_STATE_AVAILABLE &&
                                state != ChatTypingBoxUI.TypingBoxState.TYPING_BOX_STATE_LIMITED;


                    } else if (!peerDeleted)
                        hideTypingStatus();
                    // For these codes, or 403 while the peer is marked deleted, the peer profile
                    // and options menu are refreshed. A 403 in that case also clears peerDeleted.
                    if (msg.arg1 == 414 || msg.arg1 == 422 || msg.arg1 == 421 || msg.arg1 == 420 || msg.arg1 == 425 || (peerDeleted && msg.arg1 == 403)) {
                        if (msg.arg1 == 403)
                            peerDeleted = false;
                        // For 422 with a peer that is now fully enabled but was not a confirmed
                        // friend before this update, the chat is left by a back press, plus one
                        // more when hostCallbacks reports it is active.
                        if (msg.arg1 == 422 && (peerProfile.isFullyEnabled() && !wasFriend)) {
                            if (hostCallbacks.isActive()) {
                                getActivity().onBackPressed();
                            }
                            getActivity().onBackPressed();
                        }
                        // Same transition check as above for codes 421, 422 and 420. Here the
                        // toolbar is also recoloured with the unread colour of tab 0.
                        if (msg.arg1 == 421 || msg.arg1 == 422 || msg.arg1 == 420)
                            if (!peerProfile.isFullyEnabled() && newPeerProfile != null && newPeerProfile.isFullyEnabled()) {
                                chatListType = 0;
                                chatAdapter.setMode(chatListType);
                                hostCallbacks.applyToolbarColor(android.support.v4.content.ContextCompat.getColor(getContext(), ChatListFragment.getTabUnreadColor(chatListType)), true);
                            }

                        // The profile is only replaced when the reply carries one. The header is
                        // redrawn only when the page is both hinted visible and tracked as
                        // visible.
                        if (newPeerProfile != null) {
                            peerProfile = newPeerProfile;
                            if (getUserVisibleHint() && isVisibleToUser)
                                refreshPeerState();
                        }
                        getActivity().supportInvalidateOptionsMenu();
                    }
                    // Reapplies the selection saved before recreation by toggling each position
                    // and redrawing it, then restarts action mode. This has to wait for a 401
                    // because positions only exist once the adapter holds the chat.
                    if (savedSelection != null) {
                        for (int position : savedSelection) {
                            chatAdapter.toggleSelection(position);    //select MenuItem after orientation change
                            chatAdapter.notifyItemChanged(position);    //select MenuItem after orientation change
                        }
                        savedSelection = null;
                        actionMode = ((android.support.v7.app.AppCompatActivity) getActivity()).startSupportActionMode(new ChatActionModeCallback());
                    }
                    // An adapter count of exactly one is treated as an empty conversation, so the
                    // list is hidden and the empty view is shown.
                    if (chatAdapter.getItemCount() == 1) {
                        messageList.setVisibility(View.GONE);
                        emptyChatView.setVisibility(View.VISIBLE);
                    } else {
                        messageList.setVisibility(View.VISIBLE);
                        emptyChatView.setVisibility(View.GONE);
                    }
                    break;
                }


                // The 513 reply carries a Cursor that this fragment only closes and never reads.
                case 513:
                    Cursor changeCur = (Cursor) msg.obj;
                    if (changeCur != null)
                        changeCur.close();
                    break;


                case 428:
                    fetchChatUpdates(false);
                    break;

                // The 508 reply carries a replacement peer profile. The header is redrawn only
                // while the page is hinted visible.
                case 508:
                    peerProfile = (ContactPrivacyManager.CachedProfile) msg.obj;
                    if (getUserVisibleHint())
                        refreshPeerState();
                    break;

                // The 5 reply is a permission result. arg1 of 0 opens the image picker; any other
                // value hands the feature id in obj to the hosting PermissionActivity to resolve.
                case 5:
                    String featureUid = (String) msg.obj;
                    if (msg.arg1 == 0) {
                        openImagePicker();
                    } else {
                        ((PermissionActivity) getActivity()).resolvePermissionError(featureUid, false, null);
                    }

                    break;
                // Hides the progress dialog, such as the one the block confirmation shows before
                // sendSetBlockState, and then shows the blocked dialog.
                case 511:
                    if (getActivity() != null) {
                        ((BaseGoogleActivity) getActivity()).hideProgressDialog();
                        showBlockedDialog();
                    }
                    break;

                case 517:
                    showFriendsDialog();
                    break;

                default:
                    Logger.logInfo("ChatFragment  Event code = " + XmppServiceHandler.getMessageName(msg.arg1));
                    break;

            }
            return true;
        }
    });
    /**
     * Turns local broadcasts from the service into UI updates. Typing and database events are
     * ignored unless their user id matches the current peer, and typing events are also ignored in
     * DND mode.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (getActivity() == null)
                return;
            String action = intent.getAction();
            String userId = intent.getStringExtra(ServiceActions.EXTRA_NOTIFY_CHAT_MESSAGE_UUID);
            if (action.equals(ServiceActions.ACTION_NOTIFY_TYPING_STATUS_MODIFIED)) {
                if (!peerProfile.getUserId().equals(userId) || UserPrefs.getBooleanPreference(getContext(), "PREFERNECE_DND_MODE", false))
                    return;
                // A missing typing state defaults to 4, the same value this class passes itself to
                // reset the indicator.
                int typingState = intent.getIntExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_TYPING_MODIFIED, 4);
                String peerTyping = intent.getStringExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_TYPING_TEXT);
                // The peer's typed text is shown only when this user's own send-text preference is
                // on; otherwise an empty string is passed.
                updateTypingState(typingState, sendTextEnabled ? peerTyping : "");
            } else if (action.equals(ServiceActions.ACTION_NOTIFY_DB_MODIFIED)) {
                if (!peerProfile.getUserId().equals(userId))
                    return;
                int event = intent.getIntExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT, -1);
                Logger.logInfo("ChatFragment  Broadcast event code = " + XmppServiceHandler.getMessageName(event));
                // When the friend feature has just been enabled and ads are on with none showing,
                // an interstitial is shown. Closing it calls onClosed, which sends the friend
                // request.
                if (intent.getBooleanExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_FR_JUST_ENABLED, false)) {
                    if (hostCallbacks.getState().isAdsEnabled() && !hostCallbacks.isAdShowing()) {
                        InterstitialAdManager.getInstance(getContext()).show(ChatFragment.this);
                    }
                }
                boolean sendFriend;
                // Codes that break out of this switch fall through to the requestMessageAction
                // call after it, with a flag chosen here. Codes that return handle themselves
                // completely.
                switch (event) {
                    // On 403 the flag is the current peerDeleted value. The deleted-chat button is
                    // hidden, and the peer typing indicator is reset along with its pending reset
                    // runnable.
                    case 403:
                        sendFriend = peerDeleted;
                        if (typingBox.isDeleteChatShown())
                            typingBox.setDeleted(false);
                        updateTypingState(4, "");
                        uiHandler.removeCallbacks(typingResetRunnable);
                        typingResetRunnable = null;
                        break;
                    case 404:
                    case 405:
                    case 406:
                    case 421:
                    case 422:
                        sendFriend = false;
                        break;
                    case 409:
                        sendFriend = false;
                        updateTypingState(4, "");
                        uiHandler.removeCallbacks(typingResetRunnable);
                        typingResetRunnable = null;
                        break;
                    // On 423 the receiver is unregistered first so no more events update the
                    // expired chat. A non-cancelable dialog then leaves the chat when the user
                    // taps OK.
                    case 423: {
                        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(eventReceiver);

                        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                        builder.setCancelable(false);
                        builder.setTitle(R.string.chat_expired_title).setMessage(R.string.chat_expired_message);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                getActivity().onBackPressed();
                                dialog.dismiss();
                            }
                        });
                        dialog = builder.create();
                        dialog.show();
                        return;
                    }
                    // On 425 the peer is marked deleted, the draft is cleared, and the request is
                    // sent directly with the flag set to true.
                    case 425:
                        typingBox.clearTypedText();
                        peerDeleted = true;
                        XmppServiceHandler.getInstance().requestMessageAction(peerProfile.getUserId(), uiHandler, event, true, false);
                        return;
                    // On 509 the vcard of the broadcast user is requested and no chat action
                    // follows.
                    case 509:
                        XmppServiceHandler.getInstance().sendGetPeerVCard(userId, uiHandler);
                        return;
                    default:
                        return;
                }
                // The flag is true for 421 and 422, and for 403 when the peer was deleted.
                XmppServiceHandler.getInstance().requestMessageAction(peerProfile.getUserId(), uiHandler, event, event == 422 || event == 421 || sendFriend, false);
            } else if (intent.getAction().equals(ServiceActions.ACTION_START_STOP_DND)) {
                // A DND toggle turns DND off in the typing box and refetches. The refetch reply
                // then reapplies the preference through the 401 typing-box rules.
                typingBox.setDndMode(false, false);
                fetchChatUpdates(false);
            } else if (intent.getAction().equals(ServiceActions.NOTIFY_SOCIAL_DISCOVERY_NOTIFICATION)) {
                int result = intent.getIntExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT, -1);
                switch (result) {
                    // Result 305 reloads the toolbar picture only when the location's creation
                    // time is positive and differs from the profile's cache timestamp. The new
                    // time is then stored under SAXCTS, so the same time does not reload it twice.
                    case 305:
                        if (intent.getStringExtra(ServiceActions.EXTRA_NOTIFY_CHAT_MESSAGE_UUID).equals(peerProfile.getUserId())) {
                            long lastLoc = SocialDiscoveryFragment.parseLocationIntent(userId, intent).getCreationTime();

                            if (lastLoc > 0 && lastLoc != peerProfile.getCacheTimestamp()) {
                                int placeholderResId = UserMarker.getGenderDrawable(ProfileUtils.genderFlags(peerProfile.getGender()));
                                ImageLoader.getInstance().loadImage(requestManager, peerProfile.getImItems().get(0).getRemoteUrl(), (ImageView) getActivity().findViewById(R.id.toolbar_drag_view).findViewById(R.id.toolbar_profile_pic), placeholderResId, placeholderResId, lastLoc);
                                peerProfile.setValue("SAXCTS", lastLoc);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * The dialog's texts are filled from the host state: the bonus percent, the bonus duration
     * formatted by AppHelper and the speed from XmppServiceHandler. Its OK button only closes it.
     */
    private void showFriendsDialog() {
        String duration = AppHelper.formatDuration(getContext(), hostCallbacks.getState().getFriendBonusDurationMillis(), true);
        dialog = new android.support.v7.app.AlertDialog.Builder(getContext()).setTitle(getString(R.string.dialog_became_friends_title, hostCallbacks.getState().getFriendBonusPercent())).setMessage(getString(R.string.dialog_became_friends_message, hostCallbacks.getState().getFriendBonusPercent(), duration, XmppServiceHandler.getSpeed(getContext()))).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setCancelable(false).show();
    }

    /**
     * Logs the friend-bonus event and sends the reward ratio and duration. With a ratio of 0.5 the
     * label starts with "1.5X_friends_enabled_", followed by the gender labels of the current user
     * and then the peer.
     */
    private void sendFriendRequest() {
        float reward = hostCallbacks.getState().getFriendBonusRatio();

        String eventLabel = String.format("%1$sX_%2$s_%3$s_%4$s", Float.toString(reward + 1), "friends_enabled", Analytics.getGenderLabel(hostCallbacks.getCurrentProfile().getGender()), Analytics.getGenderLabel(peerProfile.getGender()));
        Analytics.logButtonHit(getContext(), eventLabel, eventLabel, 0l);
        XmppServiceHandler.getInstance().sendRecordFactor(reward, hostCallbacks.getState().getFriendBonusDurationMillis(), uiHandler);
    }

    private void showBlockedDialog() {
        // The pronoun is chosen from the low four bits of the peer's gender flags: 2 selects
        // "her", anything else "him".
        String message = getString(R.string.peer_blocked_message_personal, hostCallbacks.getUserHeader().getDisplayName(), getString((ProfileUtils.genderFlags(peerProfile.getGender()) & 0xf) == 2 ? R.string.her : R.string.him), getString(R.string.title_activity_myprofile), getString(R.string.title_preference_block));
        // Uses a don't-ask-again dialog keyed by DO_NOT_SHOW_BLOCKED_DIALOG_PREF. Its positive
        // button leaves the chat if the activity is still alive, and the pending flag is cleared
        // straight away.
        dialog = DialogHelper.getInstance().showDontAskAgainDialog(getContext(), "DO_NOT_SHOW_BLOCKED_DIALOG_PREF", message, getString(R.string.peer_blocked_title), new DialogHelper.ConfirmCallback() {
            @Override
            public void onPositive(boolean checked) {
                if (dialog != null)
                    dialog.dismiss();
                dialog = null;
                if (getActivity() != null && !getActivity().isFinishing())
                    getActivity().onBackPressed();

            }

            @Override
            public void onNegative(boolean checked) {

            }
        }, null, true);
        showBlockedDialog = false;
    }

    @SuppressLint("StringFormatInvalid")
    private void refreshPeerState() {
        boolean isPicUpdate = false;
        if (peerProfile != null) {
            if (peerProfile.isFullyEnabled()) {
                if (expiryTimer != null)
                    expiryTimer.cancel();
                setExpiryBannerVisible(false);
            } else
                setExpiryBannerVisible(true);
            UserMarker user;
            // getArguments() is dereferenced here without a null check, so this must only run on a
            // fragment created with arguments.
            isPicUpdate = getArguments().getBoolean("PROFILE_PIC_UPDATE_NOTIFICATION_LAUNCH");
            getArguments().remove("PROFILE_PIC_UPDATE_NOTIFICATION_LAUNCH");
            user = hostCallbacks.getUser(peerProfile.getUserId());
            ((ImageView) getActivity().findViewById(R.id.online_status)).setVisibility(user == null ? View.GONE : View.VISIBLE);

            if (user != null && user.getUser() != null)
                ((ImageView) getActivity().findViewById(R.id.online_status)).setImageResource(user.getUser().isOnline() ? R.drawable.image_view_online_circle : R.drawable.image_view_offline_circle);
        }
        hostCallbacks.updateToolbarProfile(peerProfile, null);
        ProfileHeaderController profileInfo = hostCallbacks.getUserHeader();
        // The server chat hides the typing box. Other chats get the peer's name and the current
        // DND preference.
        if (isServerChat) {
            typingBox.setVisibility(View.GONE);
            typingBox.setHintText(getString(R.string.server_typingbox_hint));
        } else {
            typingBox.setPeerName(profileInfo.getDisplayName());
            typingBox.setDndMode(UserPrefs.getBooleanPreference(getContext(), "PREFERNECE_DND_MODE", false), false);
        }
        if (isPicUpdate)
            hostCallbacks.openProfile(peerProfile, 0, false);


    }

    /**
     * Updates the adapter with peer is typing state.
     *
     * @param state       peer typing state.
     * @param peerTypeing peer typing message text (If "send text" option is enabled)
     */
    private void updateTypingState(int state, String peerTypeing) {
        if (!typingStatusEnabled)
            return;

        if (state == 1) {
            if (typingResetRunnable == null) {
                typingResetRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The text is the one captured when this runnable was created. Later
                        // state-1 calls only reschedule it, so the reset passes that first text.
                        updateTypingState(2, peerTypeing);
                        uiHandler.removeCallbacks(typingResetRunnable);
                        typingResetRunnable = null;
                    }
                };
                uiHandler.postDelayed(typingResetRunnable, 5000);
            } else {
                uiHandler.removeCallbacks(typingResetRunnable);
                uiHandler.postDelayed(typingResetRunnable, 5000);
            }
        } else {
            uiHandler.removeCallbacks(typingResetRunnable);
            typingResetRunnable = null;
        }
        chatAdapter.setTypingState(state, peerTypeing);
    }

    @Override
    public void onCreate(Bundle state) {
        // Registers the receiver before any view exists, and onCreateView marks the first onResume
        // to skip registering again. The single Toast is reused so repeated taps replace its text
        // rather than queue new toasts.
        super.onCreate(state);
        requestManager = Glide.with(this);
        IntentFilter filter = new IntentFilter(ServiceActions.ACTION_NOTIFY_DB_MODIFIED);
        filter.addAction(ServiceActions.ACTION_NOTIFY_TYPING_STATUS_MODIFIED);
        filter.addAction("FACEBOOK_LOGIN_FAILED");
        filter.addAction(ServiceActions.ACTION_START_STOP_DND);
        filter.addAction(ServiceActions.NOTIFY_SOCIAL_DISCOVERY_NOTIFICATION);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(eventReceiver, filter);
        toast = Toast.makeText(getContext(), "", Toast.LENGTH_SHORT);
    }

    private void setupRecyclerView(View result) {
        // Stack-from-end keeps the newest messages at the bottom, and the null item animator makes
        // updates redraw without animation.
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setStackFromEnd(true);
        manager.setReverseLayout(false);
        messageList = (RecyclerView) result.findViewById(R.id.list_view);
        messageList.setLayoutManager(manager);
        // isServerChat has to be known before the adapter is built because the adapter takes it as
        // a constructor argument.
        if (getArguments() != null) {
            ContactPrivacyManager.CachedProfile launchProfile = getArguments().getParcelable("intent_data_user_profile_bundle");
            isServerChat = launchProfile.getUserId().equals(getString(R.string.gcm_defaultSenderId));
        }
        chatAdapter = new ChatAdapter(getContext(), requestManager, hostCallbacks.getState(), isServerChat);
        chatAdapter.setActionListener(this);
        messageList.setAdapter(chatAdapter);
        messageList.setOnTouchListener(touchListener);
        messageList.setNestedScrollingEnabled(false);
        messageList.setItemAnimator(null);


        expiryInfo = (TextView) result.findViewById(R.id.conversation_expiry_info);
        expiryInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileHeaderController profileInfo = hostCallbacks.getUserHeader();
                // Remaining time of a 24-hour window counted from the peer's last sync, adjusted
                // by the server time offset. For example, 3,723,000 ms left gives 1 hour, 2
                // minutes and 3 seconds: minutes and seconds are what is left after the larger
                // units are taken away.
                long duration = 86400000L - (System.currentTimeMillis() - XmppServiceHandler.getInstance().getServerTimeOffset() - peerProfile.getLastSyncTime());
                long hours = TimeUnit.MILLISECONDS.toHours(duration);
                long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(hours);
                long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
                Toast.makeText(getContext(), getString(R.string.chat_expiry_toast, profileInfo.getDisplayName(), hours, minutes, seconds), Toast.LENGTH_LONG).show();
            }
        });
        ((TextView) emptyChatView.findViewById(R.id.right_image_view_text)).setTypeface(AppHelper.getInstance(getContext()).getTypeface());
        // With launch arguments the full chat view is built, which also fetches. Without them only
        // a fetch is started.
        if (getArguments() != null)
            setupChatView(getArguments());
        else
            fetchChatUpdates(true);

    }


    /**
     * With a selection the text is sent against the first selected id and edit and action mode
     * end; otherwise a new message is sent. The pending stop-typing runnable is cancelled and
     * lastTypingSent reset, so the next keystroke starts a fresh typing burst.
     */
    private void sendMessage(final String typedText) {
        String[] selection = chatAdapter.getSelectedIds();
        if (selection != null && selection.length > 0) {
            XmppServiceHandler.getInstance().requestChatMessage(peerProfile.getUserId(), typedText, selection[0], uiHandler);
            resetEditState(false);
            if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }
        } else
            XmppServiceHandler.getInstance().requestChatWithProfile(peerProfile.getUserId(), typedText, null, 0, peerProfile, uiHandler);
        uiHandler.removeCallbacks(typingStopRunnable);
        typingStopRunnable = null;
        lastTypingSent = 0;
    }

    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, 1);
    }


    /**
     * {@inheritDoc}
     * Refreshes the chat when the chat update action is received.
     */
    @Override
    public void onAction(String message, boolean available, int code, boolean connecting) {
        Logger.logInfo("ChatFragment  XMPP Broadcast RECIEVED action->" + message + " status->" + available + "errorCode = " + code);
        if (message.equals(ServiceActions.ACTION_NOTIFY_SERVICE_RUNNING)) {
            fetchChatUpdates(true);
        }
    }

    @Override
    int getPageType() {
        return 7;
    }


    /**
     * {@inheritDoc}
     *
     * @param menu
     * @param inflater
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The retrieve_info item stays only for three hard-coded user ids. The item references are
        // cached for onPrepareOptionsMenu and stay null until this runs.
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.chat_window_menu, menu);
        /*Hidden menu option, only shown to whitelisted users.*/
        String fbId = hostCallbacks.getCurrentProfile().getUserId();
        if (!fbId.equals("100000000000000001") && !fbId.equals("100000000000000002") && !fbId.equals("100000000000000003"))
            menu.removeItem(R.id.retrieve_info);
        clearAllItem = menu.findItem(R.id.chat_menu_clear_all_chat);
        addFriendItem = menu.findItem(R.id.chat_menu_add_friend);
        unfriendItem = menu.findItem(R.id.chat_menu_unfriend);

        blockItem = menu.findItem(R.id.chat_menu_block_user);
        blockReportItem = menu.findItem(R.id.chat_menu_block_n_report_user);
        moveChatItem = menu.findItem(R.id.chat_menu_move_chat);
    }

    /**
     * {@inheritDoc}
     *
     * @param menu : Menu that needs to be prepared.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Clearing is disabled while the adapter's last position is 0. Otherwise the title reads
        // "delete chat" for a deleted peer and "clear chat" for any other.
        if (clearAllItem != null) {
            if (chatAdapter.getLastPosition() == 0) {
                clearAllItem.setEnabled(false);
            } else {
                clearAllItem.setEnabled(true);
                clearAllItem.setTitle(peerDeleted ? R.string.delete_chat : R.string.clear_chat);
            }
        }
        if (peerProfile != null && !peerProfile.isCached()) {
            boolean isMutual = peerProfile.isCached();
            int profileFlags = peerProfile.getFlags();
            // Only the low two bits of the flags choose the layout. 0 or 2 show add-friend, titled
            // "accept" only when the flags are exactly 2. 1 hides both items, and 3 shows unfriend
            // unless the peer is deleted. Flags of 6 give 2 here but keep the "send request"
            // title.
            switch (profileFlags & 3) {
                case 0:
                case 2: {
                    int titleId = (profileFlags == 2) ? R.string.accept_friend_request : R.string.send_friend_req;
                    addFriendItem.setVisible(true);
                    SpannableString title = new SpannableString(getString(titleId));
                    // The add-friend title is drawn black when a request can be sent and grey
                    // otherwise. The item stays tappable, and onOptionsItemSelected shows a toast
                    // in the grey case.
                    if (!isServerChat && friendRequestPossible && !peerDeleted)
                        title.setSpan(new ForegroundColorSpan(Color.BLACK), 0, title.length(), 0);
                    else
                        title.setSpan(new ForegroundColorSpan(Color.LTGRAY), 0, title.length(), 0);
                    addFriendItem.setTitle(title);
                    unfriendItem.setVisible(false);
                    break;
                }
                case 1:
                    addFriendItem.setVisible(false);
                    unfriendItem.setVisible(false);
                    break;
                case 3:
                    addFriendItem.setVisible(false);
                    unfriendItem.setVisible(!peerDeleted);
                    break;
            }
            blockItem.setEnabled(!isServerChat && !peerDeleted && !isMutual);
            blockReportItem.setEnabled(!isServerChat && !peerDeleted && !isMutual);

            // Hidden for list type 0. Type 1 offers the move to noise and type 2 the move to
            // nearby.
            moveChatItem.setVisible(chatListType != 0);
            if (chatListType == 1)
                moveChatItem.setTitle(R.string.move_conversation_to_noise);
            else if (chatListType == 2)
                moveChatItem.setTitle(R.string.move_conversation_to_nearby);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        // Request code 2 is the block-and-report screen. On RESULT_OK the blocked dialog is
        // deferred to onResume through the flag.
        switch (requestCode) {
            case 2:
                if (result == Activity.RESULT_OK)
                    if (getActivity() != null) {
                        showBlockedDialog = true;
                    }
                break;

            default:
                break;
        }
    }


    /**
     * {@inheritDoc}
     * only bound by {@link ChatActionListener} so adapter calls this to handle different touch events on items in chat list
     * to notify the action state.
     */

    @Override //action listener
    public void onItemLongClick(View v, int pos, String id) {
        if (actionMode == null) {
            v.setHapticFeedbackEnabled(true);
            v.performHapticFeedback(0);

            if (pos != -1) {
                chatAdapter.toggleSelection(pos);
                chatAdapter.notifyItemChanged(pos);
            }
            actionMode = ((android.support.v7.app.AppCompatActivity) getActivity()).startSupportActionMode(new ChatActionModeCallback());
        } else {
            // In action mode, a long press toggles the item. A count of zero goes to finish(), and any
            // other count goes to invalidate().
            if (chatAdapter.toggleSelection(pos) == 0) {
                actionMode.finish();
            } else
                actionMode.invalidate();
            chatAdapter.notifyItemChanged(pos);

        }
    }

    @Override //action listener
    public void onItemClick(View v, int pos, String id) {
        // The accept button inside a request item sends an accept response whether or not action
        // mode is active. Selection toggling happens only in action mode with a real position.
        hideSoftKeyboard();
        if (v.getId() == R.id.request_accept)
            XmppServiceHandler.getInstance().requestFriendResponse(peerProfile.getUserId(), true, uiHandler);
        if (actionMode != null && pos != -1) {
            v.setHapticFeedbackEnabled(true);
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            int numSelected = chatAdapter.toggleSelection(pos);
            if (numSelected == 0) {
                actionMode.finish();
            } else
                actionMode.invalidate();
            chatAdapter.notifyItemChanged(pos);
        }
    }


    //action listener
    public void onItemSecondaryClick(View v, int pos, String id) {


    }

    @Override //action listener
    public void onMessageShown(String prefKey, String id) {
        uiHandler.removeCallbacks(readStatusRunnable);
        pendingReadIds.add(id);
        uiHandler.postDelayed(readStatusRunnable, 1000);
    }

    @Override
    public String getPeerDisplayName() {
        return hostCallbacks.getUserHeader().getDisplayName();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        ProfileHeaderController profileInfo = hostCallbacks.getUserHeader();
        switch (item.getItemId()) {
            case R.id.chat_menu_add_friend:
                // The friend dialog opens only when a request is possible, the chat is not the
                // server chat and the peer is not deleted; otherwise the shared toast asks the
                // user to send more messages.
                if (!isServerChat && friendRequestPossible && !peerDeleted) {
                    showFriendRequestDialog();
                    break;
                }
                toast.setText(R.string.toast_send_more_message);
                toast.show();
                break;
            case R.id.chat_menu_unfriend: {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                String title = getString(R.string.unfriend_person_message_title);
                String message = getString(R.string.unfriend_person_message_warning, profileInfo.getDisplayName());
                builder.setTitle(title).setMessage(message).setCancelable(true).setPositiveButton(R.string.unfriend, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Ends the friendship and leaves the chat right away, without waiting for
                        // a reply.
                        XmppServiceHandler.getInstance().requestFriendship(peerProfile.getUserId(), false, uiHandler);
                        getActivity().onBackPressed();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(true);
                dialog = builder.create();
                dialog.show();
                break;
            }
            case R.id.chat_menu_clear_all_chat:
                // For a deleted peer the whole history is removed by user id and the chat is left.
                // Otherwise every message is cleared and the chat stays open.
                if (peerDeleted) {
                    confirmDeleteSelected(R.string.dialog_error_delete_selected_history, new String[]{peerProfile.getUserId()});
                    break;
                }
                confirmDeleteAll(R.string.dialog_error_delete_all_msg);
                break;
            case R.id.chat_menu_block_user: {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
                String title = getString(R.string.block_person_message_title);
                String message = getString(R.string.block_person_message_warning, profileInfo.getDisplayName());
                builder.setTitle(title).setMessage(message).setCancelable(true).setPositiveButton(R.string.block_person_button_block, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((BaseGoogleActivity) getActivity()).showProgressDialog();
                        XmppServiceHandler.getInstance().sendSetBlockState(peerProfile.getUserId(), true, 0, peerProfile, null, uiHandler);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(true);
                dialog = builder.create();
                dialog.show();
                break;
            }
            case R.id.chat_menu_block_n_report_user: {
                Intent intent = new Intent(getContext(), SettingsActivity.class);
                intent.putExtra("launch_fragment_key", BlockUserFragment.class.getName());
                intent.putExtra("USER_ID", peerProfile.getUserId());
                intent.putExtra("USER_NAME", profileInfo.getDisplayName());
                intent.putExtra("intent_data_user_gender", ProfileUtils.genderFlags(peerProfile.getGender()));
                intent.putExtra("intent_data_user_profile_bundle", peerProfile);
                // Started for result with code 2, which onActivityResult turns into the deferred
                // blocked dialog.
                startActivityForResult(intent, 2);
                break;
            }
            case R.id.chat_menu_move_chat: {
                // The preference key and message depend on whether the type is 2, and the title on
                // whether it is 1. This fragment is passed as both callbacks, so the answer
                // arrives in onPositive or onNegative.
                String prefKey = chatListType == 2 ? "MOVE_TO_NEARBY_DIALOG_PREF" : "MOVE_TO_NOISE_DIALOG_PREF";
                int messageId = chatListType == 2 ? R.string.move_to_nearby_message : R.string.move_to_noise_message;
                int titleId = chatListType == 1 ? R.string.move_conversation_to_noise : R.string.move_conversation_to_nearby;
                dialog = DialogHelper.getInstance().showDontAskAgainDialog(getContext(), prefKey, messageId, titleId, this, this, true);
                break;
            }
            // After requesting the vcard, the item still falls through to the superclass handler,
            // whose result is returned.
            case R.id.retrieve_info:
                XmppServiceHandler.getInstance().sendGetPeerVCard(peerProfile.getUserId(), uiHandler);
                // falls through to the default handling
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void showFriendRequestDialog() {
        // When the flags' low two bits are 2 the request is accepted at once with no dialog.
        // Otherwise a dialog lists what will be shared before the request is sent.
        if ((peerProfile.getFlags() & 3) != 2) {
            String peerName = hostCallbacks.getUserHeader().getDisplayName();
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
            builder.setTitle(R.string.send_friend_req);
            boolean shareLastName = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("pref_key_show_last_name", false);
            boolean shareOrganization = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("pref_key_show_organization", false);
            String baseMessage = getString(R.string.friend_request_extra_share_message, peerName)
                    + System.getProperty("line.separator") + System.getProperty("line.separator")
                    + getString(R.string.age) + System.getProperty("line.separator");
            String message;
            // With both share preferences on, the base text is followed by the second-name line
            // and then the workplace line. With one on, only that line is added. With neither, a
            // separate age-only message replaces the base text.
            if (shareLastName && shareOrganization) {
                String withName = baseMessage + getString(R.string.share_second_name);
                message = withName + System.getProperty("line.separator") + getString(R.string.share_workplace);
            } else {
                message = shareLastName ? baseMessage + getString(R.string.share_second_name)
                        : shareOrganization ? baseMessage + getString(R.string.share_workplace)
                        : getString(R.string.friend_request_age_share_message, peerName);
            }
            builder.setMessage(message);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    XmppServiceHandler.getInstance().requestFriendship(peerProfile.getUserId(), true, uiHandler);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            dialog.show();
        } else {
            XmppServiceHandler.getInstance().requestFriendship(peerProfile.getUserId(), true, uiHandler);
        }
    }

    /**
     * Callbacks for the selection toolbar. Creating it hides the toolbar profile view and options
     * menu; destroying it resets edit state, clears the selection and restores both.
     */
    final class ChatActionModeCallback implements android.support.v7.view.ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // While action mode is active, the toolbar profile view and the fragment's options
            // menu are hidden. onDestroyActionMode below restores both.
            getActivity().findViewById(R.id.toolbar_profile_view).setVisibility(View.INVISIBLE);
            setHasOptionsMenu(false);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // The menu is rebuilt on every invalidate. One selection shows edit only for an
            // outgoing message; several selections hide edit and reset edit state with the draft
            // cleared; zero ends the mode.
            menu.clear();
            int selections = chatAdapter.getSelectionCount();
            String title = String.valueOf(selections);
            getActivity().getMenuInflater().inflate(R.menu.chat_action_mode_menu, menu);
            MenuItem edititem = menu.findItem(R.id.action_mode_edit);
            MenuItem copyItem = menu.findItem(R.id.action_mode_copy);
            edititem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            copyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            switch (selections) {
                case 0: //unselected
                    mode.finish();
                    break;
                case 1: //one item is selected
                    edititem.setVisible(!chatAdapter.isIncomingAt(chatAdapter.getSelectedPositions()[0]));
                    copyItem.setVisible(true);
                    break;
                default:
                    edititem.setVisible(false);
                    copyItem.setVisible(true);
                    resetEditState(true);
                    break;
            }

            mode.setTitle(title);
            MenuTinter.tintMenu(menu, android.support.v4.content.ContextCompat.getColor(getContext(), R.color.ToolbarMenuColor));

            return true;
        }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem menuItem) {
            // Nothing runs without a selection or while another action is pending. Copy ends the
            // mode, and onDestroyActionMode then clears actionBusy. Delete clears it when its
            // dialog is dismissed or cancelled. Edit keeps it set until the mode ends or the edit
            // is refused.
            Integer[] selectedPositions = chatAdapter.getSelectedPositions();
            if (selectedPositions == null || selectedPositions.length < 1)
                return true;
            if (actionBusy)
                return true;
            actionBusy = true;

            switch (menuItem.getItemId()) {
                case R.id.action_mode_delete:
                    String[] selectedMsgs = chatAdapter.getSelectedIds();
                    int msgId = (selectedMsgs.length == 1) ? R.string.dialog_error_delete_single_msg : R.string.dialog_error_delete_multiple_msg;
                    confirmDeleteAndExitMode(msgId, selectedMsgs);
                    break;
                case R.id.action_mode_copy:
                    String text = null;
                    for (Integer selection : selectedPositions) {
                        // Texts are joined with the line separator in the order the adapter
                        // returns the positions.
                        text = text == null ? chatAdapter.getMessageText(selection) : (text + System.getProperty("line.separator") + chatAdapter.getMessageText(selection));

                    }
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("ChatCopy", text);
                    clipboard.setPrimaryClip(clip);
                    mode.finish();
                    break;
                case R.id.action_mode_edit:
                    if (editBlocked) {
                        Toast.makeText(getContext(), R.string.toast_edit_disabled, Toast.LENGTH_LONG).show();
                        actionBusy = false;
                    } else {
                        // Entering edit mode strips every item from the toolbar and loads the
                        // first selected message into the typing box. The next send edits that
                        // message through sendMessage.
                        mode.setTitle(R.string.action_edit);
                        mode.getMenu().removeItem(R.id.action_mode_delete);
                        mode.getMenu().removeItem(R.id.action_mode_edit);
                        mode.getMenu().removeItem(R.id.action_mode_copy);
                        String data = chatAdapter.getMessageText(selectedPositions[0]);
                        typingBox.setTypedText(data);
                        typingBox.showKeyboard();
                        isEditing = true;
                    }
                    break;
                default:
                    return false;

            }
            return false;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            boolean wasEditing = isEditing;
            actionMode = null;
            resetEditState(true);
            if (wasEditing) {
                typingBox.hideKeyboard();
                typingBox.clearTypedText();
            }
            if (chatAdapter.getSelectionCount() > 0)
                chatAdapter.clearSelection(false);
            if (getActivity() != null)
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            View profileView = getActivity().findViewById(R.id.toolbar_profile_view);
                            if (profileView != null && hostCallbacks.getPageIndex() == 0)
                                profileView.setVisibility(View.VISIBLE);
                        }
                    }
                }, 300);
            ChatFragment.this.setHasOptionsMenu(true);
        }
    }

    private void confirmDeleteSelected(int messageFormatId, final String[] msgs) {    //Delete confirmation dialog, leaves the chat after deletion.
        // A new dialog is built only when none is showing. Its yes button sends a batch update for
        // the given ids and then leaves the chat.
        if (dialog == null || !dialog.isShowing()) {
            android.support.v7.app.AlertDialog.Builder diabldBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
            diabldBuilder.setMessage(messageFormatId);
            diabldBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    XmppServiceHandler.getInstance().requestBatchUpdate(msgs, 0, false, uiHandler);
                    getActivity().onBackPressed();
                }
            });
            diabldBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            diabldBuilder.setCancelable(false);
            dialog = diabldBuilder.create();
            dialog.show();
        }
    }

    /**
     * This dialog is not stored in the dialog field, so onDestroy does not dismiss it.
     */
    private void confirmDeleteAll(int messageFormatId) {   //Delete Chat confirmation dialog.

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setMessage(messageFormatId);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                XmppServiceHandler.getInstance().requestDeleteMessage(peerProfile.getUserId(), uiHandler);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Yes sends the delete, resets every selection state and ends action mode. The dismiss and
     * cancel listeners clear actionBusy whichever answer is chosen.
     */
    private void confirmDeleteAndExitMode(int messageFormatId, final String[] msgs) {   //Delete verfication dialogue that exits the action mode popup after deletion so that no further actions can be perfomed
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
        builder.setMessage(messageFormatId);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                XmppServiceHandler.getInstance().requestChatDelete(peerProfile.getUserId(), msgs, uiHandler);
                chatAdapter.clearSelection(true); //any number of messages may be deleted, so reset all states and hide toolbar.
                actionMode.finish();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                actionBusy = false;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                actionBusy = false;
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResume() {
        // Typing preferences are read on every resume so changes made in settings apply when the
        // user comes back.
        typingStatusEnabled = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_key_typing_status_send_typing", true);
        sendTextEnabled = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_key_typing_status_send_text", false);
        if (!skipNextResume) {
            // Unregistering first means registering again cannot add the receiver twice.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
            IntentFilter filter = new IntentFilter(ServiceActions.ACTION_NOTIFY_DB_MODIFIED);
            filter.addAction("FACEBOOK_LOGIN_FAILED");
            filter.addAction(ServiceActions.ACTION_START_STOP_DND);
            filter.addAction(ServiceActions.ACTION_NOTIFY_TYPING_STATUS_MODIFIED);
            filter.addAction(ServiceActions.NOTIFY_SOCIAL_DISCOVERY_NOTIFICATION);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(eventReceiver, filter);
            fetchChatUpdates(true);
        }
        skipNextResume = false;
        if (showBlockedDialog)
            showBlockedDialog();

        if (hostCallbacks.getState().isAdsEnabled()) {
            adSeparator.setVisibility(View.VISIBLE);
            chatAdView.setVisibility(View.VISIBLE);
        } else {
            // With ads off, the ad view's height is taken off the list's top padding and the ad is
            // hidden. This reverses the padding the ad listener adds after a load.
            int top = messageList.getPaddingTop();
            int left = messageList.getPaddingLeft();
            int right = messageList.getPaddingRight();
            int bottom = messageList.getPaddingBottom();
            messageList.setPadding(left, top - chatAdView.getHeight(), right, bottom);
            adSeparator.setVisibility(View.GONE);
            chatAdView.setVisibility(View.GONE);
        }

        if (getView() != null && isAdded() && !isDetached()) {
            getView().post(new Runnable() {
                @Override
                public void run() {
                    logAdReward();
                }
            });
        }

        super.onResume();
    }


    /**
     * Only logs the reward item the host holds; nothing is granted here.
     */
    private void logAdReward() {
        RewardItem it = hostCallbacks.getReward();
        if (it != null) {
            Logger.logVerbose("ChatFragment  user has finished watching ad :: reward him with " + it.getType() + " amount = " + it.getAmount());

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        hostCallbacks.addSnackbarListener(this);
    }

    @Override
    public void onDetach() {
        // Clears the toolbar profile, listener and drag offset this fragment set, but only while
        // an activity is still attached.
        if (getActivity() != null) {
            hostCallbacks.updateToolbarProfile(null, null);
            hostCallbacks.removeSnackbarListener(this);
            hostCallbacks.setDragOffset(0.0f);
        }
        super.onDetach();

    }

    /**
     * Requests the chat state of the current peer.
     *
     * @param fromServer request flag passed on for chats that are not the server chat.
     */

    private void fetchChatUpdates(boolean fromServer) {
        // If the service is not initialized, it is started and the fetch is dropped. onAction
        // fetches again once the service reports it is running. The peer is marked as the active
        // chat before the request goes out.
        if (getActivity() == null)
            return;
        if (!GooglePlayServiceIntegration.isInitialized()) {
            hostCallbacks.startBackgroundService();
            return;
        }
        // The dialog flag is passed only for non-server chats fetched with fromServer.
        boolean showDialog = (!isServerChat && fromServer);
        XmppServiceHandler.getInstance().setActiveChat(peerProfile.getUserId());
        XmppServiceHandler.getInstance().requestMessageAction(peerProfile.getUserId(), uiHandler, 414, showDialog, false);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        chatAdapter.setActionListener((ChatActionListener) null);
        messageList.setAdapter(null);
        typingBox.destroyEmojiPopup();
    }

    @Override
    public void onDestroy() {
        // Passing a null state with code -1 to the adapter before teardown, then ending action
        // mode and any showing dialog, and finally unregistering the receiver.
        if (chatAdapter != null)
            chatAdapter.applyUpdate((UserDatabase.ChatHistoryResult) null, -1);
        if (actionMode != null)
            actionMode.finish();
        actionMode = null;
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(eventReceiver);
        super.onDestroy();
    }


    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        Logger.logVerbose("ChatFragment  onSaveInstanceState For " + this);
        out.putBoolean("CHAT_ACTIVITY_IS_IN_EDIT_MODE", isEditing);
        out.putString("CHAT_ACTIVITY_EDIT_TEXT", typingBox.getTypedText());
        out.putParcelable("PROFILE", peerProfile);
        out.putBoolean("IS_CURRENTLY_VISIBLE", isVisibleToUser);
        // Selected positions are stored as an int array plus a count. onCreateView reads the array
        // back into savedSelection.
        Integer[] selectedPostions = chatAdapter.getSelectedPositions();
        if (selectedPostions != null) {
            out.putInt("CHAT_ACTIVITY_SELECTED_ITEMS", selectedPostions.length);
            int[] array = new int[selectedPostions.length];
            for (int n = 0; n < selectedPostions.length; n++)
                array[n] = selectedPostions[n];
            out.putIntArray("CHAT_ACTIVITY_SELECTED_POSISTIONS", array);
        }
    }

    /**
     * The keyboard and draft are only touched while action mode is active. A caller that clears
     * actionMode first resets just the flags.
     */
    private void resetEditState(boolean clear) {
        isEditing = false;
        actionBusy = false;
        if (actionMode != null) {
            typingBox.hideKeyboard();
            if (clear)
                typingBox.clearTypedText();
        }
    }

    @Override
    public void onPause() {
        if (XmppServiceHandler.getInstance() != null)
            XmppServiceHandler.getInstance().setActiveChat(null);
        uiHandler.removeCallbacks(typingStopRunnable);
        uiHandler.removeCallbacks(typingResetRunnable);
        typingResetRunnable = null;
        typingStopRunnable = null;
        AppHelper.getInstance(getContext()).savePreference(peerProfile.getUserId(), typingBox.getTypedText());
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(eventReceiver);
        if (expiryTimer != null)
            expiryTimer.cancel();
        super.onPause();

    }

    public void hideSoftKeyboard() {
        typingBox.hideKeyboard();
    }

    private void updateExpiryText(long duration) {
        // Under one hour the banner uses the last-hour colour. Otherwise the colour and text
        // depend on whether a friend request is possible. For example, 5,400,000 ms shows 1 h 30
        // min 0 s.
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(hours);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);
        if (hours < 1)
            expiryInfo.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.chat_expiry_last_hour_color));
        else
            expiryInfo.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), friendRequestPossible ? R.color.POS : R.color.PM03_L));
        expiryInfo.setText(getString(friendRequestPossible ? R.string.friend_request_enabled_timer : R.string.chat_expiry_message, hours, minutes, seconds));
    }

    private void startExpiryCountdown() {
        if (expiryTimer != null)
            expiryTimer.cancel();
        // A last sync time of 0 means no countdown: the banner slides out and hides.
        if (peerProfile.getLastSyncTime() == 0) {
            slideViewOut(expiryInfo, 0);
            expiryInfo.setVisibility(View.GONE);
            return;
        } else
            expiryInfo.setVisibility(View.VISIBLE);
        slideViewIn(expiryInfo, 0);
        long serverTime = (XmppServiceHandler.getInstance() != null ? XmppServiceHandler.getInstance().getServerTimeOffset() : 0);
        long elapsedTime = System.currentTimeMillis() - serverTime - peerProfile.getLastSyncTime();


        // Remaining time of the 24-hour window since the last sync, corrected by the server
        // offset, or by 0 when the service handler is missing. The timer ticks every second and
        // stops updating once the activity is gone.
        long remaining = 86400000L - elapsedTime;
        updateExpiryText(remaining);
        expiryTimer = new CountDownTimer(remaining, 1 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (getActivity() != null)
                    updateExpiryText(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                if (getActivity() != null)
                    updateExpiryText(0);
            }
        }.start();
    }

    public void slideViewIn(View v, long startDelay) {
        // Any running animation is cancelled first, then the view moves back to its resting
        // position over 150 ms.
        ViewPropertyAnimator a = v.animate();
        a.cancel();
        a.translationY(0);
        a.setDuration(150);
        a.setStartDelay(startDelay).start();
    }

    public void slideViewOut(View v, long startDelay) {
        // Moves the view up by its own height over 150 ms, after cancelling any running animation.
        // A view not yet laid out has height 0 and does not move.
        ViewPropertyAnimator a = v.animate();
        a.cancel();
        a.translationY(-v.getHeight());
        a.setDuration(150);
        a.setStartDelay(startDelay).start();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only for a peer that is missing or not fully enabled: a downward fling (positive
        // velocity) shows the expiry banner and an upward one hides it.
        uiHandler.removeCallbacks(hideBannerRunnable);
        if (peerProfile == null || !peerProfile.isFullyEnabled())
            setExpiryBannerVisible(velocityY > 0);
        return false;
    }

    private void setExpiryBannerVisible(boolean visible) {
        // Showing restarts the countdown. Hiding stops the timer and hides the banner at once
        // while the slide-out animation runs.
        if (visible) {
            startExpiryCountdown();
            if (hideBannerRunnable == null)
                hideBannerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setExpiryBannerVisible(false);
                    }
                };
        } else {
            if (expiryTimer != null)
                expiryTimer.cancel();
            slideViewOut(expiryInfo, 0);
            expiryInfo.setVisibility(View.GONE);
        }
    }


    public boolean handleBackPressed() {
        return false; //not handled
    }

    private void showTypingStatus(String status) {
        ((TextView) disableInfoContainer.findViewById(android.R.id.text2)).setText(status);
        if (isServerChat || disableInfoContainer.getVisibility() == View.VISIBLE)
            return;
        Animation existing = disableInfoContainer.getAnimation();
        if (existing != null)
            existing.cancel();
        Animation slideUp = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                disableInfoContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        disableInfoContainer.startAnimation(slideUp);

    }

    private void hideTypingStatus() {
        // The view becomes GONE only when the slide-down ends, so while that animation runs a
        // second hide starts it over.
        if (disableInfoContainer.getVisibility() == View.GONE)
            return;
        Animation existing = disableInfoContainer.getAnimation();
        if (existing != null)
            existing.cancel();
        Animation slodeDown = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        slodeDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                disableInfoContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        disableInfoContainer.startAnimation(slodeDown);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        Logger.logInfo("ChatFragment  onCreateView for Chat View :: " + this + " from saved instance state = " + savedState);

        View result = inflater.inflate(R.layout.chatfragment, container, false);

        if (savedState != null) {
            savedSelection = savedState.getIntArray("CHAT_ACTIVITY_SELECTED_POSISTIONS");
            peerProfile = savedState.getParcelable("PROFILE");
            isVisibleToUser = savedState.getBoolean("IS_CURRENTLY_VISIBLE", true);
        }

        // The chat background is loaded through Glide and drawn with alpha 35 out of 255.
        Glide.with(ChatFragment.this)
                .load(Integer.valueOf(R.drawable.chat_bg))
                .listener(new com.bumptech.glide.request.RequestListener<Integer, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e, Integer model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, Integer model, com.bumptech.glide.request.target.Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        resource.setAlpha(35);
                        return false;
                    }
                })
                .into((ImageView) result.findViewById(R.id.chat_container));
        setHasOptionsMenu(true);
        emptyChatView = result.findViewById(R.id.empty_chat_view);
        // Marks the coming onResume to skip re-registering and refetching, because onCreate
        // registered the receiver and setupRecyclerView below fetches.
        skipNextResume = true;
        typingBox = (ChatTypingBoxUI) result.findViewById(R.id.chat_typing_ui);
        disableInfoContainer = result.findViewById(R.id.disableinfoContainer);
        typingBox.setGlide(requestManager);
        typingBox.setCardBackgroundColor(Color.WHITE);
        typingBox.setCardElevation(getResources().getDimensionPixelSize(R.dimen.value_4));
        typingBox.setRadius(getResources().getDimensionPixelSize(R.dimen.value_5));
        typingBox.setContentViewBackground(R.drawable.card_edge_drawable_none);
        typingBox.setUseCompatPadding(true);
        int padding = getResources().getDimensionPixelSize(R.dimen.value_2);
        typingBox.setContentPadding(padding, padding, padding, padding);
        typingBox.setEmptyTextIcon(R.drawable.send);
        typingBox.setToogleIconOnEmptyText(true);
        // Must be assigned before setupRecyclerView, which attaches it to the list. Any touch on
        // the list or edit text hides the keyboard and dismisses the host's overlay, then lets the
        // touch continue.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideSoftKeyboard();
                hostCallbacks.dismiss();
                return false;
            }
        };
        setupRecyclerView(result);
        hostCallbacks.addSnackbarListener(this);
        // Posted so the typing box has been laid out and its height is known when the drag offset
        // is set.
        typingBox.post(new Runnable() {
            @Override
            public void run() {
                hostCallbacks.setDragOffset(typingBox.getHeight());
            }
        });

        result.post(new Runnable() {
            @Override
            public void run() {
                if (hostCallbacks.getSnackbarView() != null)
                    onSnackbarShown(hostCallbacks.getSnackbarView());
            }
        });
        // The chat-screen analytics runs only on a fresh creation, not after recreation from saved
        // state.
        if (savedState == null)
            onInitialized();

        chatAdView = (NativeExpressAdView) result.findViewById(R.id.chat_view_ad);
        adSeparator = result.findViewById(R.id.separator);


        if (hostCallbacks.getState().isAdsEnabled()) {
            // When the ad first loads it is shown and its height is added to the list's top
            // padding after layout. The listener is then removed so the padding is added only
            // once.
            chatAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    adSeparator.setVisibility(View.VISIBLE);
                    chatAdView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                    chatAdView.setAdListener(null);
                    chatAdView.post(new Runnable() {
                        @Override
                        public void run() {
                            int top = messageList.getPaddingTop();
                            int left = messageList.getPaddingLeft();
                            int right = messageList.getPaddingRight();
                            int bottom = messageList.getPaddingBottom();
                            messageList.setPadding(left, top + chatAdView.getHeight(), right, bottom);
                        }
                    });
                }
            });


            chatAdView.loadAd(hostCallbacks.buildAdRequest(true));
        } else {
            Logger.logInfo(" ads are disabled.");
        }

        return result;
    }


    private void readLaunchArguments(Bundle arg) {
        // Requires the profile parcelable and a launch source. The chat list type defaults to -1
        // and the deleted flag to false, and the header is refreshed straight away.
        peerProfile = arg.getParcelable("intent_data_user_profile_bundle");
        Logger.assertTrue(peerProfile != null, "FIXME :: Chat view launched without peer profile");
        isServerChat = peerProfile.getUserId().equals(getString(R.string.gcm_defaultSenderId));
        peerDeleted = arg.getBoolean("intent_data_user_deleted", false);
        launchSource = arg.getInt("INTENT_DATA_CHAT_LAUNCH_FROM", -1);
        chatListType = arg.getInt("INTENT_DATA_CHAT_START_VIEW", -1);
        Logger.assertTrue(launchSource != -1, "FIXME :: Chat view launched without specifying launching view type");
        refreshPeerState();
    }


    public void setupChatView(Bundle savedSate) {

        // Builds the typing box for non-server chats: it restores the saved draft or an empty
        // text, sets the name and DND state, and wires the typing, keyboard, touch and send
        // listeners. Every chat then gets the delete handler and a non-server fetch.
        readLaunchArguments(savedSate);
        ProfileHeaderController profileInfo = hostCallbacks.getUserHeader();
        if (isServerChat) {
            typingBox.setVisibility(View.GONE);
        } else {
            typingBox.setVisibility(View.VISIBLE);
            String pref = AppHelper.getInstance(getContext()).getPreference(peerProfile.getUserId());
            typingBox.setupEditAndSend(null);
            if (pref != null)
                typingBox.setTypedText(pref);
            else
                typingBox.setTypedText("");
            typingBox.setPeerName(profileInfo.getDisplayName());
            typingBox.setDndMode(UserPrefs.getBooleanPreference(getContext(), "PREFERNECE_DND_MODE", false), false);
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Whitespace-only text sends no typing status. The first keystroke of a burst
                    // sends "typing" at once, later ones only if three seconds have passed, and
                    // "stopped" goes three seconds after the last keystroke. Keys at 0 s, 1 s and
                    // 4 s send "typing" at 0 s and 4 s and "stopped" at 7 s.
                    if (s.toString().trim().isEmpty())
                        return;
                    if (!typingStatusEnabled)
                        return;
                    if (typingStopRunnable == null) {
                        typingStopRunnable = new Runnable() {
                            @Override
                            public void run() {

                                XmppServiceHandler.getInstance().sendTypingStatus(peerProfile.getUserId(), false, sendTextEnabled ? typingBox.getTypedText() : "");
                                uiHandler.removeCallbacks(typingStopRunnable);
                                typingStopRunnable = null;
                            }
                        };
                        lastTypingSent = System.currentTimeMillis();
                        //send typing event via XMPP.
                        XmppServiceHandler.getInstance().sendTypingStatus(peerProfile.getUserId(), true, sendTextEnabled ? typingBox.getTypedText() : "");
                    } else {
                        long elapsedTime = System.currentTimeMillis() - lastTypingSent;
                        if (elapsedTime >= 3000) {
                            lastTypingSent = System.currentTimeMillis();
                            XmppServiceHandler.getInstance().sendTypingStatus(peerProfile.getUserId(), true, sendTextEnabled ? typingBox.getTypedText() : "");
                        }
                    }
                    uiHandler.removeCallbacks(typingStopRunnable);
                    uiHandler.postDelayed(typingStopRunnable, 3000);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            };

            github.ankushsachdeva.emojicon.EmojiconsPopup.OnSoftKeyboardOpenCloseListener keyListener = new github.ankushsachdeva.emojicon.EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
                @Override
                public void onKeyboardOpen(int height) {
                    final Activity activity = getActivity();
                    if (activity != null) {
                        View view = getView();
                        if (view != null)
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Moves both drag handles so their position is the parent's
                                    // vertical centre minus the chat handle's height. This runs
                                    // after layout via post.
                                    View chatHandle = activity.findViewById(R.id.chatListHandle);
                                    View mainHandle = activity.findViewById(R.id.sdDragHandle);
                                    View parent = (View) chatHandle.getParent();
                                    float parentY = parent.getY() + parent.getHeight() / 2;
                                    chatHandle.clearAnimation();
                                    mainHandle.clearAnimation();
                                    chatHandle.animate().y(parentY - chatHandle.getHeight()).start();
                                    mainHandle.animate().y(parentY - chatHandle.getHeight()).start();
                                }
                            });
                    }
                    // Opening the keyboard outside an edit ends any action mode.
                    if (!isEditing && actionMode != null) {
                        actionMode.finish();
                        actionMode = null;
                    }
                }

                @Override
                public void onKeyboardClose() {
                    hideSoftKeyboard();
                }
            };
            ChatTypingBoxUI.OnSendClickListener sendClickListener = new ChatTypingBoxUI.OnSendClickListener() {
                @Override
                public void onSendClick(boolean action) {
                    if (action) {
                        // Sends only trimmed, non-empty text, and only when the header allows chat
                        // with this peer; the box is then emptied and the keyboard hidden.
                        String messageText = typingBox.getTypedText().trim();
                        if (!messageText.isEmpty() && hostCallbacks.getHeader().isChatAllowed(peerProfile.getUserId(), true)) {
                            sendMessage(messageText);
                            typingBox.setTypedText(null);
                            hideSoftKeyboard();
                        }
                    }
                }
            };

            typingBox.addTextWatcher(watcher);
            typingBox.setSoftKeyboardOpenCloseListener(keyListener);
            typingBox.setEditTextTouchListener(touchListener);
            typingBox.setOnSendClickListener(sendClickListener);
            hideSoftKeyboard();
        }
        Logger.logInfo("ChatFragment  user id : " + peerProfile.getUserId() + " user deleted : " + peerDeleted);
        typingBox.setDeleteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDeleteSelected(R.string.dialog_error_delete_selected_history, new String[]{peerProfile.getUserId()});
            }
        });
        //fetching chat information for user Id.
        fetchChatUpdates(false);
        hostCallbacks.onLoadingChanged(false);

    }


    @Override
    public void onInitialized() {
        Logger.assertTrue(launchSource != -1, "FIXME :: Attempt to log screen info without valid view type");
        Analytics.logChatScreen(getContext(), launchSource);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Visible: marks the peer as the active chat, refreshes the header and ends the loading
        // state. Hidden: ends action mode and clears the active chat. The field is updated last so
        // refreshIfVisible sees the new value.
        super.setUserVisibleHint(isVisibleToUser);
        if (hostCallbacks != null) {
            if (isVisibleToUser) {
                if (XmppServiceHandler.getInstance() != null)
                    XmppServiceHandler.getInstance().setActiveChat(peerProfile.getUserId());
                refreshPeerState();
                hostCallbacks.onLoadingChanged(false);
            } else if (actionMode != null) {
                actionMode.finish();
                actionMode = null;
            }

            if (!isVisibleToUser)
                if (XmppServiceHandler.getInstance() != null)
                    XmppServiceHandler.getInstance().setActiveChat(null);
        }
        this.isVisibleToUser = isVisibleToUser;
    }

    @Override
    public void onSnackbarShown(View snackbar) {
        // Lifts the layout by the part of the snackbar that is on screen. A 120 px snackbar at
        // translation 0 gives -120; at translation 200, off screen, min(0, 80) gives 0.
        final float toTranslation = java.lang.Math.min(0, ViewCompat.getTranslationY(snackbar) - snackbar.getHeight());
        final View layout = getView().findViewById(R.id.chatfragmentlayout);
        layout.clearAnimation();
        // Pending posts on the layout's handler are removed first, so an older show or dismiss
        // animation cannot run after this one.
        layout.getHandler().removeCallbacksAndMessages(null);
        layout.post(new Runnable() {
            @Override
            public void run() {
                layout.animate().translationY(toTranslation).start();
            }
        });
    }

    @Override
    public void onSnackbarDismissed(View snackbar) {
        final View layout = getView().findViewById(R.id.chatfragmentlayout);
        layout.clearAnimation();
        layout.getHandler().removeCallbacksAndMessages(null);
        layout.post(new Runnable() {
            @Override
            public void run() {
                layout.animate().translationY(0).start();
            }
        });
    }

    public void refreshIfVisible() {
        if (getUserVisibleHint() && isVisibleToUser)
            refreshPeerState();
    }

    @Override
    public void onPositive(boolean checked) {
        String eventLabel = null;
        // The current tab position picks the direction: position 1 moves the chat to list type 2
        // and any other position to type 1. The request carries the old position. The toolbar is
        // recoloured and a "move_to_noise" or "move_to_nearby" event with the user's gender label
        // is logged.
        int moveType = ChatListFragment.toTabPosition(chatListType);
        String eventAction = null;
        ContactPrivacyManager.CachedProfile profileDetails = hostCallbacks.getCurrentProfile();
        if (moveType == 1) {
            eventLabel = String.format("move_to_noise_%1$s", Analytics.getGenderLabel(profileDetails.getGender()));
            chatListType = 2;
        } else {
            eventLabel = String.format("move_to_nearby_%1$s", Analytics.getGenderLabel(profileDetails.getGender()));

            chatListType = 1;
        }
        hostCallbacks.applyToolbarColor(android.support.v4.content.ContextCompat.getColor(getContext(), ChatListFragment.getTabUnreadColor(chatListType)), false);
        eventAction = "btn_move_chat";
        Analytics.logButtonHit(getContext(), eventLabel, eventAction, -1L);
        XmppServiceHandler.getInstance().requestBlockedUsers(new String[]{peerProfile.getUserId()}, moveType, uiHandler);

    }

    @Override
    public void onNegative(boolean checked) {

    }


    /**
     * Called when the interstitial ad is closed.
     */
    @Override //add listener
    public void onClosed() {
        // Fires when the interstitial shown for a newly enabled friend feature is closed, and
        // sends the friend-bonus request then.
        sendFriendRequest();
    }

}
