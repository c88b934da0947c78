/*
 * Shows a chat conversation in a RecyclerView from a database Cursor of messages, plus one extra
 * row at the end for the peer's typing indicator. applyUpdate swaps in a new cursor and uses an
 * action code to choose which RecyclerView notifications and scrolling to issue. getItemViewType
 * and onCreateViewHolder then pick incoming, outgoing, friend-request or typing holders, and
 * onBindViewHolder reads each row's columns through MessageCursor before handing them to the
 * holder. Edited, unread incoming messages get a colour-fade highlight, coordinated through two
 * maps keyed by message id: the running animators, and the root views currently showing those
 * messages, whose view tag holds that id. The listener and the attached RecyclerView are used
 * without null checks, so both must be in place before rows are bound or a non-empty update is
 * applied.
 */
package com.ui.components.adapters;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.v4.util.SparseArrayCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.ui.components.ChatActionListener;
import com.ui.components.fragments.ChatListFragment;
import com.util.AppHelper;
import com.util.FirebaseConfigHelper;
import com.util.MessageCursor;
import com.selralix.socialafire.R;
import com.welvelix.client.database.UserDatabase;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Adapter position p maps directly to cursor row p, while position getItemCount() - 1 is the
 * typing row, which has no cursor row.
 */
public class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * The adapter owns this cursor: applyUpdate closes it before taking the next one. While it is
     * null the adapter reports only the typing row.
     */
    private Cursor cursor = null;
    /**
     * Fixed at construction; it decides in bindText whether message bodies are parsed as HTML or
     * shown as plain text.
     */
    private final boolean htmlEnabled;

    /**
     * Receives clicks, long clicks and "shown" notifications, and supplies the peer display name
     * for friend-request texts. It is dereferenced directly, so it must be set before any row is
     * bound or tapped.
     */
    private ChatActionListener actionListener = null;
    /**
     * selectedMessages contain selected messages.
     */
    private SparseArrayCompat<String> selectedMessages = new SparseArrayCompat<>();
    /**
     * highlightAnimators contains the running highlight animators, keyed by message id
     */
    private HashMap<String, ValueAnimator> highlightAnimators = new HashMap<>(10);
    /**
     * pendingViews contains the views of edited messages
     * The key is message id
     */
    private HashMap<String, View> pendingViews = new HashMap<>(10);


    /**
     * pendingPosition for recently selected message positions
     */
    private Integer[] pendingPositions = null;

    /**
     * Passed to ChatListFragment.getTabChatColor to colour incoming bubbles. It is read at bind
     * time, so a change only affects rows bound afterwards.
     */
    private int mode;

    /**
     * Glide request manager used for the animated "sending" status drawable and the typing
     * indicator.
     */
    private RequestManager imageLoader;
    /**
     * Consulted in setStatusIcon, where the advance-delivery setting turns a plain "sent" flag
     * into the "delivered" icon.
     */
    private FirebaseConfigHelper settings;
    /**
     * Captured in onAttachedToRecyclerView and used by applyUpdate for scrolling. The 411/414
     * branch casts its layout manager to LinearLayoutManager.
     */
    private RecyclerView recyclerView;

    /**
     * Only the value 1 shows the typing bubble. The initial 4 keeps it hidden until setTypingState
     * is called.
     */
    private int typingState = 4;


    /**
     * The inflater is built once from the given context and reused by onCreateViewHolder for every
     * row layout.
     */
    public ChatAdapter(Context context, RequestManager imageLoader, FirebaseConfigHelper settings, boolean enableHtml) {
        this.imageLoader = imageLoader;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        htmlEnabled = enableHtml;
        this.settings = settings;
    }

    public void setActionListener(ChatActionListener listener) {
        this.actionListener = listener;
    }

    // called when the adapter is attached to the recycler view
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Replaces the data and tells the RecyclerView what changed. A null result or an empty cursor
     * always leads to a full refresh with all highlight views forgotten. Otherwise the ad
     * positions are refreshed, and then the action code selects an insertion, a removal of parked
     * selections or a full refresh, each with its own scrolling. Action codes without a case get
     * only the ad notifications.
     */
    public void applyUpdate(UserDatabase.ChatHistoryResult chatHistoryResult, int action) {
        // The previous cursor is closed before the new one is read, so any cursor obtained from an
        // earlier result can no longer be used.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        ArrayList<Integer> adIndices = null;
        int firstUnread = -1;

        if (chatHistoryResult != null) {
            cursor = chatHistoryResult.getCursor();
            adIndices = chatHistoryResult.getAdIndices();
            firstUnread = chatHistoryResult.getFirstUnread();
        }
        // if chatHistoryResult is null or cursor has no entries
        if (cursor == null || cursor.getCount() <= 0) {
            // no view is pending
            clearPendingViews();

            // refresh everything
            notifyDataSetChanged();
        } else {
            // there is atleast one message

            // to remember the current position
            int currentPosition;

            // update adIndices if any
            if (adIndices != null && adIndices.size() > 0 &&
                    action != 411 &&
                    action != 414) {
                // Skipped for 411 and 414 because those branches call notifyDataSetChanged anyway.
                for (Integer index : adIndices) {
                    // data is changing at this position as well
                    notifyItemChanged(index);
                }
            }

            // All inserting branches assume exactly one new message, placed just above the typing
            // row.
            switch (action) {
                case 403:

                    // The last position is the typing row, so the last message sits one row above
                    // it. With 10 messages, getItemCount() is 11, the typing row is 10 and the newest message
                    // is 9.
                    currentPosition = getLastPosition() - 1;
                    // Only one row is announced, so this branch matches an update that added a
                    // single message at the end.
                    notifyItemInserted(currentPosition);
                    // scroll down
                    recyclerView.scrollBy(0, AppHelper.getInstance(context).getScrollMargin());
                    break;


                // Same single-row insertion as 403, but it jumps to the typing row instead of
                // scrolling by a fixed margin, so the newest message is always brought into view.
                case 408:

                    currentPosition = getLastPosition() - 1;
                    notifyItemInserted(currentPosition);

                    // scroll to the last item
                    recyclerView.scrollToPosition(getItemCount() - 1);
                    break;

                // Uses the positions that clearSelection(true) parked in pendingPositions and
                // animates them as removals.
                case 410:

                    // refresh the previously selected positions
                    if (pendingPositions != null && pendingPositions.length > 0 && getLastPosition() > 0) {
                        // Removes from the highest position down so that earlier removals do not
                        // shift the indices still to come. For example, parked positions [2, 5]
                        // remove 5 first and then 2. This relies on getSelectedPositions returning
                        // them in ascending order.
                        for (int i = pendingPositions.length - 1; i >= 0; i--) {
                            notifyItemRemoved(pendingPositions[i]);
                        }

                        // Rebinds from the lowest removed position onward, because each message's
                        // margin and date header depend on the row above it. The item count is
                        // used as the range length, which reaches at least the end of the list.
                        notifyItemRangeChanged(pendingPositions[0].intValue(), getItemCount());
                    }
                    // Reset even when the guard fails, so stale positions are never replayed by a
                    // later update.
                    pendingPositions = null;
                    break;

                // Full reload: highlight views are forgotten, everything is rebound, and the list
                // is positioned on the first unread message.
                case 411:
                case 414:

                    // no message is pending
                    clearPendingViews();

                    // refresh everything
                    notifyDataSetChanged();

                    // A firstUnread of -1 means none, so the typing row (the last position) is
                    // used instead. For example, firstUnread 7 places row 7 half the
                    // RecyclerView's height below its top edge.
                    int gotoPositon = (firstUnread == -1 ? getItemCount() - 1 : firstUnread);

                    // scroll to selected positions
                    ((LinearLayoutManager) recyclerView.getLayoutManager())
                            .scrollToPositionWithOffset(gotoPositon, recyclerView.getHeight() / 2);

                    break;

                // Full rebind followed by a jump to the last row, with no pending-view cleanup,
                // unlike 411/414.
                case 420:
                case 421:
                case 422:
                    // refresh everything and scroll to the last item
                    notifyDataSetChanged();
                    recyclerView.scrollToPosition(getItemCount() - 1);
                    break;
            }
        }

    }

    /**
     * Clears each registered view's tag so that bindMessage finds no stale id on it, then empties
     * the map. Running animators keep running, but their update listener finds no view and tints
     * nothing until a rebind registers a view again.
     */
    private void clearPendingViews() {

        for (View view : pendingViews.values()) {
            view.setTag(null);
        }

        pendingViews.clear();
    }

    // item view type: 5 is the typing bubble in the last row
    @Override
    public int getItemViewType(int position) {
        // The typing row is checked first because the cursor has no row at that position. Message
        // type 0 becomes view type 0 or 1 depending on MessageCursor.isIncomingAt, type 1 becomes 2,
        // and any other type gets -1.
        int viewType;

        // The typing row is checked before touching the cursor, because moveToPosition would fail
        // for that position.
        if (position == getItemCount() - 1) {
            return 5;
        } else {
            cursor.moveToPosition(position);
        }


        switch (MessageCursor.getMessageType(cursor)) {
            case 0:
                // Message type 0 splits by direction, so incoming and outgoing text bubbles use
                // different layouts.
                viewType = MessageCursor.isIncomingAt(cursor, position) ? 0 : 1;
                break;
            case 1:
                viewType = 2;
                break;
            default:
                viewType = -1;
        }
        return viewType;
    }

    // creates the view holder for the given view type
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        View itemView;
        // View types 0 and 1 share MessageViewHolder but inflate different bubble layouts. Type 2
        // uses the friend-request holder and 5 the typing holder.
        switch (viewType) {
            case 0:
                itemView = inflater.inflate(R.layout.chat_message_incoming_bubble, parent, false);
                viewHolder = new MessageViewHolder(itemView);
                break;

            case 1:
                itemView = inflater.inflate(R.layout.chat_message_outgoing_bubble, parent, false);
                viewHolder = new MessageViewHolder(itemView);
                break;
            case 2:
                itemView = inflater.inflate(R.layout.friend_request_message, parent, false);
                viewHolder = new FriendRequestViewHolder(itemView);
                break;
            case 5:
                itemView = inflater.inflate(R.layout.typing_bubble_item, parent, false);
                viewHolder = new TypingViewHolder(itemView);
                break;
        }
        return viewHolder;
    }

    // item count: the messages plus the typing bubble
    @Override
    public int getItemCount() {
        // One extra row for the typing bubble, present even with no cursor. For example, 10
        // messages give 11 rows.
        return cursor != null ? cursor.getCount() + 1 : 1;
    }

    /**
     * Returns last position
     *
     * @return last position
     */
    public int getLastPosition() {
        // Always the typing row's index, e.g. 10 when there are 10 messages.
        return getItemCount() - 1;
    }

    /**
     * Sets typing state of the peer
     *
     * @param state            is 1 when the peer is typing
     */
    public void setTypingState(int state, String mostRecentUserId) {
        // Only the last row is rebound, and onBindViewHolder shows the bubble there only when the
        // state is 1.
        typingState = state;
        notifyItemChanged(getItemCount() - 1);
    }

    // binds the view holder at the given position
    @SuppressLint("NewApi")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericViewHolder, int position) {
        // Uses the holder's own view type rather than recomputing it, so the typing row never
        // moves the cursor.
        int viewType = genericViewHolder.getItemViewType();
        if (viewType == 5) {
            // typing bubble
            if (typingState == 1) {
                // show bubble
                ((TypingViewHolder) genericViewHolder).show();
            } else {
                // hide bubble
                ((TypingViewHolder) genericViewHolder).hide();
            }
            // The typing row has no cursor data, so nothing below may run for it.
            return;
        }
        else {

            // get to this position's cursor
            cursor.moveToPosition(position);
        }
        // Every column below is read from the row the cursor was just moved to. The boolean flags
        // are derived from msgStatus by MessageCursor.
        FriendRequestViewHolder friendRequestViewHolder;
        String uid, id, body;
        long timestamp, previousTS;
        boolean noiseStatus, sent, isEdited, isReceived, read;
        int msgStatus;

        uid = MessageCursor.getUid(cursor);
        id = MessageCursor.getMessageId(cursor);
        msgStatus = MessageCursor.getStatus(cursor);
        noiseStatus = MessageCursor.isNoise(msgStatus);
        isReceived = MessageCursor.isIncoming(msgStatus);
        isEdited = MessageCursor.isEdited(msgStatus);
        timestamp = MessageCursor.getTimestamp(cursor);
        read = MessageCursor.isRead(msgStatus);

        body = MessageCursor.getBody(cursor);
        // Holds whether the row above (position - 1) is incoming. bindMessage compares it with
        // isReceived to detect a change of direction between neighbours.
        sent = MessageCursor.isIncomingAt(cursor, position - 1);
        // 0 at position 0, the value bindMessage treats as "very first message". For other rows it
        // is read from the cursor's current row after the isIncomingAt call.
        previousTS = position > 0 ? MessageCursor.getTimestamp(cursor) : 0;
        switch (viewType) {

            case 0:
                // incoming message
                bindMessage((MessageViewHolder) genericViewHolder, position, uid, body, id,
                        timestamp, msgStatus, isReceived, isEdited, sent, previousTS);
                break;
            // Only the outgoing case sets the noise icon's visibility before the shared message
            // binding.
            case 1:
                // outgoing message
                ((MessageViewHolder) genericViewHolder).setNoiseIconVisible(noiseStatus);
                bindMessage((MessageViewHolder) genericViewHolder, position, uid, body, id,
                        timestamp, msgStatus, isReceived, isEdited, sent, previousTS);
                break;
            case 2:
                // friend request
                friendRequestViewHolder = (FriendRequestViewHolder) genericViewHolder;
                // Resets a recycled holder to the request layout first. The bindState calls below
                // then hide the request text and button again for the state-type messages.
                friendRequestViewHolder.showAcceptButton();

                // The body carries the request type as a decimal integer. A non-numeric body
                // throws NumberFormatException here.
                int requestType = Integer.valueOf(body);
                switch (requestType) {
                    // Type 2 keeps the accept button and fills the request sentence with the
                    // peer's display name.
                    case 2:
                        friendRequestViewHolder.showRequestText();
                        break;

                    case 0:
                    case 1:
                    case 3:
                        friendRequestViewHolder.bindState(isReceived, requestType);
                        // show correct status icon
                        if (isReceived) {
                            friendRequestViewHolder.statusIcon.setImageDrawable(null);
                        } else {
                            // Outgoing rows show a delivery icon only for type 1. Types 0 and 3
                            // clear it, as incoming rows do.
                            if (requestType != 0
                                    && requestType != 3) {
                                // show delivery status
                                setStatusIcon(friendRequestViewHolder.statusIcon, msgStatus);
                            } else {
                                friendRequestViewHolder.statusIcon.setImageDrawable(null);
                            }
                        }

                        // show time
                        friendRequestViewHolder.timeText.setText(MessageCursor.formatTimestamp(timestamp));
                        break;

                    // Type 32 sets only the message text, leaving the time text and status icon
                    // untouched.
                    case 32:
                        friendRequestViewHolder.bindState(isReceived, requestType);
                        break;

                }
                // Called on every bind while the row is still unread and incoming, so repeated
                // scrolling can report the same message more than once.
                if (!read && isReceived) {
                    // send 'have read' for this message
                    actionListener.onMessageShown(uid, id);
                }
                break;

        }

    }

    /**
     * Binds a text message. bindText must run first because it sets messageId, which setEdited and
     * bindBubble read. The date header and top margin depend on how this row compares with the
     * previous one, both in direction and in day.
     */
    @SuppressLint("NewApi")
    private void bindMessage(MessageViewHolder messageViewHolder, int position,
                             String uid, String body, String id,
                             long timestamp, int msgStatus, boolean isReceived,
                             boolean isEdited, boolean sent, long previousTS) {
        messageViewHolder.bindText(body, id);
        messageViewHolder.setTime(MessageCursor.formatTimestamp(timestamp));
        messageViewHolder.applyBubbleBackground();
        boolean isRead = MessageCursor.isRead(msgStatus);

        // A direction change between neighbours adds the break margin. For example, an incoming
        // message under an outgoing one gets the gap, while two incoming messages sit flush.
        messageViewHolder.setBreakMargin(isReceived != sent);

        // A recycled root view still carries the id of the message it showed last. Unregistering
        // that id stops a running highlight from tinting this view now that it shows a different
        // message.
        String oldMessageID = (String) messageViewHolder.rootView.getTag();

        if (oldMessageID != null) {
            View view = pendingViews.remove(oldMessageID);
            if (view != null) {
                // removed this view from pending messages
                view.setTag(null);
            }
        }
        // indicate whether this message is edited
        messageViewHolder.setEdited(isEdited);

        // Runs after setEdited so that a highlight already running for this id keeps its current
        // colour instead of being reset.
        messageViewHolder.bindBubble(isReceived, msgStatus);

        // Selection is looked up by adapter position, not by message id.
        boolean selected = selectedMessages.get(position) != null;
        messageViewHolder.setSelected(selected);

        // initiate highlight animation if required
        if (isReceived && !isRead) {
            // Only edited messages get the highlight. Every unread incoming message is still
            // reported to the listener in the block below.
            if (isEdited) {
                // initiate animation. Animation will fire immediately if no animation is in progress.
                startHighlightAnimation(id);
            }
            {
                // send 'have read' for this message
                actionListener.onMessageShown(uid, id);
            }
        }

        // configure date header
        messageViewHolder.setDateHeader(false, "");


        // very first message
        if (previousTS == 0) {
            // The first message always gets a header: the "today" string, or the relative day from
            // formatRelativeDay. It also gets the break margin above it.
            messageViewHolder.setDateHeader(true,
                    (DateUtils.isToday(timestamp) ?
                            context.getString(R.string.today) :
                            formatRelativeDay(timestamp, context)));

            ((ViewGroup.MarginLayoutParams) messageViewHolder.mainContainer.getLayoutParams()).topMargin =
                    (int) AppHelper.getInstance(context).getDimension(R.dimen.CHAT_BUBBLE_BREAK_BOTTOM_MARGIN);

        }
        // previous message is not older than this one
        else if (previousTS >= timestamp) {
            // No header when the previous timestamp is equal or later, so rows out of time order
            // never show a date.
            messageViewHolder.setDateHeader(false, "");

        }
        // message is in the 'today' part
        else if (DateUtils.isToday(timestamp) && DateUtils.isToday(previousTS)) {
            // no date header
            messageViewHolder.setDateHeader(false, "");
        } else {
            // compare if they belong to different dates
            if (!formatTimeStamp(previousTS).equals(formatTimeStamp(timestamp))) {
                // show date

                messageViewHolder.setDateHeader(true,
                        (DateUtils.isToday(timestamp) ?
                                context.getString(R.string.today) :
                                formatRelativeDay(timestamp, context)));

                // Reapplies the break margin under a new date header only on a direction change.
                // Same-direction rows keep the zero margin that setBreakMargin gave them.
                if (isReceived != sent) {
                    ((ViewGroup.MarginLayoutParams) messageViewHolder.mainContainer.getLayoutParams()).topMargin =
                            (int) AppHelper.getInstance(context).getDimension(R.dimen.CHAT_BUBBLE_BREAK_BOTTOM_MARGIN);
                }
            }
        }
    }

    /**
     * Asks for a day-resolution relative date with a two-day transition window, so recent days
     * read relatively and older ones as a date. The time part after the first comma is dropped;
     * for example, "X, 10:30" becomes "X".
     */
    private String formatRelativeDay(long previousTS, Context context) {
        String fullTime = DateUtils.getRelativeDateTimeString(context, previousTS,
                DateUtils.DAY_IN_MILLIS,
                2 * DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();

        // Text without a comma is returned unchanged.
        if (fullTime.indexOf(',') != -1) {
            return fullTime.substring(0, fullTime.indexOf(','));
        } else {
            return fullTime;
        }

    }

    /**
     * Produces a day-resolution span relative to now, upper-cased in the default locale.
     * bindMessage only compares two of these for equality, so two timestamps in the same day
     * bucket give equal strings and no header. Because the result is relative to the current time,
     * it can change between binds across midnight.
     */
    private String formatTimeStamp(long timestamp) {
        return (DateUtils.getRelativeTimeSpanString(timestamp,
                System.currentTimeMillis(),
                DateUtils.DAY_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE)).toString().toUpperCase(Locale.
                getDefault());

    }

    /**
     * Recolours only the main layer of the bubble's background and reassigns that drawable. The
     * background must be a LayerDrawable with a GradientDrawable under R.id.main_content,
     * otherwise the casts throw. bindBubble passes the bubble view itself, and View.findViewById
     * matches the view it is called on, so both call forms resolve.
     */
    private void tintBubble(View rootView, ValueAnimator animator) {
        View bubbleView = rootView.findViewById(R.id.chat_bubble_item_container);
        LayerDrawable d = (LayerDrawable) bubbleView.getBackground();
        GradientDrawable shapeDrawable = (GradientDrawable)
                d.findDrawableByLayerId(R.id.main_content);
        // ArgbEvaluator yields a packed ARGB int for the current frame.
        int color = (Integer) animator.getAnimatedValue();

        // set color of bubble
        shapeDrawable.setColor(color);

        // commit changes to bubble item container
        ViewCompat.setBackground(bubbleView, d);
    }

    /**
     * Keeps at most one animator per message id, so rebinding an edited message during its 3 s
     * fade does not restart it. The animator starts whether or not a view is registered, and it
     * looks the view up in pendingViews on every frame.
     */
    private void startHighlightAnimation(final String key) {
        if (highlightAnimators.get(key) == null) {
            // Fades from the accent colour to the normal incoming bubble colour.
            final ValueAnimator result = ValueAnimator.ofObject(new ArgbEvaluator(),
                    AppHelper.getInstance(context).getAccentColor(),
                    AppHelper.getInstance(context).getIncomingChatBgColor()
            );

            // holds the start color until 'delay', then moves linearly to the end color
            final class DelayInterpolator implements Interpolator {
                private float delay;

                DelayInterpolator(float delay) {
                    this.delay = delay;
                }

                @Override
                public float getInterpolation(float input) {
                    // With delay 0.75, an input of 0.5 gives 0 and 0.875 gives 4 × 0.125 = 0.5.
                    // Over the 3000 ms duration, the accent colour is held for 2250 ms and then
                    // fades in the last 750 ms.
                    return input < delay ? 0.0f : 1.0f / (1.0f - delay) * (input - delay);
                }
            }
            result.setInterpolator(new DelayInterpolator(0.75f));
            result.setDuration(3000);

            // Registered before start so that a bindBubble during the animation finds it and tints
            // instead of resetting.
            highlightAnimators.put(key, result);

            result.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // tint the bubble only if its view is still bound
                    View view = pendingViews.get(key);
                    if (view != null) {
                        // Only the view currently registered for this id is tinted, so a recycled
                        // view showing another message is left alone.
                        tintBubble(view, animation);
                    }

                }
            });

            result.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    // On completion the id is forgotten in both maps and the view's tag cleared.
                    // The bubble keeps the final incoming colour from the last frame.
                    highlightAnimators.remove(key);
                    View view = pendingViews.remove(key);
                    if (view != null) {
                        view.setTag(null);
                    }


                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // do nothing
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // do nothing
                }
            });

            result.start();
        }
    }

    /**
     * toggleSelection toggles the selection if the 'position' should be selected or unselected
     *
     * @param position is the position where to toggle selected/unselected
     * @return number of selected messages
     */
    public int toggleSelection(int position) {

        // A selected position is deselected. Otherwise the message id at that row is stored with
        // it.
        if (selectedMessages.get(position) != null) {
            selectedMessages.remove(position);
        } else {
            Cursor c = cursor;

            // moveToPosition fails for the typing row or any out-of-range position, so the
            // selection stays unchanged.
            if (!c.moveToPosition(position)) {
                return selectedMessages.size();
            }

            String id = MessageCursor.getMessageId(c);
            selectedMessages.put(position, id);
        }
        return selectedMessages.size();
    }

    /**
     * getSelectionCount gets the selection count of selected messages
     *
     * @return number of selected messages
     */
    public int getSelectionCount() {
        return selectedMessages.size();
    }

    /**
     * Returns null rather than an empty array when nothing is selected. Because SparseArrayCompat
     * keeps its keys sorted, ids come out in ascending position order. indexOfKey(keyAt(i)) is i,
     * so each value is simply the i-th entry.
     */
    public String[] getSelectedIds() {
        if (selectedMessages.size() == 0) {
            return null;
        }

        ArrayList<String> ids = new ArrayList<>(selectedMessages.size());

        for (int i = 0; i < selectedMessages.size(); i++) {
            ids.add(selectedMessages.valueAt(selectedMessages.indexOfKey(selectedMessages.keyAt(i))));
        }

        return ids.toArray(new String[ids.size()]);
    }


    /**
     * Returns null when empty, otherwise the positions in ascending order, which the 410 branch of
     * applyUpdate relies on.
     */
    public Integer[] getSelectedPositions() {
        if (selectedMessages.size() == 0) {
            return null;
        }

        ArrayList<Integer> keys = new ArrayList<>(selectedMessages.size());

        for (int i = 0; i < selectedMessages.size(); i++) {
            keys.add(selectedMessages.keyAt(i));
        }

        Integer[] result = keys.toArray(new Integer[keys.size()]);
        Arrays.sort(result);
        return result;
    }

    /**
     * Delegates directly to MessageCursor with the shared cursor.
     */
    public boolean isIncomingAt(Integer position) {
        return MessageCursor.isIncomingAt(cursor, position);
    }

    /**
     * Moves the shared cursor and leaves it on that row.
     */
    public String getMessageText(Integer position) {
        cursor.moveToPosition(position);
        return MessageCursor.getBody(cursor);
    }


    /**
     * clearSelection clears all selected views
     *
     * @param temporary is true if the cleared positions should be kept for the next update
     */
    public void clearSelection(boolean temporary) {
        // The positions are captured before clearing so that each one can be rebound, and
        // onBindViewHolder then reads it as unselected.
        pendingPositions = getSelectedPositions();

        selectedMessages.clear();
        if (pendingPositions != null && pendingPositions.length > 0) {
            for (Integer position : pendingPositions) {
                notifyItemChanged(position);
            }
        }

        // Unless the clear is temporary, the parked positions are dropped, and a later 410 update
        // then removes nothing.
        if (!temporary) {
            pendingPositions = null;
        }
    }

    /**
     * The pending Glide load is cleared first so that an animated "sending" image still loading
     * cannot later overwrite the static icon.
     */
    private void setStatusIcon(ImageView statusImage, int msgFlag) {
        Glide.clear(statusImage);
        statusImage.setImageDrawable(null);
        // Keeps only the bits worth 2 and 4, so the switch below always sees 0, 2, 4 or 6. For
        // example, a status of 7 becomes 6 and shows the read icon.
        msgFlag &= 6;

        // With advance delivery enabled, a status of 3 (masked to 2) shows "delivered" instead of
        // "sent".
        if (settings.isAdvanceDeliveryEnabled() && msgFlag == 2) {
            msgFlag = 4;
        }

        switch (msgFlag) {
            case 6:
                // read
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageResource(R.drawable.msg_read);
                break;

            case 4:
                // delivered
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageResource(R.drawable.msg_delivered);
                break;

            case 2:
                // sent
                statusImage.setVisibility(View.VISIBLE);
                statusImage.setImageResource(R.drawable.msg_sent);
                break;

            // Flag 0 loads the animated "sending" drawable through Glide without disk caching.
            case 0:
                statusImage.setVisibility(View.VISIBLE);
                imageLoader.load(R.drawable.sending)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                        .into(statusImage);
                break;
        }
    }


    /**
     * Takes effect the next time incoming bubbles are bound, via bindBubble.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Holder for incoming and outgoing text bubbles. It forwards taps and long presses to
     * actionListener with its adapter position, and it registers its root view in pendingViews
     * while the message is edited.
     */
    private class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener, View.OnTouchListener {

        /**
         * Set by bindText. It serves as the key for pendingViews and highlightAnimators in
         * setEdited and bindBubble.
         */
        private String messageId;
        final View rootView;
        final View mainContainer;
        final EmojiconTextView messageText;
        final AppCompatTextView timeText;
        final ImageView statusIcon;
        final ImageView editedIcon;
        final TextView dateText;
        final View selectorWrapper;
        final View lineView;

        MessageViewHolder(final View itemView) {
            super(itemView);
            messageId = null;
            rootView = itemView;

            mainContainer = itemView.findViewById(R.id.main_container);
            messageText = (EmojiconTextView) itemView.findViewById(R.id.message_text);
            timeText = (AppCompatTextView) itemView.findViewById(R.id.time_text);
            statusIcon = (ImageView) itemView.findViewById(R.id.msg_status);
            editedIcon = (ImageView) itemView.findViewById(R.id.msg_edited_icon);
            dateText = (TextView) itemView.findViewById(com.google.android.gms.R.id.date);
            // The date header and its line start hidden until bindMessage decides whether to show
            // them.
            dateText.setVisibility(View.GONE);
            lineView = itemView.findViewById(R.id.lineview);
            lineView.setVisibility(View.GONE);
            selectorWrapper = itemView.findViewById(R.id.selectorWrapper);

            // handle long click
            // RecyclerView doesn't handle texview's links. So handle it by ourselves
            messageText.setOnLongClickListener(this);
            // The touch listener lets taps on the text act as selection clicks while selection
            // mode is active, instead of opening links.
            messageText.setOnTouchListener(this);

            // in rest of the other cases
            mainContainer.setOnClickListener(this);
            mainContainer.setOnLongClickListener(this);

            // Tapping the noise icon only shows an explanatory toast.
            mainContainer.findViewById(R.id.noise_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(v.getContext(), R.string.noise_message_toast, Toast.LENGTH_SHORT).show();
                }
            });

        }

        @SuppressWarnings("deprecation")
        void bindText(String body, String id) {
            if (htmlEnabled) {
                // From API 24 the flags overload is used. Flag 0 is the legacy HTML mode that the
                // older single-argument call uses.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    messageText.setText(Html.fromHtml(body, 0));
                } else {
                    messageText.setText(Html.fromHtml(body));
                }

            } else {

                messageText.setText(body);
            }
            messageId = id;
        }

        public void setTime(String time) {
            timeText.setText(time);
        }

        void setNoiseIconVisible(boolean visible) {
            if (visible) {
                mainContainer.findViewById(R.id.noise_icon).setVisibility(View.VISIBLE);
            } else {
                mainContainer.findViewById(R.id.noise_icon).setVisibility(View.GONE);
            }
        }

        /**
         * The tag is always set to the current id, so a later bind can find and unregister it.
         * Edited messages are registered for highlight tinting. Others are unregistered, and the
         * removed view's tag is cleared.
         */
        void setEdited(boolean edited) {

            rootView.setTag(messageId);

            if (edited) {
                editedIcon.setVisibility(View.VISIBLE);
                editedIcon.setImageResource(R.drawable.chat_edited);

                // for future highlight animation
                pendingViews.put(messageId, rootView);
            } else {
                // INVISIBLE keeps the icon's space, so bubble widths do not change between edited
                // and unedited messages.
                editedIcon.setVisibility(View.INVISIBLE);
                // forget about this view
                View v = pendingViews.remove(messageId);

                if (v != null) {
                    v.setTag(null);
                }
            }
        }

        void applyBubbleBackground() {
            Drawable drawable = AppHelper.getInstance(context).getBubbleStateDrawable();
            ViewCompat.setBackground(selectorWrapper, drawable);
        }

        /**
         * Switches the container's top margin between the break dimension and 0, so a recycled
         * view never keeps a margin from its previous row.
         */
        void setBreakMargin(boolean set) {
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) mainContainer.getLayoutParams();

            if (set) {
                // set some space between two boxes of different types
                // so that they don't touch each other

                params.topMargin = (int)
                        AppHelper.getInstance(context).getDimension(R.dimen.CHAT_BUBBLE_BREAK_BOTTOM_MARGIN);

            } else {
                params.topMargin = 0;
            }
        }

        /**
         * Incoming bubbles take the tab colour for the current mode. If a highlight animator is
         * running for this id, the bubble is tinted from its current value instead of receiving a
         * fresh drawable. Outgoing bubbles get the outgoing drawable and a delivery status icon.
         */
        void bindBubble(boolean received, int msgStatus) {

            int sdkInt = Build.VERSION.SDK_INT;

            View bubbleView = mainContainer.findViewById(R.id.chat_bubble_item_container);
            if (received) {

                Drawable d = AppHelper.getInstance(context).getChatBubbleDrawable(false,
                        android.support.v4.content.ContextCompat.getColor(context, ChatListFragment.getTabChatColor(mode)));
                ValueAnimator animator = highlightAnimators.get(messageId);

                if (animator == null) {
                    ViewCompat.setBackground(bubbleView, d);
                } else {
                    tintBubble(bubbleView, animator);
                }
            } else {
                Drawable d = AppHelper.getInstance(context).getOutgoingBubbleDrawable();
                ViewCompat.setBackground(bubbleView, d);
                setStatusIcon(statusIcon, msgStatus);
            }
        }


        /**
         * Drives the selected state of the selector wrapper, whose background was set in
         * applyBubbleBackground.
         */
        void setSelected(boolean selected) {
            selectorWrapper.setSelected(selected);
        }

        /**
         * The date text and its divider line are always shown or hidden together.
         */
        void setDateHeader(boolean doVisible, String date) {
            if (!doVisible) {
                dateText.setVisibility(View.GONE);
                lineView.setVisibility(View.GONE);

            } else {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
                lineView.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public String toString() {
            return super.toString() + " '" + messageText.getText() + "'";
        }

        /**
         * A long press on the text disables links unless the container is already selected, so the
         * press does not also open a link. Returning true stops any click from following the long
         * press.
         */
        @Override
        public boolean onLongClick(View v) {
            // selectors
            if (v.getId() == messageText.getId()) {
                if (!mainContainer.isSelected()) {
                    messageText.setLinksClickable(false);
                } else {
                    messageText.setLinksClickable(true);
                }
            }


            // send action to parent
            actionListener.onItemLongClick(v, getAdapterPosition(), null);

            return true;
        }

        /**
         * While this item is selected or any selection exists, ACTION_DOWN on the text is reported
         * as an item click and consumed. Otherwise it returns false, and the TextView handles
         * links normally.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = false;
            if (v.getId() == messageText.getId()) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        if (mainContainer.isSelected()) {
                            messageText.setLinksClickable(true);
                            actionListener.onItemClick(v, getAdapterPosition(), "");
                            consumed = true;
                        } else {
                            if (getSelectionCount() > 0) {
                                messageText.setLinksClickable(false);
                                actionListener.onItemClick(v, getAdapterPosition(), "");
                                consumed = true;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // ACTION_UP is consumed under the same condition as ACTION_DOWN, so the
                        // TextView never receives an up without its down and fires a link.
                        consumed = mainContainer.isSelected() || getSelectionCount() > 0;
                        break;
                }

            }

            return consumed;
        }

        /**
         * Taps on the container are always forwarded, whether or not a selection is active.
         */
        @Override
        public void onClick(View v) {
            // respond to click
            actionListener.onItemClick(v, getAdapterPosition(), "");
        }
    }

    /**
     * One layout with two faces: a request sentence with an accept button, or a bubble with a
     * state message and its time. showAcceptButton and bindState switch between them.
     */
    private class FriendRequestViewHolder extends RecyclerView.ViewHolder {

        final View rootView;
        final TextView requestText, messageText;
        final Button acceptButton;
        final View bubbleContainer;
        final TextView timeText;
        final ImageView statusIcon;

        @SuppressLint("NewApi")
        FriendRequestViewHolder(View itemView) {
            super(itemView);

            rootView = itemView;
            requestText = (TextView) itemView.findViewById(R.id.request_textview);
            messageText = (TextView) itemView.findViewById(R.id.messageText);
            acceptButton = (Button) itemView.findViewById(R.id.request_accept);
            bubbleContainer = itemView.findViewById(R.id.chat_bubble_item_container);
            timeText = (TextView) itemView.findViewById(R.id.time_text);
            statusIcon = (ImageView) itemView.findViewById(R.id.msg_status);


            // The accept button reports position -1 rather than an adapter position.
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onItemClick(v, -1, "");
                }
            });

            // The bubble starts hidden, matching the request face that showAcceptButton sets.
            bubbleContainer.setVisibility(View.GONE);
        }

        void showRequestText() {
            String to = actionListener.getPeerDisplayName();
            String friendRequest = AppHelper.getInstance(context)
                    .getResources().getString(R.string.friend_request, to);
            requestText.setText(friendRequest);
        }

        /**
         * Hides the request face and picks the message text by direction and status. An unmatched
         * status leaves the text empty. The incoming status 0 case also restyles the hidden accept
         * button, and showAcceptButton restores its text and background on the next bind.
         */
        void bindState(boolean incoming, int status) {
            requestText.setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);
            bubbleContainer.setVisibility(View.VISIBLE);
            String message = "";

            if (incoming) {
                switch (status) {
                    case 0:
                        message = context.getString(R.string.peer_unfriended_message_large,
                                actionListener.getPeerDisplayName());
                        acceptButton.setText(R.string.delete_chat);
                        acceptButton.setBackgroundResource(R.drawable.delete_account_pref_button_drawable);
                        break;
                    case 3:
                        message = context.getString(R.string.peer_accepted_friend_request_large,
                                actionListener.getPeerDisplayName());
                        break;
                    case 32:
                        message = context.getString(R.string.friend_request_enabled,
                                actionListener.getPeerDisplayName());
                        break;
                }
                messageText.setText(message);
            } else {
                switch (status) {
                    case 0:
                        message = context.getString(R.string.peer_unfriend_message_large,
                                actionListener.getPeerDisplayName());
                        break;
                    case 1:
                        message = context.getString(R.string.sent_friend_req_message,
                                actionListener.getPeerDisplayName());
                        break;
                    case 3:
                        message = context.getString(R.string.peer_friend_request_accepted_large,
                                actionListener.getPeerDisplayName());
                        break;
                    case 32:
                        message = context.getString(R.string.friend_request_enabled,
                                actionListener.getPeerDisplayName());
                        break;
                }
                messageText.setText(message);
            }
        }

        /**
         * Restores the request face, including the accept label and style, which bindState may
         * have changed on a recycled holder.
         */
        void showAcceptButton() {
            requestText.setVisibility(View.VISIBLE);
            acceptButton.setVisibility(View.VISIBLE);
            acceptButton.setText(R.string.accept);
            acceptButton.setBackgroundResource(R.drawable.friend_request_button_drawable);
            bubbleContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Holder for the last row. It shows the animated typing image or leaves an invisible
     * placeholder.
     */
    private class TypingViewHolder extends RecyclerView.ViewHolder {

        final View rootView;
        final ImageView typingIcon;

        TypingViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            // typing indicator image
            typingIcon = (ImageView) itemView.findViewById(R.id.typing_status);

            // to intercept any flick events
            rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Consumes every touch delivered to the typing row itself.
                    return true;
                }
            });

            // Starts hidden, so a new typing row shows nothing until onBindViewHolder sees state
            // 1.
            hide();
        }

        /**
         * The animated drawable is reloaded through Glide each time the bubble is shown.
         */
        void show() {
            imageLoader.load(R.drawable.typing)
                    .into(typingIcon);
            rootView.setVisibility(View.VISIBLE);
        }

        /**
         * Clearing the Glide request stops the animation. INVISIBLE rather than GONE keeps the
         * row's height, so the list does not jump when typing starts or stops.
         */
        void hide() {
            Glide.clear(typingIcon);
            rootView.setVisibility(View.INVISIBLE);
        }
    }

}
