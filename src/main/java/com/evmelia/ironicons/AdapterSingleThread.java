/*
 * Shows one conversation's messages in a RecyclerView, backed by a content-provider cursor ordered
 * newest first, with rows for contacts who are currently typing placed ahead of the message rows.
 * The constructor starts a plain thread that loads the conversation's contacts, avatars, bubble
 * colours and typers, and a HandlerThread that computes ML Kit Smart Reply suggestions. load and
 * getItemCount block on the shared mLock until the contacts or the cursor are ready. Change events
 * reach the nested handler, which fetches a new cursor in the background, works out the affected
 * adapter position, then swaps the cursor and sends a matching notify call on the UI thread.
 * Suggestions are buttons in a view from the activity layout, shown only while the list cannot
 * scroll further in the positive direction.
 */
package com.evmelia.ironicons;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.mlkit.nl.smartreply.SmartReply;
import com.google.mlkit.nl.smartreply.SmartReplySuggestion;
import com.google.mlkit.nl.smartreply.SmartReplySuggestionResult;
import com.google.mlkit.nl.smartreply.TextMessage;

import java.util.ArrayList;

/**
 * Adapter positions are cursor positions shifted by mTypers.size(), because typing rows come
 * first; every position lookup adds that offset and every bind subtracts it.
 */
class AdapterSingleThread extends Adapter<AdapterSingleThread.SingleThreadViewHolder> {

   //View types
   private static final int MMS_VIEW                = 1;
   private static final int TEXT_AND_ATTACHMENTS    = 2;
   private static final int TYPING                  = 3;

   /**
    * Values for mScrollDirection and mLastScrollDirection; onScrolled records any dy of zero or
    * more as SCROLLING_UP.
    */
   private static final int NO_SCROLLING            = 0;
   private static final int SCROLLING_UP            = 1;
   private static final int SCROLLING_DOWN          = 2;

   /**
    * Column index of "_id", resolved once by fetchCursor from the first non-null cursor; while it
    * is -1, getItemId returns NO_ID.
    */
   private int mIdRow = -1;
   /**
    * Id requested by scrollToId, or -1; it stays set when the scroll cannot happen yet, so
    * swapCursor can retry it with the next cursor.
    */
   private long mScrollId = -1;

   /**
    * Guards mSuggestionHandlerReady; generateSuggestions waits on it until the suggestion thread
    * has run its first posted task.
    */
   private final Object mSuggestionLock = new Object();

   /**
    * Cap on the scroll-derived offset that onBindViewHolder adds to a new row's starting
    * translation.
    */
   private final float         MAX_SCROLL;

   /**
    * One-shot request, consumed by the next scrollToId that actually posts a scroll.
    */
   private boolean mFlash;
   /**
    * Read only when a view holder is built, so it affects holders created after setHasBackground.
    */
   private boolean mHasBackground;
   /**
    * Set by the loader thread after mSelf, mContacts and mTypers are filled; load waits on mLock
    * until it is true.
    */
   private boolean mContactsReady;
   private boolean mShowContactPictures;
   /**
    * While set, refresh only records mPendingRefresh; setNoRefresh(false) later runs the deferred
    * refresh once.
    */
   private boolean mNoRefresh;
   private boolean mPendingRefresh;

   /**
    * Last dy from onScrolled; its sign and size set the extra starting offset of rows bound during
    * a scroll.
    */
   private float mLastDy;
   /**
    * Reset to NO_SCROLLING when scrolling goes idle, while mLastScrollDirection keeps the last
    * real direction and picks which neighbour a bind reads.
    */
   private int   mScrollDirection;
   private int   mLastScrollDirection;

   /**
    * Thread numbers passed as "contacts_param" in every query, so each cursor holds only this
    * conversation.
    */
   private final String        mSearchContacts;
   /**
    * Contacts currently typing, one row each at adapter positions 0 to size-1; a new typer is
    * inserted at index 0.
    */
   private final ArrayList<Contact> mTypers;
   /**
    * mSelf first, then the other participants, as first-name-only clones unless mShowFullNames is
    * set; readers iterate it inside synchronized (mContacts) and match entries by equals.
    */
   private final ContactList mContacts;
   /**
    * Top margin of a row that starts a new group; the close value is used for a row that continues
    * the previous sender's run.
    */
   private final int          mMessagePadding;
   private final int          mMessagePaddingClose;
   private final int          mStatusColor;

   /**
    * Scale animation currently running on the suggestion view; each show or hide cancels it before
    * starting its own.
    */
   private Animator          mSuggestionAnimator;
   /**
    * Created on the suggestion thread in onLooperPrepared, so it is null right after the
    * constructor returns.
    */
   private Handler           mSuggestionHandler;
   private final HandlerThread mSuggestionHandlerThread;
   private boolean           mSuggestionHandlerReady;
   /**
    * Looked up in the root view on attach; buildSuggestions, showSuggestions and the scroll
    * listener use it without a null check.
    */
   private LinearLayout      mSuggestionView;

   //Suggestions that arrived while there was no suggestion view; built once it's attached
   private ArrayList<String> mSuggestions;

   /**
    * Target that inserted outgoing rows animate from; cleared on detach.
    */
   private MessageEditText mComposeText;
   private Contact             mSelf;

   /**
    * Returns before contacts are loaded; callers that need them go through load, which waits on
    * mLock.
    */
   AdapterSingleThread(MainActivity activity, ContactList contacts) {
      super(activity);

      MAX_SCROLL = activity.getResources().getDimension(R.dimen.max_scroll_size);
      mTypers = new ArrayList<>();

      Preferences prefs = new Preferences(mActivity);
      mShowContactPictures = prefs.getShowContactPictures();
      mFontOffset = prefs.getFontOffset();

      mContacts = new ContactList();
      mSearchContacts = contacts.getThreadNumbers();

      // Started after mContacts and mShowContactPictures are assigned, since the loader thread
      // adds to the list and reads the flag.
      backgroundLoadContacts(contacts);

      mMessagePadding = mActivity.getResources().getDimensionPixelOffset(R.dimen.message_margin);
      mMessagePaddingClose = mActivity.getResources().getDimensionPixelOffset(R.dimen.message_margin_close);

      mStatusColor = resolveStatusColor();

      setAdapterHandler(new SingleThreadAdapterHandler());

      // The ready flag is flipped by a runnable posted to the new looper, so it becomes true only
      // once that looper is processing messages.
      mSuggestionHandlerThread = new HandlerThread("ThreadsHandlerThread") {
         @Override
         protected void onLooperPrepared() {
            mSuggestionHandler = new Handler(getLooper());
            mSuggestionHandler.post(() -> {
               mSuggestionHandlerReady = true;
               synchronized (mSuggestionLock) {
                  mSuggestionLock.notifyAll();
               }
            });
         }
      };
      mSuggestionHandlerThread.start();
   }

   /**
    * Runs on a new thread: fills mContacts and mTypers, sets mSelf, then sets mContactsReady and
    * wakes every waiter on mLock.
    */
   private void backgroundLoadContacts(ContactList contacts) {
      new Thread(() -> {
         ArrayList<Contact> typers = TypingTracker.getInstance().getTypers(contacts);

         Options options = new Options();

         // Avatars are 30dp square; on a screen with density 2 that is 60 px.
         options.height = options.width = (int)TypedValue.applyDimension(
               TypedValue.COMPLEX_UNIT_DIP,
               30,
               mActivity.getResources().getDisplayMetrics());
         options.crop = true;
         options.round = true;
         options.fitExact = true;

         // Colours already taken, so contacts without one receive a colour distinct from these
         // where possible.
         ArrayList<Integer> bubbleColors = new ArrayList<>();

         for (int i=0; i<contacts.size(); i++) {
            Contact contact = contacts.get(i);
            // Extras are fetched for every contact before any colour is read, so stored non-zero
            // colours are reserved first.
            Contacts.getContactExtras(mActivity, contact);

            if (contact.getBubbleColor() != 0)
               bubbleColors.add(contact.getBubbleColor());
         }

         // Self is added to mContacts before anyone else, and its colour joins the taken list even
         // when it is zero.
         mSelf = Contacts.getSelf(mActivity);
         Bitmap bitmap = BitmapRepository.get().decodeContact(mActivity, mSelf, options);
         mSelf.setBitmap(bitmap);
         mContacts.add(mSelf);

         bubbleColors.add(mSelf.getBubbleColor());

         for (int i=0; i<contacts.size(); i++) {
            Contact contact = contacts.get(i);

            // Skipping self keeps it from appearing twice in mContacts.
            if (mSelf.equals(contact)) continue;

            //get a fixed color for this name
            if (mShowContactPictures || contacts.size() > 1) {
               int hash = Math.abs(contact.getName(mActivity).hashCode());
               options.backgroundColor = ContactHelper.BACKGROUND_COLORS[
                     hash % (ContactHelper.BACKGROUND_COLORS.length - 1)];
            }

            // A bitmap already on the contact is kept; only contacts without one are decoded.
            if (contact.getBitmap() == null) {
               Bitmap b = BitmapRepository.get().decodeContact(mActivity, contact, options);
               contact.setBitmap(b);
            }

            // j advances past each palette entry already taken; reaching the last index assigns
            // the fallback BUBBLE_COLORS[1 % (length-1)], otherwise the first free index j is
            // used, taken modulo length-1. With palette [A,B,C,D] and A taken, j stops at 1 and
            // the contact gets B, which is then marked as taken.
            if (contact.getBubbleColor() == 0) {
               int j;
               for (j = 0; bubbleColors.contains(ContactHelper.BUBBLE_COLORS[j]); j++) {
                  if (j == ContactHelper.BUBBLE_COLORS.length - 1) {
                     contact.setBubbleColor(
                           ContactHelper.BUBBLE_COLORS[1 % (ContactHelper.BUBBLE_COLORS.length - 1)]);
                     break;
                  }
               }

               if (contact.getBubbleColor() == 0) {
                  contact.setBubbleColor(
                        ContactHelper.BUBBLE_COLORS[j % (ContactHelper.BUBBLE_COLORS.length - 1)]);
                  bubbleColors.add(contact.getBubbleColor());
               }
            }

            // With short names, a clone carries the first name, so mContacts may hold copies
            // rather than the instances in the passed list.
            if (mShowFullNames) {
               mContacts.add(contact);
            } else {
               Contact nameOnly = contact.clone();
               nameOnly.setName(contact.getFirstName(mActivity));
               mContacts.add(nameOnly);
            }

            // Typers are the original instances from the passed list, not the clones.
            if (typers != null && typers.contains(contact))
               mTypers.add(contact);
         }

         // The flag is set before notifyAll under mLock; waiters check it in a loop, so a wakeup
         // without the flag set just waits again.
         mContactsReady = true;
         synchronized (mLock) {
            mLock.notifyAll();
         }
      }).start();
   }

   /**
    * Replaces every child of mSuggestionView with one outlined button per non-empty suggestion;
    * callers run it on the UI thread through a post or from onAttachedToRecyclerView.
    */
   private void buildSuggestions(ArrayList<String> suggestions) {
      float textSize = mActivity.getResources().getDimensionPixelSize(R.dimen.suggestion_textsize);
      // Padding is 10dp and side margins 3dp; at density 3 that is 30 px and 9 px.
      int padding = (int)(10 * mActivity.getResources().getDisplayMetrics().density);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
      params.leftMargin = params.rightMargin =
            (int)(3 * mActivity.getResources().getDisplayMetrics().density);

      mSuggestionView.removeAllViews();

      for (String suggestion : suggestions) {
         if (TextUtils.isEmpty(suggestion)) continue;

         RippleButton button = new RippleButton(mActivity);
         button.setText(suggestion);
         button.setPadding(padding, padding, padding, padding);
         button.setTextSize(textSize);
         button.setOutline(true);
         button.setOnClickListener(v -> {
            MessageContainer message = new MessageContainer();

            ContactList contacts = new ContactList(mContacts);

            // Self is dropped only when others are present, so the recipients are the other
            // participants; a list holding only self is sent as is.
            if (mContacts.size() > 1)
               contacts.removeContact(Contacts.getSelf(mActivity));

            message.setContactList(contacts);
            message.setBody(suggestion);
            message.setSender(Contacts.getSelf(mActivity));
            message.setReadStatus(1);
            message.setStatus(MessageStatus.READY);
            // The message is saved read and READY, expiring one hour after its send time, then the
            // send queue is started.
            message.setDate(System.currentTimeMillis());
            message.setExpiry(message.getDate() + DateUtils.HOUR_IN_MILLIS);

            MessageHelper.save(mActivity, message, true);
            MessageHelper.send(mActivity);
         });
         button.setLayoutParams(params);

         mSuggestionView.addView(button);
      }
   }

   /**
    * Every non-draft message of this conversation, newest first; fetchCursor wraps it and caches
    * the id column.
    */
   private Cursor fetchCursorInt() {
      return mActivity.getContentResolver().query(ConversationContract.CONTENT_URI
               .buildUpon().appendQueryParameter(
                  "contacts_param", mSearchContacts).build(),
            null, "gcm_status" + "!=?",
            new String[] { String.valueOf(MessageStatus.DRAFT) }, "date DESC");
   }

   //Finds the adapter position of messageId in the given cursor, which is ordered
   // by date, not by id. mCursor may only be passed on the main thread.
   @UiThread
   private int findPositionForId(Cursor c, long messageId) {
      if (c == null) return RecyclerView.NO_POSITION;

      // Only mCursor is tied to the main thread; cursors freshly fetched in the background may be
      // scanned there.
      if (c == mCursor && Looper.getMainLooper() != Looper.myLooper())
         throw new IllegalThreadStateException("Can't work on mCursor in background");

      long thisId;

      if (!c.moveToFirst()) return RecyclerView.NO_POSITION;

      // Linear scan that leaves the cursor on the match; e.g. with two typers, a match at cursor
      // row 0 returns adapter position 2.
      do {
         thisId = c.getLong(mIdRow);
         if (messageId == thisId)
            return c.getPosition() + mTypers.size();
      } while (c.moveToNext());

      return RecyclerView.NO_POSITION;
   }

   /**
    * Runs on the suggestion thread with at most four newest rows; it builds a newest-last
    * conversation for Smart Reply and shows, hides or clears the suggestion view through posts to
    * that view.
    */
   private void generateSuggestionsInt(Cursor cursor) {
      if (cursor == null) return;
      if (mSuggestionView == null) return;  //Not attached to the RecyclerView yet

      final Preferences prefs = new Preferences(mActivity);

      // The view is touched only from a post, because this runs on the suggestion thread.
      if (!prefs.getShowSuggestions()) {
         final LinearLayout suggestionView = mSuggestionView;
         suggestionView.post(() -> suggestionView.setVisibility(View.GONE));
         return;
      }

      boolean wasUser;
      boolean hasAttachments;

      int count = cursor.getCount();

      ArrayList<TextMessage> messages = new ArrayList<>();
      TextMessage last;

      String body;
      long timestamp;

      Resources r = mActivity.getResources();

      // The loop goes from index min(count,3) down to 0, oldest to newest; with two rows, moving
      // to index 2 fails and only rows 1 and 0 are used.
      int lastMsg = Math.min(count, 3);

      for (int i = lastMsg; i >= 0; i--) {
         if (!cursor.moveToPosition(i)) continue;

         // Deleted messages are left out of the conversation given to Smart Reply.
         if (cursor.getInt(cursor.getColumnIndex("deleted")) == ThreadContract.ThreadEntry.DELETED) continue;

         wasUser = MessageContainer.Mailbox.isOutbox(cursor.getInt(cursor.getColumnIndex("box")));

         body = cursor.getString(cursor.getColumnIndex("text"));
         timestamp = cursor.getLong(cursor.getColumnIndex("date"));

         hasAttachments = cursor.getInt(cursor.getColumnIndex("attachments")) > 0;

         // A body-less message with attachments is described by the localized attachment string
         // instead of being sent as empty text.
         if (TextUtils.isEmpty(body) && hasAttachments)
            body = r.getString(R.string.attachment);

         // Outgoing rows become local-user messages; incoming ones carry the "sender" column as
         // the remote user id.
         if (wasUser) {
            last = TextMessage.createForLocalUser(body, timestamp);

            messages.add(last);
            if (i == 0) {
               //We've sent a message to them, no need to send replies
               hideSuggestions(true);
               return;
            }
         } else {
            last = TextMessage.createForRemoteUser(body, timestamp,
                  cursor.getString(cursor.getColumnIndex("sender")));
            messages.add(last);
         }
      }
      if (messages.size() > 0) {
         SmartReply.getClient().suggestReplies(messages)
            .addOnSuccessListener(result -> {
               if (result.getStatus() == SmartReplySuggestionResult.STATUS_SUCCESS) {
                  // An empty successful result leaves the current buttons as they are.
                  if (result.getSuggestions().size() <= 0) return;
                  if (mSuggestionView == null) return;

                  ArrayList<String> suggestions = new ArrayList<>();

                  for (SmartReplySuggestion suggestion : result.getSuggestions()) {
                     if (TextUtils.isEmpty(suggestion.getText())) continue;

                     suggestions.add(suggestion.getText());
                  }

                  mSuggestionView.post(() -> {
                     if (mSuggestionView == null) {
                        //We no longer have anywhere to put the suggestions
                        mSuggestions = suggestions;
                     } else {
                        buildSuggestions(suggestions);

                        // Shown only while the list cannot scroll further in the positive
                        // direction, the same test the scroll listener uses.
                        if (mSuggestionView.getChildCount() > 0
                              && !mRecyclerView.canScrollVertically(1)) {
                           showSuggestions();
                        } else {
                           hideSuggestions(false);
                        }
                     }
                  });
               }
            });
      } else {
         // With no usable messages, the buttons are hidden and removed.
         hideSuggestions(true);
      }
   }

   //Finds the adapter position of id in mCursor
   private int getPositionForId(long id) {
      // -1 is the "no id" value of mScrollId, so a swap with nothing pending returns at once.
      if (id == -1) return RecyclerView.NO_POSITION;

      int currentPosition;

      if (!hasValidCursor()) return RecyclerView.NO_POSITION;
      // Moves mCursor itself; later code that needs a particular row positions the cursor again.
      if (!mCursor.moveToFirst()) return RecyclerView.NO_POSITION;

      do {
         currentPosition = mCursor.getPosition();

         long thisId = mCursor.getLong(mIdRow);

         if (id == thisId)
            return currentPosition + mTypers.size();
      } while (mCursor.moveToNext());

      return RecyclerView.NO_POSITION;
   }

   /**
    * The buttons are removed only when the scale-down ends, not when it is cancelled, so a
    * showSuggestions that cancels it keeps the buttons.
    */
   private void hideSuggestions(boolean andRemove) {
      if (mSuggestionView != null) {
         mSuggestionView.post(() -> {
            if (mSuggestionAnimator != null) mSuggestionAnimator.cancel();

            mSuggestionAnimator = AnimationHelper.scaleDown(mSuggestionView);

            if (andRemove)
               mSuggestionAnimator.addListener(new Animator.AnimatorListener() {
                  @Override
                  public void onAnimationEnd(Animator animation) {
                     mSuggestionView.removeAllViews();
                  }

                  @Override
                  public void onAnimationCancel(Animator animation) {}
                  @Override
                  public void onAnimationRepeat(Animator animation) {}
                  @Override
                  public void onAnimationStart(Animator animation) {}
            });
         });
      }
   }

   /**
    * The "_id" column index is taken from the first non-null cursor and reused for all later
    * cursors.
    */
   @Override
   Cursor fetchCursor() {
      Cursor c = fetchCursorInt();

      if (c != null && mIdRow == -1) mIdRow = c.getColumnIndex("_id");

      return c;
   }

   /**
    * Precondition: mCursor is on the row to load; message is a reused container, so each field is
    * overwritten.
    */
   private void load(MessageContainer message) {
      message.setMessageId(mCursor.getLong(mCursor.getColumnIndex("_id")));
      message.setThreadId(mCursor.getLong(mCursor.getColumnIndex("thread_id")));
      message.setMailbox(mCursor.getInt(mCursor.getColumnIndex("box")));
      message.setTransactionId(mCursor.getString(mCursor.getColumnIndex("trans_id")));
      message.setSubject(mCursor.getString(mCursor.getColumnIndex("subject")));
      message.setExpiry(mCursor.getLong(mCursor.getColumnIndex("mms_expiry")));
      message.setSize(mCursor.getInt(mCursor.getColumnIndex("size")));
      message.setContentLocation(mCursor.getString(mCursor.getColumnIndex("content_location")));

      String number = mCursor.getString(mCursor.getColumnIndex("sender"));

      //Contacts are loaded on a background thread
      synchronized (mLock) {
         while (!mContactsReady) {
            try {
               mLock.wait();
            } catch (InterruptedException e) {}
         }
      }

      // Cleared first because the container still holds the previous row's sender.
      message.setSender(null);
      // Self is recognised by composeForSort, other contacts by composeForDb, against the row's
      // sender value.
      if (!mSelf.composeForSort().equals(number)) {
         synchronized (mContacts) {
            for (Contact contact : mContacts) {
               if (contact.composeForDb().equals(number)) {
                  message.setSender(contact);
                  break;
               }
            }
         }
      } else {
         message.setSender(mSelf);
      }

      if (message.getSender() == null) {
         //The sender isn't among the thread's contacts
         message.setSender(new ContactNull());
      }

      message.setContactList(mContacts);

      message.setBody(mCursor.getString(mCursor.getColumnIndex("text")));
      message.setDate(mCursor.getLong(mCursor.getColumnIndex("date")));
      message.setStatus(mCursor.getInt(mCursor.getColumnIndex("gcm_status")));
      message.setRetryDelay(mCursor.getInt(mCursor.getColumnIndex("retry_delay")));
      message.setMmsLinks(mCursor.getString(mCursor.getColumnIndex("mms_links")));
      message.setDeleted(mCursor.getInt(mCursor.getColumnIndex("deleted")) == ThreadContract.ThreadEntry.DELETED);
      message.setLegacyId(mCursor.getLong(mCursor.getColumnIndex("legacy_id")));
      message.setReadStatus(mCursor.getInt(mCursor.getColumnIndex("read")));

      // Attachments are loaded only when the column is exactly 1; otherwise the list left from a
      // previous bind is emptied.
      if (mCursor.getInt(mCursor.getColumnIndex("attachments")) == 1) {
         message.setAttachmentList(
               AttachmentLoader.loadWithMessageId(mActivity, message.getId()));
      } else {
         message.getAttachments().clear();
      }
   }

   private int resolveStatusColor() {
      TypedValue tv = new TypedValue();
      mActivity.getTheme().resolveAttribute(R.attr.textColorMuted, tv, true);
      return tv.data;
   }

   /**
    * Quits the suggestion thread when the adapter is collected; shutDown quits it earlier and lets
    * queued tasks finish.
    */
   @Override
   protected void finalize() throws Throwable {
      try {
         mSuggestionHandlerThread.quit();
      } finally {
         super.finalize();
      }
   }

   /**
    * Does nothing before attachment; otherwise blocks the caller until the suggestion handler
    * exists, then queries the four newest rows on that thread and closes the cursor once
    * suggestion work returns.
    */
   void generateSuggestions() {
      if (mRecyclerView == null) return;

      synchronized (mSuggestionLock) {
         while (!mSuggestionHandlerReady) {
            try {
               mSuggestionLock.wait();
            } catch (InterruptedException e) {}
         }
      }

      mSuggestionHandler.post(() -> {
         Cursor c = null;
         try {
            c = mActivity.getContentResolver().query(ConversationContract.CONTENT_URI.
                     buildUpon().appendQueryParameter(
                        "contacts_param", mSearchContacts).build(),
                  null, "gcm_status" + "!=?",
                  new String[]{String.valueOf(MessageStatus.DRAFT)},
                  "date DESC LIMIT 4");

            generateSuggestionsInt(c);
         } finally {
            if (c != null) c.close();
         }
      });
   }

   /**
    * Blocks until the inherited cursor flag is set; without a valid cursor only typing rows are
    * counted.
    */
   @Override
   public int getItemCount() {
      synchronized (mLock) {
         while (!mCursorReady) {
            try {
               mLock.wait();
            } catch (InterruptedException e) {}
         }
      }

      if (hasValidCursor())
         return mCursor.getCount() + mTypers.size();
      else
         return mTypers.size();
   }

   /**
    * Delegates to the two-argument version with mCursor, which gives typing rows id 0.
    */
   @Override
   public long getItemId(int position) {
      return getItemId(mCursor, position);
   }

   @Override
   public int getItemViewType(int position) {
      // Without a valid cursor the base type is returned, even for typing positions.
      if (!hasValidCursor()) return super.getItemViewType(position);

      if (position < mTypers.size()) return TYPING;

      position -= mTypers.size();

      // Pending MMS rows get their own layout; this call also moves mCursor.
      if (mCursor.moveToPosition(position)
            && mCursor.getInt(mCursor.getColumnIndex("box")) == MessageContainer.Mailbox.MMS_INBOX_PENDING)
         return MMS_VIEW;

      return TEXT_AND_ATTACHMENTS;
   }

   @Override
   public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
      mRecyclerView = recyclerView;

      View root = recyclerView.getRootView();
      if (root instanceof ViewGroup) {
         ViewGroup vg = (ViewGroup) root;

         // Suggestions that finished while detached are built here as soon as the holder view is
         // found.
         mSuggestionView = vg.findViewById(R.id.compose_suggestion_holder);
         if (mSuggestions != null) {
            buildSuggestions(mSuggestions);
            //Built now, no need to keep them
            mSuggestions = null;
         }

         mManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();

         mComposeText = vg.findViewById(R.id.compose_text);
      }

      // The listener's state remembers whether suggestions were last shown or hidden, so each
      // scroll event does not restart the animation; its initializer reads mSuggestionView, which
      // is set above.
      mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
         private static final int    SHOWING = -1;
         private static final int    HIDING = 1;
         private int state;

         {
            state = mSuggestionView.getVisibility() == View.VISIBLE ? SHOWING : HIDING;
         }

         @Override
         public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
               mScrollDirection = NO_SCROLLING;
            }
         }

         @Override
         public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            if (dy >= 0)
               mScrollDirection = SCROLLING_UP;
            else
               mScrollDirection = SCROLLING_DOWN;

            mLastScrollDirection = mScrollDirection;
            mLastDy = dy;

            if (mSuggestionView.getChildCount() > 0) {
               if (!recyclerView.canScrollVertically(1)) {
                  if (state != SHOWING) {
                     showSuggestions();
                     state = SHOWING;
                  }
               } else {
                  if (state != HIDING) {
                     hideSuggestions(false);
                     state = HIDING;
                  }
               }
            }
         }
      });

      super.onAttachedToRecyclerView(recyclerView);
   }

   @Override
   public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
      super.onDetachedFromRecyclerView(recyclerView);
      mComposeText = null;
   }

   /**
    * Stores the id first, so the early returns leave it pending for the next swapCursor.
    */
   @UiThread
   void scrollToId(long id) {
      mScrollId = id;

      if (!hasValidCursor()) return;

      if (mRecyclerView == null) return;

      int position = getPositionForId(id);

      if (position == RecyclerView.NO_POSITION) return;

      // The row is flashed from a second post so the scroll has been laid out and
      // findViewByPosition can return it.
      mRecyclerView.post(() -> {
         if (mRecyclerView != null) {
            mRecyclerView.scrollToPosition(position);

            if (mFlash) {
               mFlash = false;

               mRecyclerView.post(() -> {
                  SlideLayoutSingleThread sl = (SlideLayoutSingleThread)mManager.findViewByPosition(position);

                  if (sl != null) sl.flash();
               });
            }
         }
      });
      mScrollId = -1;
   }

   void setFlash() {
      mFlash = true;
   }

   void setHasBackground() {
      mHasBackground = true;
   }

   void setNoRefresh(boolean noRefresh) {
      mNoRefresh = noRefresh;

      if (!mNoRefresh && mPendingRefresh) {
         mAdapterHandler.refresh();
         mPendingRefresh = false;
      }
   }

   /**
    * Only animates when there are buttons to show.
    */
   void showSuggestions() {
      if (mSuggestionView.getChildCount() > 0) {
         mSuggestionView.post(() -> {
            if (mSuggestionAnimator != null) mSuggestionAnimator.cancel();

            mSuggestionAnimator = AnimationHelper.scaleUp(mSuggestionView);
         });
      }
   }

   /**
    * Reloads the contact-pictures preference along with the font size, since both change row
    * layout.
    */
   @Override
   void updateFontSize() {
      mShowContactPictures = new Preferences(mActivity).getShowContactPictures();

      super.updateFontSize();
   }

   /**
    * Typing rows get id 0; message rows get NO_ID when the id column is unknown, the cursor is
    * closed or the index is past its end.
    */
   private long getItemId(Cursor c, int i) {
      if (i < mTypers.size()) return 0;

      int realIndex = i - mTypers.size();

      if (mIdRow != -1 && c != null && !c.isClosed() && c.moveToPosition(realIndex)) {
         return c.getLong(mIdRow);
      } else {
         return RecyclerView.NO_ID;
      }
   }

   @Override
   public void onBindViewHolder(@NonNull SingleThreadViewHolder holder, int i) {
      final SlideLayoutSingleThread slide = (SlideLayoutSingleThread)holder.itemView;

      RecyclerView.LayoutParams p = (RecyclerView.LayoutParams)slide.getLayoutParams();

      // Typing rows show the avatar in group threads (more than two entries, self included) or
      // when pictures are enabled, and use the full top margin.
      if (i < mTypers.size()) {
         Contact typer = mTypers.get(i);

         if (slide instanceof SlideLayoutTyping) {
            ((SlideLayoutTyping) slide).setContact(typer,
                  mContacts.size() > 2 || mShowContactPictures,
                  mContacts.size() > 2);

            p.topMargin = mMessagePadding;
            slide.requestLayout();
         }
         return;
      }

      i -= mTypers.size();

      if (hasValidCursor() && mCursor.moveToPosition(i)) {
         if (slide.getFontOffset() != mFontOffset)
            slide.setFontSize(mFontOffset);

         load(holder.message);

         boolean continuing = false;
         boolean includeTimestamp = false;

         String sender = mCursor.getString(mCursor.getColumnIndex("sender"));

         // Because the cursor is newest first, the next row is the older message that decides
         // grouping and timestamps.
         if (mCursor.moveToNext()) {
            int prevType = mCursor.getInt(mCursor.getColumnIndex("box"));
            long prevTime = mCursor.getLong(mCursor.getColumnIndex("date"));
            String prevSender = mCursor.getString(mCursor.getColumnIndex("sender"));

            //For today's messages, show the timestamp after a 3h gap; otherwise when the day changes
            if (DateHelper.isToday(holder.message.getDate()))
               includeTimestamp = holder.message.getDate() - prevTime >= 3 * DateUtils.HOUR_IN_MILLIS;
            else
               includeTimestamp = !DateHelper.isSameDay(prevTime, holder.message.getDate());

            // A row continues a group when sender and direction match and the two messages are
            // less than two minutes apart; 90 seconds qualifies.
            continuing = prevSender.equals(sender)
                  && (MessageContainer.Mailbox.isInbox(prevType)
                  == MessageContainer.Mailbox.isInbox(holder.message.getMailbox()))
                  && Math.abs(holder.message.getDate() - prevTime) < DateUtils.MINUTE_IN_MILLIS * 2;

            mCursor.moveToPosition(i);
         } else {
            // The oldest message has nothing before it, so it always shows a timestamp.
            includeTimestamp = true;
         }

         if (continuing) {
            p.topMargin = mMessagePaddingClose;
         } else {
            p.topMargin = mMessagePadding;
         }

         // Swaps the sender for the matching instance in mContacts, so rows share one contact
         // object.
         if (holder.message.getSender() != null
               && mContacts != null) {
            synchronized (mContacts) {
               for (Contact contact : mContacts) {
                  if (holder.message.getSender().equals(contact)) {
                     holder.message.setSender(contact);
                     break;
                  }
               }
            }
         }

         // Marked read in memory at once; the store update runs on a separate thread.
         if (holder.message.getReadStatus() == 0) {
            holder.message.setReadStatus(1);
            new Thread(() -> MessageHelper.updateReadStatus(mActivity, holder.message)).start();
         }

         holder.animateLocation = null;
         slide.setData(holder.message, mShowContactPictures, includeTimestamp, continuing, mStatusColor);

         slide.setVisibility(View.VISIBLE);

         // mInsertId is reset after every message bind, so only the next bound row can match it.
         holder.inserting = holder.message.getId() == mInsertId;
         mInsertId = -1L;

         if (holder.inserting) {
            if (MessageContainer.Mailbox.isOutbox(holder.message.getMailbox()))
               holder.animateLocation = mComposeText;
            else
               holder.animateLocation = null;
         } else {
            holder.animateLocation = null;
         }

         float dY;
         long maxDelay = 0;

         // Reads the neighbour in the scroll direction, taking its remaining animation time and
         // current translation so this row starts in step with it.
         if (mLastScrollDirection == SCROLLING_DOWN) {
            SingleThreadViewHolder vh = (SingleThreadViewHolder) mRecyclerView
               .findViewHolderForAdapterPosition(i - 1);

            if (vh != null) {
               maxDelay = vh.animationDuration;
               dY = vh.itemView.getTranslationY();
            } else {
               dY = 0;
            }
         } else if (mLastScrollDirection == SCROLLING_UP) {
            SingleThreadViewHolder vh = (SingleThreadViewHolder) mRecyclerView
               .findViewHolderForAdapterPosition(i + 1);

            if (vh != null) {
               maxDelay = vh.animationDuration;
               dY = vh.itemView.getTranslationY();
            } else {
               dY = 0;
            }
         } else {
            dY = 0;
         }

         //Don't continue a neighbour's offset that runs against the current scroll
         if (mScrollDirection != NO_SCROLLING && mLastDy * dY < 0) {
            dY = 0;
            maxDelay = 0;
         }

         // E.g. mLastDy 40 adds 24 px (capped at MAX_SCROLL); the duration is max(neighbour time,
         // 50 × 24 = 1200) ms, capped at 700.
         if (mScrollDirection != NO_SCROLLING) {
            dY += Math.signum(mLastDy) * Math.min(MAX_SCROLL, Math.abs(mLastDy * .6f));
         }

         ObjectAnimator animator = ObjectAnimator.ofFloat(holder.itemView, "translationY", dY, 0);
         animator.setDuration(Math.min(700, Math.max(maxDelay, Math.abs((long)(50 * dY)))));
         holder.animationDuration = animator.getDuration();
         // Stores the time left on every frame, so rows bound later match this row's remaining
         // motion.
         animator.addUpdateListener(valueAnimator ->
            holder.animationDuration = valueAnimator.getDuration() - valueAnimator.getCurrentPlayTime());

         animator.setInterpolator(new DecelerateInterpolator());
         animator.start();
      }
   }

   @Override
   @NonNull
   public SingleThreadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

      // Any unknown view type gets the text-and-attachments layout.
      switch (viewType) {
         case MMS_VIEW: {
            SlideLayoutMmsView mmsView = new SlideLayoutMmsView(mActivity);
            mmsView.setLayoutParams(params);
            return new SingleThreadViewHolder(mmsView);
         }
         case TYPING: {
            SlideLayoutTyping typing = new SlideLayoutTyping(mActivity);
            typing.setLayoutParams(params);

            return new SingleThreadViewHolder(typing);
         }
         case TEXT_AND_ATTACHMENTS:
         default: {
            SlideLayoutTextAndAttachments slide
               = new SlideLayoutTextAndAttachments(mActivity);
            slide.setLayoutParams(params);
            return new SingleThreadViewHolder(slide);
         }
      }
   }

   @Override
   public void onViewRecycled(@NonNull SingleThreadViewHolder holder) {
      ((SlideLayoutSingleThread) holder.itemView).reset();
   }

   /**
    * Holds a MessageContainer reused across binds, plus the insert flag and remaining animation
    * time read by neighbouring binds.
    */
   class SingleThreadViewHolder extends RecyclerView.ViewHolder {
      public  MessageContainer message;
      public  boolean inserting;
      public  MessageEditText animateLocation;

      long animationDuration;

      SingleThreadViewHolder(SlideLayoutSingleThread layout) {
         super(layout);

         message = new MessageContainer();

         if (mHasBackground)
            ((TextView)layout.findViewById(R.id.threaded_contact_names)).setTextColor(0xffffffff);

         // The tag lets code holding only the row view reach its holder.
         layout.setTag(this);
      }
   }

   /**
    * Each event follows one pattern: fetch a cursor on the background thread, find the position,
    * then swap and notify on the UI thread.
    */
   class SingleThreadAdapterHandler extends Adapter<SingleThreadViewHolder>.AdapterHandler {
      @Override
      public void messageRemoved(final long messageId, final ContactList contacts) {
         // Events for other conversations are ignored.
         if (!contacts.equalsIgnoreSelf(mActivity, mContacts)) return;

         postBackground(() -> {
            final Cursor newCursor = fetchCursor();

            generateSuggestions();

            postUI(() -> {
               // The position is looked up in the old mCursor before the swap, because the removed
               // message is no longer in the new cursor.
               int position = findPositionForId(mCursor, messageId);
               // Any change other than a drop of exactly one row, e.g. 10 rows becoming 8, forces
               // a full refresh; 10 becoming 9 animates a single removal.
               boolean deletion = mCursor == null || newCursor.getCount() != mCursor.getCount() - 1;

               swapCursor(newCursor);

               if (deletion || newCursor.getCount() < 1 || position == RecyclerView.NO_POSITION)
                  notifyDataSetChanged();
               else
                  notifyItemRemoved(position);
            });
         });
      }

      @Override
      @UiThread
      void swapCursor(Cursor newCursor) {
         super.swapCursor(newCursor);
         // Retries a scroll that scrollToId could not do before this cursor arrived.
         scrollToId(mScrollId);
      }

      @Override
      void shutDown() {
         mHandlerThread.quitSafely();
         mSuggestionHandlerThread.quitSafely();
      }

      @Override
      public void messageChanged(final long messageId) {
         postBackground(() -> {
            final Cursor newCursor = fetchCursor();

            int position = findPositionForId(newCursor, messageId);

            generateSuggestions();

            // A changed row count means more than this message moved, so the whole list is
            // reloaded.
            final boolean reloadAll = mCursor == null || newCursor.getCount() != mCursor.getCount();

            postUI(() -> {
               swapCursor(newCursor);
               if (position == RecyclerView.NO_POSITION || reloadAll)
                  notifyDataSetChanged();
               else
                  notifyItemChanged(position);
            });
         });
      }

      /**
       * Unlike messageChanged, this does not filter by conversation or regenerate suggestions.
       */
      @Override
      public void messageStatusChanged(final MessageContainer message) {
         postBackground(() -> {
            final Cursor newCursor = fetchCursor();

            int position = findPositionForId(newCursor, message.getId());

            final boolean reloadAll = mCursor == null || newCursor.getCount() != mCursor.getCount();

            postUI(() -> {
               swapCursor(newCursor);
               if (position == RecyclerView.NO_POSITION || reloadAll)
                  notifyDataSetChanged();
               else
                  notifyItemChanged(position);
            });
         });
      }

      @Override
      public void onNewMessage(final long messageId, final ContactList contacts) {
         if (!contacts.equalsIgnoreSelf(mActivity, mContacts)) return;

         postBackground(() -> {
            final Cursor newCursor = fetchCursor();

            int position = findPositionForId(newCursor, messageId);

            generateSuggestions();

            // A new message should add exactly one row; any other count change reloads everything.
            final boolean reloadAll = mCursor == null || newCursor.getCount() != mCursor.getCount() + 1;

            postUI(() -> {
               swapCursor(newCursor);

               if (mRecyclerView != null && !reloadAll) {
                  // Marks the row so its bind animates it from the compose field when it is
                  // outgoing.
                  mInsertId = messageId;

                  if (position == RecyclerView.NO_POSITION) {
                     notifyDataSetChanged();
                  } else {
                     notifyItemInserted(position);
                     mRecyclerView.scrollToPosition(position);
                  }
               } else {
                  notifyDataSetChanged();
               }
            });
         });
      }

      @Override
      public void refresh() {
         // Deferred while refreshes are suppressed; setNoRefresh(false) replays it.
         if (mNoRefresh) {
            mPendingRefresh = true;
            return;
         }

         postBackground(() -> {
            final Cursor newCursor = fetchCursor();

            generateSuggestions();

            postUI(() -> {
               swapCursor(newCursor);
               notifyDataSetChanged();
            });
         });
      }

      @Override
      public void statusChanged(final MessageContainer message) {
         if (!message.getContactList().equalsIgnoreSelf(mActivity, mContacts)) return;

         postBackground(() -> {
            final Cursor newCursor = fetchCursor();

            int position = findPositionForId(newCursor, message.getId());

            final boolean reloadAll = mCursor == null || newCursor.getCount() != mCursor.getCount();

            postUI(() -> {
               swapCursor(newCursor);

               // The visible row is updated in place without a notify; if the row is off screen or
               // holds another message, only the cursor changes.
               if (mRecyclerView != null && !reloadAll && position != RecyclerView.NO_POSITION) {
                  SlideLayoutSingleThread sl = (SlideLayoutSingleThread)mManager.findViewByPosition(position);

                  if (sl != null && sl.getMessageId() == message.getId())
                     sl.updateStatus(message);
               } else {
                  notifyDataSetChanged();
               }
            });
         });
      }

      @Override
      public void typingStatus(final ContactList contacts, final Contact contact, final boolean start) {
         if (!contacts.equalsIgnoreSelf(mActivity, mContacts)) return;
         // Typing by self is never shown.
         if (contact.equals(mSelf)) return;

         postBackground(() -> {
            // One-element array so the background step can replace the contact that the UI lambda
            // captures.
            Contact[] localContact = new Contact[] { contact };

            if (start) {
               //Because the contact may have been retrieved by number, we need to see if the same
               // contact is already in mContacts, as we have canonical copies there.
               // The (potential) overhead happens on a bg thread, so we should be good here.
               synchronized (mContacts) {
                  for (Contact curContact : mContacts) {
                     if (contact.equals(curContact)) {
                        localContact[0] = curContact;
                        break;
                     }
                  }
               }
            }

            postUI(() -> {
               if (start) { //inserting
                  // A contact already listed as typing is not added again.
                  if (mTypers.contains(localContact[0])) return;

                  mTypers.add(0, localContact[0]);
                  notifyItemInserted(0);
                  // The previous top typer shifts to position 1, so it is re-bound with the typer
                  // count as payload.
                  if (mTypers.size() > 1) {
                     //more than one typer, update the top view
                     notifyItemChanged(1, mTypers.size());
                  }

                  if (mManager != null && mManager.findFirstCompletelyVisibleItemPosition() == 0) {
                     //Make sure they see the typing bubble
                     mManager.scrollToPosition(0);
                  }
               } else { //removing
                  int position = mTypers.indexOf(localContact[0]);
                  // indexOf returns -1, the same value as NO_POSITION, when the contact is not
                  // listed.
                  if (position == RecyclerView.NO_POSITION) return;

                  if (mTypers.remove(localContact[0]))
                     notifyItemRemoved(position);
               }
            });
         });
      }
   }
}
