/*
 * Binds a chat-list cursor to RecyclerView rows, one row per peer showing name, last message,
 * time, avatar, unread styling, delivery icon, typing indicator and selection highlight. When
 * viewMode is 2 a header row of type 2 sits at adapter position 0, and the position-based methods
 * subtract one from the adapter position to reach the cursor row. After swapCursor the adapter
 * holds the cursor and closes it on the next swap. Typing states, selected peer ids and thumbnail
 * paths are kept per peer uid, and setTyping and clearSelection trigger a full rebind. The
 * position-based methods read the cursor directly, so they need a cursor to have been set.
 */
package com.ui.components.adapters;

import android.database.Cursor;
import android.os.Build;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.ui.components.ChatActionListener;
import com.ui.components.ImageLoader;
import com.ui.map.UserMarker;
import com.util.FirebaseConfigHelper;
import com.util.MessageCursor;
import com.util.AppHelper;
import com.selralix.socialafire.R;
import com.welvelix.client.database.UserDatabase;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.model.TransferItem;
import com.welvelix.client.model.StorageUtils;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by the adapter; swapCursor closes it when a new one arrives. While null, no chat rows
     * are bound.
     */
    private Cursor cursor = null;
    private RequestManager imageLoader;
    /**
     * Uids of selected rows; toggleSelection keeps each uid at most once. getSelectedPeers hands
     * out this same list.
     */
    private ArrayList<String> selectedPeers = new ArrayList<>();
    /**
     * Typing state per peer uid. Only state 1 shows the typing indicator, and entries stay until
     * setTyping overwrites them.
     */
    private HashMap<String, Integer> typingStates = new HashMap<>();
    /**
     * Thumbnail path per peer uid, filled on the first bind that yields a remote URL.
     * removeThumbnail drops an entry so the next bind parses the profile XML again.
     */
    private HashMap<String, String> thumbnailCache = new HashMap<>();
    private ArrayList<Integer> recycledIndices = new ArrayList<>(5);
    /**
     * Mode 2 adds the header row at position 0. The mode is also passed to
     * MessageCursor.getSaxName.
     */
    private int viewMode;
    private ChatActionListener itemListener;
    private FirebaseConfigHelper settings;

    public ChatListAdapter(int mode, ChatActionListener listener, FirebaseConfigHelper features, RequestManager imageLoader) {
        viewMode = mode;
        itemListener = listener;
        this.imageLoader = imageLoader;
        settings = features;
    }

    /**
     * The old cursor is closed before the new one is taken, so a caller must stop using a cursor
     * once it has been replaced. Passing null leaves the adapter with no chat rows.
     */
    public void swapCursor(Cursor cursor) {
        if (this.cursor != null) {
            this.cursor.close();

            this.cursor = null;
        }

        if (cursor != null)
            this.cursor = cursor;

        // Row count and contents may all change, so the whole list is refreshed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {

        // Type 1 is a chat row; type 2 is the header, used only at position 0 in mode 2.
        // onCreateViewHolder switches on these same values.
        int viewType = 1;
        if ((viewMode == 2)) {
            if (position == 0)
                viewType = 2;
        }

        return viewType;
    }


    /**
     * In mode 2 view position 3 maps to cursor row 2; in other modes the position is used
     * unchanged.
     */
    public int getCursorPosition(int viewPosition) {
        int cursorPosition = viewPosition;
        if (viewMode == 2)
            cursorPosition = cursorPosition - 1;
        return cursorPosition;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;

        // Any type other than 1 or 2 leaves the holder null.
        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_list_item, parent, false);
                holder = new ChatViewHolder(view);
                break;

            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.noise_view_note, parent, false);
                holder = new NoiseViewHolder(view);
                break;

            default:
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The header row takes nothing from the cursor. This return also keeps the ChatViewHolder
        // cast below limited to type 1 rows.
        if (cursor == null || ((viewMode == 2) && position == 0))
            return;

        final ChatViewHolder viewHolder = (ChatViewHolder) holder;


        int cursorPosition = getCursorPosition(position);

        // Every MessageCursor read below reads the row this call moves to.
        cursor.moveToPosition(cursorPosition);

        String peerUid = MessageCursor.getUid(cursor);
        // The click listeners report this uid, so it is set on every bind of a recycled holder.
        viewHolder.currentPeerId = peerUid;

        String peerName = MessageCursor.getSaxName(cursor, viewMode);

        int messageType = MessageCursor.getMessageType(cursor);

        int status = MessageCursor.getStatus(cursor);

        boolean isNoiseMessage = MessageCursor.isNoise(status);

        boolean isIncoming = MessageCursor.isIncoming(status);

        boolean isVerified = MessageCursor.isSaxVisible(cursor);

        // Rows whose uid matches this string resource get the launcher icon and the server user
        // name instead of gender-based values.
        boolean isSrvr = peerUid.equals(viewHolder.itemView.getContext().getString(R.string.gcm_defaultSenderId));

        if (isNoiseMessage)
            viewHolder.noiseStatusView.setVisibility(View.VISIBLE);
        else
            viewHolder.noiseStatusView.setVisibility(View.GONE);

        // Server rows keep gender 0, so their color comes from getGenderColor(0).
        int gender = 0;
        int profileDrawable = 0;
        if (isSrvr) {
            profileDrawable = R.drawable.ic_launcher;
            peerName = viewHolder.itemView.getContext().getString(R.string.server_user);
        } else {
            gender = MessageCursor.getSaxGender(cursor);
            profileDrawable = UserMarker.getGenderDrawable(gender);
        }


        int placeholderResourceId = profileDrawable;
        int colorId = UserMarker.getGenderColor(gender);

        // Both branches fall back to the same unknown-user string.
        if (peerName == null || peerName.isEmpty()) {
            if (isSrvr)
                peerName = viewHolder.itemView.getContext().getString(R.string.unknown_user);
            else
                peerName = viewHolder.itemView.getContext().getString(R.string.unknown_user);
        }

        // Only the low four bits are compared: gender 0x11 gives mask 1 and the male verified
        // icon, while any other mask, including 0 for server rows, picks the female one. The icon
        // is shown only when isVerified.
        int mask = gender & 0xF;

        if (mask == 1) {
            viewHolder.verifiedIcon.setImageResource(R.drawable.map_verified_male);
        } else {
            viewHolder.verifiedIcon.setImageResource(R.drawable.map_verified_female);
        }

        if (isVerified) {
            viewHolder.verifiedIcon.setVisibility(View.VISIBLE);

        } else {
            viewHolder.verifiedIcon.setVisibility(View.GONE);
        }


        viewHolder.userNameView.setText(peerName);

        viewHolder.genderIndicator.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(viewHolder.messageView.getContext(), colorId));

        String messageBody = "";
        // Type 0 shows the body as stored. Type 1 stores an integer code that maps to a localized
        // sentence. Other types leave the body empty.
        switch (messageType) {
            case 0:
                messageBody = MessageCursor.getBody(cursor);
                break;

            case 1:
                String resourceString = MessageCursor.getBody(cursor);
                // A body that is not numeric throws NumberFormatException here. Codes not listed
                // leave the text empty, as do codes 1 and 2 in the direction they don't handle;
                // for example, code 1 on an incoming message shows nothing.
                switch (Integer.valueOf(resourceString)) {
                    case 1:
                        if (!isIncoming)
                            messageBody = viewHolder.itemView.getContext().getString(R.string.sent_friend_req_message, peerName);
                        break;

                    case 3:
                        if (isIncoming)
                            messageBody = viewHolder.itemView.getContext().getString(R.string.peer_accepted_friend_request, peerName);
                        else
                            messageBody = viewHolder.itemView.getContext().getString(R.string.peer_friend_request_accepted, peerName);
                        break;

                    case 0:
                        if (isIncoming)
                            messageBody = viewHolder.itemView.getContext().getString(R.string.peer_unfriended_message);
                        else
                            messageBody = viewHolder.itemView.getContext().getString(R.string.peer_unfriend_message, peerName);
                        break;

                    case 32:
                        messageBody = viewHolder.itemView.getContext().getString(R.string.friend_request_enabled, peerName);
                        break;

                    case 2:
                        if (isIncoming)
                            messageBody = viewHolder.itemView.getContext().getString(R.string.peer_friend_req_notification);
                        break;
                }
                break;

            default:
                break;
        }

        if (messageBody != null) {
            // Server messages are rendered as HTML; API 24 and above need the overload that takes
            // flags.
            if (isSrvr) {
                if (Build.VERSION.SDK_INT >= 24) {
                    viewHolder.messageView.setText(Html.fromHtml(messageBody, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    viewHolder.messageView.setText(Html.fromHtml(messageBody));
                }
            } else {
                viewHolder.messageView.setText(messageBody);
            }
        }

        // Holders are recycled, so the indicator is reset first; otherwise a row could keep the
        // previous peer's typing animation.
        viewHolder.hideTyping();

        if (typingStates.containsKey(peerUid)) {
            int currentState = typingStates.get(peerUid);
            if (currentState == 1)
                viewHolder.showTyping();
            else
                viewHolder.hideTyping();
        }


        viewHolder.sinceView.setText(MessageCursor.getTimestampText(cursor));

        String imageUrl = null;
        // On a cache miss the profile-picture XML is parsed, the remote URL becomes a profile path
        // with "_thumb" appended, and the result is cached. imageUrl stays null when there is no
        // XML, no parsed item or no URL.
        if (thumbnailCache.containsKey(peerUid))
            imageUrl = thumbnailCache.get(peerUid);
        else {
            String ppXml = MessageCursor.getSaxPpXml(cursor);
            if (ppXml != null && (!ppXml.isEmpty())) {
                TransferItem ppMetaInfo = ContactPrivacyManager.CachedProfile.parseItems(null, ppXml, false);
                if (ppMetaInfo != null) {
                    imageUrl = ppMetaInfo.getRemoteUrl();
                    if (imageUrl != null) {
                        imageUrl = StorageUtils.getProfilePicPath(peerUid, imageUrl) + "_thumb";
                        thumbnailCache.put(peerUid, imageUrl);
                    }
                }
            }
        }

        // This timestamp goes to loadImage as the picture version, and the gender drawable is
        // passed as both placeholder arguments.
        long ppVersion = MessageCursor.getSaxTimestamp(cursor);
        ImageLoader.getInstance().loadImage(imageLoader, imageUrl, viewHolder.avatarView, placeholderResourceId,
                placeholderResourceId, ppVersion);


        int count = MessageCursor.getUnreadCount(cursor);
        // Any unread count above 0 selects the unread styles. Only the read branch calls
        // resetEmojiconSize.
        boolean flag = count > 0;

        if (flag) {
            TextViewCompat.setTextAppearance(viewHolder.userNameView, R.style.ChatTextUnreadName);

            TextViewCompat.setTextAppearance(viewHolder.messageView, R.style.ChatTextUnreadMsg);

            TextViewCompat.setTextAppearance(viewHolder.sinceView, R.style.ChatText_Time);

        } else {
            TextViewCompat.setTextAppearance(viewHolder.userNameView, R.style.ChatTextName);

            TextViewCompat.setTextAppearance(viewHolder.messageView, R.style.ChatTextMsg);
            viewHolder.messageView.resetEmojiconSize();

            TextViewCompat.setTextAppearance(viewHolder.sinceView, R.style.ChatText_Time);

        }

        // Clears any Glide load left on this icon, such as the sending image from a previous row,
        // so it cannot land on this row later.
        Glide.clear(viewHolder.statusIcon);

        // With isIncoming set and unread messages, the new-message icon replaces the delivery
        // state. With isIncoming set and nothing unread, the icon is cleared.
        if (isIncoming && flag) {
            viewHolder.statusIcon.setImageResource(R.drawable.msg_new);
        } else {
            if (!isIncoming) {
                // with advance delivery, sent messages are shown as delivered
                status = status & 6;
                if (settings.isAdvanceDeliveryEnabled() && status == 2)
                    status = 4;

                // After the mask, status is one of 0, 2, 4 or 6, so every case is covered. For
                // example, raw 7 becomes 6 (read), and raw 3 becomes 2 (sent), or 4 when advance
                // delivery is on.
                switch (status) {
                    case 0:
                        // The sending image goes through Glide with disk caching off, unlike the
                        // other states, which set a resource directly.
                        imageLoader.load(R.drawable.sending).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).into(viewHolder.statusIcon);
                        break;

                    case 2:
                        viewHolder.statusIcon.setImageResource(R.drawable.msg_sent);
                        break;

                    case 4:
                        viewHolder.statusIcon.setImageResource(R.drawable.msg_delivered);
                        break;

                    case 6:
                        viewHolder.statusIcon.setImageResource(R.drawable.msg_read);
                        break;
                }
            } else {
                // An incoming chat with nothing unread has no status icon.
                viewHolder.statusIcon.setImageDrawable(null);
            }
        }

        // Both branches set the background, so a recycled row loses a stale highlight.
        if (selectedPeers.contains(peerUid)) {
            viewHolder.selectionOverlay.setSelected(true);
            viewHolder.selectionOverlay.setBackgroundColor(AppHelper.getInstance(viewHolder.selectionOverlay.getContext()).getSelectionColor());
        } else {
            viewHolder.selectionOverlay.setSelected(false);
            viewHolder.selectionOverlay.setBackgroundColor(AppHelper.getInstance(viewHolder.selectionOverlay.getContext()).resolveColor(android.R.color.transparent));
        }

    }

    /**
     * Returns the live list, so later toggles show up in it.
     */
    public ArrayList<String> getSelectedPeers() {
        return selectedPeers;
    }

    public int getSelectedCount() {
        return selectedPeers.size();
    }

    @Override
    public int getItemCount() {
        // Mode 2 counts the header even without a cursor, so that case reports 1 row.
        int count = 0;
        if (viewMode == 2) {
            count = 1;
        }
        if (cursor != null)
            count = count + cursor.getCount();

        return count;
    }


    /**
     * Any state other than 1 hides the indicator. The full rebind redraws every row, not only this
     * peer's.
     */
    public void setTyping(String uid, int state) {
        typingStates.put(uid, state);
        notifyDataSetChanged();
    }


    /**
     * Returns the selection size after the toggle. In mode 2 position 0 maps to row -1,
     * moveToPosition fails, and the count comes back unchanged. No refresh is triggered here.
     */
    public int toggleSelectionAt(int position) {
        int friendlyPosition = position;
        if (viewMode == 2) {
            friendlyPosition = position - 1;
        }

        boolean valid = cursor.moveToPosition(friendlyPosition);

        if (valid) {
            String uid = MessageCursor.getUid(cursor);
            return toggleSelection(uid);
        } else {
            // Invalid position to toggle selection!
            return selectedPeers.size();
        }
    }

    /**
     * Adds the uid if absent and removes it if present, then returns the new size; no rebind is
     * triggered.
     */
    public int toggleSelection(String uid) {
        if (selectedPeers.contains(uid))
            selectedPeers.remove(uid);
        else
            selectedPeers.add(uid);

        return selectedPeers.size();
    }

    public void clearSelection() {
        selectedPeers.clear();

        notifyDataSetChanged();
    }

    /**
     * Makes the next bind of this peer derive its thumbnail path again; rows are not rebound here.
     */
    public void removeThumbnail(String peerUid) {
        thumbnailCache.remove(peerUid);
    }

    /**
     * Maps the adapter position past the header and reports isSaxFriend for that cursor row.
     */
    public boolean isItemFlagged(int position) {
        int friendlyPosition = position;
        if (viewMode == 2)
            friendlyPosition = position - 1;

        cursor.moveToPosition(friendlyPosition);

        return MessageCursor.isSaxFriend(cursor);
    }

    /**
     * The profile is read from the cursor row at the mapped position, together with the uid the
     * caller passes.
     */
    public ContactPrivacyManager.CachedProfile getPeerInfo(String uid, int position) {
        int friendlyPosition = position - ((viewMode == 2) ? 1 : 0);
        cursor.moveToPosition(friendlyPosition);

        return UserDatabase.readPeerProfile(uid, cursor, false);
    }


    /**
     * Finds its views once; currentPeerId changes on each bind so the listeners report the uid of
     * the row now shown.
     */
    private class ChatViewHolder extends RecyclerView.ViewHolder {

        final View itemView;
        final EmojiconTextView userNameView;
        final EmojiconTextView messageView;
        final AppCompatTextView sinceView;
        final ImageView avatarView;
        final ImageView statusIcon;
        final ImageView typingIcon;
        final View selectionOverlay;
        final View genderIndicator;
        final View noiseStatusView;
        final ImageView verifiedIcon;

        public String currentPeerId = null;

        ChatViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            userNameView = (EmojiconTextView) itemView.findViewById(R.id.chat_user_name);
            messageView = (EmojiconTextView) itemView.findViewById(R.id.chat_user_msg);
            sinceView = (AppCompatTextView) itemView.findViewById(R.id.chat_user_since);
            avatarView = (ImageView) itemView.findViewById(R.id.chat_user_image);
            statusIcon = (ImageView) itemView.findViewById(R.id.msg_status_image);
            typingIcon = (ImageView) itemView.findViewById(R.id.chat_typing_status);
            selectionOverlay = itemView.findViewById(R.id.selection_overlay);
            genderIndicator = itemView.findViewById(R.id.gender_indicator);
            noiseStatusView = itemView.findViewById(R.id.msg_status_noise);
            verifiedIcon = (ImageView) itemView.findViewById(R.id.chat_list_user_verified_icon);

            // Each listener skips its callback when g() is negative. Avatar click goes to
            // onAvatarClick and row click to onItemLongClick, both with the bound uid. Long presses
            // on either go to onItemAction with a null uid and return true, which marks the long
            // press as consumed.
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = getAdapterPosition();
                    if (position >= 0)
                        itemListener.onAvatarClick(view, position, currentPeerId);
                }
            });

            avatarView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    final int position = getAdapterPosition();
                    if (position >= 0)
                        itemListener.onItemAction(view, position, null);

                    return true;
                }
            });

            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final int position = getAdapterPosition();
                    if (position >= 0)
                        itemListener.onItemLongClick(view, position, currentPeerId);
                }
            });

            this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    final int position = getAdapterPosition();
                    if (position >= 0)
                        itemListener.onItemAction(view, position, null);

                    return true;
                }
            });

        }

        /**
         * INVISIBLE keeps the message line's space, so the row height does not jump while the
         * typing image shows. hideTyping undoes this and clears the Glide request.
         */
        void showTyping() {
            messageView.setVisibility(View.INVISIBLE);

            imageLoader.load(R.drawable.typing_whitebg).into(typingIcon);
            typingIcon.setVisibility(View.VISIBLE);
        }

        void hideTyping() {

            Glide.clear(typingIcon);
            typingIcon.setVisibility(View.INVISIBLE);
            messageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Header row for mode 2. Its edit button reports the adapter position with a null uid, and the
     * position is not checked before the callback.
     */
    private class NoiseViewHolder extends RecyclerView.ViewHolder {

        public NoiseViewHolder(View view) {
            super(view);

            view.findViewById(R.id.edit_button).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Integer position = getAdapterPosition();
                            itemListener.onItemLongClick(v, position, null);
                        }
                    });
        }
    }
}
