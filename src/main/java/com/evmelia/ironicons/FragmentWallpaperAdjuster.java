/*
 * Wraps one picture-adjusting page in fragment arguments and turns the frame's content into a
 * stored wallpaper. newInstance packs the attachment and contact list into arguments, and onCreate
 * unpacks them. onCreateView decodes the attachment into MultiTouchBasicView, or closes the page
 * with an error toast when no bitmap comes back. The set button runs setWallpaper, which saves the
 * view's current bitmap through AttachmentHelper and hands the returned location to Preferences or
 * ContactHelper. It then pops the page off the back stack.
 */
package com.evmelia.ironicons;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.IOException;

/**
 * Lets the user move and zoom the chosen picture in a screen-sized frame, then saves what the
 * frame shows as the wallpaper: the app's default when there is no contact list, otherwise the
 * conversation's.
 */
public class FragmentWallpaperAdjuster extends AnimatedFragment
{
	private Attachment mAttachment;
	private ContactList mContacts;
	private MultiTouchBasicView mAdjusterView;

	/**
	 * Either argument may be null: a null contact list makes setWallpaper store the app-wide
	 * background. The keys must match the ones onCreate reads.
	 */
	public static FragmentWallpaperAdjuster newInstance(Attachment attachment, ContactList contacts)
	{
		Bundle args = new Bundle();
		args.putParcelable("com.evmelia.ironicons.mAttachment", attachment);
		args.putParcelable("com.evmelia.ironicons.contact_list", contacts);
		FragmentWallpaperAdjuster fragment = new FragmentWallpaperAdjuster();
		fragment.setArguments(args);
		return fragment;
	}

	private void setWallpaper()
	{
		// A null bitmap leaves the page open with nothing saved, so the user can press set again.
		Bitmap bitmap = mAdjusterView.getBitmap();
		if (bitmap == null)
		{
			return;
		}

		String location;
		try
		{
			// The location returned here is what gets stored. On an IOException the failure toast
			// shows and the page stays open, so nothing is popped.
			location = AttachmentHelper.saveWallpaper(mActivity, bitmap);
		} catch (IOException ex)
		{
			Toast.makeText(mActivity, R.string.update_fail, Toast.LENGTH_SHORT).show();
			return;
		}

		// As FragmentWallpaper's default button: the app-wide background without a contact list,
		// the contacts' wallpaper with one.
		if (mContacts == null)
		{
			new Preferences(mActivity).setBackgroundLocation(mActivity, location);
		} else if (ContactHelper.setWallpaper(mActivity, mContacts, location))
		{
			Toast.makeText(mActivity, R.string.update_success, Toast.LENGTH_SHORT).show();
		} else
		{
			Toast.makeText(mActivity, R.string.update_fail, Toast.LENGTH_SHORT).show();
		}
		// Reached after any stored location, including a failed contact update, so the page closes
		// once the save itself has succeeded.
		mActivity.getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null)
		{
			// Same keys as newInstance; with no arguments both fields stay null and onCreateView
			// reports the missing bitmap.
			mAttachment = args.getParcelable("com.evmelia.ironicons.mAttachment");
			mContacts = args.getParcelable("com.evmelia.ironicons.contact_list");
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_wallpaper_adjuster, container, false);
		mAdjusterView = rootView.findViewById(R.id.wallpaper_adjuster_view);

		Bitmap bitmap = null;
		if (mAttachment != null)
		{
			try
			{
				bitmap = BitmapRepository.get().decodeAttachment(mActivity, mAttachment);
			} catch (IOException ex)
			{
				// Reported below, as for a missing attachment.
			}
		}
		// A null here covers a missing attachment, a failed decode and a decoder that returned
		// null. The view is still returned because onCreateView must return one, but neither
		// button gets a listener.
		if (bitmap == null)
		{
			Toast.makeText(mActivity, R.string.error_loading_bitmap, Toast.LENGTH_SHORT).show();
			mActivity.getSupportFragmentManager().popBackStack();
			return rootView;
		}
		mAdjusterView.setBitmap(bitmap);

		// Cancel pops the page without saving anything.
		rootView.findViewById(R.id.wallpaper_adjuster_cancel).setOnClickListener(view -> mActivity.getSupportFragmentManager().popBackStack());
		rootView.findViewById(R.id.wallpaper_adjuster_set).setOnClickListener(view -> setWallpaper());
		return rootView;
	}
}
