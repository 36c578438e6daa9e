/*
 * Caches thumbnails of the device's images and videos, along with the app's own locally stored
 * image and video attachments, in one shared holder. The first getter call for a media kind starts
 * background threads. They query the app's attachment provider and the MediaStore, join each media
 * table with its thumbnail table, and append the results to shared lists, while the caller blocks
 * until every thread reports done. Folder lists keep one cover thumb per folder id, plus two
 * pseudo-folders, one for recent items and one for app attachments. ContentObservers clear the
 * lists when media changes so the next getter reloads them, and addAttachment and removeAttachment
 * patch the lists in place.
 */
package com.evmelia.ironicons;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The getters, loaders, resets and patch methods are synchronized on the holder, so a load started
 * from a getter blocks those calls on other threads until it finishes.
 */
class AttachmentHolder
{
  /**
   * Created lazily by getInstance and never cleared afterwards.
   */
  private static AttachmentHolder instance = null;
  /**
   * Static because Thumb(Context, Attachment) reads it, so it stays null until getInstance has run
   * once.
   */
  private static String ATTACHMENT_FOLDER_NAME;

  /**
   * Ends with a separator, so the relative "location" and "thumb" values from the attachment
   * provider are appended directly.
   */
  private final String ATTACHMENT_PATH;

  /**
   * Loaded is set only after all loader threads finish and the folders are sorted, and Loading
   * covers the span of a running load. Resets clear Loaded but leave Loading untouched.
   */
  private boolean mImagesLoaded, mImagesLoading;
  private boolean mVideosLoaded, mVideosLoading;

  /**
   * Holds every thumb, recent copies included. Loader threads append under this list's own
   * monitor.
   */
  private final ArrayList<Thumb> mImageThumbs = new ArrayList<>();
  /**
   * Holds one cover thumb per folderId, with recent and attachment pseudo-folders included. Sorted
   * with Thumb.compareTo once a load completes.
   */
  private final ArrayList<Thumb> mImageFolders = new ArrayList<>();

  private final ArrayList<Thumb> mVideoThumbs = new ArrayList<>();
  private final ArrayList<Thumb> mVideoFolders = new ArrayList<>();

  /**
   * Monitor for the loader handshake: threads notify on it after setting their done flag, and
   * waiting callers re-check the flags on each wake. Resets also clear lists under it.
   */
  private final Object mLock = new Object();

  private boolean mRegistered;

  private AttachmentHolder(Context context)
  {
    ATTACHMENT_FOLDER_NAME = context.getResources().getString(R.string.attachment_folder);
    // Only the path string is kept, so the holder holds no reference to the Context it was built
    // with.
    ATTACHMENT_PATH = context.getFilesDir().getPath() + File.separator;
  }

  /**
   * Gets the single shared instance of AttachmentHolder, creating it on first use.
   */
  static synchronized AttachmentHolder getInstance(Context context)
  {
    if (instance == null)
    {
      instance = new AttachmentHolder(context);
    }
    return instance;
  }

  /**
   * Makes the thumb the cover of its folder when the folder has none yet or only one with a lower
   * id. Recent copies share one pseudo-folder id, so the newest of them covers the recent group.
   */
  private static void addCover(ArrayList<Thumb> folders, Thumb thumb)
  {
    for (int i = 0; i < folders.size(); i++)
    {
      if (folders.get(i).folderId == thumb.folderId)
      {
        // Example: the cover for a bucket has id 120 and a new thumb in the same bucket has id
        // 135, so 135 replaces it; a later thumb with id 90 leaves 135 in place.
        if (folders.get(i).id < thumb.id)
        {
          folders.set(i, thumb);
        }
        return;
      }
    }
    folders.add(thumb);
  }

  private void loadImageCursors(Cursor thumbCursor, Cursor mediaCursor)
  {
    // CursorJoiner needs both cursors sorted ascending on the join key, compared as strings.
    // Covers and list order are chosen by id below, so the newest media still comes first. LEFT
    // rows are thumbnails whose media row is absent, and they are skipped. RIGHT rows are media
    // with no thumbnail and are kept, with thumbPath left null.
    CursorJoiner cursorJoiner = new CursorJoiner(
        thumbCursor, new String[]{MediaStore.Images.Thumbnails.IMAGE_ID},
        mediaCursor, new String[]{MediaStore.Images.Media._ID});
    // Results gather in local lists so the shared lists are locked only once, at the end, rather
    // than once per row.
    ArrayList<AttachmentHolder.Thumb> thumbs = new ArrayList<>();
    ArrayList<AttachmentHolder.Thumb> folders = new ArrayList<>();
    for (CursorJoiner.Result result : cursorJoiner)
    {
      if (result == CursorJoiner.Result.LEFT)
      {
        continue;
      }
      // Fields come from mediaCursor even on RIGHT results, because the joiner positions it on the
      // current media row in both the RIGHT and BOTH cases.
      Thumb thumb = new Thumb();
      thumb.id = mediaCursor.getLong(mediaCursor.getColumnIndex(MediaStore.Images.Media._ID));
      thumb.folderName = mediaCursor.getString(
          mediaCursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
      thumb.filepath = mediaCursor.getString(
          mediaCursor.getColumnIndex(MediaStore.Images.Media.DATA));
      thumb.orientation = mediaCursor.getInt(
          mediaCursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
      thumb.folderId = mediaCursor.getInt(
          mediaCursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
      thumb.mimetype = mediaCursor.getString(
          mediaCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
      thumb.date_added = mediaCursor.getInt(
          mediaCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
      // On a RIGHT result the thumbnail cursor is not on a matching row, so thumbPath is read only
      // when both sides matched.
      if (result == CursorJoiner.Result.BOTH)
      {
        thumb.thumbPath = thumbCursor.getString(
            thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
      }
      thumb.size = mediaCursor.getLong(
          mediaCursor.getColumnIndex(MediaStore.Images.Media.SIZE));
      // Rows whose file path is empty or missing on disk are dropped before they can become a
      // cover or a recent copy.
      if (TextUtils.isEmpty(thumb.filepath) || !new File(thumb.filepath).exists())
      {
        continue;
      }
      thumbs.add(thumb);
      // The thumb with the highest id seen for a folderId becomes that folder's cover. Other
      // thumbs of the same folder are only added to the thumb list.
      addCover(folders, thumb);
      if (DateHelper.isRecent(thumb.date_added))
      {
        AttachmentHolder.Thumb recentThumb = new AttachmentHolder.Thumb(thumb);
        recentThumb.recent = true;
        // Bucket ids are read with getInt, so they fit in int range; Long.MIN_VALUE + 1 lies
        // outside that range and cannot collide with a real bucket.
        recentThumb.folderId = Long.MIN_VALUE + 1;
        thumbs.add(recentThumb);
        // Only the newest recent item becomes the cover of the recent pseudo-folder.
        addCover(folders, recentThumb);
      }
    }
    // Highest id first. Collections.sort is stable and each recent copy is added right after its
    // original, so the pair stays together with the original first.
    Collections.sort(thumbs, (a, b) -> Long.compare(b.id, a.id));
    // Three loader threads can append here in any order, so across sources the shared lists follow
    // the order in which the threads finish.
    synchronized (mImageFolders)
    {
      mImageFolders.addAll(folders);
    }
    synchronized (mImageThumbs)
    {
      mImageThumbs.addAll(thumbs);
    }
  }

  /**
   * Starts one loader thread for app attachments, one for internal media and one for external
   * media. It then blocks until all three set their flag in done. A second caller arriving while
   * mImagesLoading is set waits on mLock until mImagesLoaded.
   */
  private synchronized void loadPictures(final Activity activity)
  {
    if (mImagesLoading)
    {
      synchronized (mLock)
      {
        while (!mImagesLoaded)
        {
          try
          {
            mLock.wait();
          }
          catch (InterruptedException e)
          {
            /* do nothing */
          }
        }
      }
      return;
    }
    mImagesLoading = true;
    // One flag per loader thread: attachments, internal media and external media. Threads write
    // the flags and this thread reads them after waking on mLock.
    final boolean[] done = new boolean[3];
    // The lambdas capture only these two objects, not the Activity itself.
    final Resources res = activity.getResources();
    final ContentResolver resolver = activity.getContentResolver();
    (new Thread(() ->
    {
      ArrayList<Thumb> thumbs = new ArrayList<>();
      // The selection keeps image rows that have a non-empty thumb and whose message_id appears in
      // the threads subquery. The "_id DESC" order puts the newest attachment first.
      Cursor c = resolver.query(ConversationContract.ATTACHMENTS_URI, null,
          "local_file=? AND mimetype LIKE 'image/%' AND thumb!=''"
              + " AND message_id IN (SELECT _id FROM threads WHERE gcm_status!=6 AND gcm_status!=12)",
          new String[]{String.valueOf(4)},
          "_id DESC");
      if (c != null)
      {
        Thumb t;
        boolean has = false;
        String folderName = res.getString(R.string.attachment_folder);
        while (c.moveToNext())
        {
          t = new Thumb();
          // Negated so that attachment ids cannot equal positive media ids. Row 42 gets id -42,
          // the same value Thumb(Context, Attachment) computes, so equals in removeAttachment
          // finds it.
          t.id = -c.getLong(c.getColumnIndex("_id"));
          t.folderName = folderName;
          t.filepath = ATTACHMENT_PATH + c.getString(c.getColumnIndex("location"));
          t.orientation = c.getInt(c.getColumnIndex("orientation"));
          // Long.MIN_VALUE + 2 is the attachments pseudo-folder, kept apart from the recent id and
          // from real bucket ids.
          t.folderId = Long.MIN_VALUE + 2;
          t.mimetype = c.getString(c.getColumnIndex("mimetype"));
          t.date_added = c.getInt(c.getColumnIndex("_id"));
          t.thumbPath = ATTACHMENT_PATH + c.getString(c.getColumnIndex("thumb"));
          t.size = c.getLong(c.getColumnIndex("size"));
          thumbs.add(t);
          // Rows arrive newest first, so only the first row becomes the attachment folder's cover,
          // added straight to the shared folder list.
          if (!has)
          {
            synchronized (mImageFolders)
            {
              mImageFolders.add(t);
              has = true;
            }
          }
        }
        c.close();
      }
      synchronized (mImageThumbs)
      {
        mImageThumbs.addAll(thumbs);
      }
      // The flag is set before notifying, so the waiter sees it when it re-checks the loop
      // condition.
      done[0] = true;
      synchronized (mLock)
      {
        mLock.notifyAll();
      }
    })).start();
    (new Thread(() ->
    {
      Cursor thumbCursor = null;
      Cursor mediaCursor = null;
      try
      {
        // Sorting on the text form matches CursorJoiner's string comparison. For example, ids 9,
        // 10 and 100 sort as "10", "100", "9", and a numeric order would make the joiner pair rows
        // wrongly.
        thumbCursor = resolver.query(MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI,
            new String[]{MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA},
            null, null, "CAST(" + MediaStore.Images.Thumbnails.IMAGE_ID + " AS TEXT)");
        // Returning here still runs the finally block, so done[1] is set and the waiting caller is
        // released with no internal images added.
        if (thumbCursor == null)
        {
          return;
        }
        mediaCursor = resolver.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
            new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.SIZE},
            null, null, "CAST(" + MediaStore.Images.Media._ID + " AS TEXT)");
        loadImageCursors(thumbCursor, mediaCursor);
        thumbCursor.close();
        if (mediaCursor != null)
        {
          mediaCursor.close();
        }
      }
      catch (Throwable e)
      {
        if (thumbCursor != null)
        {
          thumbCursor.close();
        }
        if (mediaCursor != null)
        {
          mediaCursor.close();
        }
        throw e;
      }
      finally
      {
        done[1] = true;
        synchronized (mLock)
        {
          mLock.notifyAll();
        }
      }
    })).start();
    (new Thread(() ->
    {
      Cursor thumbCursor = null;
      Cursor mediaCursor = null;
      try
      {
        // Same steps as the internal-volume thread, applied to the external volume.
        thumbCursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
            new String[]{MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA},
            null, null, "CAST(" + MediaStore.Images.Thumbnails.IMAGE_ID + " AS TEXT)");
        if (thumbCursor == null)
        {
          return;
        }
        mediaCursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[]{MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.SIZE},
            null, null, "CAST(" + MediaStore.Images.Media._ID + " AS TEXT)");
        loadImageCursors(thumbCursor, mediaCursor);
        thumbCursor.close();
        if (mediaCursor != null)
        {
          mediaCursor.close();
        }
      }
      catch (Throwable e)
      {
        if (thumbCursor != null)
        {
          thumbCursor.close();
        }
        if (mediaCursor != null)
        {
          mediaCursor.close();
        }
        throw e;
      }
      finally
      {
        done[2] = true;
        synchronized (mLock)
        {
          mLock.notifyAll();
        }
      }
    })).start();
    // Interrupts are swallowed and the loop re-checks the flags, so this returns only after all
    // three threads have set theirs.
    synchronized (mLock)
    {
      while (!done[0] || !done[1] || !done[2])
      {
        try
        {
          mLock.wait();
        }
        catch (InterruptedException e)
        {
          /* do nothing */
        }
      }
    }
    if (mImageFolders.size() > 0)
    {
      synchronized (mLock)
      {
        // Sorting with Thumb.compareTo puts the recent pseudo-folder first and orders the other
        // folders by name, ignoring case.
        Collections.sort(mImageFolders);
      }
    }
    // Loaded is set before notifying, so callers woken on mLock leave their wait loop.
    mImagesLoaded = true;
    mImagesLoading = false;
    synchronized (mLock)
    {
      mLock.notifyAll();
    }
  }

  /**
   * Same join and cover logic as loadImageCursors. The video projection has no orientation column,
   * so orientation stays 0 on these thumbs.
   */
  private void loadVideoCursors(Cursor thumbCursor, Cursor mediaCursor)
  {
    CursorJoiner cursorJoiner = new CursorJoiner(
        thumbCursor, new String[]{MediaStore.Video.Thumbnails.VIDEO_ID},
        mediaCursor, new String[]{MediaStore.Video.Media._ID});
    ArrayList<AttachmentHolder.Thumb> thumbs = new ArrayList<>();
    ArrayList<AttachmentHolder.Thumb> folders = new ArrayList<>();
    for (CursorJoiner.Result result : cursorJoiner)
    {
      if (result == CursorJoiner.Result.LEFT)
      {
        continue;
      }
      AttachmentHolder.Thumb thumb = new AttachmentHolder.Thumb();
      thumb.id = mediaCursor.getLong(
          mediaCursor.getColumnIndex(MediaStore.Video.Media._ID));
      thumb.folderName = mediaCursor.getString(
          mediaCursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME));
      thumb.filepath = mediaCursor.getString(
          mediaCursor.getColumnIndex(MediaStore.Video.Media.DATA));
      thumb.folderId = mediaCursor.getInt(
          mediaCursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID));
      thumb.mimetype = mediaCursor.getString(
          mediaCursor.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
      if (result == CursorJoiner.Result.BOTH)
      {
        thumb.thumbPath = thumbCursor.getString(
            thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
      }
      // The Images.Media constants name the same shared media column strings as the video ones, so
      // these lookups find the video table's date and size columns.
      thumb.date_added = mediaCursor.getLong(
          mediaCursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
      thumb.size = mediaCursor.getLong(
          mediaCursor.getColumnIndex(MediaStore.Images.Media.SIZE));
      if (TextUtils.isEmpty(thumb.filepath) || !(new File(thumb.filepath).exists()))
      {
        continue;
      }
      thumbs.add(thumb);
      addCover(folders, thumb);
      if (DateHelper.isRecent(thumb.date_added))
      {
        AttachmentHolder.Thumb recentThumb = new AttachmentHolder.Thumb(thumb);
        recentThumb.recent = true;
        recentThumb.folderId = Long.MIN_VALUE + 1;
        thumbs.add(recentThumb);
        addCover(folders, recentThumb);
      }
    }
    Collections.sort(thumbs, (a, b) -> Long.compare(b.id, a.id));
    synchronized (mVideoThumbs)
    {
      mVideoThumbs.addAll(thumbs);
    }
    synchronized (mVideoFolders)
    {
      mVideoFolders.addAll(folders);
    }
  }

  /**
   * Unlike loadPictures, this loads only the attachment provider and the external volume, using
   * two threads.
   */
  private void loadVideos(Activity activity)
  {
    if (mVideosLoaded)
    {
      return;
    }
    if (mVideosLoading)
    {
      synchronized (mLock)
      {
        while (!mVideosLoaded)
        {
          try
          {
            mLock.wait();
          }
          catch (InterruptedException e)
          {
            /* do nothing */
          }
        }
      }
      return;
    }
    mVideosLoading = true;
    // One flag for the attachment thread and one for external videos.
    final boolean[] done = new boolean[2];
    final ContentResolver resolver = activity.getContentResolver();
    final Resources res = activity.getResources();
    (new Thread(() ->
    {
      ArrayList<Thumb> thumbs = new ArrayList<>();
      Cursor c = resolver.query(ConversationContract.ATTACHMENTS_URI, null,
          "local_file=? AND mimetype LIKE 'video/%' AND thumb!=''"
              + " AND message_id IN (SELECT _id FROM threads WHERE gcm_status!=6 AND gcm_status!=12)",
          new String[]{String.valueOf(4)},
          "_id DESC");
      // This thread has no finally block, so the null-cursor path sets its flag and notifies
      // before it returns.
      if (c == null)
      {
        done[0] = true;
        synchronized (mLock)
        {
          mLock.notifyAll();
        }
        return;
      }
      Thumb t;
      boolean has = false;
      String folderName = res.getString(R.string.attachment_folder);
      while (c.moveToNext())
      {
        t = new Thumb();
        t.id = -c.getLong(c.getColumnIndex("_id"));
        t.folderName = folderName;
        t.filepath = ATTACHMENT_PATH + c.getString(c.getColumnIndex("location"));
        t.orientation = c.getInt(c.getColumnIndex("orientation"));
        t.folderId = Long.MIN_VALUE + 2;
        t.mimetype = c.getString(c.getColumnIndex("mimetype"));
        t.date_added = c.getLong(c.getColumnIndex("_id"));
        t.thumbPath = ATTACHMENT_PATH + c.getString(c.getColumnIndex("thumb"));
        t.size = c.getLong(c.getColumnIndex("size"));
        thumbs.add(t);
        if (!has)
        {
          synchronized (mVideoFolders)
          {
            mVideoFolders.add(t);
            has = true;
          }
        }
      }
      c.close();
      synchronized (mVideoThumbs)
      {
        mVideoThumbs.addAll(thumbs);
      }
      done[0] = true;
      synchronized (mLock)
      {
        mLock.notifyAll();
      }
    })).start();
    (new Thread(() ->
    {
      Cursor thumbCursor = null;
      Cursor mediaCursor = null;
      try
      {
        // Sorted on text for the same string-order join as the image queries.
        thumbCursor = resolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
            new String[]{MediaStore.Video.Thumbnails._ID,
                MediaStore.Video.Thumbnails.VIDEO_ID,
                MediaStore.Video.Thumbnails.DATA},
            null, null, "CAST(" + MediaStore.Video.Thumbnails.VIDEO_ID + " AS TEXT)");
        if (thumbCursor == null)
        {
          return;
        }
        mediaCursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            new String[]{MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                MediaStore.Video.VideoColumns.BUCKET_ID,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.SIZE},
            null, null, "CAST(" + MediaStore.Video.Media._ID + " AS TEXT)");
        loadVideoCursors(thumbCursor, mediaCursor);
        thumbCursor.close();
        if (mediaCursor != null)
        {
          mediaCursor.close();
        }
      }
      catch (Throwable e)
      {
        if (thumbCursor != null)
        {
          thumbCursor.close();
        }
        if (mediaCursor != null)
        {
          mediaCursor.close();
        }
        throw e;
      }
      finally
      {
        done[1] = true;
        synchronized (mLock)
        {
          mLock.notifyAll();
        }
      }
    })).start();
    // Waits until both threads have set their flags; interrupts only cause a re-check.
    synchronized (mLock)
    {
      while (!done[0] || !done[1])
      {
        try
        {
          mLock.wait();
        }
        catch (InterruptedException e)
        {
          /* do nothing */
        }
      }
    }
    if (mVideoFolders.size() > 0)
    {
      synchronized (mLock)
      {
        Collections.sort(mVideoFolders);
      }
    }
    // Set before notifying, so callers blocked in the mVideosLoading branch wake and return.
    mVideosLoaded = true;
    mVideosLoading = false;
    synchronized (mLock)
    {
      mLock.notifyAll();
    }
  }

  /**
   * Use to add a newly downloaded attachment to the loaded Thumbnails.
   * Does nothing if the attachment type does not match the Holder.
   *
   * @param context    The context.
   * @param attachment The attachment to add.
   */
  synchronized void addAttachment(Context context, Attachment attachment)
  {
    // Only attachments stored in the app's private files are tracked. Any other type leaves both
    // lists unchanged.
    if (attachment.getType() != Attachment.Type.LOCAL_PRIVATE_STORAGE)
    {
      return;
    }
    Thumb thumb = new Thumb(context, attachment);
    if (attachment.isImageType())
    {
      // Inserted at the front so the newest attachment leads the thumb list.
      mImageThumbs.add(0, thumb);
      boolean sort = false;
      // Iterates over a copy because removing and adding on the live list during iteration would
      // throw ConcurrentModificationException.
      for (Thumb t : new ArrayList<>(mImageFolders))
      {
        // An existing cover with the same folderId is replaced by the new thumb. If no such folder
        // is present, the folder list is left unchanged.
        if (t.folderId == thumb.folderId)
        {
          mImageFolders.remove(t);
          mImageFolders.add(thumb);
          sort = true;
        }
      }
      if (sort)
      {
        Collections.sort(mImageFolders);
      }
    }
    else if (attachment.isVideoType())
    {
      mVideoThumbs.add(0, thumb);
      boolean sort = false;
      for (Thumb t : new ArrayList<>(mVideoFolders))
      {
        if (t.folderId == thumb.folderId)
        {
          mVideoFolders.remove(t);
          mVideoFolders.add(thumb);
          sort = true;
          Collections.sort(mVideoFolders);
        }
      }
      if (sort)
      {
        Collections.sort(mVideoFolders);
      }
    }
  }

  /**
   * Gets a list of Image Thumbnails sorted by folder name, with each entry being from
   * a different folder.
   *
   * @param activity The activity calling.
   * @return An ArrayList of the most recent Image thumb in each folder.
   */
  synchronized ArrayList<Thumb> getImageFolders(Activity activity)
  {
    if (!mImagesLoaded)
    {
      loadPictures(activity);
    }
    // Returns a new list holding the same Thumb objects, so callers can reorder or trim it without
    // touching the cached list.
    return new ArrayList<>(mImageFolders);
  }

  /**
   * Gets a list of all Image Thumbnails, regardless of folder.
   *
   * @param activity The activity calling.
   * @return An ArrayList of Image thumbs.
   */
  synchronized ArrayList<Thumb> getImageThumbs(Activity activity)
  {
    if (!mImagesLoaded)
    {
      loadPictures(activity);
    }
    return new ArrayList<>(mImageThumbs);
  }

  /**
   * Gets a list of Video Thumbnails sorted by folder name, with each entry being from
   * a different folder.
   *
   * @param activity The activity calling.
   * @return An ArrayList of the most recent Video thumb in each folder.
   */
  synchronized ArrayList<Thumb> getVideoFolders(Activity activity)
  {
    if (!mVideosLoaded)
    {
      loadVideos(activity);
    }
    return new ArrayList<>(mVideoFolders);
  }

  /**
   * Gets a list of all Video Thumbnails, regardless of folder.
   *
   * @param activity The activity calling.
   * @return An ArrayList of Video thumbs.
   */
  synchronized ArrayList<Thumb> getVideoThumbs(Activity activity)
  {
    if (!mVideosLoaded)
    {
      loadVideos(activity);
    }
    return new ArrayList<>(mVideoThumbs);
  }

  /**
   * Registers the internal ContentObservers on the internal and external image and video
   * media URIs. Does nothing if they are already registered.
   */
  void registerObserver(ContentResolver resolver)
  {
    if (mRegistered)
    {
      return;
    }
    mRegistered = true;
    // notifyForDescendants is true, so changes to any item under each collection URI also trigger
    // the observers.
    resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        true, mImageObserver);
    resolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
        true, mVideoObserver);
    resolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
        true, mImageObserver);
    resolver.registerContentObserver(MediaStore.Video.Media.INTERNAL_CONTENT_URI,
        true, mVideoObserver);
  }

  /**
   * Removes an attachment from the currently loaded Thumbnails. If it was the cover of its
   * folder, the next thumb from the same folder takes its place.
   *
   * @param context    The context.
   * @param attachment The attachment to remove.
   */
  synchronized void removeAttachment(Context context, Attachment attachment)
  {
    // The temporary thumb carries the negated attachment id, and Thumb.equals compares only ids,
    // so it matches the cached entry.
    Thumb thumb = new Thumb(context, attachment);
    if (attachment.isImageType())
    {
      mImageThumbs.remove(thumb);
      // remove returns true only if this id was a folder cover. The first remaining thumb with
      // that folderId, in list order, then becomes the cover, and the folders are re-sorted.
      if (mImageFolders.remove(thumb))
      {
        for (Thumb th : mImageThumbs)
        {
          if (th.folderId == thumb.folderId)
          {
            mImageFolders.add(th);
            Collections.sort(mImageFolders);
            break;
          }
        }
      }
    }
    else if (attachment.isVideoType())
    {
      mVideoThumbs.remove(thumb);
      // Same cover hand-over as for images, applied to the video lists.
      if (mVideoFolders.remove(thumb))
      {
        for (Thumb th : mVideoThumbs)
        {
          if (th.folderId == thumb.folderId)
          {
            mVideoFolders.add(th);
            Collections.sort(mVideoFolders);
            break;
          }
        }
      }
    }
  }

  /**
   * Clears all loaded Image and Video lists so they are reloaded on next access.
   */
  void reset()
  {
    // Each reset takes the holder monitor in turn, so a load that is running finishes before the
    // lists are cleared.
    resetImages();
    resetVideos();
  }

  /**
   * Clears only the loaded Image lists.
   */
  synchronized void resetImages()
  {
    // Clearing Loaded makes the next getter start a fresh load.
    synchronized (mLock)
    {
      mImageThumbs.clear();
      mImageFolders.clear();
      mImagesLoaded = false;
    }
  }

  /**
   * Clears only the loaded Video lists.
   */
  synchronized void resetVideos()
  {
    synchronized (mLock)
    {
      mVideoThumbs.clear();
      mVideoFolders.clear();
      mVideosLoaded = false;
    }
  }

  /**
   * Unregisters the internal ContentObservers. Note that this also clears all loaded lists.
   * Does nothing if they are not registered.
   */
  void unregisterObservers(ContentResolver resolver)
  {
    if (!mRegistered)
    {
      return;
    }
    mRegistered = false;
    // The lists are cleared before the observers are detached, so nothing loaded under the old
    // registration survives it.
    resetImages();
    resetVideos();
    // Each observer was registered on two URIs. One unregister call removes it from both.
    resolver.unregisterContentObserver(mImageObserver);
    resolver.unregisterContentObserver(mVideoObserver);
  }

  /**
   * With no Handler, onChange runs on the thread that delivers the notification, and resetVideos
   * there blocks while a load holds the holder monitor.
   */
  private final ContentObserver mVideoObserver = new ContentObserver(null)
  {
    @Override
    public boolean deliverSelfNotifications()
    {
      return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange)
    {
      super.onChange(selfChange);
      resetVideos();
    }

    @Override
    public void onChange(boolean selfChange, Uri uri)
    {
      // The base two-argument onChange forwards to the one-argument overload, so a notification
      // with a Uri runs resetVideos twice; the second call just clears already-empty lists.
      super.onChange(selfChange, uri);
      resetVideos();
    }
  };

  private final ContentObserver mImageObserver = new ContentObserver(null)
  {
    @Override
    public boolean deliverSelfNotifications()
    {
      return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange)
    {
      super.onChange(selfChange);
      resetImages();
    }

    @Override
    public void onChange(boolean selfChange, Uri uri)
    {
      // Same double reset as the video observer, applied to the image lists.
      super.onChange(selfChange, uri);
      resetImages();
    }
  };

  /**
   * Value holder shared by media and attachment entries. Media thumbs carry positive MediaStore
   * ids and attachment thumbs carry negated attachment ids.
   */
  static class Thumb implements Comparable<Thumb>
  {
    String folderName, filepath, thumbPath;
    public long id, size;
    boolean recent;
    /**
     * Long-typed so the pseudo-folder ids near Long.MIN_VALUE can be stored next to int bucket
     * ids.
     */
    long folderId, date_added;
    public int orientation;
    public String mimetype;

    Thumb()
    {
    }

    /**
     * Copies all ten fields. Loaders then override recent and folderId on the copy to make a
     * recent-group entry.
     */
    Thumb(Thumb thumb)
    {
      filepath = thumb.filepath;
      id = thumb.id;
      recent = thumb.recent;
      thumbPath = thumb.thumbPath;
      orientation = thumb.orientation;
      folderName = thumb.folderName;
      folderId = thumb.folderId;
      mimetype = thumb.mimetype;
      size = thumb.size;
      date_added = thumb.date_added;
    }

    @Override
    public int compareTo(@NonNull Thumb rhs)
    {
      if (rhs == null || rhs.folderName == null)
      {
        return 1;
      }
      else if (recent)
      {
        // Recent thumbs sort before any non-recent thumb and tie with each other, which keeps the
        // recent pseudo-folder at the head of a sorted folder list.
        return rhs.recent ? 0 : -1;
      }
      else if (rhs.recent)
      {
        return 1;
      }
      else if (folderName == null)
      {
        return 1;
      }
      // Non-recent thumbs order by folder name ignoring case, for example "camera" before
      // "Downloads".
      return folderName.compareToIgnoreCase(rhs.folderName);
    }

    /**
     * Equality is determined only by id; all other fields are ignored.
     */
    @Override
    public boolean equals(Object o)
    {
      // The remove and contains calls on the lists rely on this, so a recent copy sharing an id
      // also matches.
      return o instanceof Thumb && ((Thumb) o).id == id;
    }

    Thumb(Context context, Attachment attachment)
    {
      // Negated in the same way as the attachment loaders, so ids built here equal the cached
      // ones.
      id = -attachment.getId();
      filepath = context.getFilesDir().getPath() + File.separator + attachment.getLocation();
      folderName = ATTACHMENT_FOLDER_NAME;
      orientation = attachment.getOrientation();
      folderId = Long.MIN_VALUE + 2;
      mimetype = attachment.getMimeType();
      // Mirrors the loaders, which fill date_added from the attachment's _id.
      date_added = attachment.getId();
      thumbPath = context.getFilesDir().getPath() + File.separator + attachment.getThumb();
      size = attachment.getSize();
    }
  }
}
