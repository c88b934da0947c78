/*
 * Shows one tab of conversations (view type 0 friends, 1 nearby, 2 noise, all backed by
 * ChatListAdapter) or, for view type 3, the blocked-user list backed by BlockedUsersAdapter.
 * refreshList asks XmppServiceHandler for data and passes handler, so replies come back as
 * Messages that swap a cursor into the adapter, update the tab badge and switch between the list
 * and its empty view. A local BroadcastReceiver turns service events into refreshes or per-peer
 * typing indicators, and its filter is rebuilt on resume and on pause. Taps, long presses and a
 * support ActionMode drive selection, then delete, clear or move requests whose replies arrive
 * through the same handler.
 */
package com.ui.components.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.talmetec.Analytics;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.ui.MenuTinter;
import com.ui.components.DialogHelper;
import com.ui.components.adapters.BlockedUsersAdapter;
import com.ui.components.adapters.ChatListAdapter;
import com.util.AppHelper;
import com.selralix.socialafire.R;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.log.Logger;
import com.welvelix.client.model.TransferItem;
import com.welvelix.client.service.GooglePlayServiceIntegration;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.client.service2.XmppServiceHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Behaviour depends on viewType, and so does the adapter's class: it is a ChatListAdapter unless
 * viewType is 3. Every cast of adapter below relies on the viewType check in front of it.
 */
public class ChatListFragment extends UiBaseFragment {
  /**
   * Set when an action-mode item is handled. It is cleared by a dialog dismiss or cancel, or by
   * onDestroyActionMode, so a second tap while a confirmation is open is ignored.
   */
  public boolean actionInProgress = false;
  RecyclerView recyclerView = null;
  private RecyclerView.Adapter adapter;
  /**
   * If this is non-null when the next 402 reply arrives, each listed peer is selected and an
   * action mode starts. It is then set to null so this happens only once.
   */
  private ArrayList<String> pendingUnreadIds = null;
  /**
   * onCreateView sets this because it posts its own refresh. The onResume that follows sees it,
   * skips a second request and resets it.
   */
  private boolean refreshOnResume = false;
  private boolean receiverRegistered = false;
  /**
   * Stays 1 (nearby) when neither saved state nor arguments supply a value.
   */
  private int viewType = 1;
  /**
   * Holds one pending clear task per peer id while that peer's indicator is shown. The posted
   * Runnable is this same instance, so removeCallbacks can find it.
   */
  private HashMap<String, Runnable> pendingTasks = new HashMap<String, Runnable>(10);
  private DismissCancelListener dialogDismissListener = new DismissCancelListener();
  /**
   * Non-null while selection mode is active. Tap and avatar handlers check it to decide between
   * opening something and toggling a selection.
   */
  private ActionMode actionMode = null;
  private boolean sendTypingStatus = true;
  private boolean sendTypingText = false;
  /**
   * Copies the arg2 flag from the last nearby-list reply and is cleared by the DND-stop broadcast
   * or the snackbar action; canSelect reads it.
   */
  private boolean dndEnabled = false;
  /**
   * Kept so that onDestroy can dismiss a move dialog that is still showing.
   */
  private AlertDialog moveDialog = null;
  /**
   * Runs service replies on the thread this fragment was created on. Returning false when the
   * activity is gone hands the message to Handler's default handleMessage, which does nothing.
   */
  private Handler handler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
      boolean isReAttachToUiThread = true;
      // results arriving after the fragment lost its activity are not handled
      if (ChatListFragment.this.getActivity() != null) {
        // The blocked-user list only reacts to 513, which carries the blocked cursor, and 511,
        // which triggers a fresh block-list request.
        if (viewType == 3) {
          switch (msg.what) {
            case 513: {
              Cursor blockedList = (Cursor) msg.obj;
              BlockedUsersAdapter friendsListAdapter = ((BlockedUsersAdapter) adapter);
              friendsListAdapter.swapCursor(blockedList);
            }
            break;
            case 511: {
              // The new request passes this same handler, so its result is dispatched back to the
              // 513 case.
              XmppServiceHandler service = XmppServiceHandler.getInstance();
              service.sendGetBlockList(handler);
            }
            break;
          }
          // update ui to reflect changes
          if (adapter.getItemCount() == 0) {
            if (getView() != null) {
              getView().findViewById(R.id.chat_list_recycler_view).setVisibility(View.GONE);
              getView().findViewById(R.id.empty_block_list).setVisibility(View.VISIBLE);
            }
          } else {
            if (getView() != null) {
              getView().findViewById(R.id.chat_list_recycler_view).setVisibility(View.VISIBLE);
              getView().findViewById(R.id.empty_block_list).setVisibility(View.GONE);
            }
          }
        } else {
          switch (msg.what) {

            case 402: {

              // arg1 holds the unread total for the tab badge. arg2 holds the DND flag, which is
              // read only on the nearby tab.
              Cursor chatList = (Cursor) msg.obj;
              int unreadCount = msg.arg1;

              ChatListAdapter chatListAdapter = (ChatListAdapter) adapter;
              chatListAdapter.swapCursor(chatList);
              updateTabBadge(unreadCount);

              // Selection by peer id gives no position to notify, so the whole list is redrawn
              // once after all the toggles.
              if (pendingUnreadIds != null) {
                for (String peerId : pendingUnreadIds) {
                  chatListAdapter.toggleSelection(peerId);
                }
                adapter.notifyDataSetChanged();

                pendingUnreadIds = null;
                actionMode = ((AppCompatActivity) getActivity())
                    .startSupportActionMode(new ActionModeCallback());
              }

              // On the nearby tab the reply also decides the DND snackbar: arg2 == 1 shows the
              // snackbar registered under id 4 in onCreateView, and anything else hides all
              // snackbars.
              if (viewType == 1) {
                dndEnabled = (msg.arg2 == 1);
                if (dndEnabled) {
                  hostCallbacks.requestSnackbar(4);
                } else {
                  hostCallbacks.hideSnackbars();
                }
              }
            }
            break;

            // Confirms a finished move. A move from nearby (viewType 1) shows the noise text, any
            // other tab shows the nearby text, and the list is then reloaded.
            case 428: {
              Toast.makeText(getContext(),
                  viewType == 1 ? R.string.toast_moved_to_noise
                      : R.string.toast_moved_to_nearby, Toast.LENGTH_LONG).show();
              refreshList();
            }
            break;
          }
          if (adapter.getItemCount() == 0) {
            if (getView() != null) {
              getView().findViewById(R.id.chat_list_recycler_view).setVisibility(View.GONE);
              getView().findViewById(R.id.empty_view_layout).setVisibility(View.VISIBLE);
            }
          } else {
            if (getView() != null) {
              getView().findViewById(R.id.chat_list_recycler_view).setVisibility(View.VISIBLE);
              getView().findViewById(R.id.empty_view_layout).setVisibility(View.GONE);
            }
          }
        }
      } else {
        // A false return here means nothing in the message is applied, including cursors.
        Logger.logInfo("ChatListFragment :::handleMessage() after fragment getActivity is NULL.");
        isReAttachToUiThread = false;
      }
      return isReAttachToUiThread;
    }
  });

  /**
   * The tab index travels in the arguments, so it survives when the system recreates the fragment;
   * onCreate reads it back.
   */
  public static ChatListFragment newInstance(int tabIndex) {
    ChatListFragment fragment = new ChatListFragment();
    Bundle args = new Bundle();
    args.putInt("VIEW_TYPE_PARAM", tabIndex);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Turns a view type into the page number sent with a move request: 1 gives 1, 2 gives 0,
   * anything else gives -1. onPositive treats page 1 as a move to noise and any other value as a
   * move to nearby.
   */
  public static int toTabPosition(int page) {
    int friendsTabIndex = -1;
    switch (page) {
      case 1: {
        friendsTabIndex = 1;
      }
      break;

      case 2: {
        friendsTabIndex = 0;
      }
      break;
    }
    return friendsTabIndex;
  }

  /**
   * Index 0 gets the friends colour, 1 the nearby colour, and every other value, including the
   * blocked list's 3, gets the noise colour.
   */
  public static int getTabUnreadColor(int pageIndex) {
    return pageIndex == 0 ? R.color.friend_tab_unread_color : (pageIndex == 1
        ? R.color.nearby_tab_unread_color : R.color.noise_tab_unread_color);
  }

  public static int getTabChatColor(int pageIndex) {
    return pageIndex == 0 ? R.color.friend_chat_color
        : (pageIndex == 1 ? R.color.nearby_chat_color : R.color.noise_chat_color);
  }

  /**
   * Debounces indicator updates per peer. The first event for a peer creates a task and shows its
   * status. While status 1 keeps arriving, each event pushes the clear back to 5000 ms after the
   * latest one. Any other status clears at once. Example: status 1 at t=0 and t=3 s clears at t=8
   * s, and a later event creates a new task.
   */
  private void scheduleUnreadClear(final String peerId, int status) {
    Runnable r = pendingTasks.get(peerId);
    if (r == null) {
      r = new Runnable() {
        @Override
        public void run() {

          // Skips the clear after the fragment is detached, so the adapter is not touched.
          if (!isDetached()) {
            clearUnread(peerId);
            handler.removeCallbacks(pendingTasks.remove(peerId));
          }
        }
      };

      // the typing state is shown only when the task is first created
      if (adapter != null) {
        ((ChatListAdapter) adapter).setTyping(peerId, status);
      }

      pendingTasks.put(peerId, r);
    }

    // If the first event for a peer has a status other than 1, it is shown by setTyping and then
    // replaced by status 4 straight away.
    if (handler != null) {
      if (status == 1) {
        handler.removeCallbacks(r);
        handler.postDelayed(r, 5000L);
      } else {
        clearUnread(peerId);
      }
    }
  }

  /**
   * Writes status 4 for the peer and drops its pending task, so the next event for that peer
   * starts a new cycle in scheduleUnreadClear.
   */
  private void clearUnread(final String peerId) {
    if (adapter != null) {
      ((ChatListAdapter) adapter).setTyping(peerId, 4);
    }

    if (handler != null) {
      handler.removeCallbacks(pendingTasks.remove(peerId));
    }
  }

  /**
   * Shows pendingCount on the tab at index viewType, or hides the badge when the count is zero or
   * negative. It also reports the count to the host for the friends and nearby tabs.
   */
  void updateTabBadge(int pendingCount) {
    if (!isAdded()) {
      // We are not yet added, action can be ignored
      return;
    }

    // isAdded() returned true above, so this assertion only logs the case where the activity is
    // still missing.
    Logger.assertTrue(getActivity() != null,
        " getActivity is null while updating tab. FIXME " + this);

    // The blocked list has no tab badge. Noise (viewType 2) updates its tab view but sends no
    // count to the host.
    if (viewType != 3) {
      if (viewType == 0) {
        hostCallbacks.setUnreadFriendsCount(pendingCount);
      } else if (viewType == 1) {
        hostCallbacks.setUnreadNearbyCount(pendingCount);
      }

      TabLayout tabs = ((TabLayout) getActivity().findViewById(R.id.sliding_tabs));
      TabLayout.Tab slidingTab = tabs.getTabAt(viewType);
      if (slidingTab != null) {
        if (pendingCount > 0) {
          ((TextView) slidingTab.getCustomView().findViewById(R.id.count)).setText(String.valueOf(pendingCount));
          slidingTab.getCustomView().findViewById(R.id.count).setVisibility(View.VISIBLE);
        } else {
          ((TextView) slidingTab.getCustomView().findViewById(R.id.count)).setText("");
          slidingTab.getCustomView().findViewById(R.id.count).setVisibility(View.GONE);
        }
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // viewType is saved so a recreated fragment restores it; onCreate prefers saved state over the
    // arguments.
    outState.putInt("VIEW_TYPE_PARAM", viewType);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Glide.with(fragment) ties image loading to this fragment's lifecycle. Both adapters receive
    // it.
    RequestManager applicationContainer = Glide.with(this);
    if (savedInstanceState != null) {
      viewType = savedInstanceState.getInt("VIEW_TYPE_PARAM", viewType);
    } else {
      Bundle args = getArguments();
      if (getArguments() != null) {
        viewType = args.getInt("VIEW_TYPE_PARAM");
      }
    }

    // If an adapter already exists, only its cursor is dropped and the adapter is reused; fresh
    // data comes from the refresh started in onCreateView.
    if (viewType != 3) {
      // create adapter only once, view will be handled by recycler view
      if (adapter != null) {
        ((ChatListAdapter) adapter).swapCursor((Cursor) null);
      } else {
        adapter = new ChatListAdapter(viewType, this, hostCallbacks.getState(), applicationContainer);
      }
    } else {
      if (adapter != null) {
        ((BlockedUsersAdapter) adapter).swapCursor((Cursor) null);
      } else {
        adapter = new BlockedUsersAdapter(this, applicationContainer);
      }
    }

    // Receiver for local broadcasts from the service. Its filter is set in registerReceiver, and
    // every branch does nothing once the activity is gone.
    receiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        int serviceCallback = intent.getIntExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT,
            -1);
        if (ChatListFragment.this.getActivity() != null) {
          if (intent.getAction().equals(ServiceActions.ACTION_NOTIFY_TYPING_STATUS_MODIFIED)) {

            String messageUUID = intent
                .getStringExtra(ServiceActions.EXTRA_NOTIFY_CHAT_MESSAGE_UUID);
            // While the DND preference is on, indicator updates are dropped. A missing status
            // extra defaults to 4, the same value clearUnread writes.
            boolean inDndMode = UserPrefs.getBooleanPreference(getContext(),
                "PREFERNECE_DND_MODE", Boolean.valueOf(false));

            if (intent.hasExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_TYPING_MODIFIED)
                && !inDndMode) {
              int status = intent.getIntExtra(
                  ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_TYPING_MODIFIED, 4);
              // Indicators are skipped when the user turned off
              // pref_key_typing_status_send_typing, which onResume reads, and on the blocked list,
              // whose adapter has no setTyping.
              if (sendTypingStatus && viewType != 3) {
                scheduleUnreadClear(messageUUID, status);
              }
            }
            return;
          } else if (intent.getAction().equals(ServiceActions.ACTION_NOTIFY_DB_MODIFIED)) {
            String messageUUID = intent
                .getStringExtra(ServiceActions.EXTRA_NOTIFY_CHAT_MESSAGE_UUID);

            // A missing event code becomes -1, fails this assertion and matches no case below, so
            // nothing is refreshed.
            Logger.assertTrue(serviceCallback >= 0, " Invalid event code FIXME action = "
                + intent.getAction() + " eventCode = " + serviceCallback);

            switch (serviceCallback) {

              // 403 and 425 clear the peer's indicator and then fall through on purpose into the
              // shared refresh.
              case 403:
              case 425: {
                if (viewType != 3) {
                  clearUnread(messageUUID);
                }
              }
              // falls through to refresh the list

              case 404:
              case 405:
              case 406:
              case 409:
              case 413:
              case 416:
              case 417:
              case 422:
              case 423:
              case 511: {
                refreshList();
                break;
              }

              // 509 drops the cached thumbnail for the peer from whichever adapter is in use, then
              // reloads the list.
              case 509: {
                if (viewType != 3) {
                  ((ChatListAdapter) adapter).removeThumbnail(messageUUID);
                } else {
                  ((BlockedUsersAdapter) adapter).evictThumbnail(messageUUID);
                }

                refreshList();
                break;
              }

              // 426 hides the snackbars only when the event is not from a noise peer, and always
              // reloads.
              case 426: {

                boolean isFromNoisePeer = intent.getBooleanExtra(
                    ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_IS_NOISE, false);

                if (!isFromNoisePeer) {
                  hostCallbacks.hideSnackbars();
                }

                refreshList();
                break;
              }

            }
          } else if (intent.getAction().equals(ServiceActions.ACTION_START_STOP_DND)) {
            // The DND-stop broadcast clears the local flag before the refresh, so canSelect
            // returns false even before the reply arrives.
            Logger.logVerbose("ChatListFragment ::: received dnd stop broadcast, refresh chat list");
            dndEnabled = false;
            refreshList();
          } else if (intent.getAction().equals(ServiceActions.ACTION_NOTIFY_ASYNC_CHAT_TYPE)) {
            Logger.logVerbose("ChatListFragment ::: Chat type changed. Refresh list.");
            refreshList();
          } else if (intent.getAction().equals(ServiceActions.NOTIFY_SOCIAL_DISCOVERY_NOTIFICATION)) {
            // Discovery notifications only cause a refresh for event code 511.
            int callback = intent.getIntExtra(ServiceActions.EXTRA_NOTIFY_ASYNC_MESSAGE_EVENT, -1);
            if (callback == 511) {
              Logger.logVerbose("ChatListFragment ::: User blocked / unblocked. Refresh list.");
              refreshList();
            }
          }
        }
      }

    };
  }

  /**
   * Converts viewType to the index the service expects for status and batch requests: 1 gives 0, 2
   * gives 1, and 0 or 3 give -1.
   */
  int getTabIndex() {
    int pageIndex = -1;
    switch (viewType) {
      case 1: {
        pageIndex = 0;
        break;
      }

      case 2: {
        pageIndex = 1;
        break;
      }
    }

    return pageIndex;
  }

  private BroadcastReceiver receiver = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.chat_list_fragment, container, false);

    // The adapter is attached later in this method, after the empty views and receiver are set up.
    recyclerView = (RecyclerView) v.findViewById(R.id.chat_list_recycler_view);
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(layoutManager);

    // Logs the screen view only when the blocked-list view is first created, not when it is
    // restored from saved state.
    if (savedInstanceState == null && viewType == 3) {
      Analytics.logScreenView(getContext(), getClass().getName());
    }

    Logger.logVerbose("ChatListFragment ::: create fragment ::: " + this + " for view : " + viewType);

    if (viewType != 3) {
      View layout = v.findViewById(R.id.empty_view_layout);
      TextView labelicon = (TextView) layout.findViewById(R.id.left_image_view_text);
      TextView labelchat = (TextView) layout.findViewById(R.id.right_image_view_text);
      TextView bottomText = (TextView) layout.findViewById(R.id.bottom_text);

      // The empty-state hint navigates: nearby switches the main pager to page 1, noise opens the
      // user's own profile, and friends switches the chat_views pager to page 1.
      bottomText.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (viewType == 1) {

            ((ViewPager) getActivity().findViewById(R.id.fragment_container)).setCurrentItem(1);

          } else if (viewType == 2) {
            hostCallbacks.openProfile(hostCallbacks.getCurrentProfile(), 0, true);
          } else {
            ((ViewPager) getActivity().findViewById(R.id.chat_views)).setCurrentItem(1);
          }
        }
      });

      labelicon.setTypeface(AppHelper.getInstance(getContext()).getTypeface());
      labelchat.setTypeface(AppHelper.getInstance(getContext()).getTypeface());

      // Each non-blocked view type picks its own three empty-state strings; the blocked list takes
      // the other branch.
      int tabIconResourceId = 0;
      int emptyStringResourceId = 0;
      int emptyBottomResourceId = 0;
      switch (viewType) {
        case 0: {

          emptyStringResourceId = R.string.empty_friend_right;
          tabIconResourceId = R.string.empty_friend_left;
          emptyBottomResourceId = R.string.empty_friend_bottom;

          break;
        }

        case 1: {

          emptyStringResourceId = R.string.empty_nearby_right;
          tabIconResourceId = R.string.empty_nearby_left;
          emptyBottomResourceId = R.string.empty_nearby_bottom;

          break;
        }
        case 2: {
          emptyStringResourceId = R.string.noise_empty_hint_text2;
          tabIconResourceId = R.string.noise_empty_hint_text1;
          emptyBottomResourceId = R.string.noise_empty_hint_text3;
          break;
        }
      }

      labelchat.setText(emptyStringResourceId);
      labelicon.setText(tabIconResourceId);
      bottomText.setText(emptyBottomResourceId);

    } else {
      // The blocked list only relabels the right-hand text of its own empty view.
      View layout = v.findViewById(R.id.empty_block_list).findViewById(R.id.right_image_view_text);
      ((TextView) layout).setTypeface(AppHelper.getInstance(getContext()).getTypeface());
      ((TextView) layout).setText(R.string.empty_block_list);
    }
    // A refresh is posted below, so the onResume that follows must not request another one.
    refreshOnResume = true;
    v.setBackgroundColor(AppHelper.getInstance(getContext()).getChatBackgroundColor());
    recyclerView.setAdapter(adapter);
    recyclerView.setNestedScrollingEnabled(false);
    recyclerView.setItemAnimator(null);
    // Registers only the first time a view is created. onResume re-registers anyway, because
    // registerReceiver unregisters before it registers.
    if (!receiverRegistered) {
      registerReceiver(true);
    }
    receiverRegistered = true;

    // the nearby list offers a snackbar to switch off do-not-disturb
    if (viewType == 1) {

      // An indefinite snackbar on the activity's main view. It is registered under id 4 and shown
      // or hidden by the handler's 402 case.
      Snackbar snackbar = Snackbar.make(getActivity()
          .findViewById(R.id.main), R.string.dnd_chatview_msg,
          Snackbar.LENGTH_INDEFINITE);

      snackbar.setAction(R.string.disable, new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // The flag is cleared locally at once. The DND duration of 0 is sent with a handler
          // whose callback ignores the reply.
          dndEnabled = false;
          XmppServiceHandler service = XmppServiceHandler.getInstance();
          service.sendSetDndDuration(0L, new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
              return false;
            }
          }));
        }
      });

      hostCallbacks.registerSnackbar(4, snackbar, true, this);

    }

    // Posting defers the first load until the view is attached to the window.
    v.post(new Runnable() {
      @Override
      public void run() {
        refreshList();
      }
    });

    return v;

  }

  /**
   * LocalBroadcastManager ignores an unregister for a receiver that is not registered, so
   * unregistering first lets this be called repeatedly without doubling deliveries. With intimate
   * false, as in onPause, DB-modified events are left out and only the typing, chat-type, DND and
   * discovery events still arrive.
   */
  private void registerReceiver(boolean intimate) {

    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    IntentFilter filter = new IntentFilter(ServiceActions.ACTION_NOTIFY_TYPING_STATUS_MODIFIED);

    if (intimate) {
      filter.addAction(ServiceActions.ACTION_NOTIFY_DB_MODIFIED);
    }

    filter.addAction(ServiceActions.ACTION_NOTIFY_ASYNC_CHAT_TYPE);
    filter.addAction(ServiceActions.ACTION_START_STOP_DND);
    filter.addAction(ServiceActions.NOTIFY_SOCIAL_DISCOVERY_NOTIFICATION);

    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
  }

  /**
   * Enters selection mode: the item at the position is toggled, and an action mode starts once
   * anything is selected. It is ignored on the blocked list and while an action mode is already
   * running.
   */
  @Override
  public void onItemAction(View v, int position, String peerId) {
    Logger.assertTrue(position != -1, " onLongClick with an invalid position");

    if (viewType == 3) {
      return;
    }
    if (actionMode != null) {
      return;
    } else {
      v.setHapticFeedbackEnabled(true);
      v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

      // The assertion above only logs, so this check keeps -1 away from the adapter.
      if (position != -1) {
        ((ChatListAdapter) adapter).toggleSelectionAt(position);
        adapter.notifyItemChanged(position);
      }

      if (((ChatListAdapter) adapter).getSelectedCount() > 0) {
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ActionModeCallback());
      }
    }
  }

  /**
   * Opens the peer's profile from the adapter's cached data, unless selection mode is active.
   */
  @Override
  public void onAvatarClick(View v, int position, String peerId) {
    if (actionMode != null) {
      return;
    } else {

      ContactPrivacyManager.CachedProfile peerProfile = ((ChatListAdapter) adapter).getPeerInfo(peerId, position);
      hostCallbacks.openProfile(peerProfile, 0, false);
    }
  }

  /**
   * Handles a tap. The blocked list sends an unblock with this handler. Otherwise the tap opens a
   * chat, or in selection mode toggles the item.
   */
  @Override
  public void onItemLongClick(View v, int position, String peerId) {

    if (viewType == 3) {
      XmppServiceHandler service = XmppServiceHandler.getInstance();
      service.sendSetBlockState(peerId, false, 0, null, null,
          handler);
    } else if (position == -1) {
      Logger.logError("ChatListFragment ::: onclick with invalid position. ");
      return;
    } else if (viewType == 2 && position == 0) {
      hostCallbacks.openProfile(hostCallbacks.getCurrentProfile(), 5, true);
    } else {
      if (actionMode == null) {
        ContactPrivacyManager.CachedProfile profile = null;
        // The server sender has no cached profile, so a minimal one is built from the server_user
        // string.
        if (peerId.equals(getString(
            R.string.gcm_defaultSenderId))) {
          profile = new ContactPrivacyManager.CachedProfile();
          profile.populate(peerId, getString(R.string.server_user), "", "", "", "", "",
              "male", "", "", "", getString(R.string.server_user), false,
              true, false, false, 0, 0, -1L, new Vector<TransferItem>());

        } else {
          profile = ((ChatListAdapter) adapter).getPeerInfo(peerId, position);
        }
        // Sends the chat-start data to the host with result code 7; the flagged state of the row
        // is passed as intent_data_user_deleted.
        Bundle marketData = new Bundle();

        marketData.putBoolean("intent_data_user_deleted",
            ((ChatListAdapter) adapter).isItemFlagged(position));
        marketData.putInt("INTENT_DATA_CHAT_START_VIEW",
            viewType);
        marketData.putInt("INTENT_DATA_CHAT_LAUNCH_FROM",
            viewType);
        marketData.putParcelable(
            "intent_data_user_profile_bundle", profile);
        hostCallbacks.onFragmentResult(getPageType(), 7,
            marketData);
      } else {
        v.setHapticFeedbackEnabled(true);
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        // toggleSelectionAt returns the remaining count. At 0 the mode ends; otherwise invalidate
        // re-runs onPrepareActionMode to update the title and menu.
        if (((ChatListAdapter) adapter).toggleSelectionAt(position) == 0) {
          actionMode.finish();
        } else {
          actionMode.invalidate();
        }

        adapter.notifyItemChanged(position);
      }
    }
  }

  /**
   * One shared instance is attached to both confirmation dialogs. Closing either one, by button,
   * back or outside touch, re-enables action items.
   */
  private class DismissCancelListener implements DialogInterface.OnCancelListener,
      DialogInterface.OnDismissListener {
    @Override
    public void onCancel(DialogInterface dialog) {
      actionInProgress = false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
      actionInProgress = false;
    }
  }

  /**
   * Drives the contextual toolbar over the current selection. It also receives the move dialog's
   * answer, keeping the chosen peers in selectedSenders between the click and that answer.
   */
  final class ActionModeCallback implements ActionMode.Callback, DialogHelper.ConfirmCallback {

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      // The unread menu and the title are hidden while the contextual bar is shown;
      // onDestroyActionMode restores both.
      hostCallbacks.setUnreadMenuVisibility(getPageType(), false);
      getActivity().findViewById(R.id.title_text).setVisibility(View.INVISIBLE);
      return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

      // The menu is rebuilt from scratch on every invalidate. A count of 0 ends the mode instead.
      int count = ((ChatListAdapter) adapter).getSelectedCount();
      menu.clear();

      switch (count) {
        case 0: {
          mode.finish();
          return true;
        }
        default: {
          mode.setTitle(String.valueOf(count));
          getActivity().getMenuInflater().inflate(R.menu.chat_action_mode_menu, menu);

          MenuItem delete = menu.findItem(R.id.action_mode_delete);
          if (delete != null) {
            delete.setVisible(true);
          }

          MenuItem deleteAll = menu.findItem(R.id.action_mode_clear);
          if (deleteAll != null) {
            deleteAll.setVisible(false);
          }

          MenuItem moveTo = menu.findItem(R.id.action_move_to_noise);
          if (moveTo != null) {

            moveTo.setIcon(
                viewType == 2 ?
                    R.drawable.to_nearby : R.drawable.to_noise);

            ArrayList<String> selectedPeers = ((ChatListAdapter) adapter).getSelectedPeers();
            boolean visibility = true;
            // The move item is hidden when the only selected peer is the server sender. Otherwise
            // it shows only on nearby (1) and noise (2), so friends never offers it.
            if (count == 1 && selectedPeers.get(0).equals(
                getString(R.string.gcm_defaultSenderId))) {
              visibility = false;
            } else {
              visibility = (viewType == 1
                  || viewType == 2);
            }

            moveTo.setVisible(visibility);
          }

          MenuTinter.tintMenu(menu, ContextCompat.getColor(getContext(), R.color.ToolbarMenuColor));
          return true;
        }
      }
    }

    /**
     * Peers chosen for a pending move. It is set in onActionItemClicked, survives the immediate
     * finish of the mode, and is cleared in onPositive or onNegative.
     */
    String[] selectedSenders;

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      // While a confirmation is pending, further clicks are consumed without doing anything.
      if (actionInProgress) {
        return true;
      }

      actionInProgress = true;
      switch (item.getItemId()) {

        case R.id.action_mode_delete: {

          // The selection is copied into an array for the confirmation dialog. One peer gets the
          // single-chat message, more get the plural one.
          ArrayList<String> selectedPeers = ((ChatListAdapter) adapter).getSelectedPeers();
          String[] senderPeers = new String[selectedPeers.size()];
          for (int i = 0; i < senderPeers.length; i++) {
            senderPeers[i] = selectedPeers.get(i);
          }

          int yesNoMessageId = senderPeers.length == 1 ? R.string.dialog_error_delete_selected_history
              : R.string.dialog_error_delete_multiple_history;

          showDeleteConfirm(yesNoMessageId, senderPeers);
        }
        break;
        case R.id.action_mode_clear: {
          ArrayList<String> selectedPeers = ((ChatListAdapter) adapter).getSelectedPeers();
          String[] senderPeers = new String[selectedPeers.size()];
          for (int i = 0; i < senderPeers.length; i++) {
            senderPeers[i] = selectedPeers.get(i);
          }

          int yesNoMessageId = senderPeers.length == 1 ? R.string.dialog_error_clear_single_chat
              : R.string.dialog_error_clear_multiple_chat;

          showClearConfirm(yesNoMessageId, senderPeers);
        }
        break;
        // Builds the move list without the server sender. Example: with peers [A, server, B] the
        // array has length 2 and ends up [A, B]. The target bound keeps a duplicate server entry
        // from writing past the end.
        case R.id.action_move_to_noise: {
          ArrayList<String> peers = ((ChatListAdapter) adapter).getSelectedPeers();
          if (peers.contains(getString(R.string.gcm_defaultSenderId))) {
            selectedSenders = new String[peers.size() - 1];
          } else {
            selectedSenders = new String[peers.size()];
          }
          // the server user is never moved
          int target = 0;
          for (int i = 0; i < peers.size(); i++) {
            String peerId = peers.get(i);
            if (!peerId.equals(getString(R.string.gcm_defaultSenderId))
                && target < selectedSenders.length) {
              selectedSenders[target++] = peerId;
            }
          }
          // The preference key lets the dialog remember a "don't ask again" choice separately for
          // each direction. The title is for noise only on nearby.
          String preference = viewType == 2 ?
              "MOVE_TO_NEARBY_DIALOG_PREF" : "MOVE_TO_NOISE_DIALOG_PREF";
          int message = viewType == 2 ?
              R.string.move_to_nearby_message : R.string.move_to_noise_message;
          int title = viewType == 1
              ? R.string.move_conversation_to_noise : R.string.move_conversation_to_nearby;

          moveDialog = DialogHelper.getInstance().showDontAskAgainDialog(getContext(), preference,
              message, title, this, this, true);
          // The mode ends right away, which clears the selection and actionInProgress. The peers
          // are already copied into selectedSenders.
          actionMode.finish();
        }
        break;

        default:
          return false;
      }
      return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // Clears the selection and restores the unread menu. The title comes back 300 ms later, and
      // only if the activity is still there by then.
      mode.invalidate();
      actionMode = null;
      hostCallbacks.setUnreadMenuVisibility(getPageType(), true);
      ((ChatListAdapter) adapter).clearSelection();
      if (getActivity() != null) {
        View toolBar = getActivity().findViewById(R.id.main_toolbar);
        if (toolBar != null) {
          toolBar.postDelayed(new Runnable() {
            @Override
            public void run() {
              if (getActivity() != null) {
                View title = getActivity().findViewById(R.id.title_text);
                if (title != null) {
                  title.setVisibility(View.VISIBLE);
                }
              }

            }
          }, 300L);
        }
      }

      actionInProgress = false;
    }

    @Override
    public void onNegative(boolean aborted) {
      selectedSenders = null;
      moveDialog = null;
    }

    /**
     * page 1 (from nearby) logs move_to_noise_ with the gender label, and any other value logs
     * move_to_nearby_. The request's reply comes to this handler, whose 428 case shows the toast
     * and reloads.
     */
    @Override
    public void onPositive(boolean aborted) {
      int page = toTabPosition(viewType);
      String trackingId = String.format(
          page == 1 ? "move_to_noise_%1$s" : "move_to_nearby_%1$s",
          Analytics.getGenderLabel(hostCallbacks.getCurrentProfile().getGender())
      );
      Analytics.logButtonHit(getContext(), trackingId, "btn_move_chat", -1L);
      XmppServiceHandler service = XmppServiceHandler.getInstance();
      service.requestBlockedUsers(selectedSenders, page, handler);
      selectedSenders = null;
      moveDialog = null;
    }

  }

  /**
   * On yes, a batch update for the peers is sent with the tab index and this handler, and
   * selection mode ends. The shared listener re-enables the action items when the dialog closes.
   */
  private void showDeleteConfirm(int stringId, String[] senderPeers) {
    final String[] peers = senderPeers;

    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
    alert.setMessage(stringId);
    alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {

        XmppServiceHandler service = XmppServiceHandler.getInstance();
        service.requestBatchUpdate(peers,
            getTabIndex(), true, handler);
        dialog.dismiss();

        actionMode.finish();
      }
    });
    alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    // Every way of closing the dialog goes through these listeners, so actionInProgress is always
    // reset.
    alert.setOnDismissListener((DialogInterface.OnDismissListener) dialogDismissListener);
    alert.setOnCancelListener((DialogInterface.OnCancelListener) dialogDismissListener);
    alert.create().show();
  }

  /**
   * Same flow as showDeleteConfirm, but yes sends requestBatchDelete for the peers.
   */
  private void showClearConfirm(int stringId, String[] senderPeers) {
    final String[] peers = senderPeers;

    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
    alert.setMessage(stringId);
    alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int whichButton) {

        XmppServiceHandler service = XmppServiceHandler.getInstance();
        service.requestBatchDelete(peers,
            getTabIndex(),
            true, handler);
        dialog.dismiss();

        actionMode.finish();
      }
    });
    alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    alert.setOnDismissListener((DialogInterface.OnDismissListener) dialogDismissListener);
    alert.setOnCancelListener((DialogInterface.OnCancelListener) dialogDismissListener);
    alert.create().show();
  }

  /**
   * Restores the full filter, including DB-modified events, and reloads the typing preferences. On
   * the blocked list it sets the action bar title instead.
   */
  @Override
  public void onResume() {
    registerReceiver(true);
    if (this.isAdded()) {

      if (viewType != 3) {
        sendTypingStatus = PreferenceManager.getDefaultSharedPreferences(getContext())
            .getBoolean("pref_key_typing_status_send_typing", true);
        sendTypingText = PreferenceManager.getDefaultSharedPreferences(getContext())
            .getBoolean("pref_key_typing_status_send_text", false);

      } else {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_preference_block);
      }

      // A refresh is sent here only when onCreateView has not just posted one, as when returning
      // to an existing view.
      if (!refreshOnResume) {
        refreshList();
      }
      refreshOnResume = false;
      super.onResume();
    }
  }

  /**
   * The adapter outlives the view. It is detached here and reattached by the next onCreateView.
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    recyclerView.setAdapter(null);
    recyclerView = null;
  }

  /**
   * Releases the cursor, ends any selection mode, unregisters the receiver and dismisses an open
   * move dialog before the fragment goes away.
   */
  @Override
  public void onDestroy() {
    if (viewType != 3) {
      ((ChatListAdapter) adapter).swapCursor((Cursor) null);
      if (actionMode != null) {
        actionMode.finish();
      }
      actionMode = null;
    } else {
      ((BlockedUsersAdapter) adapter).swapCursor((Cursor) null);
    }
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    receiverRegistered = false;

    if (moveDialog != null && moveDialog.isShowing()) {
      moveDialog.dismiss();
    }

    moveDialog = null;
    super.onDestroy();
  }

  /**
   * Keeps listening while paused, but without DB-modified events; onResume refreshes to catch up
   * on them.
   */
  @Override
  public void onPause() {
    super.onPause();
    registerReceiver(false);
  }

  /**
   * Does nothing until the service integration is initialized. Chat tabs ask for their status,
   * answered by case 402, and the blocked list asks for its block list, answered by case 513.
   */
  private void refreshList() {
    if (GooglePlayServiceIntegration.isInitialized()) {
      if (viewType != 3) {
        XmppServiceHandler service = XmppServiceHandler.getInstance();
        service.requestStatus(getTabIndex(), handler);
      } else {
        // request flagged or blocked people
        XmppServiceHandler service = XmppServiceHandler.getInstance();
        service.sendGetBlockList(handler);
      }
    }
  }

  /**
   * Called by the host; only the service-running action triggers a reload.
   */
  @Override
  public void onAction(String action, boolean refresh, int noiseFuzz, boolean forceReset) {
    if (action.equals(ServiceActions.ACTION_NOTIFY_SERVICE_RUNNING)) {
      refreshList();
    }
  }

  /**
   * View types 0, 1 and 3 map to 6, 5 and 15. Noise (2) and any other value give -1.
   */
  @Override
  int getPageType() {
    int activityStartMode = -1;
    switch (viewType) {
      case 0: {
        activityStartMode = 6;
      }
      break;

      case 1: {
        activityStartMode = 5;
      }
      break;

      case 3: {
        activityStartMode = 15;
      }
      break;
    }

    return activityStartMode;
  }

  /**
   * Only the nearby tab, while DND is enabled, accepts root view mode 4.
   */
  @Override
  public boolean canSelect(int rootViewMode) {
    boolean select = false;

    if (viewType == 1) {
      if (rootViewMode == 4 && dndEnabled) {
        select = true;
      }
    }

    return select;
  }

  /**
   * Becoming visible starts deep-link handling and applies this tab's toolbar colour. Becoming
   * hidden ends any selection mode, so it does not carry over to another tab.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    if (hostCallbacks != null) {
      if (isVisibleToUser) {
        hostCallbacks.startDeepLinkHandling();
        hostCallbacks.applyToolbarColor(
            ContextCompat.getColor(
                getContext(),
                getTabUnreadColor(viewType)),
            false);
      } else {
        if (actionMode != null) {
          actionMode.finish();
          actionMode = null;
        }
      }
    }
  }
}
