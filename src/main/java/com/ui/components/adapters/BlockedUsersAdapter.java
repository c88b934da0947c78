/*
 * Shows a list of blocked users from a database cursor, each row with a name, a profile thumbnail
 * and an unblock button. swapCursor installs the cursor and closes the previous one, and
 * onBindViewHolder reads the row at the bound position, using the user id as the name when the
 * name is missing or empty. Thumbnail paths parsed from a row are kept in a map keyed by user id
 * until evictThumbnail removes them. Pressing a row's unblock button disables it and passes the
 * row position and id to the ChatActionListener given to the constructor.
 */
package com.ui.components.adapters;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;
import com.ui.components.ChatActionListener;
import com.ui.components.ImageLoader;
import com.util.MessageCursor;
import com.selralix.socialafire.R;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.model.StorageUtils;
import com.welvelix.client.model.TransferItem;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.util.HashMap;

public class BlockedUsersAdapter extends RecyclerView.Adapter<BlockedUsersAdapter.UserViewHolder> {
    private Cursor                     cursor     = null;
    /**
     * Maps a user id to its derived thumbnail path. An entry is added only when parsing yields a
     * remote URL, so rows without one are parsed again on every bind.
     */
    private HashMap<String, String>    thumbnails = new HashMap<>();
    private ChatActionListener         listener;
    private RequestManager             connection;

    public BlockedUsersAdapter(ChatActionListener listener, RequestManager connection) {
        this.listener = listener;
        this.connection = connection;
    }

    /**
     * This function swaps the current cursor with newCursor,
     * closing the current one.
     */
    public void swapCursor(Cursor newCursor) {
        // The old cursor is closed here, so a caller must not keep using it after passing a new
        // one. Passing null empties the list, because getItemCount then returns 0.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        if (newCursor != null) {
            cursor = newCursor;
        }

        notifyDataSetChanged();
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        UserViewHolder result = null;

        if (cursor != null) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.blocked_list_item, parent, false);
            result = new UserViewHolder(v);
        }

        return result;
    }

    @Override
    public void onBindViewHolder(UserViewHolder viewHolder, int row) {
        if (cursor != null) {
            // Holders are recycled, so the button text, enabled state and stored id left over from
            // an earlier row are reset before the new row is filled in.
            viewHolder.resetState();
            cursor.moveToPosition(row);

            String username;
            String jid;
            String thumbnailUri = null;
            viewHolder.jid = jid = MessageCursor.getUid(cursor);

            if ((username = MessageCursor.getSaxName(cursor, 3)) == null || username.isEmpty()) {
                username = jid;
            }

            viewHolder.userName.setText(username);

            //Try cached thumbnails first.
            if (thumbnails.containsKey(jid)) {
                thumbnailUri = thumbnails.get(jid);
            } else {
                // On a cache miss the row's profile string is parsed. If the string is empty, or
                // no remote URL comes out of it, thumbnailUri stays null and is passed to the
                // loader as null.
                String nonce = MessageCursor.getSaxPpXml(cursor);

                if (nonce != null && !nonce.isEmpty()) {
                    TransferItem ti = ContactPrivacyManager.CachedProfile.parseItems(null, nonce, false);

                    if (ti != null && (thumbnailUri = ti.getRemoteUrl()) != null) {
                        // The cached value is the local profile picture path for this id and URL,
                        // with "_thumb" appended.
                        thumbnailUri = StorageUtils.getProfilePicPath(jid, thumbnailUri) + "_thumb";
                        thumbnails.put(jid, thumbnailUri);
                    }
                }
            }

            // A gender value of 2 selects the female circle drawable and any other value selects
            // the male one. The same drawable id is passed twice to the loader, along with the
            // row's timestamp.
            int genderId = MessageCursor.getSaxGender(cursor) == 2 ? R.drawable.circle_female : R.drawable.circle_male;
            ImageLoader.getInstance().loadImage(connection, thumbnailUri, viewHolder.userImage, genderId, genderId, MessageCursor.getSaxTimestamp(cursor));
        }
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    /**
     * Drops the cached path for one id, so that id's next bind parses the profile string again.
     * This method does not itself trigger a rebind.
     */
    public void evictThumbnail(String jid) {
        thumbnails.remove(jid);
    }

    class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final View             view;
        final Button           unblockButton;
        final EmojiconTextView userName;
        final ImageView        userImage;
        public String jid = null;

        UserViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            userName = (EmojiconTextView) view.findViewById(R.id.chat_user_name);
            userImage = (ImageView) view.findViewById(R.id.chat_user_image);
            unblockButton = (Button) view.findViewById(R.id.unblock_user);
        }

        @Override
        public void onClick(View v) {
            // The button is disabled before the listener is called, so further taps on this row do
            // nothing until resetState runs on a later bind.
            unblockButton.setText(R.string.unblocking);
            unblockButton.setEnabled(false);
            unblockButton.setClickable(false);
            listener.onItemLongClick(v, getAdapterPosition(), jid);
        }

        /**
         * Also reattaches this holder as the button's click listener and clears the id, which
         * onBindViewHolder then sets again for the new row.
         */
        void resetState() {
            unblockButton.setText(R.string.unblock);
            unblockButton.setEnabled(true);
            unblockButton.setClickable(true);
            unblockButton.setOnClickListener(this);
            jid = null;
        }
    }
}
