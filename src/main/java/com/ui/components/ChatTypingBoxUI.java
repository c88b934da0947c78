/*
 * A chat input card that combines a text editor, a send button and an emoji popup, and moves
 * between the AVAILABLE, LIMITED, AWAITING, DISABLED and DND states according to sent and received
 * message counts. The constructor only inflates the layout; setupEditAndSend must run afterwards
 * to create the popup and attach the editor listeners, and setGlide must run before a sending,
 * sent or delivered status is shown. The textSent flag is shared by the text watcher, the
 * typed-text setters, updateSendStatus and the send click, which reports it as hasText.
 * computeTypingBoxState turns counts into a state and hands it to setTypingBoxState, which
 * reconfigures the child views, a counter label found in the parent, and the outside keyboard
 * listener, which is set aside in the blocked states.
 */
package com.ui.components;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.selralix.socialafire.R;
import com.welvelix.client.log.Logger;

import github.ankushsachdeva.emojicon.EmojiconsPopup;

public class ChatTypingBoxUI extends CardView {
  private String peerName;
  AppCompatImageView sendButton = null;
  /**
   * The last counts and the isLimited flag given to computeTypingBoxState are kept here, so
   * setDndMode can recompute the state from them when DND is turned off.
   */
  private int sentCount = 0, recvCount = 0;
  private boolean limitedByPeer = false;

  /**
   * The outside listener that keyboardListener forwards to; it is null while the box sits in
   * AWAITING, DISABLED or DND.
   */
  private EmojiconsPopup.OnSoftKeyboardOpenCloseListener softKeyboardListener;
  /**
   * Holds the outside listener while it is suspended; the AVAILABLE and LIMITED branch moves it
   * back into softKeyboardListener and then clears this field.
   */
  private EmojiconsPopup.OnSoftKeyboardOpenCloseListener suspendedKeyboardListener;
  /**
   * Starting in AVAILABLE means a first computeTypingBoxState that also yields AVAILABLE passes
   * the change guard in setTypingBoxState without reconfiguring anything.
   */
  private TypingBoxState typingBoxState = TypingBoxState.TYPING_BOX_STATE_AVAILABLE;
  private EmojiconsPopup emojiPopup = null;
  private EditText editText = null;
  private AppCompatImageView smileyButton = null;

  private RequestManager glide;
  private View contentView = null;
  private int maxMsgCount = 0;

  private int emptyTextIconRes = R.drawable.send_image;
  private int sendIconRes = R.drawable.send;
  private boolean toggleIconOnEmptyText = false;
  /**
   * True while the editor holds text, or after the editor empties when the empty-text icon equals
   * the send icon; cleared by clearTypedText and by the NONE status.
   */
  private boolean textSent = false;
  /**
   * toggleSoftInput flips the keyboard rather than setting it, so this flag, updated by the popup
   * callbacks and by hideKeyboard and showKeyboard, decides whether a toggle would open or close
   * it.
   */
  private boolean keyboardShown = false;
  /**
   * Remembers the last background set through setContentViewBackground, so AVAILABLE and LIMITED
   * can restore it after AWAITING, DISABLED or DND replaced it.
   */
  private int contentBackgroundRes;

  /**
   * Registered on the emoji popup in setupEditAndSend; these two callbacks are the popup's only
   * route to the outside listener.
   */
  private EmojiconsPopup.OnSoftKeyboardOpenCloseListener keyboardListener = new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
    @Override
    public void onKeyboardOpen(int stat) {
      // With no text in the editor the send icon is reset to the empty-text icon; NONE uses only
      // the static Glide.clear, so this works before setGlide.
      if (!textSent) {
        updateSendStatus(SEND_STATUS_NONE);
      }

      if (softKeyboardListener != null) {
        softKeyboardListener.onKeyboardOpen(stat);
      }

      keyboardShown = true;
    }

    @Override
    public void onKeyboardClose() {
      if (softKeyboardListener != null) {
        softKeyboardListener.onKeyboardClose();
      }

      keyboardShown = false;
    }
  };

  public ChatTypingBoxUI(Context context) {
    this(context, null);
  }

  public ChatTypingBoxUI(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ChatTypingBoxUI(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  /**
   * The send click reads textSent when the click happens, not when the listener is attached.
   */
  private void initViews() {
    inflate(getContext(), R.layout.chat_typing_box, this);
    contentView = findViewById(R.id.content);
    sendButton = (AppCompatImageView) findViewById(R.id.send_message);
    editText = (EditText) findViewById(R.id.msg_text_editor);
    smileyButton = (AppCompatImageView) findViewById(R.id.send_smiley_chat);

    sendButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (onSendClickListener != null) {
          onSendClickListener.onSendClick(textSent);
        }
      }
    });
  }

  /**
   * The current drawable is cleared before iconRes is set.
   */
  private void setSendIcon(ImageView imgView, int iconRes, int color, boolean keepOriginalColor) {
    imgView.setImageDrawable(null);
    imgView.setImageResource(iconRes);
  }

  /**
   * The popup is anchored to root, or to this view's root view when root is null; until this runs
   * the smiley button has no click handling and the popup methods below do nothing.
   */
  public void setupEditAndSend(View root) {
    setSendIcon(sendButton, sendIconRes, R.color.PM01, false);

    emojiPopup = new EmojiconsPopup(root != null ? root : getRootView(), getContext());
    emojiPopup.setOnSoftKeyboardOpenCloseListener(keyboardListener);

    smileyButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // With the keyboard already open the popup shows at once; otherwise the editor is focused,
        // the keyboard is requested, and showAtBottomPending defers the popup until the keyboard
        // opens. A click while it is showing dismisses it, and the dismiss listener restores the
        // smiley icon.
        if (!emojiPopup.isShowing()) {
          if (emojiPopup.isKeyBoardOpen()) {
            emojiPopup.showAtBottom();
            applyIconResource(smileyButton, R.drawable.keyboard);
          } else {
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            ((InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            emojiPopup.showAtBottomPending();
            applyIconResource(smileyButton, R.drawable.keyboard);
          }
        } else {
          emojiPopup.dismiss();
        }
      }
    });

    // If the emoji popup is dismissed, change smileyButton to reflect this
    emojiPopup.setSizeForSoftKeyboard();
    emojiPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        applyIconResource(smileyButton, R.drawable.send_smiley);
      }
    });

    // Insert the clicked emoji at the cursor, replacing any selection
    emojiPopup.setOnEmojiconClickedListener(new github.ankushsachdeva.emojicon.EmojiconGridView.OnEmojiconClickedListener() {
      @Override
      public void onEmojiconClicked(github.ankushsachdeva.emojicon.emoji.Emojicon emojicon) {
        if (editText == null || emojicon == null) {
          return;
        }

        // A negative start means the editor has no cursor, so the emoji is appended. A reversed
        // selection is normalised by min and max, e.g. start 5 and end 2 replaces characters 2 to
        // 5.
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        if (start < 0) {
          editText.append(emojicon.getEmoji());
        } else {
          editText.getText()
              .replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0,
                  emojicon.getEmoji().length());
        }
      }
    });

    // Forward the popup's backspace to the edit text
    emojiPopup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
      @Override
      public void onEmojiconBackspaceClicked(View v) {
        // Action 0 is ACTION_DOWN, so a single key-down delete goes to the editor, removing the
        // character before the cursor or the selection as a typed backspace would.
        KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
            KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        editText.dispatchKeyEvent(event);
      }
    });

    // To toggle send icon
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any non-empty text shows the send icon and sets textSent. Empty text changes the icon
        // only when toggleIconOnEmptyText is on; with it off, textSent keeps its old value, so
        // typing "a" and then deleting it leaves textSent true.
        if (s.length() == 0) {
          if (toggleIconOnEmptyText) {
            setSendIcon(sendButton, emptyTextIconRes, R.color.PM01, false);
            textSent = emptyTextIconRes == sendIconRes;
          }
        } else {
          setSendIcon(sendButton, sendIconRes, R.color.PM01, false);
          textSent = true;
        }
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
  }

  private void applyIconResource(ImageView imgView, int iconRes) {
    imgView.setImageResource(iconRes);
  }

  public String getTypedText() {
    return editText.getText().toString();
  }

  /**
   * setText fires the watcher first; textSent is then set from the argument, and a non-empty value
   * puts the cursor at its end, e.g. "hi" puts it at 2.
   */
  public void setTypedText(String text) {
    editText.setText(text);
    if (text != null && !text.isEmpty()) {
      editText.setSelection(text.length());
      textSent = true;
    } else {
      textSent = false;
    }
  }

  /**
   * The watcher runs on the empty text first and may set textSent from the icon comparison; the
   * assignment afterwards forces it false.
   */
  public void clearTypedText() {
    editText.setText("");
    textSent = false;
  }

  public void hideKeyboard() {
    if (keyboardShown) {
      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.toggleSoftInput(0, 0);
      keyboardShown = false;
    }
  }

  public void dismissEmojiPopup() {
    if (emojiPopup != null && emojiPopup.isShowing()) {
      emojiPopup.dismiss();
    }
  }

  public void showKeyboard() {
    if (!keyboardShown) {
      editText.requestFocus();
      InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      inputManager.toggleSoftInput(0, 0);
      keyboardShown = true;
    }
  }

  public void addTextWatcher(TextWatcher watcher) {
    editText.addTextChangedListener(watcher);
  }

  public void setSoftKeyboardOpenCloseListener(EmojiconsPopup.OnSoftKeyboardOpenCloseListener listener) {
    softKeyboardListener = listener;
  }

  /**
   * The current listener is saved only when non-null, so a second suspension, such as AWAITING
   * followed by DND, keeps the listener saved by the first.
   */
  private void suspendKeyboardListener() {
    if (softKeyboardListener != null) {
      suspendedKeyboardListener = softKeyboardListener;
    }
    setSoftKeyboardOpenCloseListener(null);
  }

  public void setEditTextTouchListener(OnTouchListener listener) {
    editText.setOnTouchListener(listener);
  }

  private OnSendClickListener onSendClickListener;

  public interface OnSendClickListener {
    void onSendClick(boolean hasText);
  }

  public void setOnSendClickListener(OnSendClickListener listener) {
    this.onSendClickListener = listener;
  }

  public void setToogleIconOnEmptyText(boolean toggleSendIconOnEmptyText) {
    this.toggleIconOnEmptyText = toggleSendIconOnEmptyText;
  }

  public void setEmptyTextIcon(int emptyTextIconRes) {
    this.emptyTextIconRes = emptyTextIconRes;
  }

  public void setContentViewBackground(int resId) {
    contentView.setBackgroundResource(resId);
    contentBackgroundRes = resId;
  }

  private static final int SEND_STATUS_SENDING    = 0;
  private static final int SEND_STATUS_SENT       = 1;
  private static final int SEND_STATUS_DELIVERED  = 2;
  private static final int SEND_STATUS_NONE       = 4;

  /**
   * The sending, sent and delivered codes load through glide, so setGlide must be called before
   * them. Delivered returns to none after 300 ms. None clears textSent and shows the empty-text
   * icon. Any code other than 0, 1, 2 or 4 only runs Glide.clear(sendButton).
   */
  public void updateSendStatus(int sendStatus) {
    switch (sendStatus) {
      case SEND_STATUS_SENDING:
        // The sending image skips Glide's disk cache; sent and delivered load with Glide's default
        // caching.
        glide.fromResource().load(Integer.valueOf(R.drawable.sending)).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).into(sendButton);
        break;

      case SEND_STATUS_SENT:
        glide.fromResource().load(Integer.valueOf(R.drawable.msg_sent)).into(sendButton);
        break;

      case SEND_STATUS_DELIVERED:
        glide.fromResource().load(Integer.valueOf(R.drawable.msg_delivered)).into(sendButton);
        postDelayed(new Runnable() {
          @Override
          public void run() {
            updateSendStatus(SEND_STATUS_NONE);
          }
        }, 300);
        break;

      case SEND_STATUS_NONE:
        Glide.clear(sendButton);
        textSent = false;
        setSendIcon(sendButton, emptyTextIconRes, R.color.PM01, false);
        break;

      default:
        Glide.clear(sendButton);
        break;
    }
  }

  public void setGlide(RequestManager glide) {
    this.glide = glide;
  }

  /**
   * The whole card is disabled while DND is on. When turning it off, setPeerName leaves the hint
   * alone because the state is still DND; the recompute then uses the stored counts with
   * allowDisable true, so DISABLED cannot result, e.g. stored 3 sent and 0 received gives
   * AWAITING.
   */
  public void setDndMode(boolean enabled, boolean sourceChatView) {
    setEnabled(!enabled);
    if (enabled) {
      setHintText(getContext().getString(R.string.dnd_disabled_textentry));
      setTypingBoxState(TypingBoxState.TYPING_BOX_STATE_DND, true, sourceChatView);
    } else {
      setPeerName(peerName);
      computeTypingBoxState(sentCount, recvCount, limitedByPeer, true, true, sourceChatView);
    }
  }

  public void setHintText(String text) {
    editText.setHint(text);
  }

  /**
   * The hint is rewritten only in AVAILABLE and LIMITED, because the other states set their own
   * hint text.
   */
  public void setPeerName(String peerName) {
    this.peerName = peerName;
    if (typingBoxState == TypingBoxState.TYPING_BOX_STATE_AVAILABLE ||
        typingBoxState == TypingBoxState.TYPING_BOX_STATE_LIMITED) {
      editText.setHint(getContext().getString(R.string.message_hint, peerName));
    }
  }

  /**
   * Exactly one of the typing area and the delete-chat view is visible after either branch.
   */
  public void setDeleted(boolean isDeleted) {
    if (isDeleted) {
      findViewById(R.id.typing_box).setVisibility(View.GONE);
      findViewById(R.id.delete_chat).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.delete_chat).setVisibility(View.GONE);
      findViewById(R.id.typing_box).setVisibility(View.VISIBLE);
    }
  }

  public void setDeleteClickListener(OnClickListener onClickListener) {
    findViewById(R.id.delete_chat).setOnClickListener(onClickListener);
  }

  public boolean isDeleteChatShown() {
    return findViewById(R.id.delete_chat).getVisibility() == View.VISIBLE;
  }

  public void setMaxMsgCount(int maxMsgCount) {
    this.maxMsgCount = maxMsgCount;
  }

  public int getCurrentSentCount() {
    return sentCount;
  }

  public int getCurrentRecvCount() {
    return recvCount;
  }

  /**
   * Writes "msgCount of maxMsgCount" into the parent's android.R.id.text1 view unless the current
   * state is AVAILABLE. computeTypingBoxState calls this before switching state, so the check sees
   * the old state.
   */
  public void setCurrentSendCount(int msgCount) {
    ViewParent viewParent = getParent();
    if (typingBoxState != TypingBoxState.TYPING_BOX_STATE_AVAILABLE && viewParent instanceof View) {
      final View text1View = ((View) viewParent).findViewById(android.R.id.text1);
      if (text1View != null) {
        TextView textView = (TextView) text1View;
        textView.setText(getContext().getString(R.string.message_count_limit, msgCount, maxMsgCount));
      }
    }
  }

  public TypingBoxState computeTypingBoxState(int sentMsgCount, int recvMsgCount,
                                              boolean isLimited, boolean allowDisable,
                                              boolean setBackground, boolean sourceMsgView) {
    // Any received message gives AVAILABLE. With none received and allowDisable false: isLimited
    // with fewer than 3 sent gives LIMITED, 3 or more gives AWAITING, otherwise DISABLED. With
    // allowDisable true it is AWAITING at 3 or more and LIMITED below. For example, 2 sent, 0
    // received, not limited gives DISABLED without allowDisable and LIMITED with it.
    TypingBoxState newState = TypingBoxState.TYPING_BOX_STATE_AVAILABLE;
    limitedByPeer = isLimited;

    // Without a reply, three sent messages switch the box to awaiting
    if (!allowDisable && recvMsgCount <= 0) {
      if (isLimited && sentMsgCount < 3) {
        newState = TypingBoxState.TYPING_BOX_STATE_LIMITED;
      } else if (sentMsgCount >= 3) {
        newState = TypingBoxState.TYPING_BOX_STATE_AWAITING;
      } else {
        newState = TypingBoxState.TYPING_BOX_STATE_DISABLED;
      }
    } else if (recvMsgCount <= 0) {
      if (sentMsgCount >= 3) {
        newState = TypingBoxState.TYPING_BOX_STATE_AWAITING;
      } else {
        newState = TypingBoxState.TYPING_BOX_STATE_LIMITED;
      }
    } else {
      newState = TypingBoxState.TYPING_BOX_STATE_AVAILABLE;
    }

    // The counts are stored before setTypingBoxState because its AVAILABLE and LIMITED branch
    // prints sentCount in the counter label.
    this.sentCount = sentMsgCount;
    this.recvCount = recvMsgCount;
    setCurrentSendCount(this.sentCount);
    setTypingBoxState(newState, setBackground, sourceMsgView);
    return newState;
  }

  private void setTypingBoxState(final TypingBoxState newState, boolean setBackground,
                                 boolean sourceChatView) {
    // Re-entering AVAILABLE or LIMITED while already in it does nothing, which keeps the typed
    // text that the branch would clear; AWAITING, DISABLED and DND are reapplied on every call,
    // which refreshes their hint with the current peerName.
    if (typingBoxState != newState || (
            !(newState == TypingBoxState.TYPING_BOX_STATE_AVAILABLE ||
                    newState == TypingBoxState.TYPING_BOX_STATE_LIMITED))) {
      typingBoxState = newState;
      final boolean enableChatBox = (newState == TypingBoxState.TYPING_BOX_STATE_AVAILABLE ||
              newState == TypingBoxState.TYPING_BOX_STATE_LIMITED);

      // The common setup enables and shows the input only in AVAILABLE and LIMITED and shows the
      // separate hint view otherwise; the DISABLED branch then overrides the smiley and editor
      // visibility.
      editText.setEnabled(enableChatBox);
      smileyButton.setEnabled(enableChatBox);
      sendButton.setEnabled(enableChatBox);

      smileyButton.setVisibility(enableChatBox ? VISIBLE : View.INVISIBLE);
      editText.setVisibility(enableChatBox ? VISIBLE : View.GONE);
      findViewById(android.R.id.hint).setVisibility(enableChatBox ? View.GONE : VISIBLE);
      sendButton.setVisibility(enableChatBox ? VISIBLE : View.INVISIBLE);
      ViewParent viewParent = getParent();
      View text1View = null;
      if (viewParent instanceof View) {
        text1View = ((View) viewParent).findViewById(android.R.id.text1);
      }

      switch (newState) {
        case TYPING_BOX_STATE_AVAILABLE:
        case TYPING_BOX_STATE_LIMITED:

          // The counter label is shown only in LIMITED, reading sentCount of maxMsgCount.
          if (text1View != null) {
            text1View.setVisibility(newState == TypingBoxState.TYPING_BOX_STATE_LIMITED ? View.VISIBLE : GONE);
            TextView textView = (TextView) text1View;
            textView.setText(getContext().getString(R.string.message_count_limit,
                    sentCount, maxMsgCount));
            text1View.setBackgroundResource(R.drawable.count_rectangle);
          }

          findViewById(android.R.id.hint).setVisibility(View.GONE);
          if (setBackground) {
            setContentViewBackground(contentBackgroundRes);
          }

          // Entering either open state clears the editor; setPeerName then restores the hint,
          // which now succeeds because typingBoxState was already updated.
          editText.setText(null);
          setPeerName(peerName);
          if (softKeyboardListener == null) {
            softKeyboardListener = suspendedKeyboardListener;
          }
          suspendedKeyboardListener = null;
          break;

        case TYPING_BOX_STATE_AWAITING:
          // The outside keyboard listener is set aside here and restored when the state returns
          // to AVAILABLE or LIMITED.
          suspendKeyboardListener();
          // The label text is set to the full count, maxMsgCount of maxMsgCount, but the label
          // stays hidden.
          if (text1View != null) {
            text1View.setVisibility(View.GONE);
            TextView textView = (TextView) text1View;
            textView.setText(getContext().getString(R.string.message_count_limit,
                    maxMsgCount, maxMsgCount));
            text1View.setBackgroundResource(R.drawable.count_rectangle_disabled);
          }

          hideKeyboard();
          findViewById(android.R.id.hint).setVisibility(VISIBLE);
          TextView hintText = (TextView) findViewById(android.R.id.hint);
          hintText.setText(getContext().getString(R.string.await_incoming_msg, peerName));
          if (setBackground) {
            if (sourceChatView) {
              contentView.setBackgroundResource(R.drawable.card_edge_drawable_await);
            } else {
              contentView.setBackgroundResource(R.drawable.card_edge_drawable_await_chatview);
            }
          }
          break;

        // The editor and smiley stay visible here, but the editor keeps the disabled state from
        // the common setup while the smiley is re-enabled; the hint is shown inside the editor,
        // and the counter label shows 0 of maxMsgCount.
        case TYPING_BOX_STATE_DISABLED:
          suspendKeyboardListener();
          if (text1View != null) {
            text1View.setVisibility(View.VISIBLE);
            TextView textView = (TextView) text1View;
            textView.setText(getContext().getString(R.string.message_count_limit,
                    0, maxMsgCount));
            text1View.setBackgroundResource(R.drawable.count_rectangle_disabled);
          }
          smileyButton.setVisibility(View.VISIBLE);
          smileyButton.setEnabled(true);
          editText.setVisibility(View.VISIBLE);
          hideKeyboard();
          setHintText(getContext().getString(R.string.disable_incoming_msg, peerName));

          if (setBackground) {
            contentView.setBackgroundResource(R.drawable.card_edge_drawable);
          }
          break;

        // The hint view made visible by the common setup shows the DND text; the editor stays
        // hidden.
        case TYPING_BOX_STATE_DND:
          suspendKeyboardListener();
          if (text1View != null) {
            text1View.setVisibility(View.GONE);
            TextView textView = (TextView) text1View;
            textView.setText(getContext().getString(R.string.message_count_limit,
                    maxMsgCount, maxMsgCount));
            text1View.setBackgroundResource(R.drawable.count_rectangle_disabled);
          }

          hideKeyboard();
          TextView hintTextDnd = (TextView) findViewById(android.R.id.hint);
          hintTextDnd.setText(getContext().getString(R.string.dnd_disabled_textentry));
          if (setBackground) {
            if (sourceChatView) {
              contentView.setBackgroundResource(R.drawable.card_edge_drawable_await);
            } else {
              contentView.setBackgroundResource(R.drawable.card_edge_drawable_await_chatview);
            }
          }
          break;
      }
    }

  }

  public enum TypingBoxState {
    TYPING_BOX_STATE_AVAILABLE,
    TYPING_BOX_STATE_LIMITED,
    TYPING_BOX_STATE_AWAITING, /* Didn't receive any messages from the user */
    TYPING_BOX_STATE_DISABLED,
    TYPING_BOX_STATE_DND,
  }

  /**
   * The expiry text goes into the parent's android.R.id.text1 view. Its background uses the
   * last-hour color when ttlHours is below 1, e.g. 0; otherwise POS when ttlOpen or ttlSet is
   * true, and AC01_L when both are false. Logger.assertTrue reports any state other than
   * AVAILABLE.
   */
  public void showExpiryText(String expiryText, boolean ttlOpen, long ttlHours, boolean ttlSet) {
      Logger.assertTrue(typingBoxState == TypingBoxState.TYPING_BOX_STATE_AVAILABLE,
              " FIXME :: Invalid UI State, Can't set text while in state " + typingBoxState);
      ViewParent viewParent = getParent();
      if (viewParent instanceof View) {
        final View text1View = ((View) viewParent).findViewById(android.R.id.text1);
        text1View.setVisibility(View.VISIBLE);
          TextView textView = (TextView) text1View;
          textView.setText(expiryText);

          if (ttlHours < 1) {
              text1View.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.chat_expiry_last_hour_color));
            } else {
              text1View.setBackgroundColor(ContextCompat.getColor(getContext(),
                ttlOpen || ttlSet ? R.color.POS : R.color.AC01_L));
        }
      }
  }

  /**
   * Has effect only after setupEditAndSend has created the popup.
   */
  public void destroyEmojiPopup() {
    if (emojiPopup != null) {
      emojiPopup.destroy();
    }
  }
}
