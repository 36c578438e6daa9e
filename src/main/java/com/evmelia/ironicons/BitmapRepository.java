/*
 * Loads, scales and decorates bitmaps for contacts, contact groups, attachments, files, resources,
 * URIs and text, and keeps the results in one LRU memory cache for the whole process, reached
 * through the singleton from get(). Stream decodes run in two passes. decodeStreamInitial reads
 * only the image bounds from a first stream and returns a copied Options with the target size and
 * sample size. decodeStreamFinal then decodes a freshly opened second stream and hands it to
 * createBitmap(Bitmap, Options), which rotates, scales, crops, rounds and shadows the image before
 * it is cached under a source prefix joined with options.serialize(). Callers handle an
 * OutOfMemoryError by doubling inSampleSize and retrying, and an IllegalArgumentException by
 * clearing inBitmap and decoding once more.
 */
package com.evmelia.ironicons;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LruCache;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

class BitmapRepository
{
	/**
	 * Lazily created by get(), which is synchronized so that concurrent first calls still end up
	 * with a single instance.
	 */
	private static BitmapRepository mBitmapRepository;

	/**
	 * Keys are a resource, contact, URI, file or attachment prefix followed by the serialized
	 * options; sizes are counted in kilobytes by the sizeOf override in the constructor.
	 */
	private final LruCache<String, Bitmap> mMemoryCache;

	/**
	 * Upper bound on how many quality reductions getMmsBytes tries at one scale before it shrinks
	 * the image and starts over.
	 */
	private static final int MAX_RESIZE_ATTEMPTS = 10;
	/**
	 * Decode retries double inSampleSize after an OutOfMemoryError and give up once it passes this
	 * value; starting from a sample size of 1, that allows decodes at 2, 4, 8 and 16.
	 */
	private static final int MAX_SAMPLE_SIZE = 16;

	/**
	 * Format prefixes that keep the sources apart in the shared cache; wherever a %d form is used
	 * it is formatted with Locale.US, so the id digits do not depend on the device locale.
	 */
	private static final String RESOURCE_KEY = "Resource%d";
	private static final String CONTACT_KEY = "Contact%s";
	private static final String URI_KEY = "Uri%s";
	private static final String FILE_KEY = "File%s";
	private static final String ATTACHMENT_KEY = "Attach%d";
	private static final String ATTACHMENT_THUMB_KEY = "Thumb%d";
	/**
	 * The outline stroke width is the image width divided by this, so a 160 px round icon gets a 2
	 * px outline.
	 */
	private static final float OUTLINE_RATIO = 80;
	/**
	 * Opaque white, used as the colour of the initials when options.textColor is 0.
	 */
	static final int BACKGROUND_COLOR = 0xFFFFFFFF;

	/**
	 * getMmsBytes stops lowering the compression quality below this value and rescales the image
	 * instead.
	 */
	private static final int MINIMUM_COMPRESSION_QUALITY = 50;
	/**
	 * Size caps applied by getAttachmentOptions; the static block below replaces these defaults
	 * with the carrier MMS limits when they can be read.
	 */
	static int MAX_IMAGE_WIDTH = 2592;
	static int MAX_IMAGE_HEIGHT = 1944;

	/**
	 * Runs once when the class loads. If there is no default SmsManager, or it gives no carrier
	 * configuration, the 2592x1944 defaults stay; missing keys in the configuration fall back to
	 * the same values.
	 */
	static
	{
		if(SmsManager.getDefault() == null) {
			MAX_IMAGE_WIDTH = 2592;
			MAX_IMAGE_HEIGHT = 1944;
		} else {
			final Bundle mmsConfig = SmsManager.getDefault().getCarrierConfigValues();
			if(mmsConfig == null) {
				MAX_IMAGE_WIDTH = 2592;
				MAX_IMAGE_HEIGHT = 1944;
			} else {
				MAX_IMAGE_WIDTH = mmsConfig.getInt("maxImageWidth", 2592);
				MAX_IMAGE_HEIGHT = mmsConfig.getInt("maxImageHeight", 1944);
			}
		}
	}

	/**
	 * Private, so the only instance comes from get().
	 */
	private BitmapRepository()
	{
		// Get max available VM memory, exceeding this amount will throw an OutOfMemory exception. Stored in kilobytes
		// as LruCache takes an int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;

		// With a 256 MB heap limit, maxMemory is 262144 KB and the cache holds up to 32768 KB,
		// which is about eight 1000x1000 ARGB_8888 bitmaps of 3906 KB each.
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize)
		{
			@Override
			protected int sizeOf(@NonNull String key, @NonNull Bitmap bitmap)
			{							// The cache size will be measured in kilobytes rather than number of items.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	/**
	 * Ignores null or empty keys and null bitmaps, which is how uncached decodes pass a null key
	 * through decodeStreamFinal. An entry that already exists under the same key is never
	 * replaced.
	 */
	private void addBitmapToMemoryCache(String key, Bitmap bitmap)
	{
		if (!TextUtils.isEmpty(key) && (bitmap != null) && (getBitmapFromMemCache(key) == null))
		{
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Applied by decodeStreamInitial to every copied Options before the final decode.
	 */
	private void addInBitmapOptions(BitmapFactory.Options options)
	{
		// inBitmap only works with mutable bitmaps so force the decoder to return mutable bitmaps.

		options.inMutable = true;
	}

	/**
	 * For a 4000x3000 image and a 500x500 request the halves are 2000 and 1500. The loop passes at
	 * 1 and 2 and stops at 4 because 1500/4 = 375, so the decode comes out at 1000x750. A raw size
	 * already within the request gives 1.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth)
		{
			int halfHeight = height / 2;
			int halfWidth = width / 2;

			// Calculate the largest inSampleSize that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Picks the image source for one contact. ContactNull and contacts without an id get generated
	 * initials. The self contact uses profile.jpeg from the app files directory, or else the
	 * generic contact icon. The feedback contact uses its own icon. All other contacts use their
	 * address-book photo and fall back to initials when that fails.
	 */
	private Bitmap decodeContactInternal(Context context, Contact contact, Options options)
	{
		int index = Math.abs(contact.getName(context).hashCode());

		// The background colour comes from the hash of the name, so the same name maps to the same
		// palette entry; it is written into the caller's options.
		options.backgroundColor = ContactHelper.BACKGROUND_COLORS[index % ContactHelper.BACKGROUND_COLORS.length];

		if(contact instanceof ContactNull)
		{
			return getGenericBitmap(context, contact, options);
		}
		else if(contact.isSelf())
		{
			File file = new File(context.getFilesDir(), "profile.jpeg");

			if(file.exists())
			{
				try
				{
					return decodeFile(file, options);
				}
				catch(IOException e)
				{
					// An unreadable profile image falls back to the bundled generic contact icon.
					return decodeResource(context, R.drawable.icon_generic_contact, options);
				}
			}
			else
			{
				return decodeResource(context, R.drawable.icon_generic_contact, options);
			}
		}
		else if(contact.isFeedback())
		{
			return decodeResource(context, R.drawable.ic_icon_feedback, options);
		}
		else if(contact.getContactId() == Contact.NO_CONTACT_ID)
		{
			return getGenericBitmap(context, contact, options);
		}
		else
		{
			try
			{
				return decodeContactUri(context, contact, options);
			}

			catch(IOException e)
			{
				return getGenericBitmap(context, contact, options);
			}
		}
	}

	/**
	 * Without READ_CONTACTS permission the photo cannot be queried, so initials are drawn instead.
	 */
	private Bitmap decodeContactUri(Context context, Contact contact, Options options) throws IOException
	{
		if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
		{
			return getGenericBitmap(context, contact, options);
		}

		// The cache key is built from this per-contact URI plus the serialized options.
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getContactId());

		String key = String.format(URI_KEY, uri) + options.serialize();

		Bitmap bitmap = getBitmapFromMemCache(key);

		if(bitmap != null)
		{
			return bitmap;
		}

		// openContactPhotoInputStream returns null when the contact has no photo. That makes
		// decodeStreamInitial throw IOException, which sends decodeContactInternal to the initials
		// fallback. The hires flag selects the overload that prefers the high-resolution photo.
		Options finalOptions = decodeStreamInitial(options.hires ? ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri, true) : ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri), options);

		// A second stream is needed because decodeStreamInitial consumed and closed the first one
		// while reading the bounds.
		InputStream stream = finalOptions.hires ? ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri, true) : ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);

		try
		{
			return decodeStreamFinal(stream, finalOptions, key);
		}
		catch(OutOfMemoryError e)
		{
			// The retry re-reads the bounds but keeps this larger sample size, because
			// decodeStreamInitial takes the maximum of the old and the computed value.
			finalOptions.inSampleSize *= 2;

			if(finalOptions.inSampleSize > MAX_SAMPLE_SIZE)
			{
				return null;
			}

			return decodeContactUri(context, contact, finalOptions);
		}
		catch(IllegalArgumentException e)
		{
			// Clears any reuse bitmap and decodes once more from a fresh stream; a second
			// IllegalArgumentException propagates to the caller.
			finalOptions.inBitmap = null;

			return decodeStreamFinal(finalOptions.hires ? ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri, true) : ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri), finalOptions, key);
		}
	}

	/**
	 * Second pass: decodes with the prepared options, transforms the result through
	 * createBitmap(Bitmap, Options), and caches it unless cacheKey is null or empty. Null options,
	 * a null stream and an undecodable stream all surface as IOException so that callers can fall
	 * back.
	 */
	private Bitmap decodeStreamFinal(InputStream stream, Options initialOptions, String cacheKey) throws IOException
	{
		if(initialOptions == null)
		{
			throw new IOException();
		}

		if(stream == null)
		{
			throw new IOException();
		}

		Options options = initialOptions;

		Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);

		// The stream is closed here even though the caller opened it.
		stream.close();

		if (bitmap != null)
		{
			Bitmap result = createBitmap(bitmap, options);

			if (result != null)
			{
				addBitmapToMemoryCache(cacheKey, result);
			}

			return result;
		}
		else
		{
			throw new IOException();
		}
	}

	/**
	 * First pass. It works on a copy so the caller's Options stays unchanged, reads the bounds,
	 * works out the target width and height, and sets inSampleSize. It closes the stream, so
	 * callers must open a new one for decodeStreamFinal.
	 */
	private Options decodeStreamInitial(InputStream stream, Options options) throws IOException
	{
		if(stream == null)
		{
			throw new IOException();
		}

		Options copiedOptions = options.copy();

		if(copiedOptions.allowSmaller)
		{
			// With allowSmaller, the target is halved until its ARGB_8888 size fits within a
			// quarter of maxMemory minus totalMemory. For 2000x1500 (12,000,000 bytes) with 32 MB
			// of headroom, the quarter is 8 MB, so one halving to 1000x750 (3,000,000 bytes) is
			// enough.
			Runtime runtime = Runtime.getRuntime();

			float availableMemory = (float) (runtime.maxMemory() - runtime.totalMemory());

			float requiredMemory = copiedOptions.width * copiedOptions.height;

			while((requiredMemory * 4) > (availableMemory / 4))
			{
				// One pixel is 4 bytes.
				// Divide by 4 to ensure enough space free

				copiedOptions.width = (int) ((float) copiedOptions.width / 2);
				copiedOptions.height = (int) ((float) copiedOptions.height / 2);

				requiredMemory = copiedOptions.width * copiedOptions.height;
			}
		}

		// With fitExact the requested size is used as it is and the bounds are not read.
		if(!options.fitExact)
		{
			copiedOptions.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(stream, null, copiedOptions);

			// If the image is rotated by 90 or 270 degrees swap the width and height before calculating
			// the final size.
			if((copiedOptions.rotation % 180) != 0)
			{
				int temp = copiedOptions.outHeight;
				copiedOptions.outHeight = copiedOptions.outWidth;
				copiedOptions.outWidth = temp;
			}

			// A zero width or height means no size was requested, so the raw size becomes the
			// target.
			if(copiedOptions.width == 0 || copiedOptions.height == 0)
			{
				copiedOptions.width = copiedOptions.outWidth;
				copiedOptions.height = copiedOptions.outHeight;
			}

			// allowSmaller never upscales: an image that already fits the request in both
			// directions keeps its own size.
			if(copiedOptions.allowSmaller && copiedOptions.width >= copiedOptions.outWidth && copiedOptions.height >= copiedOptions.outHeight)
			{
				copiedOptions.width = copiedOptions.outWidth;
				copiedOptions.height = copiedOptions.outHeight;
			}
			else if(!copiedOptions.stretch)
			{
				// Otherwise, unless stretching, the target shrinks to fit inside the request at
				// the image's aspect ratio. A 4000x3000 image asked for at 500x500 gets scale
				// min(0.125, 0.1667) = 0.125 and a 500x375 target.
				float scale = getScale(copiedOptions.width, copiedOptions.height, copiedOptions.outWidth, copiedOptions.outHeight);

				copiedOptions.width = (int) ((float) copiedOptions.outWidth * scale);
				copiedOptions.height = (int) ((float) copiedOptions.outHeight * scale);
			}

			// square grows the shorter side to match the longer one, and fitExact makes
			// createBitmap fill that whole square with the image centred inside it.
			if(copiedOptions.square)
			{
				copiedOptions.width = Math.max(copiedOptions.width, copiedOptions.height);
				copiedOptions.height = copiedOptions.width;
				copiedOptions.fitExact = true;
			}
		}

		// Taking the maximum stops a fresh calculation from resetting a sample size that an
		// OutOfMemoryError retry has already raised.
		copiedOptions.inSampleSize = Math.max(copiedOptions.inSampleSize, calculateInSampleSize(copiedOptions, copiedOptions.width, copiedOptions.height));
		addInBitmapOptions(copiedOptions);
		// Switches the copy back to a full decode for decodeStreamFinal.
		copiedOptions.inJustDecodeBounds = false;

		stream.close();

		return copiedOptions;
	}

	/**
	 * A synchronized lazy singleton, so every caller shares one memory cache.
	 */
	static synchronized BitmapRepository get()
	{
		if(mBitmapRepository == null)
		{
			mBitmapRepository = new BitmapRepository();
		}

		return mBitmapRepository;
	}

	/**
	 * Builds options for an attachment: rotation from the attachment, and a target equal to the
	 * raw size shrunk to fit within MAX_IMAGE_WIDTH by MAX_IMAGE_HEIGHT. A 4000x3000 photo scales
	 * by min(2592/4000, 1944/3000) = 0.648 to 2592x1944.
	 */
	private Options getAttachmentOptions(Context context, Attachment attachment) throws IOException
	{
		Options options = new Options();
		options.rotation = attachment.getOrientation();
		// A separate options object is used only for the bounds read, so inJustDecodeBounds does
		// not carry into the returned options.
		BitmapFactory.Options options2 = new Options();
		options2.inJustDecodeBounds = true;

		if(options.width == 0 && options.height == 0)
		{
			BitmapFactory.decodeStream(AttachmentHelper.getInputStream(context, attachment), null, options2);

			options.width = options2.outWidth;
			options.height = options2.outHeight;

			if(options.width > MAX_IMAGE_WIDTH || options.height > MAX_IMAGE_HEIGHT)
			{
				float scale = getScale(MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT, options.width, options.height);

				options.width = (int) ((float) options.width * scale);
				options.height = (int) ((float) options.height * scale);
			}
		}

		return options;
	}

	/**
	 * Cover scale: the larger ratio makes the image fill the whole request, and createBitmap cuts
	 * off the overflow. For 400x200 into 100x100 it is max(0.25, 0.5) = 0.5.
	 */
	static float getCropScale(int reqWidth, int reqHeight, int rawWidth, int rawHeight)
	{
		return Math.max((float) reqWidth / (float) rawWidth, (float) reqHeight / (float) rawHeight);
	}

	/**
	 * A cached wrapper around getGenericBitmapInternal; its key is built the same way as
	 * getContactKey.
	 */
	private Bitmap getGenericBitmap(Context context, Contact contact, Options options)
	{
		String key = String.format(CONTACT_KEY, contact.composeForSort()) + options.serialize();

		Bitmap bitmap = getBitmapFromMemCache(key);

		if(bitmap != null)
		{
			return bitmap;
		}

		bitmap = getGenericBitmapInternal(context, contact, options);
		addBitmapToMemoryCache(key, bitmap);

		return bitmap;
	}

	/**
	 * Draws an initials avatar: a background colour picked by the hash of the name, initials
	 * centred in a bold app font, an optional circle clip with outline, and an optional blurred
	 * drop shadow.
	 */
	private Bitmap getGenericBitmapInternal(Context context, Contact contact, Options options)
	{
		int index = Math.abs(contact.getName().hashCode());

		options.backgroundColor = ContactHelper.BACKGROUND_COLORS[index % ContactHelper.BACKGROUND_COLORS.length];

		String initials = ContactHelper.getInitials(contact.getName());

		// Names without initials get a marker for the kind of contact: ? for ContactNull, @ for
		// email, [ ] for ContactCode and # otherwise.
		if(TextUtils.isEmpty(initials))
		{
			if(contact instanceof ContactNull)
			{
				initials = "?";
			}
			else if(contact instanceof ContactEmail)
			{
				initials = "@";
			}
			else if(contact instanceof ContactCode)
			{
				initials = "[ ]";
			}
			else
			{
				initials = "#";
			}
		}

		BitmapFactory.Options rawDimensions = new BitmapFactory.Options();

		// A width of 0 falls back to the height, so the canvas is square.
		rawDimensions.outWidth = options.width == 0 ? options.height : options.width;
		rawDimensions.outHeight = options.height;
		rawDimensions.inSampleSize = 1;

		Bitmap bitmap;

		try
		{
			// If allocation fails, every dimension is halved and the request is retried through
			// getGenericBitmap, which first checks the cache under the smaller key. It gives up
			// with null once inSampleSize reaches MAX_SAMPLE_SIZE.
			bitmap = createBitmap(rawDimensions);
		}
		catch(OutOfMemoryError | NullPointerException e)
		{
			options.inSampleSize *= 2;
			options.width /= 2;
			options.height /= 2;

			if(options.inSampleSize >= MAX_SAMPLE_SIZE)
			{
				return null;
			}

			return getGenericBitmap(context, contact, options);
		}

		Canvas canvas = new Canvas(bitmap);

		if(options.round)
		{
			canvas.save();
			Path path = new Path();
			// The circle is centred at width/2 on both axes, so the round form assumes a square
			// canvas.
			path.addCircle(options.width / 2, options.width / 2, options.width / 2f, Path.Direction.CCW);
			canvas.clipPath(path);
		}
		else
		{
			canvas.clipRect(0, 0, options.width, options.height);
		}

		canvas.drawColor(options.backgroundColor);

		TextPaint mainPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		// Initials are drawn at half the width, so a 96 px icon uses 48 px text.
		mainPaint.setTextSize((float) options.width / 2);

        // If loading the app font throws ArrayIndexOutOfBoundsException, the paint keeps its
        // default typeface.
        try
        {
            mainPaint.setTypeface(Typeface.create(FontHolder.getFont(context), Typeface.BOLD));
        }

        catch(ArrayIndexOutOfBoundsException e)
        {}

		mainPaint.setColor(options.textColor == 0 ? BACKGROUND_COLOR : options.textColor);
		mainPaint.setShadowLayer(1, 0, 1, context.getResources().getColor(R.color.almost_white));

		Rect bounds = new Rect();
		mainPaint.getTextBounds(initials, 0, initials.length(), bounds);

		// The x position centres the text bounds. Putting the baseline at half of the height plus
		// the bounds height places the glyph box roughly in the vertical middle.
		canvas.drawText(initials, (bitmap.getWidth() - bounds.width()) / 2, (bitmap.getHeight() + bounds.height()) / 2, mainPaint);

		if(options.round)
		{
			// Restoring the circle clip before stroking keeps the outer half of the outline from
			// being cut off. The radius is inset by half the stroke, so at width 160 the 2 px
			// stroke sits on radius 79.
			canvas.restore();
			Paint outlinePaint = new Paint();
			outlinePaint.setStyle(Paint.Style.STROKE);
			outlinePaint.setColor(0xFFCCCCCC);
			outlinePaint.setAntiAlias(true);
			float strokeWidth = (float) options.width / OUTLINE_RATIO;
			outlinePaint.setStrokeWidth(strokeWidth);
			canvas.drawCircle(options.width / 2, options.width / 2, (int) (options.width / 2 - (strokeWidth / 2)), outlinePaint);
		}

		// Runs only on Lollipop or later; the result is larger than the icon by shadowSize in each
		// dimension.
		if(options.shadowSize > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			Bitmap textShadow = Bitmap.createBitmap(bitmap.getWidth() + options.shadowSize, bitmap.getHeight() + options.shadowSize, Bitmap.Config.ALPHA_8);
			Canvas textCanvas = new Canvas(textShadow);

			Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG); //alpha

			textCanvas.drawBitmap(bitmap, 0, 0, mPaint);

			// SRC_OUT erases the icon's own silhouette and keeps the offset copy only where it
			// falls outside it, leaving the visible fringe of the shadow in the alpha mask.
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

			Matrix matrix = new Matrix();

			matrix.postTranslate(options.shadowOffset, options.shadowOffset);

			textCanvas.drawBitmap(bitmap, matrix, mPaint);

			BlurMaskFilter blurFilter = new BlurMaskFilter(options.shadowSize / 2f, BlurMaskFilter.Blur.NORMAL);

			mPaint.reset();
			mPaint.setAntiAlias(true);
			mPaint.setColor(Color.BLACK);
			mPaint.setMaskFilter(blurFilter);
			mPaint.setFilterBitmap(true);

			Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + options.shadowSize, bitmap.getHeight() + options.shadowSize, Bitmap.Config.ARGB_8888);
			Canvas blurCanvas = new Canvas(result);

			// Drawing the ALPHA_8 mask with this paint fills it black and blurs it by half the
			// shadow size; the icon is then drawn on top, unblurred.
			blurCanvas.drawBitmap(textShadow, 0f, 0f, mPaint);
			blurCanvas.drawBitmap(bitmap, 0f, 0f, null);

			return result;
		}

		return bitmap;
	}

	/**
	 * Builds a group avatar. A stored thumbnail file wins if it can be read. Otherwise 0 or 1
	 * members go to the single-contact paths, and 2, 3 or more members are tiled into one canvas.
	 * Member tiles are decoded square, with round turned off, and the circle clip and outline
	 * apply to the whole canvas.
	 */
	private Bitmap getGroupImageInternal(Context context, ContactList contacts, Options options)
	{
		BitmapFactory.Options rawDimensions = new BitmapFactory.Options();

		rawDimensions.outWidth = options.width;
		rawDimensions.outHeight = options.height;
		rawDimensions.inSampleSize = 1;

		Paint bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(true);

		Bitmap bitmap = createBitmap(rawDimensions);

		if(bitmap == null)
		{
			return null;
		}

		Canvas canvas = new Canvas(bitmap);

		if(options.round)
		{
			canvas.save();
			Path path = new Path();
			float radius = options.width / 2f;
			path.addCircle(radius, radius, options.shadowSize > 0 ? radius - options.shadowSize : radius, Path.Direction.CCW);
			canvas.clipPath(path);
		}

		// A readable thumbnail is returned directly instead of the canvas; a failed read falls
		// through to tiling.
		if(!TextUtils.isEmpty(contacts.getThumbLocation()))
		{
			try
			{
				return get().decodeFile(new File(context.getFilesDir(), contacts.getThumbLocation()), options);
			}
			catch(IOException e)
			{
			}
		}

		canvas.drawColor(options.backgroundColor);

		if(contacts.size() == 0)
		{
			return getGenericBitmap(context, new ContactNull(), options);
		}
		else if(contacts.size() == 1)
		{
			return get().decodeContact(context, contacts.get(0), options);
		}
		else if(contacts.size() == 2)
		{
			Options newOptions = options.copy();
			newOptions.round = false;

			// Two members: each full-size tile is shifted by a quarter of the width, and the
			// second is clipped to the right half, so each half shows the central half of its
			// contact's image.
			canvas.drawBitmap(decodeContact(context, contacts.get(0), newOptions), null, new Rect(-options.width / 4, 0, options.width * 3 / 4, options.height), bitmapPaint);
			Bitmap bitmap1 = decodeContact(context, contacts.get(1), newOptions);
			Rect rect = new Rect(options.width / 2, 0, options.width, options.height);
			canvas.save();
			canvas.clipRect(rect);
			canvas.drawBitmap(bitmap1, null, new Rect(options.width / 4, 0, options.width * 5 / 4, options.height), bitmapPaint);
			canvas.restore();
		}
		else if(contacts.size() == 3)
		{
			Options newOptions = options.copy();
			newOptions.round = false;

			// Three members: the first is shifted up by a quarter of the height so the top half
			// shows its middle band, then the other two fill the bottom quarters at half size.
			canvas.drawBitmap(decodeContact(context, contacts.get(0), newOptions), null, new Rect(0, -options.height / 4, options.width, options.height * 3 / 4), bitmapPaint);

			newOptions.width = options.width / 2;
			newOptions.height = options.height / 2;

			canvas.drawBitmap(decodeContact(context, contacts.get(1), newOptions), null, new Rect(0, newOptions.height, newOptions.width, options.height), bitmapPaint);
			canvas.drawBitmap(decodeContact(context, contacts.get(2), newOptions), null, new Rect(newOptions.width, newOptions.height, options.width, options.height), bitmapPaint);
		}
		else if(contacts.size() > 3)
		{
			// Four or more members: the first four fill a 2x2 grid of half-size tiles, and later
			// members are not drawn.
			Options newOptions = options.copy();
			newOptions.round = false;
			newOptions.width = options.width / 2;
			newOptions.height = options.height / 2;

			canvas.drawBitmap(decodeContact(context, contacts.get(0), newOptions), null, new Rect(0, 0, newOptions.width, newOptions.height), bitmapPaint);
			canvas.drawBitmap(decodeContact(context, contacts.get(1), newOptions), null, new Rect(newOptions.width, 0, options.width, newOptions.height), bitmapPaint);
			canvas.drawBitmap(decodeContact(context, contacts.get(2), newOptions), null, new Rect(0, newOptions.height, newOptions.width, options.height), bitmapPaint);
			canvas.drawBitmap(decodeContact(context, contacts.get(3), newOptions), null, new Rect(newOptions.width, newOptions.height, options.width, options.height), bitmapPaint);
		}

		if(options.round)
		{
			canvas.restore();
			Paint mPaint = new Paint();
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(0xFFCCCCCC);
			mPaint.setAntiAlias(true);
			float outlineStroke = (float) options.width / OUTLINE_RATIO;
			mPaint.setStrokeWidth(outlineStroke);
			// With a shadow, the outline shrinks by shadowSize and gets a black shadow layer,
			// matching the smaller clip circle used above.
			int radius = (int) (options.width / 2 - (outlineStroke / 2));

			if(options.shadowSize > 0)
			{
				mPaint.setShadowLayer(options.shadowSize, 0, 0, Color.BLACK);
				radius -= options.shadowSize;
			}

			canvas.drawCircle(options.width / 2, options.width / 2, radius, mPaint);
		}

		return bitmap;
	}

	/**
	 * crop selects cover scaling (the larger ratio); otherwise fit scaling (the smaller ratio) is
	 * used.
	 */
	private static float getOptionsScale(int rawWidth, int rawHeight, Options options)
	{
		if(options.crop)
		{
			return getCropScale(options.width, options.height, rawWidth, rawHeight);
		}
		else
		{
			return getScale(options.width, options.height, rawWidth, rawHeight);
		}
	}

	/**
	 * Fit scale: the smaller of the two ratios keeps the whole image inside the request.
	 */
	static float getScale(int reqWidth, int reqHeight, int rawWidth, int rawHeight)
	{
		return Math.min((float) reqWidth / (float) rawWidth, (float) reqHeight / (float) rawHeight);
	}

	/**
	 * Allocates an empty ARGB_8888 bitmap; only outWidth and outHeight of the options are read.
	 */
	Bitmap createBitmap(BitmapFactory.Options options)
	{
		try
		{
			return Bitmap.createBitmap(options.outWidth, options.outHeight, Bitmap.Config.ARGB_8888);
		}
		catch(NullPointerException e)
		{
			return null;
		}
	}

	/**
	 * Renders text, with emoji processed by EmojiHelper, scaled to fill options.width by
	 * options.height as far as its aspect ratio allows, with optional rotation and mirroring. It
	 * first lays the text out on one line at a base size equal to the smaller side. It then sets
	 * the size at which that line would exactly match the width or the height, whichever is
	 * reached first.
	 */
	Bitmap createText(Context context, String text, Options options)
	{
		if (TextUtils.isEmpty(text))
		{
			return null;
		}

		CharSequence emojiText = EmojiHelper.getInstance(context).process(text);

		TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

		float baseTextSize = Math.min(options.width, options.height);

		textPaint.setTextSize(baseTextSize);
		StaticLayout drawer = new StaticLayout(emojiText, textPaint, (int) textPaint.measureText(emojiText, 0, emojiText.length()) + 1, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

		float textWidth = drawer.getLineWidth(0);
		float textHeight = drawer.getHeight();

		float hScale = ((float) options.width * baseTextSize) / textWidth;
		float vScale = ((float) options.height * baseTextSize) / textHeight;
		textPaint.setTextSize(Math.min(hScale, vScale));

		// The second layout wraps at the target width. setRectToRect with CENTER then maps the
		// first line's width by the full layout height into the bitmap, keeping the aspect ratio
		// and centring it.
		drawer = new StaticLayout(emojiText, textPaint, options.width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

		BitmapFactory.Options rawDimensions = new BitmapFactory.Options();

		rawDimensions.outWidth = options.width;
		rawDimensions.outHeight = options.height;

		Bitmap bitmap = get().createBitmap(rawDimensions);

		if(bitmap == null)
		{
			return null;
		}

		Canvas spCanvas = new Canvas(bitmap);
		Matrix matrix = new Matrix();

		RectF rawRect = new RectF(0, 0, drawer.getLineWidth(0), drawer.getHeight());
		RectF adjustedRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

		matrix.setRectToRect(rawRect, adjustedRect, Matrix.ScaleToFit.CENTER);

		// Rotations of 90, 180 and 270 and the horizontal mirror all pivot on the bitmap centre
		// and apply after the fit; other rotation values add no rotation.
		if(options.rotation != 0 || options.mirror)
		{
			float spCenterX = (float) bitmap.getWidth() / 2;
			float spCenterY = (float) bitmap.getHeight() / 2;

			switch(options.rotation)
			{
				case 90:
				{
					matrix.postRotate(90, spCenterX, spCenterY);
					break;
				}
				case 270:
				{
					matrix.postRotate(-90, spCenterX, spCenterY);
					break;
				}
				case 180:
				{
					matrix.postRotate(180, spCenterX, spCenterY);
					break;
				}
			}

			if(options.mirror)
			{
				matrix.postScale(-1, 1, spCenterX, spCenterY);
			}

			if(get().createBitmap(rawDimensions) == null)
			{
				return null;
			}
		}

		spCanvas.setMatrix(matrix);
		drawer.draw(spCanvas);

		return bitmap;
	}

	/**
	 * Uses getAttachmentOptions, so the attachment is read once for its bounds there, before the
	 * two decode passes.
	 */
	Bitmap decodeAttachment(Context context, Attachment attachment) throws IOException
	{
		return decodeAttachment(context, attachment, getAttachmentOptions(context, attachment));
	}

	/**
	 * Decodes the whole array without sampling, then reshapes it through rescaleBitmap.
	 * Undecodable data returns null rather than throwing.
	 */
	Bitmap decodeBytes(byte[] data, Options options) throws IOException
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

		if(bitmap == null)
		{
			return null;
		}

		return rescaleBitmap(bitmap, options);
	}

	/**
	 * Checks the cache first for one contact's avatar; the key from getContactKey changes with the
	 * serialized options.
	 */
	Bitmap decodeContact(Context context, Contact contact, Options options)
	{
		String key = getContactKey(contact, options);

		Bitmap bitmap = getBitmapFromMemCache(key);

		if (bitmap != null)
		{
			return bitmap;
		}

		bitmap = decodeContactInternal(context, contact, options);
		addBitmapToMemoryCache(key, bitmap);

		return bitmap;
	}

	/**
	 * The group counterpart of decodeContact, keyed by the list's composeForSort value under the
	 * same contact prefix.
	 */
	Bitmap decodeContacts(Context context, ContactList contacts, Options options)
	{
		String key = String.format(CONTACT_KEY, contacts.composeForSort()) + options.serialize();

		Bitmap bitmap = getBitmapFromMemCache(key);

		if (bitmap != null)
		{
			return bitmap;
		}

		bitmap = getGroupImageInternal(context, contacts, options);
		addBitmapToMemoryCache(key, bitmap);

		return bitmap;
	}

	/**
	 * The key uses only the file name and the serialized options. refresh skips the cache lookup
	 * and decodes the file again.
	 */
	public Bitmap decodeFile(File file, Options options) throws IOException
	{
		String key = serializeFile(file, options);

		if(!options.refresh)
		{
			Bitmap cachedBitmap = getBitmapFromMemCache(key);

			if(cachedBitmap != null)
			{
				return cachedBitmap;
			}
		}

		Options finalOptions = decodeStreamInitial(new FileInputStream(file), options);

		try
		{
			return decodeStreamFinal(new FileInputStream(file), finalOptions, key);
		}
		catch(OutOfMemoryError e)
		{
			// Unlike decodeResource and decodeUri, this path does not halve the target width and
			// height before retrying; only the sample size doubles.
			finalOptions.inSampleSize *= 2;

			if(finalOptions.inSampleSize > MAX_SAMPLE_SIZE)
			{
				return null;
			}

			return decodeFile(file, finalOptions);
		}
		catch(IllegalArgumentException e)
		{
			finalOptions.inBitmap = null;

			return decodeStreamFinal(new FileInputStream(file), finalOptions, key);
		}
	}

	/**
	 * Opens the raw resource twice, once for each pass. Any IOException, such as one from an
	 * undecodable resource, ends in null rather than an exception.
	 */
	Bitmap decodeResource(Context context, int resId, Options options)
	{
		String key = String.format(Locale.US, RESOURCE_KEY, resId) + options.serialize();

		Bitmap bitmap = getBitmapFromMemCache(key);

		if (bitmap != null)
		{
			return bitmap;
		}

		try
		{
			// options is replaced by the prepared copy, so the OutOfMemoryError handler below
			// works on the copy's sample size and target.
			options = decodeStreamInitial(context.getResources().openRawResource(resId), options);

			return decodeStreamFinal(context.getResources().openRawResource(resId), options, key);
		}
		catch(OutOfMemoryError e)
		{
			// Both the sample size and the target are halved before the retry.
			options.inSampleSize *= 2;
			options.width /= 2;
			options.height /= 2;

			if(options.inSampleSize > MAX_SAMPLE_SIZE)
			{
				return null;
			}

			return decodeResource(context, resId, options);
		}
		catch(IllegalArgumentException e)
		{
			options.inBitmap = null;

            try
            {
                return decodeStreamFinal(context.getResources().openRawResource(resId), options, key);
            }
            catch (IOException ex)
            {
                return null;
            }
		}
        catch (IOException e)
        {
            return null;
        }
    }

	/**
	 * Decodes the stored thumbnail at its own size, with no transform. Attachments without an id
	 * are neither looked up nor cached, because addBitmapToMemoryCache skips a null key.
	 */
	Bitmap decodeThumb(Context context, Attachment attachment) throws IOException
	{
		String key = getThumbKey(attachment, null);

		if(attachment.getId() != Attachment.NO_ID)
		{
			Bitmap bitmap = getBitmapFromMemCache(key);

			if(bitmap != null)
			{
				return bitmap;
			}
		}
		else
		{
			key = null;
		}

		InputStream inputStream = AttachmentHelper.getThumbInputStream(context, attachment);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;

		Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);

		inputStream.close();

		if(bitmap != null)
		{
			addBitmapToMemoryCache(key, bitmap);

			return bitmap;
		}
		else
		{
			throw new IOException();
		}
	}

    /**
     * The bounds pass runs before the cache lookup because the key is built from the prepared
     * options, so even a cache hit opens and reads the URI once.
     */
    Bitmap decodeUri(Context context, Uri uri, Options options) throws IOException
    {
        Options finalOptions = decodeStreamInitial(context.getContentResolver().openInputStream(uri), options);

		String key = String.format(URI_KEY, uri.toString()) + finalOptions.serialize();
        Bitmap cachedBitmap = getBitmapFromMemCache(key);

		if(cachedBitmap != null)
		{
			// The cached bitmap was already built with the final options.

			return cachedBitmap;
		}

        try
		{
			return decodeStreamFinal(context.getContentResolver().openInputStream(uri), finalOptions, key);
		}
		catch(OutOfMemoryError e)
		{
			finalOptions.inSampleSize *= 2;
			finalOptions.width /= 2;
			finalOptions.height /= 2;

			if(finalOptions.inSampleSize > MAX_SAMPLE_SIZE)
			{
				return null;
			}

			return decodeUri(context, uri, finalOptions);
		}
		catch(IllegalArgumentException e)
		{
			finalOptions.inBitmap = null;

			return decodeStreamFinal(context.getContentResolver().openInputStream(uri), finalOptions, key);
		}
    }

	/**
	 * Synchronized on the cache object itself.
	 */
	Bitmap getBitmapFromMemCache(String key)
	{
		synchronized (mMemoryCache)
		{
			return mMemoryCache.get(key);
		}
	}

	/**
	 * Captures a view as a bitmap, returning null for a missing or unmeasured view. The layer type
	 * is switched to software for the draw and restored afterwards.
	 */
	@Nullable
	Bitmap getBitmapFromView(View view)
	{
		if(view == null|| view.getMeasuredWidth() == 0 || view.getMeasuredHeight() == 0)
		{
			return null;
		}

		Bitmap returnedBitmap;

		int layerType = view.getLayerType();
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		if(view instanceof MultiTouchBasicView)
		{
			// Only the rectangle returned by getMatrixRect is captured; the translate moves its
			// top-left corner to the bitmap origin.
			RectF rect = ((MultiTouchBasicView) view).getMatrixRect();

			returnedBitmap = Bitmap.createBitmap((int) rect.width(), (int) rect.height(), Bitmap.Config.ARGB_8888);

			if(returnedBitmap != null)
			{
				Canvas canvas = new Canvas(returnedBitmap);
				canvas.translate(-rect.left, -rect.top);
				view.draw(canvas);
			}
		}
		else if (view instanceof GifImageView)
		{
			// GifImageView supplies its current bitmap directly, without drawing.
			returnedBitmap = ((GifImageView)view).getBitmap();
		}
		else
		{
			returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);

			if(returnedBitmap != null)
			{
				Canvas canvas = new Canvas(returnedBitmap);
				view.draw(canvas);
			}
		}

		view.setLayerType(layerType, null);

		return returnedBitmap;
	}

	String getContactKey(Contact contact, Options options)
	{
		return String.format(CONTACT_KEY, contact.composeForSort()) + options.serialize();
	}

	/**
	 * Produces compressed bytes of an attachment for MMS, no larger than maxFileSize unless that
	 * is -1. The target is the preferred MMS size times initialScale with allowSmaller set, so
	 * small images are not enlarged. Quality is lowered step by step; when that fails, the whole
	 * process restarts at three quarters of the scale. null means no acceptable result was found.
	 */
	byte[] getMmsBytes(Context context, Attachment attachment, int maxFileSize, double initialScale, Bitmap.CompressFormat compressFormat) throws IOException
	{
		Preferences preferences = new Preferences(context);

		Options options = new Options();
		options.width = (int) (initialScale * preferences.getMmsWidth());
		options.height = (int) (initialScale * preferences.getMmsHeight());
		options.allowSmaller = true;

		options = decodeStreamInitial(AttachmentHelper.getInputStream(context, attachment), options);

		Bitmap bitmap;

		try
		{
			bitmap = decodeStreamFinal(AttachmentHelper.getInputStream(context, attachment), options, null);
		}
		catch(OutOfMemoryError e)
		{
			// Running out of memory during the decode restarts the process at 0.75 of the scale.
			return getMmsBytes(context, attachment, maxFileSize, initialScale * 0.75, compressFormat);
		}
		catch(IllegalArgumentException e)
		{
			options.inBitmap = null;

			bitmap = decodeStreamFinal(AttachmentHelper.getInputStream(context, attachment), options, null);
		}

		int attempts = 0;
		int quality = 100;
		int fileSize;
		ByteArrayOutputStream outputStream;
		byte[] bytes;

		while(true)
		{
			outputStream = new ByteArrayOutputStream();

			bitmap.compress(compressFormat, quality, outputStream);

			fileSize = outputStream.size();

			if(maxFileSize != -1 && fileSize > maxFileSize)
			{
				outputStream.close();

				attempts++;

				if(fileSize > 0)
				{
					// Because fileSize exceeds maxFileSize, the integer division maxFileSize /
					// fileSize is 0. The step is therefore min(5, quality), and quality drops by 5
					// per attempt: 100, 95 and so on.
					quality -= Math.min(5, quality - maxFileSize / fileSize * quality);
				}
				else
				{
					return null;
				}

				// With steps of 5, the tenth reduction brings quality to 50 just as attempts
				// reaches MAX_RESIZE_ATTEMPTS, so qualities 100 through 55 are tried before
				// rescaling. Starting from a scale of 1, scales run 1, 0.75, 0.5625, 0.4219,
				// 0.3164 and 0.2373; 0.2373 is not above 0.25, so failing at that scale returns
				// null.
				if(quality < MINIMUM_COMPRESSION_QUALITY || attempts >= MAX_RESIZE_ATTEMPTS)
				{
					if(initialScale > 0.25)
					{
						return getMmsBytes(context, attachment, maxFileSize, initialScale * 0.75, compressFormat);
					}
					else
					{
						return null;
					}
				}
			}
			else
			{
				bytes = outputStream.toByteArray();

				outputStream.close();

				break;
			}
		}

		return bytes;
	}

	/**
	 * Without options, the key is the attachment id alone, which is the key the option-less
	 * decodeThumb uses.
	 */
	String getThumbKey(Attachment attachment, Options options)
	{
		if (options == null)
		{
			return String.format(Locale.US, ATTACHMENT_THUMB_KEY, attachment.getId());
		}

		return String.format(Locale.US, ATTACHMENT_THUMB_KEY, attachment.getId()) + options.serialize();
	}

	/**
	 * Drops every cached bitmap, so the next request for any key decodes again.
	 */
	void refreshCache()
	{
		mMemoryCache.evictAll();
	}

	/**
	 * On OutOfMemoryError the sample size doubles and the transform is retried; once the sample
	 * size passes twice MAX_SAMPLE_SIZE (32), an IOException is thrown.
	 */
	Bitmap rescaleBitmap(Bitmap bitmap, Options options) throws IOException
	{
		if(bitmap == null)
		{
			return null;
		}

		try
		{
			return createBitmap(bitmap, options);
		}
		catch(OutOfMemoryError e)
		{
			options.inSampleSize *= 2;

			if(options.inSampleSize > MAX_SAMPLE_SIZE * 2)
			{
				throw new IOException();
			}

			return rescaleBitmap(bitmap, options);
		}
	}

	/**
	 * Only the file name enters the key, not its directory.
	 */
	String serializeFile(File file, Options options)
	{
		return String.format(FILE_KEY, file.getName()) + options.serialize();
	}

	/**
	 * Draws the decoded bitmap into a new canvas of the final size, applying rotation, scaling,
	 * centring, optional grayscale, mirroring, rounded corners, a circle clip with outline, and a
	 * drop shadow. A zero target dimension throws IOException.
	 */
	private Bitmap createBitmap(Bitmap bitmap, Options options) throws IOException
	{
		if(options.width == 0 || options.height == 0)
		{
			throw new IOException();
		}

		// For 90 and 270 degrees the source width and height swap, so the scales are measured
		// against the displayed orientation.
		int rotatedW = options.rotation % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
		int rotatedH = options.rotation % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();

		Paint bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(true);

		if(options.grayscale)
		{
			ColorMatrix colorMatrix = new ColorMatrix();
			colorMatrix.setSaturation(0);

			ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);

			bitmapPaint.setColorFilter(filter);
		}

		float hScale;
		float vScale;

		// stretch scales each axis to the request on its own; otherwise a single uniform scale
		// from getOptionsScale keeps the aspect ratio.
		if(options.stretch)
		{
			hScale = (float) options.width / (float) rotatedW;
			vScale = (float) options.height / (float) rotatedH;
		}
		else
		{
			hScale = getOptionsScale(rotatedW, rotatedH, options);
			vScale = hScale;
		}

		int scaledBitmapWidth = Math.round(rotatedW * hScale);
		int scaledBitmapHeight = Math.round(rotatedH * vScale);

		int newWidth = scaledBitmapWidth;
		int newHeight = scaledBitmapHeight;

		// fitExact makes the canvas exactly the request size, padded with backgroundColor; crop
		// clips the cover-scaled image to at most the request.
		if(options.fitExact)
		{
			newWidth = options.width;
			newHeight = options.height;
		}
		else if(options.crop)
		{
			newWidth = Math.min(options.width, newWidth);
			newHeight = Math.min(options.height, newHeight);
		}

		Bitmap outputBitmap;

		try
		{
			// If the output cannot be allocated, the decoded source is returned as it is, without
			// rotation or scaling.
			outputBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
		}
		catch(OutOfMemoryError | NullPointerException e)
		{
			// Catches if the decodeStreamInitial method underestimates the memory requirements.

			return bitmap;
		}
		catch(IllegalArgumentException e)
		{
			// Throw an out of memory error so that the requested image can be shrunk in size an attempted again.

			throw new OutOfMemoryError();
		}

		Canvas canvas = new Canvas(outputBitmap);

		canvas.save();

		if(options.round)
		{
			Path path = new Path();
			float radius = options.width / 2f;
			path.addCircle(radius, radius, options.shadowSize > 0 ? radius - options.shadowSize : radius, Path.Direction.CCW);
			canvas.clipPath(path);
		}

		canvas.drawColor(options.backgroundColor);

		Matrix transform = new Matrix();

		// The transform moves the source centre to the origin, rotates and scales it there, then
		// moves it to the centre of the output.
		transform.setTranslate(-((float) bitmap.getWidth() / 2), -((float) bitmap.getHeight() / 2));

		switch(options.rotation)
		{
			case 90:
			{
				transform.postRotate(90);
				transform.postScale(hScale, vScale);
				break;
			}
			case 180:
			{
				transform.postRotate(180);
				transform.postScale(hScale, vScale);
				break;
			}
			case 270:
			{
				transform.postRotate(-90);
				transform.postScale(hScale, vScale);
				break;
			}
			default:
			{
				transform.postScale(hScale, vScale);
			}
		}

		// This sum equals half of newWidth and half of newHeight, so the image is centred and any
		// overflow is cut evenly. For 400x200 cropped to 100x100 at scale 0.5, the scaled size is
		// 200x100 and the centre lands at (50, 50), trimming 50 px from each side.
		transform.postTranslate(((float) scaledBitmapWidth / 2) + ((float) (newWidth - scaledBitmapWidth) / 2), ((float) scaledBitmapHeight / 2) + ((float) (newHeight - scaledBitmapHeight) / 2));

		if(options.mirror)
		{
			// Mirrors across the vertical line at half of options.width.
			transform.postScale(-1, 1);
			transform.postTranslate(options.width, 0);
		}

		// The rounded-corner clip uses the requested size, not the output size.
		if(options.cornerRadius > 0)
		{
			Path path = new Path();
			path.addRoundRect(new RectF(0, 0, options.width, options.height), options.cornerRadius, options.cornerRadius, Path.Direction.CW);
			canvas.clipPath(path);
		}

		canvas.setMatrix(transform);

		canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);

		// Restores the canvas before the outline so the stroke is not cut by the circle clip; the
		// radius is inset by half the stroke.
		if(options.round)
		{
			canvas.restore();

			Paint mPaint = new Paint();
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(0xFFCCCCCC);
			mPaint.setAntiAlias(true);
			float outlineStroke = (float) options.width / OUTLINE_RATIO;
			mPaint.setStrokeWidth(outlineStroke);
			canvas.drawCircle(options.width / 2, options.width / 2, (int) (options.width / 2 - (outlineStroke / 2)), mPaint);
		}

		// The same shadow compositing as the generic avatar, here without an API level check; the
		// result grows by shadowSize in both width and height.
		if(options.shadowSize > 0)
		{
			Bitmap shadowBitmap = Bitmap.createBitmap(outputBitmap.getWidth() + options.shadowSize, outputBitmap.getHeight() + options.shadowSize, Bitmap.Config.ALPHA_8);
			Canvas shadowCanvas = new Canvas(shadowBitmap);

			Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG); //alpha

			shadowCanvas.drawBitmap(outputBitmap, 0, 0, mPaint);

			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

			Matrix matrix = new Matrix();

			matrix.postTranslate(options.shadowOffset, options.shadowOffset);

			shadowCanvas.drawBitmap(outputBitmap, matrix, mPaint);

			BlurMaskFilter blurFilter = new BlurMaskFilter(options.shadowSize / 2f, BlurMaskFilter.Blur.NORMAL);

			mPaint.reset();
			mPaint.setAntiAlias(true);
			mPaint.setColor(Color.BLACK);
			mPaint.setMaskFilter(blurFilter);
			mPaint.setFilterBitmap(true);

			Bitmap result = Bitmap.createBitmap(outputBitmap.getWidth() + options.shadowSize, outputBitmap.getHeight() + options.shadowSize, Bitmap.Config.ARGB_8888);
			Canvas blurCanvas = new Canvas(result);

			blurCanvas.drawBitmap(shadowBitmap, 0f, 0f, mPaint);
			blurCanvas.drawBitmap(outputBitmap, 0f, 0f, null);

			return result;
		}

		return outputBitmap;
	}

	/**
	 * Attachments with NO_ID skip the cache for both reads and writes. Unlike the other decoders,
	 * running past the largest sample size throws IOException instead of returning null.
	 */
	Bitmap decodeAttachment(Context context, Attachment attachment, Options initialOptions) throws IOException
	{
		String key = String.format(Locale.US, ATTACHMENT_KEY, attachment.getId()) + initialOptions.serialize();

		if(attachment.getId() != Attachment.NO_ID)
		{
			Bitmap cachedBitmap = getBitmapFromMemCache(key);

			if(cachedBitmap != null)
			{
				return cachedBitmap;
			}
		}
		else
		{
			key = null;
		}

		Options finalOptions = decodeStreamInitial(AttachmentHelper.getInputStream(context, attachment), initialOptions);

		try
		{
			return decodeStreamFinal(AttachmentHelper.getInputStream(context, attachment), finalOptions, key);
		}
		catch(OutOfMemoryError e)
		{
			finalOptions.inSampleSize *= 2;
			finalOptions.width /= 2;
			finalOptions.height /= 2;

			if(finalOptions.inSampleSize > MAX_SAMPLE_SIZE)
			{
				throw new IOException();
			}

			return decodeAttachment(context, attachment, finalOptions);
		}
		catch(IllegalArgumentException e)
		{
			finalOptions.inBitmap = null;

			return decodeStreamFinal(AttachmentHelper.getInputStream(context, attachment), finalOptions, key);
		}
	}

	/**
	 * A thumbnail decode with transforms and the same caching rules as decodeAttachment. A
	 * prepared target with a zero side throws IOException before the second stream is opened.
	 */
	Bitmap decodeThumb(Context context, Attachment attachment, Options initialOptions) throws IOException
	{
		String key = getThumbKey(attachment, initialOptions);

		if(attachment.getId() != Attachment.NO_ID)
		{
			Bitmap bitmap = getBitmapFromMemCache(key);

			if(bitmap != null)
			{
				return bitmap;
			}
		}
		else
		{
			key = null;
		}

		Options finalOptions = decodeStreamInitial(AttachmentHelper.getThumbInputStream(context, attachment), initialOptions);

		if(finalOptions.width == 0 || finalOptions.height == 0)
		{
			throw new IOException();
		}

		try
		{
			return decodeStreamFinal(AttachmentHelper.getThumbInputStream(context, attachment), finalOptions, key);
		}
		catch(OutOfMemoryError e)
		{
			finalOptions.inSampleSize *= 2;
			finalOptions.width /= 2;
			finalOptions.height /= 2;

			if(finalOptions.inSampleSize > MAX_SAMPLE_SIZE)
			{
				return null;
			}

			return decodeThumb(context, attachment, finalOptions);
		}
		catch(IllegalArgumentException e)
		{
			finalOptions.inBitmap = null;

			return decodeStreamFinal(AttachmentHelper.getThumbInputStream(context, attachment), finalOptions, key);
		}
	}
}
