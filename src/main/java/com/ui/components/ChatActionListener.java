package com.ui.components;

import android.view.View;

/**
 * Callbacks from the chat and chat-list adapters to the screen that hosts them.
 */
public interface ChatActionListener {

    /**
     * A tap on a row or on one of its buttons. The chat adapter passes position -1 for the
     * friend-request accept button.
     */
    void onItemClick(View view, int position, String id);

    /**
     * A row tap on the chat lists (on the blocked list: unblock the user with this id), a long
     * press in the chat.
     */
    void onItemLongClick(View view, int position, String id);

    /**
     * A long press on a chat-list row.
     */
    void onItemAction(View view, int position, String id);

    /**
     * A tap on a chat-list row's avatar.
     */
    void onAvatarClick(View view, int position, String id);

    /**
     * A received message with this id from this peer was shown: send its read receipt.
     */
    void onMessageShown(String uid, String id);

    /**
     * The name of the chat's peer, used in the friend-request rows.
     */
    String getPeerDisplayName();
}
