/*
 * Hosts wallpaper selection, either for the app background or for the contacts passed in. After
 * the first layout it loads a picture selector into a child container. Picking an attachment swaps
 * in FragmentWallpaperAdjuster with the same contacts and hides the button holder. Cancel pops the
 * back stack. Default passes an empty location, to preferences when there are no contacts or per
 * contact with a success or failure toast, and then pops.
 */
package com.evmelia.ironicons;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

public class FragmentWallpaper extends AnimatedFragment implements OnAttachmentSelectedListener
{
	private ViewGroup rootView;
	private ContactList mContacts;

	/**
	 * Contacts travel in the arguments Bundle so they survive recreation of the fragment; null
	 * selects the app-background path.
	 */
	public static FragmentWallpaper newInstance(ContactList contacts)
	{
		Bundle args = new Bundle();
		args.putParcelable("com.evmelia.ironicons.contact_list", contacts);
		FragmentWallpaper fragment = new FragmentWallpaper();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Replaces whatever the child container holds, and does nothing when the activity is gone or
	 * the fragment is null. Custom animations are added only when transitions are enabled in
	 * preferences.
	 */
	private void setContentFragment(Fragment fragment)
	{
		if (mActivity == null || fragment == null)
		{
			return;
		}

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.wallpaper_content_holder, fragment);
		Preferences prefs = new Preferences(mActivity);
		if (prefs.getShowTransitions())
		{
			transaction.setCustomAnimations(R.anim.transition_enter, R.anim.transition_exit, R.anim.transition_pop_enter, R.anim.transition_pop_exit);
		}

		transaction.commit();
	}

	@Override
	public void onAttachmentSelected(Attachment attachment, View view)
	{
		setContentFragment(FragmentWallpaperAdjuster.newInstance(attachment, mContacts));
		// The button holder stays hidden while the adjuster is showing.
		rootView.findViewById(R.id.wallpaper_button_holder).setVisibility(View.GONE);
	}

	@Override
	public void onAttachmentsSelected(AttachmentList list, ArrayList<View> views)
	{

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Missing arguments leave mContacts null, so "default" writes to preferences instead of
		// contacts.
		mContacts = (getArguments() == null) ? null : (ContactList) getArguments().getParcelable("com.evmelia.ironicons.contact_list");
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_wallpaper, container, false);
		// The selector is added after the first layout, when the content holder is in the
		// hierarchy; the listener removes itself, so this happens once per view.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				setContentFragment(FragmentPictureSelector.newInstance(false));
			}
		});

		rootView.findViewById(R.id.wallpaper_cancel).setOnClickListener(view -> mActivity.getSupportFragmentManager().popBackStack());

		rootView.findViewById(R.id.wallpaper_default).setOnClickListener(view -> {
					if (mContacts == null)
					{
						Preferences prefs = new Preferences(mActivity);
						// App-background path: an empty location goes to preferences with no
						// toast, then the back stack is popped below.
						prefs.setBackgroundLocation(mActivity, "");
					} else if (ContactHelper.setWallpaper(mActivity, mContacts, ""))
					{
						Toast.makeText(mActivity, R.string.update_success, Toast.LENGTH_SHORT).show();
					} else
					{
						Toast.makeText(mActivity, R.string.update_fail, Toast.LENGTH_SHORT).show();
					}
					mActivity.getSupportFragmentManager().popBackStack();
				});
		return rootView;
	}

	@Override
	public void onSendAttachment(Attachment attachment)
	{

	}

	@Override
	public void onMapSelected(String mapUri)
	{

	}
}
