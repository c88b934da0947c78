/*
 * Keeps one signed-in account's chat data in a single SQLite database, with tables named after the
 * account id (self): a profile table with one summary row per peer, one chat history table per
 * peer, and tables for profile views, ratings, offers and queued remote-file deletions. Tables are
 * created on demand, and most reads first confirm the table through tableExists against
 * sqlite_master. A write to a chat table is followed by updateChatListItem, which rebuilds the
 * peer's summary row, and the outcome is reported in the one shared ChatChangeSet. Per-chat rules
 * such as message counts, start time and noise are loaded into a fresh ChatState2 each call, and
 * friend-code transitions go through setFriendStatus. All SQL is built in one shared StringBuffer,
 * and openDatabases must run before any other call.
 */
package com.welvelix.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;
import android.os.Message;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.talmetec.Analytics;
import com.obderia.S3TransferManager;
import com.selralix.socialafire.R;
import com.welvelix.client.chat.ChatMessage;
import com.welvelix.client.chat2.AccountSessionBase;
import com.welvelix.client.listener.ContactPrivacyManager;
import com.welvelix.client.log.Logger;
import com.welvelix.client.service.ServiceActions;
import com.welvelix.client.service.UserPrefs;
import com.welvelix.privacy.PrivacyInfo;
import com.welvelix.util.ProfileUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Opens the database file USER_DATA at schema version 3; only onUpgrade changes the schema, by
 * adding columns to per-account tables that already exist, while onCreate, onOpen and onDowngrade
 * only log.
 */
public class UserDatabase extends SQLiteOpenHelper {
    private Context context = null;
    /**
     * Result of setFriendStatus. oldCode holds only the low two bits of the stored SAXFRIEND,
     * while newCode may also carry the dirty bit 4. isChanged can therefore be true when only that
     * bit was added: a stored 2 with a requested 2 gives oldCode 2 and newCode 6.
     */
    public class FriendCodeChange {
        public int newCode = 0;
        public int oldCode = 0;
        public boolean isChanged() {
            return oldCode != newCode;
        }
    }
    /**
     * Snapshot built by queryChatHistory: the visible rows in ascending M_TS order, the row
     * positions that had M_AD set, the position of the first unread incoming row, and the peer's
     * chat rules. The peer profile is left null here and is filled in only through setPeer.
     */
    public static class ChatHistoryResult {
        private Cursor cursor = null;
        private ArrayList<Integer> adIndices = null;
        private ContactPrivacyManager.CachedProfile peer = null;
        private int firstUnread = -1;
        private ChatState2 state = null;
        /**
         * state must be non-null because logState is called on it at once; queryChatHistory always
         * passes a fresh ChatState2, even when cursor is null.
         */
        public ChatHistoryResult(Cursor cursor, ArrayList<Integer> indices,
                                 int firstUnread, ChatState2 state) {
            this.cursor = cursor;
            this.adIndices = indices;
            this.firstUnread = firstUnread;
            this.state = state;
            state.logState("ChatHistory");
        }
        public ContactPrivacyManager.CachedProfile getPeer() {
            return peer;
        }
        public void setPeer(ContactPrivacyManager.CachedProfile peer) {
            this.peer = peer;
        }
        public Cursor getCursor() {
            return cursor;
        }
        /**
         * Null, not an empty list, when no row had M_AD set or no history was read.
         */
        public ArrayList<Integer> getAdIndices() {
            return adIndices;
        }
        /**
         * Zero-based row position in the cursor, or -1 when every visible incoming row is already
         * at status level 6 or there is no history.
         */
        public int getFirstUnread() {
            return firstUnread;
        }
        public boolean isFriendConfirmed() {
            return state.isFriendConfirmed();
        }
        public long getChatStartTime() {
            return state.getChatStartTime();
        }
        public boolean canSendMsg() {
            return state.canSendMsg();
        }
        public boolean canSendFriendRequest() {
            return state.canSendFriendRequest();
        }
        public int getRecvCount() {
            return state.getRecvCount();
        }
        public int getSentCount() {
            return state.getSentCount();
        }
        public String getPeerUuid() {
            return state.getPeerUuid();
        }
        /**
         * The chat's friend status (SAXFRIEND), e.g. 3 when both sides confirmed.
         */
        public int getRequestStatus() {
            return state.getFriendStatus();
        }
    }

    /**
     * Outcome of a write. UserDatabase owns a single instance in changeSet and resets and refills
     * it on every mutating call, so a caller that keeps the returned object will see its contents
     * overwritten by the next call.
     */
    public static class ChatChangeSet {
        private boolean hasNewMessage = false;
        private ChatCursor chatCursor = null;
        private boolean friendUpdated = false;
        private boolean pendingNotify = false;
        private boolean newChat = false;
        private UserDatabase.ChatState2 chatState = null;
        public void clearPendingNotify() {
            this.pendingNotify = false;
        }
        /**
         * Sets noise on the attached ChatState2 object only. The stored pct column is not changed,
         * so a new ChatState2 read from the database will not see this flag.
         */
        public void markChatNoise() {
            this.chatState.markNoise();
        }
        /**
         * newChat is true when the chat had not started before this message, msg when a chat row
         * changed, friend when the friend state should be treated as updated, notify when a
         * notification is still owed, and state is the rule object that hasReachedLimit and
         * isNoise will read.
         */
        public void setChange(boolean newChat, boolean msg, boolean friend, ChatCursor cursor,
                              boolean notify, UserDatabase.ChatState2 state) {
            hasNewMessage = msg;
            chatCursor = cursor;
            friendUpdated = friend;
            pendingNotify = notify;
            this.newChat = newChat;
            chatState = state;
        }
        /**
         * Clears the flags and the cursor but keeps chatState, so until setChange runs again,
         * hasReachedLimit and isNoise read the last state that was attached.
         */
        public void reset() {
            hasNewMessage = false;
            chatCursor = null;
            friendUpdated = false;
            pendingNotify = false;
            newChat = false;
        }
        public boolean hasNewMessage() {
            return hasNewMessage;
        }
        public ChatCursor getChatCursor() {
            return chatCursor;
        }
        public boolean isFriendUpdated() {
            return friendUpdated;
        }
        public boolean isPendingNotify() {
            return pendingNotify;
        }
        /**
         * Inverts newChat. saveChatMessage passes !chatStarted, so this is true when the chat was
         * already started before the saved message, and the status and delete paths, which pass
         * false, also report true.
         */
        public boolean isChatStarted() {
            return !newChat;
        }
        public boolean hasReachedLimit() {
            return chatState.reachedLimit();
        }
        public boolean isNoise() {
            return chatState.isNoise();
        }

    }
    /**
     * Pairs an open cursor with a tag. In this class the tag is always the peer's CachedProfile
     * from getPeerProfile, which can be null. The receiver owns the cursor and must close it.
     */
    public static class ChatCursor {
        private Cursor cursor = null;
        private Object tag = null;
        public ChatCursor(Cursor cursor, Object tag) {
            this.cursor = cursor;
            this.tag = tag;
        }
        public Cursor getCursor() {
            return cursor;
        }
        public Object getTag() {
            return tag;
        }
        public void setTag(Object tag) {
            this.tag = tag;
        }

    }
    /**
     * One page of a chat's history (loadChat): the rows, at most the page size, and whether more
     * rows lie beyond the page.
     */
    public static class ChatLoadResult {
        private Cursor cursor = null;
        private boolean hasMore = false;
        public ChatLoadResult(Cursor cursor, boolean hasMore) {
            this.cursor = cursor;
            this.hasMore = hasMore;
        }
        public Cursor getCursor() {
            return cursor;
        }
        public boolean hasMore() {
            return hasMore;
        }
    }
    /**
     * Both are raised when upsertRow inserts a row or when a friend code moves into or out of 3.
     * Within this class they are only ever set to true.
     */
    private boolean userDirty = false;
    private boolean friendDirty = false;

    /**
     * Scratch buffer for all SQL text. Every builder starts with setLength(0), and tableExists and
     * setUuidWhereClause overwrite it, so a caller must take toString() before it calls either
     * one.
     */
    private StringBuffer sqlBuffer = new StringBuffer(2048);
    /**
     * Both stay null until openDatabases runs. Every query and write goes through them, so calling
     * any method earlier fails on null.
     */
    private SQLiteDatabase writeDb = null;
    private SQLiteDatabase readDb = null;

    private AccountSessionBase chatConnection = null;
    /**
     * Single instance handed back by updateMessageStatus, deleteMessages, clearChatHistory and
     * saveChatMessage after each calls reset.
     */
    private ChatChangeSet changeSet = new ChatChangeSet();
    /**
     * Rules for one chat, loaded from the peer's profile row when constructed. These are the
     * friend code, the chat start time, the received and sent counts and the noise flag, and
     * messageType is 0 for incoming, 1 for outgoing or -1 when only reading.
     */
    private class ChatState2 {
        /**
         * Bits as used in this class: the low two bits are the friend code, with 3 meaning
         * confirmed; 4 is the dirty bit cleared by resetFriendDirty; 8 is tested by isSendPending;
         * and 0x10 is added when a chat history is deleted.
         */
        private int friendStatus = 0;
        private long chatStartTime = -1;
        private int recvCount = 0;
        private int sentCount = 0;
        private String peerUuid = null;
        private boolean isNoise = false;
        private int messageType = -1;
        private ChatState2(String self, String UUID, int messageType) {
            this.peerUuid = UUID;
            // With no profile table or no row for the peer, the defaults stay: status 0, start
            // time -1, counts 0, not noise and messageType -1. messageType is only stored through
            // loadState, so it also stays -1 when there is no row.
            if(tableExists("USER_PROFILE_" + self, false)) {
                String[] columns = {"SAXFRIEND", "M_FM_TS", "rmc", "smc", "pct"};
                // Safe to reuse sqlBuffer here because tableExists has already returned and its
                // text is no longer needed.
                sqlBuffer.setLength(0);
                sqlBuffer.append("X_UID").append(" = ").append("?");
                String[] whereArgs = {UUID};
                Cursor cursor = readDb.query("USER_PROFILE_" + self,
                        columns, sqlBuffer.toString(), whereArgs, null, null, null, null);
                if(cursor != null) {
                    if(cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        // Noise is taken from pct only when it equals exactly 1. The column
                        // defaults to -1 and markSpam writes 0 or 1, so an untouched row is not
                        // noise.
                        loadState(messageType, cursor.getInt(cursor.getColumnIndex("SAXFRIEND")),
                                cursor.getLong(cursor.getColumnIndex("M_FM_TS")),
                                cursor.getInt(cursor.getColumnIndex("rmc")),
                                cursor.getInt(cursor.getColumnIndex("smc")),
                                cursor.getInt(cursor.getColumnIndex("pct")) == 1);
                    }
                    else {
                        // The assertion fails only when more than one row exists; zero rows pass
                        // silently and leave the defaults in place.
                        Logger.assertTrue((cursor.getCount() > 1) ? false : true, "FIXME:: Multiple user entry not allowed");
                    }
                    cursor.close();
                }
            }
        }
        private void loadState(int messageType, int friendStatus, long chatStartTime,
                               int recvCount, int sentCount, boolean isNoise) {
            this.friendStatus = friendStatus;
            this.chatStartTime = chatStartTime;
            this.recvCount = recvCount;
            this.sentCount = sentCount;
            this.isNoise = isNoise;
            this.messageType = messageType;
        }
        /**
         * Edited messages do not change the counts; otherwise incoming messages raise recvCount
         * and outgoing ones raise sentCount. The return value comes from tryStartChat: true when
         * the chat had already started before this message.
         */
        private boolean recordMessage(ChatMessage message, boolean persistent) {
            boolean ret = false;
            if(!message.isEdited()) {
                if (message.isDownload()) {
                    ++this.recvCount;
                } else {
                    ++sentCount;
                }
            }
            ret = this.tryStartChat(message.getTimestamp());
            return ret;
        }
        /**
         * A chat counts as started when it has a positive start time and bit 8 is clear. If it has
         * not started, the given time becomes the start. Example: with start time 0 and a message
         * at 5000, it returns false and stores 5000. The next message finds 5000 and returns true,
         * unless resetFriendState has set the code to 8.
         */
        public boolean tryStartChat(long chatStartTime) {
            boolean isStarted = getChatStartTime() > 0 && !isSendPending();
            if(!isStarted) {
                this.chatStartTime = chatStartTime;
            }
            return isStarted;
        }
        private void markNoise() {
            isNoise = true;
        }
        private int getFriendStatus() {
            return friendStatus;
        }
        private void setFriendStatus(int friendStatus) {
            this.friendStatus = friendStatus;
        }

        private long getChatStartTime() {
            return chatStartTime;
        }
        private boolean isSendPending() {
            return (getFriendStatus() & 8) != 0;
        }
        private boolean canSendMsg() {
            // Example: with recvCount 0 and sentCount 3 on an unconfirmed chat, this is false. One
            // received message, or a confirmed friend code, allows sending again.
            return isFriendConfirmed() || recvCount > 0 || sentCount < 3;
        }
        private boolean canSendFriendRequest() {
            // Needs at least ten messages in each direction. Rows upgraded from schema version 1
            // start with rmc and smc at 10, so they pass at once.
            return recvCount >= 10 && sentCount >= 10;
        }
        private boolean reachedLimit() {
            // Compares against exactly 10 for the counter that the current message just raised. So
            // it is true only at the message that reaches ten, for example an incoming one taking
            // recvCount from 9 to 10 while sentCount is 12, and false again at 11.
            if((messageType == 0 && recvCount == 10 && sentCount >= 10) ||
                    (messageType == 1 && sentCount == 10 && recvCount >= 10)) {
                return true;
            }
            return false;
        }
        private boolean isFriendConfirmed() {
            return ((friendStatus & 3) == 3);
        }
        private int getRecvCount() {
            return recvCount;
        }
        private int getSentCount() {
            return sentCount;
        }
        private String getPeerUuid() {
            return peerUuid;
        }
        public boolean isNoise() {
            return isNoise;
        }
        private void logState(String where) {
            Logger.logVerbose(where + " :: friendStatus = " + Integer.toHexString(friendStatus) +
                    " chatStartTime = " + chatStartTime);
            Logger.logVerbose(where + " :: " + "Recv Count = " + recvCount + " sent Count = " +
                    sentCount);
            Logger.logVerbose(where + " :: canSendMsg = ? " + canSendMsg() + " Can send FR = ? " +
                    canSendFriendRequest());
            Logger.logVerbose(where + " :: isNoise = " + isNoise + " messageType = " + messageType);
        }
    }
    /**
     * The error handler goes to SQLiteOpenHelper; chatConnection receives privacy lists,
     * transfers, broadcasts and friend events triggered by writes here.
     */
    public UserDatabase(Context context, AccountSessionBase chatConnection,
                        DatabaseErrorHandler handler) {
        super(context, "USER_DATA", null, 3, handler);
        this.chatConnection = chatConnection;
        this.context = context;

    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Logger.logInfo(" UserDatabase:: " + " created");
    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        Logger.logInfo(" UserDatabase:: " + " opened");
    }

    @Override
    public void onConfigure(SQLiteDatabase database) {
        Logger.logInfo(" UserDatabase:: " + " configured");
        // Write-ahead logging is turned on only from API 16, where the helper's
        // setWriteAheadLoggingEnabled exists.
        if (Build.VERSION.SDK_INT >= 16) {
            setWriteAheadLoggingEnabled(true);
        }
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 tables get every later column. With no breaks in the switch, case 1 runs into
        // case 2, so an upgrade from 1 applies both blocks and an upgrade from 2 applies only the
        // second.
        if(oldVersion < newVersion) {
            Logger.logInfo(" UserDatabase:: " + " onUpgrade() called");
            String[] columns = {"name"};
            switch (oldVersion) {
                case 1: {
                    sqlBuffer.setLength(0);
                    // Selects the names of every table matching USER_PROFILE_% in sqlite_master,
                    // since each account has its own profile table that must be altered one by
                    // one.
                    sqlBuffer.append("name").append(" LIKE '").append("USER_PROFILE_").append("%").append("'")
                            .append(" and ").append("type").append("=").append("'").append("table").append("'");
                    Cursor cursor = db.query("sqlite_master", columns, sqlBuffer.toString(), null, null, null, null);
                    // Taken once, so every upgraded profile table gets the same M_STS default and
                    // existing peers keep their relative order.
                    long currentTime = System.currentTimeMillis();
                    if(cursor != null) {
                        cursor.moveToFirst();
                        for(int cntr = 0; cntr < cursor.getCount(); ++cntr) {
                            String tableName = cursor.getString(cursor.getColumnIndex("name"));
                            Logger.logWarning("Altering table with name = " + tableName);
                            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN SAXBLOCKREASON TINYINT DEFAULT 0");
                            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN SAXBLOCKDETAIL VARCHAR(255)");
                            // Existing peers get 10 received and 10 sent, which at once satisfies
                            // canSendFriendRequest and canSendMsg for chats that started before
                            // the counters existed.
                            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN rmc INT DEFAULT " + String.valueOf(10));
                            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN smc INT DEFAULT " + String.valueOf(10));
                            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN SAXAS TINYINT DEFAULT 18");
                            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN SAXAD TINYINT DEFAULT 81");
                            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN SAXCTS UNSIGNED BIG INT DEFAULT 0");
                            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN M_DND TINYINT DEFAULT 0");
                            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN pct TINYINT DEFAULT -1");
                            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN M_STS UNSIGNED BIG INT" +
                                    " DEFAULT " + currentTime);
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                    sqlBuffer.setLength(0);
                    sqlBuffer.append("name").append(" LIKE '").append("CHAT_HISTORY_").append("%").append("'")
                            .append(" and ").append("type").append("=").append("'").append("table").append("'");
                    cursor = db.query("sqlite_master", columns, sqlBuffer.toString(), null, null, null, null);
                    if(cursor != null) {
                        cursor.moveToFirst();
                        for(int cntr = 0; cntr < cursor.getCount(); ++cntr) {
                            String tableName = cursor.getString(cursor.getColumnIndex("name"));
                            Logger.logWarning("Altering table with name = " + tableName);
                            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN M_DND TINYINT DEFAULT 0");
                            // The NOT NULL column needs a default. It takes the text after the
                            // last underscore of the table name, so a table CHAT_HISTORY_a_b gets
                            // b, the peer part of the name.
                            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN X_UID" +
                                    " CHAR(32)" + " NOT NULL DEFAULT " +
                                    tableName.substring(tableName.lastIndexOf("_") + 1, tableName.length()));
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                }
                // Adds the media-transfer columns that createChatHistoryTable now creates
                // directly, with M_T_STATE defaulting to IN_PROGRESS as it does there.
                case 2: {
                    sqlBuffer.setLength(0);
                    sqlBuffer.append("name").append(" LIKE '").append("CHAT_HISTORY_").append("%").append("'")
                            .append(" and ").append("type").append("=").append("'").append("table").append("'");
                    Cursor cursor = db.query("sqlite_master", columns, sqlBuffer.toString(), null, null, null, null);
                    if(cursor != null) {
                        cursor.moveToFirst();
                        for(int cntr = 0; cntr < cursor.getCount(); ++cntr) {
                            String tableName = cursor.getString(cursor.getColumnIndex("name"));
                            Logger.logWarning("Altering table with name = " + tableName);
                            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN M_TID INT DEFAULT -1");
                            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN M_T_STATE" +
                                    " INT DEFAULT " + TransferState.IN_PROGRESS.ordinal());
                            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN M_LURL VARCHAR(255)");
                            db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN M_TPROGRESS DOUBLE" +
                                    " DEFAULT -1");
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                }
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Logger.logInfo(" UserDatabase:: " + " onDowngrade() called");
    }
    /**
     * Must be the first call; every other method reads readDb or writeDb.
     */
    public void openDatabases() {
        writeDb = getWritableDatabase();
        readDb = getReadableDatabase();
    }

    public boolean hasChatHistory(String self, String UUID) {
        return tableExists("CHAT_HISTORY_" + self + "_" + UUID, false);
    }

    /**
     * Returns true only when the table was created by this call. saveChatMessage uses that to copy
     * the DND choice onto the profile row for brand-new chats.
     */
    private boolean createChatHistoryTable(String self, String UUID) {
        boolean created = false;
        if(!tableExists("CHAT_HISTORY_" + self + "_" + UUID, false)) {
            sqlBuffer.setLength(0);
            sqlBuffer.append("CREATE TABLE ").append("CHAT_HISTORY_").append(self).append("_").append(UUID).append(" (");
            // M_ID is the primary key, which is why saveChatMessage can insert with
            // CONFLICT_IGNORE and silently drop a repeated message id.
            sqlBuffer.append("M_ID").append(" CHAR(32) PRIMARY KEY NOT NULL,");
            sqlBuffer.append("X_UID").append(" CHAR(32) NOT NULL,");
            sqlBuffer.append("M_TS").append(" UNSIGNED BIG INT NOT NULL,");
            sqlBuffer.append("M_ETS").append(" INT DEFAULT 0,");
            sqlBuffer.append("M_TYPE").append(" TINYINT DEFAULT ").append(0).append(",");
            // M_STATUS bits as used here: 1 set for outgoing rows, the pair in 6 a level (0, 2, 4
            // or 6) that updateMessageStatus only raises, and 8 for edited messages.
            sqlBuffer.append("M_STATUS").append(" TINYINT DEFAULT 0,");
            sqlBuffer.append("M_FONT_OFFSET").append(" TINYINT DEFAULT 0,");
            // Set to 1 by edits and by acknowledged status updates; queryChatHistory reports these
            // rows and then clears them to 0.
            sqlBuffer.append("M_AD").append(" TINYINT DEFAULT 0,");
            // Set when a row's time has been shifted by shiftChatTimestamps, or when saved with
            // updateTouchBit, so a later shift skips it.
            sqlBuffer.append("M_TOU").append(" TINYINT DEFAULT 0,");
            sqlBuffer.append("M_DND").append(" TINYINT DEFAULT 0,");
            sqlBuffer.append("M_BURL").append(" VARCHAR(128),");
            sqlBuffer.append("M_BODY").append(" VARCHAR(255),");
            sqlBuffer.append("M_TID").append(" INT DEFAULT -1,");
            sqlBuffer.append("M_T_STATE").append(" INT DEFAULT ").append(TransferState.IN_PROGRESS.ordinal()).append(",");
            sqlBuffer.append("M_TPROGRESS").append(" DOUBLE DEFAULT -1,");
            sqlBuffer.append("M_LURL").append(" VARCHAR(255)");
            sqlBuffer.append(");");
            writeDb.execSQL(sqlBuffer.toString());
            created = true;
        }
        return created;
    }

    /**
     * Drops the peer's chat table if present and marks the profile's friend code with 0x10. The
     * summary row is then refreshed, and with the table gone its query fails, so the summary falls
     * back to empty defaults. The profile row is also removed when keepProfile is false.
     */
    private boolean deleteChatHistory(String self, String UUID, boolean keepProfile) {
        boolean existed = tableExists("CHAT_HISTORY_" + self + "_" + UUID, false);
        if(existed) {
            sqlBuffer.setLength(0);
            sqlBuffer.append("DROP TABLE ").append("CHAT_HISTORY_").append(self).append("_").append(UUID);
            writeDb.execSQL(sqlBuffer.toString());
        }
        ContentValues cv = new ContentValues();
        // Reads the current code through a new ChatState2, so a peer with no row gets just 0x10,
        // and upsertRow then inserts one.
        cv.put("SAXFRIEND", new ChatState2(self, UUID, -1).getFriendStatus() | 0x10);
        // The cursor inside the returned ChatCursor is unread-message data nobody here needs, so
        // it is closed immediately.
        ChatCursor chatCursor = updateChatListItem(self, UUID, true, cv);
        if(chatCursor != null) {
            Cursor cursor = chatCursor.getCursor();
            if(cursor != null) {
                cursor.close();
            }
        }
        // With keepProfile false, the result says whether the profile row was deleted; with true,
        // it says whether a history table existed.
        return !keepProfile ? removeNonFriendProfile(self, UUID) : existed;
    }

    /**
     * Rebuilds the peer's summary row in the profile table from the newest visible message, and
     * returns a ChatCursor of unread incoming rows when there are any. Both the caller's keyValues
     * and the derived columns are written through upsertRow.
     */
    private ChatCursor updateChatListItem(String self, String UUID,
                                          boolean hasNewMessage, ContentValues keyValues) {
        int count = -1;
        Cursor historyCursor = null;
        ChatCursor result = null;
        String[] columns = {"M_BODY", "M_TS", "M_STATUS", "M_TYPE"};
        try {
            sqlBuffer.setLength(0);
            sqlBuffer.append("M_TS").append(" DESC");
            String sortOrder = sqlBuffer.toString();
            sqlBuffer.setLength(0);
            sqlBuffer.append("M_DND").append(" = ").append("0");
            // Sorted newest first with limit 1, so the cursor holds at most the latest message
            // whose M_DND is 0.
            historyCursor = readDb.query("CHAT_HISTORY_" + self + "_" + UUID,
                    columns, sqlBuffer.toString(), null, null,
                    null, sortOrder, "1");
            if(historyCursor != null) {
                 count = historyCursor.getCount();
            }
        }
        catch (SQLiteException ep) {
            count = -1;
        }
        // M_COUNT is therefore -1 (no table), 0 (table with no visible message) or 1, not a total;
        // processOfflineMessages only looks at chats where it is positive.
        keyValues.put("M_COUNT", count);
        if(count > 0) {
            int unreadCount = 0;
            // Reached only when a visible message exists, so the chat table is known to exist for
            // this query.
            Cursor unreadCursor = queryLatestMessages(self, UUID, false);
            if(unreadCursor == null || unreadCursor.getCount() == 0) {
                if(unreadCursor != null) {
                    unreadCursor.close();
                }
            }
            else {
                unreadCount = unreadCursor.getCount();
                // The unread cursor is handed out open, with the peer profile as its tag, and the
                // caller must close it. When it is empty it is closed here and result stays null.
                result = new ChatCursor(unreadCursor, getPeerProfile(self, UUID));
            }
            // With a single row, moving to the last row lands on that newest message.
            historyCursor.moveToLast();
            // Status-only callers pass false, so M_TS, and with it the chat's ordering by time,
            // moves only when a message was added or removed.
            if(hasNewMessage) {
                keyValues.put("M_TS", historyCursor.getString(historyCursor.getColumnIndex("M_TS")));
            }
            keyValues.put("M_TYPE", historyCursor.getString(historyCursor.getColumnIndex("M_TYPE")));
            keyValues.put("M_STATUS", historyCursor.getString(historyCursor.getColumnIndex("M_STATUS")));
            keyValues.put("M_BODY", historyCursor.getString(historyCursor.getColumnIndex("M_BODY")));
            keyValues.put("M_UNREAD_COUNT", unreadCount);
        }
        else {
            // Empty chat defaults: no body, M_STATUS 6 and zero unread. When hasNewMessage is set,
            // both sort times are reset to 0.
            if(hasNewMessage) {
                keyValues.put("M_TS", 0);
                keyValues.put("M_STS", 0);
            }
            keyValues.put("M_TYPE", 0);
            keyValues.put("M_STATUS", 6);
            keyValues.put("M_BODY", "");
            keyValues.put("M_UNREAD_COUNT", 0);
        }
        if(historyCursor != null) {
            historyCursor.close();
        }
        upsertRow("USER_PROFILE_", self, UUID, keyValues, "updateChatListItem()", null);
        return result;
    }
    /**
     * Writes the clause X_UID = ? into sqlBuffer; the caller reads sqlBuffer.toString() afterwards
     * and binds the uuid itself.
     */
    private void setUuidWhereClause(String uuid) {
        sqlBuffer.setLength(0);
        sqlBuffer.append("X_UID").append(" = ").append("?");
    }
    /**
     * Moves every untouched message time by -diff and marks it touched, so running it again does
     * not shift a row twice. Example: diff -500 turns M_TS 1000 into 1500, and diff 500 turns it
     * into 500.
     */
    private void shiftChatTimestamps(String self, String UUID, long diff) {
        sqlBuffer.setLength(0);
        sqlBuffer.append("UPDATE ").append("CHAT_HISTORY_").append(self).append("_").append(UUID);
        sqlBuffer.append(" SET ").append("M_TS").append(" = ");
        if(diff < 0) {
            sqlBuffer.append("(").append("M_TS")
                    .append("+").append(Math.abs(diff)).append(")");
        }
        else {
            sqlBuffer.append("(").append("M_TS")
                    .append("-").append(Math.abs(diff)).append(")");
        }
        sqlBuffer.append(", ").append("M_TOU").append(" = ")
                .append(1);
        sqlBuffer.append(" WHERE ").append("M_TOU").append(" = ")
                .append(0);
        SQLiteStatement stmt = writeDb.compileStatement(sqlBuffer.toString());
        stmt.executeUpdateDelete();
        stmt.close();
    }
    /**
     * True when any peer row still has the friend dirty bit 4, the block bit 2 or the SAXDIRTY bit
     * 1 set, meaning a change has not been confirmed as synced. Each such row is logged.
     */
    private boolean hasDirtyUserRecords(String self) {
        boolean dirty = false;
        if(tableExists("USER_PROFILE_" + self, false)) {
            sqlBuffer.setLength(0);
            sqlBuffer.append("((").append("SAXFRIEND").append("&").append(4).append(") != 0)");
            sqlBuffer.append("OR");
            sqlBuffer.append("((").append("SAXBLOCK").append("&").append(2).append(") != 0)");
            sqlBuffer.append("OR");
            sqlBuffer.append("((").append("SAXDIRTY").append("&").append(1).append(") != 0)");

            String[] columns = {"X_UID", "SAXFRIEND", "SAXBLOCK", "SAXDIRTY"};
            Cursor cursor = readDb.query("USER_PROFILE_" + self, columns,
                    sqlBuffer.toString(), null, null, null, null);
            if(cursor != null) {
                Logger.logInfo("Number of dirty records = " + cursor.getCount());
                cursor.moveToFirst();
                for(int cntr = 0; cntr < cursor.getCount(); ++cntr) {
                    Logger.logInfo("UUID = " + cursor.getString(cursor.getColumnIndex("X_UID")));
                    Logger.logInfo("friends status = " + Integer.toHexString(cursor.getInt(cursor.getColumnIndex("SAXFRIEND"))));
                    Logger.logInfo("block status = " + Integer.toHexString(cursor.getInt(cursor.getColumnIndex("SAXBLOCK"))));
                    Logger.logInfo("vcard status = " + Integer.toHexString(cursor.getInt(cursor.getColumnIndex("SAXDIRTY"))));
                    cursor.moveToNext();
                }
                if(cursor.getCount() > 0) {
                    dirty = true;
                }
                cursor.close();
            }
        }
        return dirty;
    }
    /**
     * Runs all three checks without side effects: processOfflineMessages in check-only mode with
     * no time shift, resendPendingMessages in check-only mode, and the dirty-row scan.
     */
    public boolean hasPendingSync(String self) {
        boolean pendingMessageDirty = processOfflineMessages(self, 0, true);
        boolean pendingDownloads = resendPendingMessages(self, true);
        boolean userTableDirty = hasDirtyUserRecords(self);
        Logger.logInfo("pendingMessageDirty = " + pendingMessageDirty + " pendingDownloads = " +
                pendingDownloads + " userTableDirty = " + userTableDirty);
        return pendingMessageDirty || pendingDownloads || userTableDirty;
    }
    /**
     * Raises the two-bit level in M_STATUS to status for the given messages, or for every incoming
     * row still below 6 when msgIds is null. When rows change it refreshes the summary without
     * moving M_TS and reports through changeSet.
     */
    public ChatChangeSet updateMessageStatus(String self, String UUID, String[] msgIds, int status, boolean acknowledge) {
        changeSet.reset();
        if(tableExists("CHAT_HISTORY_" + self + "_" + UUID, false)) {
            // oneTrue is the requested level. The mask 249 clears bits 2 and 4 before OR-ing in
            // status; for level 4 the mask 233 also clears bit 16. Example: a stored 3 updated to
            // status 4 becomes (3 & 233) | 4 = 7.
            int oneTrue = status & 6;
            int mask = (oneTrue == 4) ? 233 : 249;
            sqlBuffer.setLength(0);
            sqlBuffer.append("UPDATE ").append("CHAT_HISTORY_").append(self).append("_").append(UUID);
            sqlBuffer.append(" SET ").append("M_STATUS").append(" = ");
            sqlBuffer.append("(");
            sqlBuffer.append("(").append("M_STATUS").append(" & ").append(mask).append(")");
            sqlBuffer.append(" | ").append(status).append(")");
            // Acknowledged updates also set M_AD, so queryChatHistory will report the row once.
            if(acknowledge) {
                sqlBuffer.append(", ").append("M_AD").append(" = ").append(1);
            }
            sqlBuffer.append(" WHERE ");
            if(msgIds != null) {
                // One placeholder per id, so the array needs at least one element; each is bound
                // below, with a null entry bound as NULL.
                sqlBuffer.append("(").append("M_ID").append(" IN (");
                for(int cntr = 0; cntr < msgIds.length - 1; ++cntr) {
                    sqlBuffer.append("?,");
                }
                sqlBuffer.append("?").append("))");
                sqlBuffer.append(" AND ");
                // The level can only rise: a request for 2 touches rows at level 0, and a request
                // for 6 touches rows at 0, 2 or 4. Repeated or late acknowledgements change
                // nothing.
                sqlBuffer.append("((").append("M_STATUS").append(" & ")
                        .append(6).append(") < ")
                        .append(oneTrue).append(")");
            }
            else {
                // Without ids, this targets every incoming row (bit 1 clear) whose level is not
                // yet 6.
                sqlBuffer.append("((").append("M_STATUS").append(" & ")
                        .append(1).append(") == ").append(0)
                        .append(")");
                sqlBuffer.append(" AND ");
                sqlBuffer.append("((").append("M_STATUS").append(" & ")
                        .append(6)
                        .append(") != ").append(6).append(")");
            }
            sqlBuffer.append(";");
            SQLiteStatement stmt = writeDb.compileStatement(sqlBuffer.toString());
            if(msgIds != null) {
                for(int cntr = 0; cntr < msgIds.length; ++cntr) {
                    if(msgIds[cntr] != null) {
                        stmt.bindString(cntr + 1, msgIds[cntr]);
                    }
                    else {
                        stmt.bindNull(cntr + 1);
                    }
                }
            }
            int rowsAffected = stmt.executeUpdateDelete();
            stmt.close();
            Logger.logInfo("Number of rowsAffected = " + rowsAffected + " Status Requested = " + Integer.toHexString(status & 0xff));
            if(rowsAffected > 0) {
                // For the chat whose UUID matches the gcm_defaultSenderId string, once no unread
                // incoming rows remain after a status 6 update, M_STS is reset to M_TS. That drops
                // the offset saveChatMessage adds to its sort key.
                if(status == 6 &&
                        UUID.equals(context.getString(R.string.gcm_defaultSenderId))) {
                    int count = 0;
                    Cursor cursor = queryLatestMessages(self, UUID, true);
                    if(cursor != null) {
                        count = cursor.getCount();
                        cursor.close();
                    }
                    if(count <= 0) {
                        sqlBuffer.setLength(0);
                        sqlBuffer.append("UPDATE ").append("USER_PROFILE_")
                                .append(self).append(" SET ").append("M_STS")
                                .append(" = ").append("M_TS")
                                .append(" WHERE ").append("X_UID").append(" == ").append("?");
                        SQLiteStatement st = writeDb.compileStatement(sqlBuffer.toString());
                        st.bindString(1, UUID);
                        st.executeUpdateDelete();
                        st.close();
                    }
                }
                changeSet.setChange(false, true, false, updateChatListItem(self, UUID, false,
                        new ContentValues()), false,
                        new ChatState2(self, UUID, -1));
            }
        }
        return changeSet;
    }
    /**
     * Writes only the transfer fields the message actually has: the transfer id unless -1 and the
     * progress unless -1.0, while state and local URL are always written. The row is matched on
     * M_ID.
     */
    public void updateTransferInfo(String self, ChatMessage message) {
        if(tableExists("CHAT_HISTORY_" + self + "_" + message.getUuid(), false)) {
            ContentValues keyValues = new ContentValues();
            if(message.getTransferId() != -1) {
                keyValues.put("M_TID", message.getTransferId());
            }
            keyValues.put("M_T_STATE", message.getTransferState().ordinal());
            if(message.getProgress() != -1.0) {
                keyValues.put("M_TPROGRESS", message.getProgress());
            }
            keyValues.put("M_LURL", message.getLocalUrl());
            sqlBuffer.setLength(0);
            sqlBuffer.append("M_ID").append(" = ").append("?");
            String[] whereArgs = {message.getStanzaId()};
            long rowsUpdated = writeDb.update("CHAT_HISTORY_" + self + "_" + message.getUuid(),
                    keyValues, sqlBuffer.toString(), whereArgs);
        }
    }
    /**
     * Deletes the listed message ids from the peer's chat but never rows of M_TYPE 1. When
     * something was removed, the summary is rebuilt with a fresh time. getMessageIds must return
     * at least one id, since one placeholder is built per id.
     */
    public ChatChangeSet deleteMessages(String self, ChatMessage message) {
        changeSet.reset();
        if(tableExists("CHAT_HISTORY_" + self + "_" + message.getUuid(), false)) {
            String[] msgIds = message.getMessageIds();
            sqlBuffer.setLength(0);
            sqlBuffer.append("M_ID").append(" IN (");
            for(int cntr = 0; cntr < msgIds.length - 1; ++cntr) {
                sqlBuffer.append("?,");
            }
            sqlBuffer.append("?) AND ");

            sqlBuffer.append("(").append("M_TYPE").append(" != ")
                    .append(1).append(")");
            if(writeDb.delete("CHAT_HISTORY_" + self + "_" + message.getUuid(),
                    sqlBuffer.toString(), msgIds) > 0) {
                changeSet.setChange(false, true, false, updateChatListItem(self, message.getUuid(), true, new ContentValues()), false,
                        new ChatState2(self, message.getUuid(), -1));
            }
        }
        return changeSet;
    }
    /**
     * Returns rows of M_TYPE 9 or above whose transfer has not completed, optionally limited to
     * the given ids. The same array serves as the placeholders' arguments, and the cursor is null
     * when the chat table is missing.
     */
    public Cursor queryPendingTransfers(String self, String UUID, String[] restrictedMsgIds) {
        Cursor cursor = null;
        if(tableExists("CHAT_HISTORY_" + self + "_" + UUID, false)) {
            String columns[] = {"M_ID", "M_BURL", "M_STATUS"};
            sqlBuffer.setLength(0);
            sqlBuffer.append("M_TYPE").append(" >= ").append(9);
            sqlBuffer.append(" AND ");
            sqlBuffer.append("M_T_STATE").append(" != ").append(TransferState.COMPLETED.ordinal());
            if(restrictedMsgIds != null) {
                sqlBuffer.append(" AND ");
                sqlBuffer.append("M_ID").append(" IN (");
                for(int cntr = 0; cntr < restrictedMsgIds.length - 1; ++cntr) {
                    sqlBuffer.append("?,");
                }
                sqlBuffer.append("?)");
            }
            cursor = readDb.query("CHAT_HISTORY_" + self + "_" + UUID,
                    columns, sqlBuffer.toString(), restrictedMsgIds, null, null, null);
        }
        return cursor;
    }
    /**
     * Removes every message except those of M_TYPE 1, so those rows survive a clear, and rebuilds
     * the summary when anything was deleted.
     */
    public ChatChangeSet clearChatHistory(String self, String UUID) {
        changeSet.reset();
        if(tableExists("CHAT_HISTORY_" + self + "_" + UUID, false)) {
            sqlBuffer.setLength(0);
            sqlBuffer.append("(").append("M_TYPE").append(" != ").append(1).append(")");
            if(writeDb.delete("CHAT_HISTORY_" + self + "_" + UUID, sqlBuffer.toString(), null) > 0) {
                changeSet.setChange(false, true, false, updateChatListItem(self, UUID, true, new ContentValues()), false,
                        new ChatState2(self, UUID, -1));
            }
        }
        return changeSet;
    }
    public ChatHistoryResult deleteChat(String self, String UUID) {
        return null;
    }
    /**
     * Reads the whole visible history and records the first unread row and the rows with M_AD set,
     * then clears M_AD in the table. With skipHistory, or when no table exists, only the chat
     * state is loaded and the cursor is null.
     */
    public ChatHistoryResult queryChatHistory(String self, String UUID, boolean skipHistory) {
        ArrayList<Integer> adIndices;
        int firstUnread;
        Cursor cursor;
        if(!skipHistory && tableExists("CHAT_HISTORY_" + self + "_" + UUID, false)) {
            sqlBuffer.setLength(0);
            sqlBuffer.append("M_DND").append(" == ").append("0");
            // All columns, oldest first, so the positions found below are positions in this
            // cursor.
            cursor = readDb.query("CHAT_HISTORY_" + self + "_" + UUID, null, sqlBuffer.toString(),
                    null, null, null, "M_TS");
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                firstUnread = -1;
                adIndices = null;
                for(int cntr = 0; cntr < cursor.getCount(); ++cntr) {
                    if(firstUnread == -1) {
                        int status = cursor.getInt(cursor.getColumnIndex("M_STATUS"));
                        // An incoming row (bit 1 clear) whose level is below 6 counts as unread.
                        // Example: a status 4 row qualifies, and a status 6 row does not.
                        if((status & 1) == 0 && (status & 6) <= 4) {
                            firstUnread = cntr;
                        }
                    }
                    if(cursor.getInt(cursor.getColumnIndex("M_AD")) == 1) {
                        if(adIndices == null) {
                            adIndices = new ArrayList<Integer>();
                        }
                        adIndices.add(cntr);
                    }
                    cursor.moveToNext();
                }
            }
            else {
                firstUnread = -1;
                adIndices = null;
            }
            // Clearing M_AD after collecting the indices means each flagged row is reported by one
            // call only.
            if(adIndices != null && adIndices.size() > 0) {
                ContentValues cv = new ContentValues();
                cv.put("M_AD", "0");
                writeDb.update("CHAT_HISTORY_" + self + "_" + UUID, cv, "M_AD = 1", null);
            }
        }
        else {
            firstUnread = -1;
            adIndices = null;
            cursor = null;
        }
        return new ChatHistoryResult(cursor, adIndices, firstUnread, new ChatState2(self, UUID, -1));
    }
    /**
     * Loads up to count messages of a chat after (newest) or before the given timestamp, oldest
     * first for newer pages and newest first for older pages; visibleOnly skips DND messages.
     */
    public ChatLoadResult loadChat(String self, String UUID, boolean newest, int count, boolean visibleOnly, long timestamp) {
        Cursor cursor = null;
        boolean hasMore = false;
        if(tableExists("CHAT_HISTORY_" + self + "_" + UUID, false)) {
            String where = (newest ? "M_TS > ?" : "M_TS < ?") + (visibleOnly ? " AND M_DND == 0" : "");
            cursor = readDb.query("CHAT_HISTORY_" + self + "_" + UUID, null, where,
                    new String[]{String.valueOf(timestamp)}, null, null,
                    newest ? "M_TS ASC" : "M_TS DESC", String.valueOf(count + 1));
            // Asking for count + 1 rows reveals whether another page exists. Example: count 20
            // with 21 rows returned gives hasMore true, and the cursor then holds that 21st row as
            // well.
            hasMore = cursor != null && cursor.getCount() > count;
        }
        return new ChatLoadResult(cursor, hasMore);
    }
    /**
     * A chat is noise only while it is unconfirmed; a confirmed friend code overrides the stored
     * pct flag.
     */
    public boolean isChatNoise(String self, String UUID) {
        ChatState2 chatState = new ChatState2(self, UUID, -1);
        return chatState.isNoise() && !chatState.isFriendConfirmed();
    }
    /**
     * Removes rows of M_TYPE 1 whose body is 2. saveChatMessage calls this once a friend code
     * settles at 3 or 0, and resetFriendState calls it too.
     */
    private void deleteMarkedMessages(String self, String UUID) {
        if(tableExists("CHAT_HISTORY_" + self + "_" + UUID, false)) {
            sqlBuffer.setLength(0);
            sqlBuffer.append("(");
            sqlBuffer.append("(").append("M_TYPE").append(" = ").append(1).append(")");
            sqlBuffer.append(" AND ");
            sqlBuffer.append("(").append("M_BODY").append(" = ").append(2).append(")");
            sqlBuffer.append(")");
            writeDb.delete("CHAT_HISTORY_" + self + "_" + UUID, sqlBuffer.toString(), null);
        }
    }
    /**
     * Stores one incoming or outgoing message, or updates it when edited, and applies the chat
     * rules. It may send privacy information and broadcasts, updates the peer's summary row, and
     * reports the outcome through changeSet.
     */
    public ChatChangeSet saveChatMessage(String self, ChatMessage message, boolean updateTouchBit, boolean updateDndBit) {
        String UUID = message.getUuid();
        changeSet.reset();
        // Rejects an empty body, and any type above 1 that is not media, before anything is
        // written; the changeSet is returned just reset.
        if(message.getBody() == null || message.getBody().isEmpty() || (message.getMessageType() > 1 && !message.isMediaType())) {
            Logger.logError("FIXME:: Invalid chat message received. Either client incompatibility or an issue");
            return changeSet;
        }
        if(tableExists("USER_PROFILE_" + self, false)) {
            boolean newMessage = !message.isEdited();
            // messageType 0 for incoming and 1 for outgoing, which reachedLimit later uses to pick
            // the counter to test.
            ChatState2 chatState = new ChatState2(self, UUID,
                    message.isDownload() ? 0 : 1);
            changeSet.chatState = chatState;
            int friendStatus = chatState.getFriendStatus() & 3;
            // Updates the counts and, for a chat not yet started, records this message's time as
            // the start time. Only the object changes here; the profile row is written further
            // down when a row was stored.
            boolean chatStarted = chatState.recordMessage(message, false);
            boolean tableCreated = createChatHistoryTable(self, UUID);
            boolean chatIsNoise = chatState.isNoise();
            long rowid = 0;
            // Messages exchanged with the gcm_defaultSenderId id skip the peer-profile and noise
            // checks and get a raised sort time.
            boolean selfUpdate = UUID.equals(context.getString(R.string.gcm_defaultSenderId));
            if(!chatStarted && !selfUpdate) {
                ContactPrivacyManager.CachedProfile otherGuy = message.getTransferInfo();
                // A first message from another peer needs a peer profile to judge noise. Without
                // one nothing is stored, though the chat table may already have been created.
                if (otherGuy == null) {
                    return changeSet;
                }
                setPeerVCard(self, UUID, otherGuy, "USER_PROFILE_", null);
                ContactPrivacyManager.CachedProfile cp = UserPrefs.createProfile(self, context);
                int genderPref = getGenderPref();
                int age = ProfileUtils.ageFromBirthDate(otherGuy.getBirthday());
                // Noise means the peer falls outside the account's own preferences. With an age
                // start of 18 and a delta of 81, any age from 18 to 99 fits, and the gender flags
                // must also match getGenderPref.
                chatIsNoise = !ProfileUtils.isInRangeWithFlag(age, cp.getAgeStart(),
                        cp.getAgeStart() + cp.getAgeDelta(), ProfileUtils.genderFlags(otherGuy.getGender()), genderPref);
            }
            ContentValues cv = new ContentValues();
            cv.put("X_UID", UUID);
            if (message.hasShortBody()) {
                // A short body is taken as a numeric friend code. An incoming 1 is treated as 2
                // before the transition rules run. Example: stored 0 plus incoming 1 gives 2, then
                // 2 | 4 = 6 in the profile, and the saved body becomes 2.
                int requestCode = Integer.parseInt(message.getBody());
                int requested = message.isDownload() && requestCode == 1 ? 2 : requestCode;
                int newCode = setFriendStatus(self, UUID, message.isDownload(), requested, false,
                        chatState.getChatStartTime()).newCode;
                chatState.setFriendStatus(newCode);
                friendStatus = newCode & 3;
                message.setBody(String.valueOf(friendStatus));
                // Once the code is confirmed (3) or cleared (0), the stored rows holding code 2
                // are no longer needed.
                if (friendStatus == 3 || friendStatus == 0) {
                    deleteMarkedMessages(self, UUID);
                }
            }
            cv.put("M_BODY", message.getBody());
            cv.put("M_DND", updateDndBit ? 1 : 0);
            if (message.getEndTimestamp() > 0) {
                cv.put("M_ETS", message.getEndTimestamp());
            }

            // getForwardCount is saved in M_FONT_OFFSET, and readChatMessage passes that column
            // back to initOutgoingMessage in the same position.
            cv.put("M_FONT_OFFSET", message.getForwardCount());
            if (message.getRemoteUrl() != null) {
                cv.put("M_BURL", message.getRemoteUrl());
            }
            cv.put("M_TOU", updateTouchBit ? 1 : 0);
            // Direction bit for M_STATUS: 1 for outgoing and 0 for incoming, matching
            // readChatMessage, which treats a clear bit as a download.
            int positiveCheck = message.isDownload() ? 0 : 1;
            if (message.isEdited()) {
                String[] whereArgs = {message.getEncodedStanzaId()};
                // An edit keeps the direction bit, adds 8 and flags M_AD, and replaces the stored
                // row in place.
                cv.put("M_STATUS", positiveCheck | 8);
                cv.put("M_AD", "1");
                sqlBuffer.setLength(0);
                sqlBuffer.append("M_ID").append(" = ").append("?");
                // For outgoing edits only rows with bit 1 set may be replaced; for incoming edits
                // (M_STATUS & 0) == 0 always holds, so any row with that id matches.
                sqlBuffer.append(" AND ")
                        .append("((")
                        .append("M_STATUS").append("&")
                        .append(positiveCheck).append(") == ").append(positiveCheck)
                        .append(" )");
                rowid = writeDb.update("CHAT_HISTORY_" + self + "_" + UUID,
                        cv, sqlBuffer.toString(), whereArgs);
                // No row replaced means the edit is stored as a new row. recordMessage runs again,
                // but for an edited message it leaves the counts alone and only repeats
                // tryStartChat.
                newMessage = (rowid == 0);
                if(newMessage) {
                    chatState.recordMessage(message, true);
                }
            }
            if(rowid == 0) {
                if (message.isMediaType()) {
                    if(message.getTransferId() != -1) {
                        cv.put("M_TID", message.getTransferId());
                    }
                    // The column already defaults to the IN_PROGRESS ordinal, so only other states
                    // are written.
                    if(message.getTransferState() != TransferState.IN_PROGRESS) {
                        cv.put("M_T_STATE", message.getTransferState().ordinal());
                    }
                    if(message.getProgress() != -1.0) {
                        cv.put("M_TPROGRESS", message.getProgress());
                    }
                    cv.put("M_LURL", message.getLocalUrl());
                }
                cv.put("M_TS", message.getTimestamp());
                cv.put("M_STATUS", positiveCheck);
                cv.put("M_ID", message.getEncodedStanzaId());
                cv.put("M_TYPE", message.getMessageType());
                // M_ID is the primary key, so a message id that already exists is skipped instead
                // of raising. A non-positive rowid then leaves the profile row and changeSet
                // untouched.
                rowid = writeDb.insertWithOnConflict("CHAT_HISTORY_" + self + "_" + UUID,
                        null, cv, SQLiteDatabase.CONFLICT_IGNORE);
            }
            // Outgoing friend codes, and the first outgoing message of a chat, are sent to the
            // connection as privacy information. When that succeeds, the dirty bit is dropped both
            // in the row and in the state.
            if (!message.isDownload() && (message.hasShortBody() || !chatStarted)) {
                HashMap<String, PrivacyInfo> privacyMap = new HashMap<String, PrivacyInfo>();
                PrivacyInfo privacyInfo = new PrivacyInfo(UUID, message.hasShortBody(), friendStatus,
                        chatState.getChatStartTime(), chatIsNoise ? 1 : 0,
                        chatStarted ? null : message.getPacketData());
                privacyMap.put(UUID, privacyInfo);
                if (chatConnection.sendPlaceList(privacyMap, false, message.getStanzaId()) != null) {
                    // For a new chat the message is also raised to level 2 and acknowledged, and
                    // the chat is started on the connection.
                    if (!chatStarted) {
                        updateMessageStatus(self, UUID, new String[]{message.getStanzaId()}, 2, true);
                        chatConnection.startChatWithOptions(UUID, 404, false, 4, null, true, -1, false, false);
                    }
                    resetFriendDirty(self, UUID);
                    chatState.setFriendStatus(chatState.getFriendStatus() & ~4);
                }
            } else {
                // The first incoming message of a chat sends privacy information with no code and
                // no start time. If that fails, bit 4 is set in the state so the profile row saved
                // below keeps it dirty.
                if (message.isDownload() && !chatStarted) {
                    HashMap<String, PrivacyInfo> privacyMap = new HashMap<String, PrivacyInfo>();
                    PrivacyInfo privacyInfo = new PrivacyInfo(message.getUuid(),
                            false, 0, 0L,
                            chatIsNoise ? 1 : 0, null);
                    privacyMap.put(message.getUuid(), privacyInfo);
                    if(chatConnection.sendPlaceList(privacyMap, false, message.getStanzaId()) == null) {
                        chatState.setFriendStatus(chatState.getFriendStatus() | 4);
                    }
                }
                if (message.hasShortBody()) {
                    resetFriendDirty(self, UUID);
                    chatState.setFriendStatus(chatState.getFriendStatus() & ~4);
                }
            }
            // Any friend-code message, or the first message of a chat, is broadcast as a
            // friend-list sync, flagged as noise only when the chat is unconfirmed and noisy.
            if (message.hasShortBody() || !chatStarted) {
                boolean confirmed = (chatState.getFriendStatus() & 3) == 3;
                String[] uuidList = {message.getUuid()};
                chatConnection.broadcastArrayResult(uuidList, ServiceActions.ACTION_BROADCAST_FRIEND_LIST_SYNC,
                        428, !confirmed && chatIsNoise ? 1 : 0, confirmed);
            }
            // Only after a row was actually stored or replaced is the profile updated with start
            // time, counts and friend code, and the summary rebuilt.
            if (rowid > 0) {
                cv = new ContentValues();
                cv.put("M_FM_TS", chatState.getChatStartTime());
                // Masked with 7, so only the code and the dirty bit are written and bit 8 from an
                // older state is dropped.
                cv.put("SAXFRIEND", chatState.getFriendStatus() & 7);
                if (updateTouchBit) {
                    cv.put("M_TOU", 1);
                }
                cv.put("rmc", chatState.getRecvCount());
                cv.put("smc", chatState.getSentCount());
                if(tableCreated) {
                    cv.put("M_DND", updateDndBit ? 1 : 0);
                }
                // Noise is stored on the profile only when the chat starts, so later messages do
                // not overwrite pct.
                if(!chatStarted) {
                    cv.put("pct", chatIsNoise ? 1 : 0);
                }
                long ts = message.getTimestamp();
                if(selfUpdate) {
                    // For the gcm_defaultSenderId chat a fixed offset is added to the sort time,
                    // so in M_STS DESC order it ranks above chats with plain times near the same
                    // moment.
                    cv.put("M_STS", ts + 1827387392L);
                }
                else {
                    cv.put("M_STS", ts);
                }
                changeSet.setChange(!chatStarted, true, !chatStarted,
                        updateChatListItem(self, UUID, newMessage, cv),
                        updateDndBit, chatState);
            }
            // handleChatExpiry decides whether the chat is still active. If it is, a stored friend
            // code of 0 deletes the chat through the connection. Either way the pending
            // notification is dropped and the chat is marked as noise.
            if (!chatConnection.handleChatExpiry(UUID, friendStatus, chatState.getChatStartTime())) {
                if (message.hasShortBody() && friendStatus == 0) {
                    String[] uuidList = {message.getUuid()};
                    chatConnection.deleteChatsWithNotify(uuidList, false);
                    changeSet.clearPendingNotify();
                    changeSet.markChatNoise();
                }
            }
            else {
                changeSet.clearPendingNotify();
                changeSet.markChatNoise();
            }
        }
        return changeSet;
    }

    /**
     * Applies the same -diff shift as shiftChatTimestamps to the profile start times. Only rows
     * with a positive M_FM_TS and M_TOU of 0 are changed, and they are marked touched so a repeat
     * run skips them.
     */
    private void shiftProfileTimestamps(String self, long diff) {
        sqlBuffer.setLength(0);
        sqlBuffer.append("UPDATE ").append("USER_PROFILE_").append(self);
        sqlBuffer.append(" SET ").append("M_FM_TS").append(" = ");
        if(diff < 0) {
            sqlBuffer.append("(").append("M_FM_TS")
                    .append("+").append(Math.abs(diff)).append(")");
        }
        else {
            sqlBuffer.append("(").append("M_FM_TS")
                    .append("-").append(Math.abs(diff)).append(")");
        }
        sqlBuffer.append(", ").append("M_TOU").append(" = ")
                .append(1);
        sqlBuffer.append(" WHERE ").append("M_FM_TS").append(">0");
        sqlBuffer.append(" AND ");
        sqlBuffer.append("M_TOU").append(" = ")
                .append(0);
        SQLiteStatement stmt = writeDb.compileStatement(sqlBuffer.toString());
        stmt.executeUpdateDelete();
        stmt.close();
    }

    /**
     * Turns the integer in M_T_STATE back into a TransferState for 0 to 11; any other value
     * becomes UNKNOWN.
     */
    private TransferState toTransferState(int state) {
        switch (state) {
            case 0:{
                return TransferState.WAITING;
            }
            case 1:{
                return TransferState.IN_PROGRESS;
            }
            case 2:{
                return TransferState.PAUSED;
            }
            case 3:{
                return TransferState.RESUMED_WAITING;
            }
            case 4:{
                return TransferState.COMPLETED;
            }
            case 5:{
                return TransferState.CANCELED;
            }
            case 6:{
                return TransferState.FAILED;
            }
            case 7:{
                return TransferState.WAITING_FOR_NETWORK;
            }
            case 8:{
                return TransferState.PART_COMPLETED;
            }
            case 9:{
                return TransferState.PENDING_CANCEL;
            }
            case 10:{
                return TransferState.PENDING_PAUSE;
            }
            case 11:{
                return TransferState.PENDING_NETWORK_DISCONNECT;
            }
            default:{
                return TransferState.UNKNOWN;
            }
        }
    }
    /**
     * Rebuilds a ChatMessage from the current cursor row. Id, body and base URL are URL-decoded
     * from their stored form, and a decoding failure leaves that field null.
     */
    private ChatMessage readChatMessage(String UUID, Cursor historyCursor) {
        String decodedId = null;
        String decodedBody = null;
        String decodedBaseUrl = null;
        try {
            decodedId = URLDecoder.decode(historyCursor.getString(historyCursor.getColumnIndex("M_ID")), "UTF-8");
        }
        catch (UnsupportedEncodingException ep) {

        }
        try {
            decodedBody = historyCursor.getString(historyCursor.getColumnIndex("M_BODY"));
            if(decodedBody != null) {
                decodedBody = URLDecoder.decode(decodedBody, "UTF-8");
            }
        }
        catch (UnsupportedEncodingException ep) {

        }
        try {
            decodedBaseUrl = historyCursor.getString(historyCursor.getColumnIndex("M_BURL"));
            if(decodedBaseUrl != null) {
                decodedBaseUrl = URLDecoder.decode(decodedBaseUrl, "UTF-8");
            }
            else {
                Logger.logError("FIXME:: No base url found. check it");
            }
        }
        catch (UnsupportedEncodingException ep) {
            Logger.logException(ep);
        }
        int status = historyCursor.getInt(historyCursor.getColumnIndex("M_STATUS"));
        // Every row is built as an outgoing message first; bit 8 of M_STATUS gives the edited
        // flag, and the direction is set from bit 1 afterwards.
        ChatMessage message = ChatMessage.obtain().initOutgoingMessage(UUID, decodedId, decodedBody, null,
                historyCursor.getInt(historyCursor.getColumnIndex("M_TYPE")),
                historyCursor.getLong(historyCursor.getColumnIndex("M_TS")),
                historyCursor.getInt(historyCursor.getColumnIndex("M_ETS")),
                historyCursor.getInt(historyCursor.getColumnIndex("M_FONT_OFFSET")),
                historyCursor.getString(historyCursor.getColumnIndex("M_LURL")),
                (status & 8) == 8,
                null, null, 0, null, null, null);
        // Transfer fields exist only for media types, so they are copied only then.
        if(message.isMediaType()) {
            message.setTransferId(historyCursor.getInt(historyCursor.getColumnIndex("M_TID")));
            message.setTransferState(toTransferState(historyCursor.getInt(historyCursor.getColumnIndex("M_T_STATE"))));
            message.setLocalUrl(historyCursor.getString(historyCursor.getColumnIndex("M_LURL")));
            message.setRemoteUrl(decodedBaseUrl);
            message.setProgress(historyCursor.getDouble(historyCursor.getColumnIndex("M_TPROGRESS")));
        }
        message.setDownload((status & 1) == 0);
        return message;
    }
    /**
     * Returns the message only when exactly one row has this M_ID. saveChatMessage stores the
     * encoded stanza id, so msgId must be given in that form.
     */
    public ChatMessage getChatMessage(String self, String UUID, String msgId) {
        ChatMessage message = null;
        if(tableExists("CHAT_HISTORY_" + self + "_" + UUID, false)) {
            String[] whereArgs = {msgId};
            sqlBuffer.setLength(0);
            sqlBuffer.append("M_ID").append(" = ").append("?");
            Cursor cursor = readDb.query("CHAT_HISTORY_" + self + "_" + UUID, null, sqlBuffer.toString(),
                    whereArgs, null, null, null);
            if(cursor != null) {
                if(cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    message = readChatMessage(UUID, cursor);
                }
                cursor.close();
            }
        }
        return message;
    }
    /**
     * Walks every peer's chat and restarts incoming media transfers that are neither completed nor
     * paused. In check-only mode it stops at the first such row and only reports that one exists.
     */
    public boolean resendPendingMessages(String self, boolean checkOnly) {
        boolean pending = false;
        boolean proceed = true;
        String[] columns = {"X_UID"};
        Cursor cursor = tableExists("USER_PROFILE_" + self, false) ?
                readDb.query("USER_PROFILE_" + self, columns, null, null, null, null, null) : null;
        if(cursor != null) {
            sqlBuffer.setLength(0);
            // Bit 1 clear selects incoming rows, and M_TYPE 9 or above selects the rows that carry
            // transfer fields.
            sqlBuffer.append("((").append("M_STATUS").append(" & ").append(1).append(") == ").append(0).append(")");
            sqlBuffer.append(" AND ");
            sqlBuffer.append("(").append("M_TYPE").append(" >= ").append(9).append(")");
            sqlBuffer.append(" AND ");
            sqlBuffer.append("(").append("M_T_STATE").append(" != ").append(TransferState.COMPLETED.ordinal()).append(")");
            sqlBuffer.append(" AND ");
            sqlBuffer.append("(").append("M_T_STATE").append(" != ").append(TransferState.PAUSED.ordinal()).append(")");
            String selection = sqlBuffer.toString();
            cursor.moveToFirst();
            for(int cntr = 0; proceed && cntr < cursor.getCount(); ++cntr) {
                String UUID = cursor.getString(cursor.getColumnIndex("X_UID"));
                if(tableExists("CHAT_HISTORY_" + self + "_" + UUID, false)) {
                    Cursor chatCursor = readDb.query("CHAT_HISTORY_" + self + "_" + UUID, null, selection,
                            null, null, null, null);
                    if(chatCursor != null) {
                        chatCursor.moveToFirst();
                        int row = 0;
                        while(proceed && row < chatCursor.getCount()) {
                            if(!checkOnly) {
                                ChatMessage message = readChatMessage(UUID, chatCursor);
                                message.setDownload(true);
                                // A message is recycled only when startTransfer returned true;
                                // otherwise it is left for the connection.
                                if(chatConnection.startTransfer(message)) {
                                    message.recycle();
                                }
                            }
                            else {
                                proceed = false;
                            }
                            chatCursor.moveToNext();
                            ++row;
                            pending = true;
                        }
                        chatCursor.close();
                    }
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return pending;
    }
    /**
     * Resends outgoing messages still at level 0, after shifting stored times by timeDiff. Media
     * goes back to the transfer queue, the chat's first message re-sends privacy information, and
     * friend codes are re-sent with their handling. Check-only mode shifts nothing and returns
     * true at the first message that would be resent.
     */
    public boolean processOfflineMessages(String self, long timeDiff, boolean checkOnly) {
        boolean found;
        if(tableExists("USER_PROFILE_" + self, false)) {
            if(!checkOnly) {
                // Shifting happens before any reads, so the start time compared below and the
                // message times read from history are both already adjusted.
                shiftProfileTimestamps(self, timeDiff);
            }
            String[] columns = {"X_UID", "SAXFRIEND", "pct", "M_COUNT", "M_FM_TS"};
            Cursor cursor = readDb.query("USER_PROFILE_" + self, columns, null, null, null, null, null);
            if(cursor != null && cursor.getCount() > 0) {
                sqlBuffer.setLength(0);
                // Bit 1 set is outgoing, and a level below 2 means no level has been recorded yet.
                sqlBuffer.append("((").append("M_STATUS").append(" & ").append(1).append(") == ").append(1).append(")");
                sqlBuffer.append(" AND ");
                sqlBuffer.append("((").append("M_STATUS").append(" & ").append(6).append(") < ").append(2).append(")");
                String selection = sqlBuffer.toString();
                cursor.moveToFirst();
                found = false;
                // found is set only in check-only mode, so a real run walks every peer and returns
                // false.
                for(int cntr = 0; !found && cntr < cursor.getCount(); ++cntr) {
                    String UUID = cursor.getString(cursor.getColumnIndex("X_UID"));
                    int messageCount = cursor.getInt(cursor.getColumnIndex("M_COUNT"));
                    long chatStartTime = cursor.getLong(cursor.getColumnIndex("M_FM_TS"));
                    int friendStatus = cursor.getInt(cursor.getColumnIndex("SAXFRIEND"));
                    int pct = cursor.getInt(cursor.getColumnIndex("pct"));
                    // M_COUNT must be positive, meaning the summary last saw a visible message, or
                    // the chat is skipped.
                    if(tableExists("CHAT_HISTORY_" + self + "_" + UUID, false) && messageCount > 0) {
                        if(!checkOnly) {
                            shiftChatTimestamps(self, UUID, timeDiff);
                        }
                        Cursor chatCursor = readDb.query("CHAT_HISTORY_" + self + "_" + UUID, null, selection,
                                null, null, null, null);
                        if(chatCursor != null && chatCursor.getCount() > 0) {
                            chatCursor.moveToFirst();
                            for(int row = 0; row < chatCursor.getCount(); ++row) {
                                ChatMessage message = readChatMessage(UUID, chatCursor);
                                chatCursor.moveToNext();
                                // Paused media is left alone in both modes.
                                if(!message.isMediaType() || message.getTransferState() != TransferState.PAUSED) {
                                    if(checkOnly) {
                                        found = true;
                                        break;
                                    }
                                    boolean keepMessage;
                                    if(message.isMediaType() && message.getTransferState() != TransferState.COMPLETED) {
                                        keepMessage = true;
                                    }
                                    else {
                                        keepMessage = false;
                                    }
                                    if(keepMessage) {
                                        // Media not yet completed is handed to startTransfer, and
                                        // is kept instead of recycled when that call returns
                                        // false.
                                        keepMessage = !chatConnection.startTransfer(message);
                                    }
                                    else if(chatStartTime == message.getTimestamp()) {
                                        Logger.logInfo("Very first message from offline store needs to update privacy list with this message");
                                        HashMap<String, PrivacyInfo> privacyMap = new HashMap<String, PrivacyInfo>();
                                        privacyMap.put(UUID, new PrivacyInfo(UUID, message.hasShortBody(), friendStatus,
                                                chatStartTime, pct, message.getPacketData()));
                                        if(chatConnection.sendPlaceList(privacyMap, false, message.getStanzaId()) != null) {
                                            updateMessageStatus(self, UUID, new String[]{message.getStanzaId()}, 2, true);
                                            chatConnection.startChatWithOptions(UUID, 404, false, 4, null, true, -1, false, false);
                                            resetFriendDirty(self, UUID);
                                            Analytics.logInteractionDetails(context, "start_conversation",
                                                    UserPrefs.createProfile(self, context),
                                                    getPeerProfile(self, message.getUuid()), null);
                                        }
                                    }
                                    else if(chatConnection.sendMessage(message, true) && message.hasShortBody()) {
                                        int requestCode = Integer.parseInt(message.getBody());
                                        int statusCode = 420;
                                        // After a friend-code message is re-sent, the connection
                                        // is told 421 for code 3 and 420 otherwise, with the flag
                                        // true for codes 1 and 3.
                                        if(requestCode == 3) {
                                            statusCode = 421;
                                        }
                                        chatConnection.handleFriendRequest(message.getUuid(), statusCode,
                                                requestCode == 3 || requestCode == 1);
                                    }
                                    if(!keepMessage) {
                                        message.recycle();
                                    }
                                }
                            }
                        }
                        if(chatCursor != null) {
                            chatCursor.close();
                        }
                    }
                    cursor.moveToNext();
                }
            }
            else {
                found = false;
            }
            if(cursor != null) {
                cursor.close();
            }
        }
        else {
            found = false;
        }
        return found;
    }
    public void createOfferTable(String self) {
        sqlBuffer.setLength(0);
        sqlBuffer.append("CREATE TABLE IF NOT EXISTS ").append("USER_OFFER_TABLE_").append(self)
                .append(" (");
        sqlBuffer.append("aof").append(" ").append("DOUBLE").append(" ").append("NOT NULL").append(",");
        sqlBuffer.append("aost").append(" ").append("BIGINT").append(" ").append("NOT NULL").append(",");
        sqlBuffer.append("aoet").append(" ").append("BIGINT").append(" ").append("NOT NULL");
        sqlBuffer.append(");");
        writeDb.execSQL(sqlBuffer.toString());
    }
    public void dropOfferTable(String self) {
        writeDb.execSQL("DROP TABLE IF EXISTS " + "USER_OFFER_TABLE_" + self);
    }
    /**
     * For a profile table, first deletes each peer's chat history and removes the peer's row when
     * it may be removed, broadcasting each deletion; then drops the table unless keepTable.
     * Returns every UUID visited, in the order read.
     */
    public ArrayList<String> removeUserTable(String prefix, String self, boolean keepTable) {
        ArrayList<String> removed = new ArrayList<String>();
        if(tableExists(prefix + self, false)) {
            if(prefix.equals("USER_PROFILE_")) {
                String[] columns = {"X_UID"};
                Cursor cursor = readDb.query(prefix + self, columns, null, null, null, null, null);
                cursor.moveToFirst();
                for(int cntr = 0; cntr < cursor.getCount(); ++cntr) {
                    String UUID = cursor.getString(cursor.getColumnIndex("X_UID"));
                    removed.add(UUID);
                    deleteChatHistory(self, UUID, false);
                    chatConnection.broadcastArrayResult(new String[]{UUID}, ServiceActions.ACTION_BROADCAST_CHAT_DELETED, 0, 0, false);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            if(!keepTable) {
                writeDb.execSQL("DROP TABLE IF EXISTS " + prefix + self);
            }
        }
        return removed;
    }
    /**
     * True when at least one deleteChatHistory call returned true; an empty array returns false.
     */
    public boolean deleteChatHistories(String self, String[] UUIDs, boolean keepProfile) {
        boolean deleted = false;
        for(String UUID : UUIDs) {
            if(deleteChatHistory(self, UUID, keepProfile)) {
                deleted = true;
            }
        }
        return deleted;
    }
    /**
     * Creates a profile-style table for the given prefix. USER_PROFILE_VIEW_TABLE_ tables leave
     * X_UID without a primary key so a peer can have many view rows, while others hold one row per
     * peer.
     */
    public void createProfileTable(String self, String TABLE_PREFIX) {
        sqlBuffer.setLength(0);
        sqlBuffer.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_PREFIX).append(self).append(" (");
        if(TABLE_PREFIX.startsWith("USER_PROFILE_VIEW_TABLE_")) {
            sqlBuffer.append("X_UID").append(" CHAR(32) NOT NULL,");
        }
        else {
            sqlBuffer.append("X_UID").append(" CHAR(32) PRIMARY KEY NOT NULL,");
        }
        sqlBuffer.append("M_FM_TS").append(" UNSIGNED BIG INT DEFAULT 0,");
        sqlBuffer.append("M_TS").append(" UNSIGNED BIG INT DEFAULT 0,");
        // SAXDIRTY starts at 2; readPeerProfile reports the card as present only once setPeerVCard
        // has written 0 here.
        sqlBuffer.append("SAXDIRTY").append(" TINYINT DEFAULT ").append(2).append(",");
        sqlBuffer.append("SAXR_URLD").append(" TINYINT DEFAULT 0,");
        sqlBuffer.append("SAXFRIEND").append(" TINYINT DEFAULT ").append(0).append(",");
        sqlBuffer.append("SAXBLOCK").append(" TINYINT DEFAULT 0,");
        sqlBuffer.append("SAXBLOCKREASON").append(" INTEGER DEFAULT ").append(0).append(",");
        sqlBuffer.append("SAXHS").append(" TINYINT DEFAULT ").append(0).append(",");
        sqlBuffer.append("M_TYPE").append(" TINYINT DEFAULT ").append(0).append(",");
        sqlBuffer.append("M_STATUS").append(" TINYINT DEFAULT 0,");
        // -1 matches the value updateChatListItem writes when a peer has no chat table.
        sqlBuffer.append("M_COUNT").append(" INT DEFAULT -1,");
        sqlBuffer.append("M_UNREAD_COUNT").append(" INT DEFAULT 0,");
        sqlBuffer.append("rmc").append(" INT DEFAULT 0,");
        sqlBuffer.append("smc").append(" INT DEFAULT 0,");
        sqlBuffer.append("M_TOU").append(" TINYINT DEFAULT 0,");
        sqlBuffer.append("SAXVU").append(" TINYINT DEFAULT 0,");
        // Default age range start 18 and delta 81, the same values onUpgrade gives old rows.
        sqlBuffer.append("SAXAS").append(" TINYINT DEFAULT ").append("18,");
        sqlBuffer.append("SAXAD").append(" TINYINT DEFAULT ").append("81,");
        sqlBuffer.append("SAXCTS").append(" UNSIGNED BIG INT DEFAULT 0,");
        sqlBuffer.append("M_DND").append(" TINYINT DEFAULT 0,");
        sqlBuffer.append("pct").append(" TINYINT DEFAULT ").append(-1).append(",");
        sqlBuffer.append("SAXFN").append(" VARCHAR(64),");
        sqlBuffer.append("SAXLN").append(" VARCHAR(64),");
        sqlBuffer.append("SAXEID").append(" VARCHAR(64),");
        sqlBuffer.append("SAXGE").append(" VARCHAR(64),");
        sqlBuffer.append("SAXBD").append(" VARCHAR(64),");
        sqlBuffer.append("SAXREL").append(" VARCHAR(64),");
        sqlBuffer.append("SAXORG").append(" VARCHAR(64),");
        sqlBuffer.append("SAXUL").append(" VARCHAR(255),");
        sqlBuffer.append("SAXED").append(" VARCHAR(255),");
        sqlBuffer.append("SAXWEX").append(" VARCHAR(255),");
        sqlBuffer.append("SAXAME").append(" VARCHAR(255),");
        sqlBuffer.append("SAXBLOCKDETAIL").append(" VARCHAR(255),");
        sqlBuffer.append("SAXPPXML").append(" VARCHAR(255),");
        sqlBuffer.append("M_BODY").append(" VARCHAR(255) DEFAULT '',");
        sqlBuffer.append("M_STS").append(" UNSIGNED BIG INT DEFAULT 0,");
        sqlBuffer.append("PV").append(" UNSIGNED INT DEFAULT ").append(0).append(",");
        sqlBuffer.append("vi").append(" VARCHAR(255)");
        sqlBuffer.append(");");
        writeDb.execSQL(sqlBuffer.toString());
    }

    /**
     * Clears a peer's counters and noise flag after removing the code-2 rows. The legacy form sets
     * the friend code to 8, so tryStartChat treats the chat as not started. Otherwise the start
     * time and SAXHS are zeroed.
     */
    public void resetFriendState(String self, String UUID, boolean isLegacy) {
        if(tableExists("USER_PROFILE_" + self, false)) {
            deleteMarkedMessages(self, UUID);
            sqlBuffer.setLength(0);
            sqlBuffer.append("UPDATE ").append("USER_PROFILE_").append(self).append(" SET ");
            if(isLegacy) {
                sqlBuffer.append("SAXFRIEND").append(" = ")
                        .append(8);
            }
            else {
                sqlBuffer.append("M_FM_TS").append(" = ")
                        .append("0");
                sqlBuffer.append(", ")
                        .append("SAXHS").append(" = ")
                        .append(0);
            }
            sqlBuffer.append(", ").append("smc").append(" = ")
                    .append("0");
            sqlBuffer.append(", ").append("rmc").append(" = ")
                    .append("0");
            sqlBuffer.append(", ").append("pct").append(" = ")
                    .append("0");
            sqlBuffer.append(" WHERE ").append("X_UID").append(" = ").append("?").append(";");
            SQLiteStatement stmt = writeDb.compileStatement(sqlBuffer.toString());
            // A null UUID binds NULL, and X_UID = NULL matches no row.
            if(UUID != null) {
                stmt.bindString(1, UUID);
            }
            else {
                stmt.bindNull(1);
            }
            stmt.executeUpdateDelete();
            stmt.close();
        }
    }

    /**
     * Builds a CachedProfile from the cursor's current row. The caller must position it first; the
     * result is null when the cursor is empty. Blocked comes from SAXBLOCK bit 1 and the code from
     * the low two SAXFRIEND bits. The fourth flag is true once SAXDIRTY bit 2 is clear.
     */
    public static ContactPrivacyManager.CachedProfile readPeerProfile(String UUID, Cursor cursor, boolean assertOnMultiEntry) {
        ContactPrivacyManager.CachedProfile peerProfile = null;
        if(cursor.getCount() > 0) {
            Logger.assertTrue((assertOnMultiEntry) ? (cursor.getCount() == 1) : true,
                    "FIXME:: Multiple entry of peer profile in table");
            peerProfile = (new ContactPrivacyManager.CachedProfile()).update(UUID,
                    (cursor.getInt(cursor.getColumnIndex("SAXBLOCK")) & 1) != 0,
                    (cursor.getInt(cursor.getColumnIndex("SAXFRIEND")) & 3),
                    (cursor.getInt(cursor.getColumnIndex("SAXDIRTY")) & 2) == 0,
                    cursor.getLong(cursor.getColumnIndex("M_FM_TS")));
            peerProfile.setValue("SAXFN", cursor.getString(cursor.getColumnIndex("SAXFN")));
            peerProfile.setValue("SAXLN", cursor.getString(cursor.getColumnIndex("SAXLN")));
            peerProfile.setValue("SAXEID", cursor.getString(cursor.getColumnIndex("SAXEID")));
            peerProfile.setValue("SAXORG", cursor.getString(cursor.getColumnIndex("SAXORG")));
            peerProfile.setValue("SAXWEX", cursor.getString(cursor.getColumnIndex("SAXWEX")));
            peerProfile.setValue("SAXED", cursor.getString(cursor.getColumnIndex("SAXED")));
            peerProfile.setValue("SAXGE", cursor.getString(cursor.getColumnIndex("SAXGE")));
            peerProfile.setValue("SAXBD", cursor.getString(cursor.getColumnIndex("SAXBD")));
            peerProfile.setValue("SAXREL", cursor.getString(cursor.getColumnIndex("SAXREL")));
            peerProfile.setValue("SAXUL",
                    cursor.getString(cursor.getColumnIndex("SAXUL")));
            peerProfile.setValue("SAXVU",
                    cursor.getInt(cursor.getColumnIndex("SAXVU")));
            peerProfile.setValue("SAXHS",
                    cursor.getInt(cursor.getColumnIndex("SAXHS")));
            peerProfile.setValue("SAXAME",
                    cursor.getString(cursor.getColumnIndex("SAXAME")));
            peerProfile.setValue("SAXAS", cursor.getInt(cursor.getColumnIndex("SAXAS")));
            peerProfile.setValue("SAXAD", cursor.getInt(cursor.getColumnIndex("SAXAD")));
            peerProfile.setValue("SAXCTS", cursor.getLong(cursor.getColumnIndex("SAXCTS")));
            peerProfile.setPpXml(cursor.getString(cursor.getColumnIndex("SAXPPXML")), true);
        }
        return peerProfile;
    }
    /**
     * Returns null for the gcm_defaultSenderId id, when the profile table is missing, or when no
     * row exists for the peer.
     */
    public ContactPrivacyManager.CachedProfile getPeerProfile(String self, String UUID) {
        ContactPrivacyManager.CachedProfile peerProfile = null;
        if(!(context.getString(R.string.gcm_defaultSenderId).equals(UUID)) &&
                tableExists("USER_PROFILE_" + self, false)) {
            sqlBuffer.setLength(0);
            sqlBuffer.append("(").append("X_UID").append(" = ").append("?").append(")");
            String[] whereArgs = {UUID};
            Cursor cursor = readDb.query("USER_PROFILE_" + self, null,
                    sqlBuffer.toString(), whereArgs, null, null, null, null);
            if(cursor != null) {
                cursor.moveToFirst();
                peerProfile = readPeerProfile(UUID, cursor, true);
                cursor.close();
            }
        }
        return peerProfile;
    }
    /**
     * Updates the peer's row, or inserts one when nothing matched, adding X_UID. whereClause may
     * replace the default clause but must hold exactly one placeholder, which is bound to UUID.
     * Any insert marks friendDirty or userDirty depending on the stored code.
     */
    private void upsertRow(String prefix, String self, String UUID, ContentValues vcardProperties,
                           String from, String whereClause) {
        String restraint = null;
        if(whereClause == null) {
            // The where text is read from sqlBuffer right after setUuidWhereClause fills it,
            // before isFriend or any other builder can overwrite it.
            setUuidWhereClause(UUID);
            restraint = sqlBuffer.toString();
        }
        else {
            restraint = whereClause;
        }
        String[] whereArgs = {UUID};
        long rows = writeDb.update(prefix + self, vcardProperties, restraint, whereArgs);
        if(rows <= 0) {
            vcardProperties.put("X_UID", UUID);
            long rowId = writeDb.insert(prefix + self, null, vcardProperties);
            Logger.assertTrue(rowId > 0, "Unable to insert rows very unlikely Caller = " + from + " UUID = " + UUID);
            // Runs after the insert, so it reads the code that was just written.
            if(isFriend(self, UUID)) {
                friendDirty = true;
            }
            else {
                userDirty = true;
            }
        }
    }
    /**
     * Returns the time of the newest view row only when that row belongs to this UUID, compared
     * ignoring case, and 0 otherwise or when the view table is missing.
     */
    private long getLastProfileViewTime(String self, String UUID) {
        Cursor cursor = null;
        long lastProfileViewTime = 0;
        int count = -1;
        try {
            String[] columns = {"X_UID", "M_TS"};
            sqlBuffer.setLength(0);
            sqlBuffer.append("M_TS").append(" DESC");
            String sortOrder = sqlBuffer.toString();
            cursor = readDb.query("USER_PROFILE_VIEW_TABLE_" + self,
                    columns, null, null, null,
                    null, sortOrder, "1");
            if(cursor != null) {
                count = cursor.getCount();
            }
        }
        catch (SQLiteException ep) {
            count = -1;
        }
        if(cursor != null) {
            cursor.moveToFirst();
            if(count > 0 && UUID.equalsIgnoreCase(cursor.getString(cursor.getColumnIndex("X_UID")))) {
                lastProfileViewTime = cursor.getLong(cursor.getColumnIndex("M_TS"));
            }
            cursor.close();
        }
        return lastProfileViewTime;
    }
    /**
     * Writes the fields the profile has into TABLE, creating the table first if needed, and marks
     * the card stored. With a viewMessage it also records a profile view and updates the peer's
     * latest view row.
     */
    public void setPeerVCard(String self, String UUID, ContactPrivacyManager.CachedProfile profile, String TABLE, ChatMessage viewMessage) {
        if(!tableExists(TABLE + self, false)) {
            createProfileTable(self, TABLE);
        }
        if(profile != null) {
            ContentValues vcardProperties = new ContentValues();
            try {
                String stringValue = profile.getFirstName();
                if (stringValue != null) {
                    vcardProperties.put("SAXFN", stringValue);
                }
            }
            catch (Exception ep) {

            }
            try {
                String stringValue = profile.getLastName();
                if (stringValue != null) {
                    vcardProperties.put("SAXLN", stringValue);
                }
            }
            catch (Exception ep) {

            }
            try {
                String stringValue = profile.getEmail();
                if (stringValue != null) {
                    vcardProperties.put("SAXEID", stringValue);
                }
            }
            catch (Exception ep) {

            }
            try {
                String stringValue = profile.getOrganization();
                if (stringValue != null) {
                    vcardProperties.put("SAXORG", stringValue);
                }
            }
            catch (Exception ep) {

            }
            try {
                String stringValue = profile.getWorkExperience();
                if (stringValue != null) {
                    vcardProperties.put("SAXWEX", stringValue);
                }
            }
            catch (Exception ep) {

            }
            try {
                String stringValue = profile.getEducation();
                if (stringValue != null) {
                    vcardProperties.put("SAXED", stringValue);
                }
            }
            catch (Exception ep) {

            }
            try {
                String stringValue = profile.getGender();
                if (stringValue != null) {
                    vcardProperties.put("SAXGE", stringValue);
                }
            }
            catch (Exception ep) {

            }
            try {
                String stringValue = profile.getBirthday();
                if (stringValue != null) {
                    vcardProperties.put("SAXBD", stringValue);
                }
            }
            catch (Exception ep) {

            }
            try {
                String stringValue = profile.getRelationship();
                if (stringValue != null) {
                    vcardProperties.put("SAXREL", stringValue);
                }
            }
            catch (Exception ep) {

            }
            try {
                String stringValue = profile.getUserLink();
                if (stringValue != null) {
                    vcardProperties.put("SAXUL", stringValue);
                }
            }
            catch (Exception ep) {

            }
            try {
                // Stored as 1 or 0; a null result leaves the column unchanged.
                Boolean stringValue = profile.isVerified();
                if (stringValue != null) {
                    vcardProperties.put("SAXVU", stringValue ? 0x1 : 0x0);
                }
            }
            catch (Exception ep) {

            }
            try {
                int stringValue = profile.getPrivacyFlags();
                // 255 is treated as no value and leaves SAXHS unchanged.
                if (stringValue != 255) {
                    vcardProperties.put("SAXHS", stringValue);
                }
            }
            catch (Exception ep) {

            }
            try {
                int stringValue = profile.getAgeStart();
                // -1 or below means unset for both age bounds.
                if (stringValue > -1) {
                    vcardProperties.put("SAXAS", stringValue);
                }
            }
            catch (Exception ep) {

            }
            try {
                if (profile.getAgeDelta() > -1) {
                    vcardProperties.put("SAXAD", profile.getAgeDelta());
                }
            }
            catch (Exception ep) {

            }
            try {
                String stringValue = profile.getAboutMe();
                if (stringValue != null) {
                    vcardProperties.put("SAXAME", stringValue);
                }
            }
            catch (Exception ep) {

            }
            try {
                // The profile's JSON is written to SAXPPXML and also pushed back into the profile
                // itself, which readPeerProfile later restores with setPpXml.
                String ppXml = profile.toJsonString(false);
                if(ppXml != null) {
                    profile.setPpXml(ppXml, false);
                    vcardProperties.put("SAXPPXML", ppXml);
                }
            }
            catch (Exception ep) {

            }
            // Zeroing SAXDIRTY marks the card as present for readPeerProfile; SAXR_URLD goes back
            // to 0 until markVCardComplete sets it to 1.
            vcardProperties.put("SAXDIRTY", 0);
            vcardProperties.put("SAXR_URLD", 0);
            try {
                if (profile.getCacheTimestamp() > 0) {
                    vcardProperties.put("SAXCTS", profile.getCacheTimestamp());
                }
            }
            catch (Exception ep) {

            }
            if (viewMessage != null) {
                vcardProperties.put("M_TS", viewMessage.getTimestamp());
                vcardProperties.put("M_STS", viewMessage.getTimestamp());
                vcardProperties.put("M_STATUS", viewMessage.isDownload() ? 0 : 1);
                vcardProperties.put("PV", viewMessage.getProtocolVersion());
                if (viewMessage.getVideoInfo() != null) {
                    vcardProperties.put("vi", viewMessage.getVideoInfo().toString());
                }
                // If the newest view in the table is from this peer, that row is updated in place.
                // Otherwise the clause looks for this message's own time, which usually matches
                // nothing, so a new view row is inserted. Example: newest view at 700 from this
                // peer means an update where M_TS = 700.
                long profileViewTime = getLastProfileViewTime(self, UUID);
                sqlBuffer.setLength(0);
                sqlBuffer.append("X_UID").append(" = ").append("?").append(" AND ")
                        .append("M_TS").append(" = ").append((profileViewTime > 0) ? profileViewTime : viewMessage.getTimestamp());
                upsertRow(TABLE, self, UUID, vcardProperties, "setPeerVCard::ProfileNotNull", sqlBuffer.toString());
            } else {
                upsertRow(TABLE, self, UUID, vcardProperties, "setPeerVCard::ProfileNotNull", null);
            }
        }
        else {
            Logger.assertTrue(false, "FIXME:: Profile cannot be NULL here. New workflow does not allow that to hit");
        }
    }

    /**
     * Sets SAXR_URLD to 1, creating the peer's row if it is missing.
     */
    public void markVCardComplete(String self, String UUID) {
        if(tableExists("USER_PROFILE_" + self, false)) {
            ContentValues cv = new ContentValues();
            cv.put("SAXR_URLD", 1);
            upsertRow("USER_PROFILE_", self, UUID, cv,
                    "peerVCardComplete", null);
        }
    }
    /**
     * Deletes the peer's row only when the code is not 3, the dirty bit 4 is clear and SAXBLOCK is
     * 0. When a row goes, the connection is told. When it stays, its start time and counters are
     * reset through resetFriendState instead.
     */
    public boolean removeNonFriendProfile(String self, String UUID) {
        boolean vcardRemoved = false;
        if(tableExists("USER_PROFILE_" + self, false)) {
            sqlBuffer.setLength(0);
            sqlBuffer.append("(");
            sqlBuffer.append("(").append("X_UID").append(" = ").append("?").append(")");
            sqlBuffer.append(" AND ");
            sqlBuffer.append("((").append("SAXFRIEND").append(" & ")
                    .append(3).append(") != ").append(3).append(")");
            sqlBuffer.append(" AND ");
            sqlBuffer.append("((").append("SAXFRIEND").append(" & ")
                    .append(4).append(")")
                    .append(" = 0)");
            sqlBuffer.append(" AND ");
            sqlBuffer.append("(").append("SAXBLOCK").append(" = ").append(0).append(")");
            sqlBuffer.append(")");
            String[] whereArgs = {UUID};
            long rowsAffected = writeDb.delete("USER_PROFILE_" + self, sqlBuffer.toString(), whereArgs);
            if(rowsAffected > 0) {
                Logger.logInfo("Removed VCard for User(Not friend or never blocked or block status pending)");
                chatConnection.onFriendSync(UUID, false);
                userDirty = true;
            }
            else {
                Logger.logWarning("Retained VCard for this User seems like somehting dirty... we have to reset CST, recv/sent count etc...");
                resetFriendState(self, UUID, false);
            }
            vcardRemoved = (rowsAffected > 0);
        }
        return vcardRemoved;
    }

    private Cursor queryUuids(String TABLE) {
        String[] columns = {"X_UID"};
        return readDb.query(TABLE, columns, null, null,
                null, null, null);
    }

    /**
     * Profiles in DND that are not marked as noise (pct not 1).
     */
    private Cursor queryDndProfiles(String TABLE) {
        String[] columns = {"X_UID"};
        sqlBuffer.setLength(0);
        sqlBuffer.append("pct").append(" != ").append(1)
                .append(" AND ").append("( ").append("M_DND").append(" == 1)");
        return readDb.query(TABLE, columns, sqlBuffer.toString(),
                null, null, null, null);
    }

    /**
     * Clears M_DND in every chat table that exists and refreshes those summaries with a new time,
     * then clears it on every profile row. Cursors returned by the refresh are closed here.
     */
    public void resetDndFlags(String self) {
        ContentValues cv = new ContentValues();
        cv.put("M_DND", 0);
        Cursor cursor = queryUuids("USER_PROFILE_" + self);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                for(int cntr = 0; cntr < cursor.getCount(); ++cntr) {
                    String UUID = cursor.getString(cursor.getColumnIndex("X_UID"));
                    sqlBuffer.setLength(0);
                    // The table name is copied out of sqlBuffer before tableExists reuses the
                    // buffer.
                    String chatTableName = sqlBuffer.append("CHAT_HISTORY_").append(self)
                            .append("_").append(UUID).toString();
                    if (tableExists(chatTableName, false)) {
                        Logger.logVerbose(" UserDatabase:: " + " reset DND Flag on chat history table :: " + chatTableName);
                        long rows = writeDb.update(chatTableName, cv, null, null);
                        if (rows > 0) {
                            ChatCursor chatCursor = updateChatListItem(self, UUID, true, new ContentValues());
                            if(chatCursor != null && chatCursor.getCursor() != null) {
                                chatCursor.getCursor().close();
                            }
                        }
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        writeDb.update("USER_PROFILE_" + self, cv, null, null);
    }
    /**
     * Applies a requested friend code to the stored one by the rules below and writes the result
     * with the dirty bit, creating the row if needed. Without a profile table nothing is written
     * and both codes are 0.
     */
    public FriendCodeChange setFriendStatus(String self, String UUID, boolean incoming,
                                                       int friendStatus, boolean createVcard, long chatStartTime) {
        FriendCodeChange change = new FriendCodeChange();
        if (tableExists("USER_PROFILE_" + self, false)) {
            change.oldCode = 0;
            // Starts from the request, so a request outside 0 to 3 is written unchanged when no
            // case below matches.
            change.newCode = friendStatus;
            String[] columns = {"SAXFRIEND"};
            int isDirty = 0;
            setUuidWhereClause(UUID);
            String[] whereArgs = {UUID};
            Cursor cursor = readDb.query("USER_PROFILE_" + self, columns,
                    sqlBuffer.toString(), whereArgs, null, null, null);
            if (cursor != null) {
                int count = cursor.getCount();
                if(count > 0) {
                    Logger.assertTrue(count == 1, "FIXME:: Entries cannot be more than 1");
                    cursor.moveToFirst();
                    int storedCode = cursor.getInt(cursor.getColumnIndex("SAXFRIEND"));
                    change.oldCode = storedCode & 3;
                    // A dirty bit already stored is carried forward even when the code does not
                    // change.
                    isDirty = storedCode & 4;
                }
                cursor.close();
            }
            // Incoming codes: 0 always clears. From 1, a 2 or 3 confirms. From 2, a 1 or 3 keeps
            // 2. From 3, any non-zero code stays 3.
            if (incoming) {
                switch (change.oldCode) {
                    case 0: {
                        if (friendStatus == 0) {
                            change.newCode = 0;
                        } else if (friendStatus == 1) {
                            change.newCode = 1;
                        } else if (friendStatus == 2) {
                            change.newCode = 2;
                        } else if (friendStatus == 3) {
                            change.newCode = 3;
                        }
                        break;
                    }
                    case 1: {
                        if (friendStatus == 0) {
                            change.newCode = 0;
                        } else if (friendStatus == 1) {
                            change.newCode = 1;
                        } else if (friendStatus == 2
                                || friendStatus == 3) {
                            change.newCode = 3;
                        }
                        break;
                    }
                    case 2: {
                        if (friendStatus == 0) {
                            change.newCode = 0;
                        } else if (friendStatus == 1
                                || friendStatus == 3) {
                            change.newCode = change.oldCode;
                        } else if (friendStatus == 2) {
                            change.newCode = 2;
                        }
                        break;
                    }
                    case 3: {
                        if (friendStatus == 0) {
                            change.newCode = 0;
                        } else if (friendStatus == 1
                                || friendStatus == 2
                                || friendStatus == 3) {
                            change.newCode = 3;
                        }
                        break;
                    }
                }
            } else {
                // Outgoing codes: 0 always clears. From 1, a 2 keeps 1. From 2, a 1 or 3 confirms.
                // From 3, a 2 keeps 3. Example: stored 2 with outgoing 1 gives 3, plus dirty 4,
                // for 7.
                switch (change.oldCode) {
                    case 0: {
                        if (friendStatus == 0) {
                            change.newCode = 0;
                        } else if (friendStatus == 1) {
                            change.newCode = 1;
                        } else if (friendStatus == 2) {
                            change.newCode = 2;
                        } else if (friendStatus == 3) {
                            change.newCode = 3;
                        }
                        break;
                    }
                    case 1: {
                        if (friendStatus == 0) {
                            change.newCode = 0;
                        } else if (friendStatus == 1) {
                            change.newCode = 1;
                        } else if (friendStatus == 2) {
                            change.newCode = change.oldCode;
                        } else if (friendStatus == 3) {
                            change.newCode = 3;
                        }
                        break;
                    }
                    case 2: {
                        if (friendStatus == 0) {
                            change.newCode = 0;
                        } else if (friendStatus == 1
                                || friendStatus == 3) {
                            change.newCode = 3;
                        } else if (friendStatus == 2) {
                            change.newCode = 2;
                        }
                        break;
                    }
                    case 3: {
                        if (friendStatus == 0) {
                            change.newCode = 0;
                        } else if (friendStatus == 1
                                || friendStatus == 3) {
                            change.newCode = 3;
                        } else if (friendStatus == 2) {
                            change.newCode = change.oldCode;
                        }
                        break;
                    }
                }
            }
            Logger.logVerbose(" UserDatabase::" + " Previous Code = " + change.oldCode +
                    " New Code requested = " + friendStatus + " Final code to set = " + change.newCode +
                    " chaStartTime = " + chatStartTime);
            if(change.newCode != change.oldCode) {
                isDirty = 4;
            }
            // Moving into or out of the confirmed code 3 marks both dirty fields.
            if((change.oldCode != 3 && change.newCode == 3) ||
                            (change.oldCode == 3 && change.newCode != 3)) {
                friendDirty = true;
                userDirty = true;
            }

            // With createVcard the dirty bit is left off, so the stored code carries no
            // pending-sync mark.
            change.newCode |= (createVcard) ? 0 : isDirty;
            ContentValues cv = new ContentValues();
            cv.put("SAXFRIEND", change.newCode);
            // A non-positive start time leaves M_FM_TS unchanged.
            if (chatStartTime > 0) {
                cv.put("M_FM_TS", chatStartTime);
            }
            upsertRow("USER_PROFILE_", self, UUID, cv, "setFriendStatus", null);
        }
        return change;
    }

    public void resetFriendDirty(String self, String UUID) {
        Logger.logVerbose("Friend Reset dirty called with UUID - " + UUID);
        if(tableExists("USER_PROFILE_" + self, false)) {
            sqlBuffer.setLength(0);
            sqlBuffer.append("UPDATE ").append("USER_PROFILE_").append(self);
            sqlBuffer.append(" SET ").append("SAXFRIEND").append(" = ");
            // AND with -5 clears only bit 4. A null UUID omits the WHERE clause and clears it on
            // every row.
            sqlBuffer.append("(").append("SAXFRIEND")
                    .append(" & ").append(-5).append(")");
            if(UUID != null) {
                sqlBuffer.append(" WHERE ").append("X_UID").append(" = ").append("?");
            }
            sqlBuffer.append(";");
            SQLiteStatement stmt = writeDb.compileStatement(sqlBuffer.toString());
            if(UUID != null) {
                stmt.bindString(1, UUID);
            }
            long cnt = stmt.executeUpdateDelete();
            stmt.close();
        }
    }

    /**
     * friends false leaves the selection empty, so every row is returned; true returns only
     * confirmed rows.
     */
    public Cursor queryFriends(String self, boolean friends) {
        Cursor cursor = null;
        if(tableExists("USER_PROFILE_" + self, false)) {
            sqlBuffer.setLength(0);
            if(friends) {
                sqlBuffer.append("(").append("SAXFRIEND").append(" & ")
                        .append(3).append(") = ")
                        .append(3);
            }
            cursor = readDb.query("USER_PROFILE_" + self,
                    null, sqlBuffer.toString(), null, null, null, null);
        }
        return cursor;
    }

    /**
     * A non-null UUID comes back alone. A null one is replaced by every peer UUID, or stays a
     * one-element array holding null when the table is missing or empty.
     */
    public String[] getUuids(String self, String UUID) {
        String[] uuidsToDelete = {UUID};
        if(UUID == null && tableExists("USER_PROFILE_" + self, false)) {
             String[] columns = {"X_UID"};
             Cursor cursor = readDb.query("USER_PROFILE_" + self,
                     columns, null, null, null, null, null);
             if(cursor != null) {
                 if(cursor.getCount() > 0) {
                     cursor.moveToFirst();
                     uuidsToDelete = new String[cursor.getCount()];
                     for(int cntr = 0; cntr < cursor.getCount(); ++cntr) {
                         uuidsToDelete[cntr] = cursor.getString(cursor.getColumnIndex("X_UID"));
                         cursor.moveToNext();
                     }
                 }
                 cursor.close();
             }
        }
        return uuidsToDelete;
    }
    public boolean isFriend(String self, String UUID) {
        boolean friends = false;
        if (tableExists("USER_PROFILE_" + self, false)) {
            String[] columns = {"SAXFRIEND"};
            sqlBuffer.setLength(0);
            sqlBuffer.append("((").append("X_UID").append(" = ").append("?").append(") AND (");
            sqlBuffer.append("(").append("SAXFRIEND").append(" & ")
                    .append(3).append(")")
                    .append(" = ")
                    .append(3)
                    .append("))");
            String[] whereArgs = {UUID};
            Cursor cursor = readDb.query("USER_PROFILE_" + self, columns, sqlBuffer.toString(),
                    whereArgs, null, null, null, null);
            if (cursor != null) {
                Logger.assertTrue((cursor.getCount() <= 1), "FIXME:: Multiple user entry not allowed");
                friends = ((cursor.getCount() == 1) ? true : false);
                cursor.close();
            }
        }
        return friends;
    }
    /**
     * A null UUID is ignored. The counters are written only when positive, so passing 0 keeps the
     * stored values.
     */
    public void blockUser(String self, String UUID, int status, int reason,
                          String blockDetail, int smc, int rmc) {
        if(UUID != null) {
            if (tableExists("USER_PROFILE_" + self, false)) {
                ContentValues cv = new ContentValues();
                cv.put("SAXBLOCK", status);
                cv.put("SAXBLOCKREASON", reason);
                cv.put("SAXBLOCKDETAIL", blockDetail);
                if(smc > 0) {
                    cv.put("smc", smc);
                }
                if(rmc > 0) {
                    cv.put("rmc", rmc);
                }
                upsertRow("USER_PROFILE_", self, UUID, cv, "blockUnblockUser", null);
            }
        }
    }

    /**
     * Rows whose SAXBLOCK bit 1 is set; resetBlockDirty clears bit 2, so the two bits are handled
     * separately.
     */
    public Cursor queryBlockedUsers(String self) {
        Cursor blockedCursor = null;
        if(tableExists("USER_PROFILE_" + self, false)) {
            sqlBuffer.setLength(0);
            sqlBuffer.append("(").append("SAXBLOCK").append(" & ")
                    .append(1).append(")")
                    .append(" != ")
                    .append(0);
            blockedCursor = readDb.query("USER_PROFILE_" + self, null,
                    sqlBuffer.toString(), null, null, null, null);
        }
        return blockedCursor;
    }

    /**
     * AND with -3 clears bit 2 of SAXBLOCK; a null UUID clears it on every row.
     */
    public void resetBlockDirty(String self, String UUID) {
        Logger.logVerbose("Block Reset dirty called with UUID - " + UUID);
        if(tableExists("USER_PROFILE_" + self, false)) {
            sqlBuffer.setLength(0);
            sqlBuffer.append("UPDATE ").append("USER_PROFILE_").append(self);
            sqlBuffer.append(" SET ").append("SAXBLOCK").append(" = ");
            sqlBuffer.append("(").append("SAXBLOCK")
                    .append(" & ").append(-3).append(")");
            if(UUID != null) {
                sqlBuffer.append(" WHERE ").append("X_UID").append(" = ").append("?");
            }
            sqlBuffer.append(";");
            SQLiteStatement stmt = writeDb.compileStatement(sqlBuffer.toString());
            if(UUID != null) {
                stmt.bindString(1, UUID);
            }
            long cnt = stmt.executeUpdateDelete();
            stmt.close();
        }
    }
    /**
     * Sets pct to 1 or 0 for every listed peer. Returns false when the table is missing or no row
     * changed. UUIDs must hold at least one entry, since one placeholder is built per element.
     */
    public boolean markSpam(String self, String[] UUIDs, boolean markBad) {
        boolean markedSpam = true;
        if(tableExists("USER_PROFILE_" + self, false)) {
            Logger.assertTrue((UUIDs == null || UUIDs.length <= 0)? false : true,
                    "FIXME:: Spam marking called with empty UUID list");
            sqlBuffer.setLength(0);
            sqlBuffer.append("UPDATE ").append("USER_PROFILE_").append(self);
            sqlBuffer.append(" SET ").append("pct").append(" = ").append((markBad) ?
                    1 : 0);
            sqlBuffer.append(" WHERE ").append("(").append("X_UID").append(" IN (");
            for(int cntr = 0; cntr < UUIDs.length - 1; ++cntr) {
                sqlBuffer.append("?,");
            }
            sqlBuffer.append("?").append("))");
            sqlBuffer.append(";");
            SQLiteStatement stmt = writeDb.compileStatement(sqlBuffer.toString());
            for(int cntr = 0; cntr < UUIDs.length; ++cntr) {
                if(UUIDs[cntr] != null) {
                    stmt.bindString(cntr + 1, UUIDs[cntr]);
                }
                else {
                    stmt.bindNull(cntr + 1);
                }
            }
            long rowsAffected = stmt.executeUpdateDelete();
            if(!(rowsAffected > 0)) {
                markedSpam = false;
            }
            stmt.close();
        }
        else {
            markedSpam = false;
        }
        return markedSpam;
    }
    /**
     * Creates the rating table on first use, then replaces the stored rating and time for jid or
     * adds a row.
     */
    public void saveRating(String self, String jid, long ts, int userRating) {
        String tableName = "RATED_BY_ME_TABLE_" + self;
        createRatingTable(tableName);
        upsertRating(tableName, jid, ts, userRating);
    }
    public Cursor queryRatings(String self) {
        String tableName = "RATED_BY_ME_TABLE_" + self;
        return tableExists(tableName, false) ?
                        readDb.query(tableName, null,
                        null, null,
                        null, null, null) : null;
    }
    public void dropRatingTable(String self) {
        writeDb.execSQL("DROP TABLE IF EXISTS " + "RATED_BY_ME_TABLE_" + self);
    }
    /**
     * Places in viewStats.obj up to 50 view rows, newest M_STS first, or null when the table is
     * missing. arg1 == 1 selects rows with M_STATUS bit 1 set. Rows must fall within arg2 ms
     * before now minus |duration|. Example: now 10,000, duration 1,000 and arg2 500 keep rows with
     * M_TS at least 8,500.
     */
    public void queryProfileViews(String self, long duration, Message viewStats) {
        viewStats.obj = null;
        if(tableExists("USER_PROFILE_VIEW_TABLE_" + self, false)) {
            long sinceTime = System.currentTimeMillis();
            sinceTime -= (duration < 0) ? -duration : duration;
            boolean oneTrue = (viewStats.arg1 == 1);
            sqlBuffer.setLength(0);
            sqlBuffer.append("(")
                    .append("((").append("M_STATUS").append(" & ")
                    .append(1).append(") = ")
                    .append(oneTrue ? 1 :
                            0x0)
                    .append(")");
            sqlBuffer.append(" AND ");
            sqlBuffer.append("((").append(sinceTime).append(" - ")
                    .append("M_TS").append(")").append(" <= ")
                    .append(viewStats.arg2).append(")");
            sqlBuffer.append(")");
            viewStats.obj = readDb.query("USER_PROFILE_VIEW_TABLE_" + self, null,
                    sqlBuffer.toString(), null, null, null, "M_STS" + " DESC", "50");
        }
    }

    /**
     * Drops view rows more than one day old (86,400,000 ms).
     */
    public void purgeProfileViews(String self) {
        if(tableExists("USER_PROFILE_VIEW_TABLE_" + self, false)) {
            long currentTime = System.currentTimeMillis();
            sqlBuffer.setLength(0);
            sqlBuffer.append("(")
                    .append("((").append(currentTime).append(" - ")
                    .append("M_TS").append(")").append(" > ")
                    .append(86400000L).append(")");
            sqlBuffer.append(")");
            readDb.delete("USER_PROFILE_VIEW_TABLE_" + self,
                    sqlBuffer.toString(), null);
        }
    }

    /**
     * Deletes the view row matching both time and peer, then re-runs queryProfileViews with
     * sinceTime as its duration, leaving arg1 and arg2 from viewStats as they are.
     */
    public void deleteProfileView(String self, Message viewStats, long sinceTime, String UUID, long timestamp) {
        viewStats.obj = null;
        if(tableExists("USER_PROFILE_VIEW_TABLE_" + self, false)) {
            sqlBuffer.setLength(0);
            sqlBuffer.append("(")
                    .append("M_TS").append(" = ").append(timestamp)
                    .append(" AND ")
                    .append("X_UID").append(" = ").append("?")
                    .append(")");
            String[] whereArgs = {UUID};
            readDb.delete("USER_PROFILE_VIEW_TABLE_" + self,
                    sqlBuffer.toString(), whereArgs);
            queryProfileViews(self, sinceTime, viewStats);
        }

    }
    /**
     * Looks the name up in sqlite_master as a bound argument. mustExist only triggers the
     * assertion when missing. The call overwrites sqlBuffer.
     */
    private boolean tableExists(String TABLE_NAME, boolean mustExist) {
        boolean exists = false;
        sqlBuffer.setLength(0);
        sqlBuffer.append("name").append("=").append("?")
                .append(" and ").append("type").append("=").append("'").append("table").append("'");
        String[] whereArgs = {TABLE_NAME};
        Cursor cursor = readDb.query("sqlite_master", null, sqlBuffer.toString(),
                whereArgs, null, null, null);
        if(cursor != null && cursor.getCount() > 0) {
            exists = true;
        }
        if(cursor != null) {
            cursor.close();
        }
        Logger.assertTrue((exists || !mustExist) ? true : false, " UserDatabase:: " + " ASSERT:: FIXME:: table does not exist. Table Name = " + TABLE_NAME);
        return exists;
    }

    /**
     * True when some profile is in DND and not noise. Failing that, it is true when any chat table
     * still holds a row with M_DND set; the scan stops at the first such table.
     */
    private boolean hasDndChats(String self) {
        boolean hasDnds = true;
        Cursor cursor = null;
        String profileTable = "USER_PROFILE_" + self;
        cursor = queryDndProfiles(profileTable);
        hasDnds = (cursor != null) ? cursor.getCount() > 0 : false;
        if(cursor != null) {
            cursor.close();
            cursor = null;
        }
        if (!hasDnds) {
            cursor = queryUuids(profileTable);
            if (cursor != null) {
                cursor.moveToFirst();
                for (int cntr = 0; cntr < cursor.getCount(); ++cntr) {
                    String uuid = cursor.getString(cursor.getColumnIndex("X_UID"));
                    String chatTable = "CHAT_HISTORY_" + self + "_" + uuid;
                    if (tableExists(chatTable, false)) {
                        sqlBuffer.setLength(0);
                        sqlBuffer.append("M_DND")
                                .append(" == ").append("1");
                        Cursor dndCursor = readDb.query(chatTable, null,
                                sqlBuffer.toString(), null, null, null, null);
                        if(dndCursor != null && dndCursor.getCount() > 0) {
                            hasDnds = true;
                            dndCursor.close();
                            dndCursor = null;
                            break;
                        }
                        if(dndCursor != null) {
                            dndCursor.close();
                            dndCursor = null;
                        }
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                cursor = null;
            }
        }
        return hasDnds;
    }
    /**
     * Returns the chat list ordered by M_STS newest first, and stores it in chatList.obj. arg1 ==
     * -1 lists unblocked confirmed peers. Any other arg1 lists unblocked, non-DND, unconfirmed
     * chats with that pct, started within the last day, and either holding a message or with
     * SAXFRIEND bits 8 and 16 clear.
     */
    public Cursor queryUnreadChats(String self, Message chatList) {
        Cursor cursor = null;
        boolean selectAll = (chatList.arg1 == -1);
        if(tableExists("USER_PROFILE_" + self, false)) {
            sqlBuffer.setLength(0);
            sqlBuffer.append("(");
            // The row for the gcm_defaultSenderId id is always included, whatever filter follows.
            sqlBuffer.append("(").append("X_UID").append(" = ")
                    .append(context.getString(R.string.gcm_defaultSenderId)).append(")");
            sqlBuffer.append(" OR ");
            sqlBuffer.append("(");
            sqlBuffer.append("((").append("SAXBLOCK").
                    append(" & ").append(1).append(") = 0)");
            sqlBuffer.append(" AND ");
            if(selectAll) {
                sqlBuffer.append("((")
                        .append("SAXFRIEND").append(" & ")
                        .append(3).append(") = ")
                        .append(3).append(")");
            }
            else {
                sqlBuffer.append("(").append("M_DND")
                        .append(" = ").append("0)");
                sqlBuffer.append(" AND ");
                sqlBuffer.append("(").append("pct").append(" = ")
                        .append(chatList.arg1).append(")");
                sqlBuffer.append(" AND ");
                sqlBuffer.append("(");
                sqlBuffer.append("((").append("SAXFRIEND").append(" & ")
                        .append(3).append(") != ")
                        .append(3).append(")");
                sqlBuffer.append(" AND ");
                // A chat with no start time (0) fails this test, since now minus 0 far exceeds one
                // day.
                sqlBuffer.append("((").append(System.currentTimeMillis()).append(" - ")
                        .append("M_FM_TS").append(") < ")
                        .append(86400000L).append(")");
                sqlBuffer.append(" AND ");
                sqlBuffer.append("(");
                sqlBuffer.append("(").append("M_COUNT").append(" > 0)");
                sqlBuffer.append(" OR ");
                sqlBuffer.append("((").append("SAXFRIEND").append(" & ")
                        .append(24).append(") = 0)");
                sqlBuffer.append(")");
                sqlBuffer.append(")");
            }
            sqlBuffer.append(")");
            sqlBuffer.append(")");
            cursor = readDb.query("USER_PROFILE_" + self, null, sqlBuffer.toString(),
                    null, null, null, "M_STS" + " DESC");
            // arg2 becomes 1 when any DND chats exist, so the caller can show them separately.
            chatList.arg2 = hasDndChats(self) ? 1 : 0;
        }
        // arg1 is reused as the total unread count of the listed rows. Example: rows with 2 and 3
        // unread give 5. The cursor is left past its last row.
        chatList.arg1 = 0;
        if(cursor != null) {
            cursor.moveToFirst();
            for(int cntr = 0; cntr < cursor.getCount(); ++cntr) {
                chatList.arg1 += cursor.getInt(cursor.getColumnIndex("M_UNREAD_COUNT"));
                cursor.moveToNext();
            }
        }
        chatList.obj = cursor;
        return cursor;
    }

    /**
     * Closes every cursor in the map and clears it, then adds a ChatCursor for each peer not
     * marked as noise that has unread messages. The map's owner must close these later.
     */
    public void loadUnreadCursors(String self, HashMap<String, ChatCursor> cursorMap) {
        for(String UUID : cursorMap.keySet()) {
            cursorMap.get(UUID).getCursor().close();
        }
        cursorMap.clear();
        if(tableExists("USER_PROFILE_" + self, false)) {
            String[] columns = {"X_UID"};
            sqlBuffer.setLength(0);
            sqlBuffer.append("(").append("M_UNREAD_COUNT").append(" > 0").append(")");
            sqlBuffer.append(" AND ");
            sqlBuffer.append("(").append("pct").append(" != ").append(1).append(")");
            Cursor cursor = readDb.query("USER_PROFILE_" + self, columns, sqlBuffer.toString(), null, null, null, null);
            if(cursor != null) {
                cursor.moveToFirst();
                for(int cntr = 0; cntr < cursor.getCount(); ++cntr) {
                    String UUID = cursor.getString(cursor.getColumnIndex("X_UID"));
                    Cursor item = queryLatestMessages(self, UUID, false);
                    if(item == null || item.getCount() == 0) {
                        if(item != null) {
                            item.close();
                        }
                    }
                    else {
                        cursorMap.put(UUID, new ChatCursor(item, getPeerProfile(self, UUID)));
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
    }

    /**
     * Incoming, visible rows whose level is below 6. sort orders them newest first, and the caller
     * owns the cursor. The chat table is not checked here.
     */
    private Cursor queryLatestMessages(String self, String UUID, boolean sort) {
        String[] columns = {"M_BODY", "M_TS", "M_STATUS", "M_TYPE"};
        sqlBuffer.setLength(0);
        sqlBuffer.append("((").append("M_STATUS").append(" & ")
                .append(1).append(") == ")
                .append(0).append(")");
        sqlBuffer.append(" AND ");
        sqlBuffer.append("( ").append("M_DND")
                .append(" == ").append("0").append(" )");
        sqlBuffer.append(" AND ");
        sqlBuffer.append("((").append("M_STATUS").append(" & ").append(6)
                .append(") != ").append(6).append(")");
        return readDb.query("CHAT_HISTORY_" + self + "_" + UUID, columns,
                sqlBuffer.toString(), null, null, null,
                (sort) ? "M_TS" + " DESC" : null);
    }
    public Cursor queryUserProfiles(String self) {
        Cursor cursor = null;
        if(tableExists("USER_PROFILE_" + self, false)) {
            String[] columns = { "X_UID", "SAXBLOCK",
                                "pct", "SAXFRIEND"};
            cursor = readDb.query("USER_PROFILE_" + self, columns, null, null, null, null, null);
        }
        return cursor;
    }
    private void createRatingTable(String TABLE_NAME) {
        if(!tableExists(TABLE_NAME, false)) {
            sqlBuffer.setLength(0);
            sqlBuffer.append("CREATE TABLE ").append(TABLE_NAME).append(" (");
            sqlBuffer.append("jid").append(" ").append("VARCHAR(64)").append(" ").append("NOT NULL").append(",");
            sqlBuffer.append("rat").append(" ").append("TINYINT").append(" ").append("NOT NULL").append(",");
            sqlBuffer.append("ratt").append(" ").append("BIGINT").append(" ").append("NOT NULL");
            sqlBuffer.append(");");
            writeDb.execSQL(sqlBuffer.toString());
        }
    }
    /**
     * Updates the rating of an existing jid, otherwise inserts one row; a conflicting insert is
     * ignored.
     */
    private void upsertRating(String TABLE_NAME, String jid, long ratedAt, int userRating) {
        ContentValues cv = new ContentValues();
        cv.put("ratt", ratedAt);
        cv.put("rat", userRating);
        sqlBuffer.setLength(0);
        sqlBuffer.append("jid").append(" = ").append("?");
        String[] whereArgs = {jid};
        long rows = writeDb.update(TABLE_NAME, cv, sqlBuffer.toString(), whereArgs);
        if(rows <= 0) {
            cv.put("jid", jid);
            writeDb.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }
    /**
     * Creates the offer table if needed on every call, so inserting never depends on an earlier
     * createOfferTable.
     */
    public void insertOffer(String self, ContentValues cv) {
        createOfferTable(self);
        long rowid = writeDb.insert("USER_OFFER_TABLE_" + self, null, cv);
        if(rowid <= 0) {
            Logger.logError("FIXME:: Unable to insert new offer into table");
        }
    }
    /**
     * Removes every offer whose end time equals endTime exactly.
     */
    public void deleteOffer(String self, long endTime) {
        sqlBuffer.setLength(0);
        sqlBuffer.append("aoet").append(" = ").append(endTime);
        writeDb.delete("USER_OFFER_TABLE_" + self, sqlBuffer.toString(), null);
    }
    public Cursor queryOffers(String self) {
        Cursor offerCursor = null;
        if(tableExists("USER_OFFER_TABLE_" + self, false)) {
            offerCursor = readDb.query("USER_OFFER_TABLE_" + self, null, null, null, null, null, "aoet" + " ASC");
        }
        else {
            Logger.logError("FIXME:: User offer table does not exist");
        }
        return offerCursor;
    }
    /**
     * Tries the remote delete at once. Only if it throws is the URL saved in the account's queue
     * table, created on first use, for processRemoteUrlQueue to retry.
     */
    public void queueRemoteUrlDeletion(String self, String url) {
        try {
            Logger.logError("URL to delete = " + url);
            S3TransferManager.deleteFile(context, url);
        }
        catch (Exception ep) {
            Logger.logException(ep);
            if(!tableExists("REMOTE_URL_TABLE_" + self, false)) {
                sqlBuffer.setLength(0);
                sqlBuffer.append("CREATE TABLE ").append("REMOTE_URL_TABLE_").append(self).append(" (");
                sqlBuffer.append("REMOTE_URL_COLUMN").append(" ").append("TEXT").append(" ").append("NOT NULL");
                sqlBuffer.append(");");
                writeDb.execSQL(sqlBuffer.toString());
            }
            ContentValues cv = new ContentValues();
            cv.put("REMOTE_URL_COLUMN", url);
            writeDb.insertWithOnConflict("REMOTE_URL_TABLE_" + self, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }
    /**
     * Retries each queued URL and removes it from the queue only when the remote delete did not
     * throw. Failed ones stay for the next run.
     */
    public void processRemoteUrlQueue(String self) {
        if(tableExists("REMOTE_URL_TABLE_" + self, false)) {
            Cursor cursor = readDb.query("REMOTE_URL_TABLE_" + self, null, null, null, null, null, null);
            if(cursor != null) {
                cursor.moveToFirst();
                Logger.logError("Total URL count to delete = " + cursor.getCount());
                for(int cntr = 0; cntr < cursor.getCount(); ++cntr) {
                    try {
                        String decodedUrl = cursor.getString(cursor.getColumnIndex("REMOTE_URL_COLUMN"));
                        Logger.logError("Transfer Delete: Remote URL to delete = " + decodedUrl);
                        S3TransferManager.deleteFile(context, decodedUrl);
                        String[] sqlArgs = {decodedUrl};
                        writeDb.delete("REMOTE_URL_TABLE_" + self, "REMOTE_URL_COLUMN = ?", sqlArgs);
                    }
                    catch (Exception ep) {

                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
    }

    /**
     * Reads GENDER_PREF, whose default depends on the PREFERENCE_GENDER_MIGRATION flag: 3 when the
     * flag is true, including when it is unset, and 48 otherwise.
     */
    private int getGenderPref() {
        return UserPrefs.getBooleanPreference(context, UserPrefs.PREFERENCE_GENDER_MIGRATION, true) ?
                UserPrefs.getIntPreference(context, "GENDER_PREF", 3) :
                UserPrefs.getIntPreference(context, "GENDER_PREF", 48);
    }
}
