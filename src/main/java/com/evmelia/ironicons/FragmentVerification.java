/*
 * Collects a phone number and a country, then asks a remote service to text a verification code to
 * it. onCreate builds the country list from the available locales, keeping only countries with a
 * known dial code. onCreateView wires the spinner, paste handling and the phone-number hint picker
 * so that mCountryCode and the shown "+code" stay in step. Submitting disables the button, makes
 * sure a Firebase installation token is stored (registerGcm) and then calls requestSms. requestSms
 * validates and saves the number, starts the SMS Retriever and posts the number on a background
 * thread. Failures re-enable submit with a toast or a no-internet dialog; success finishes the
 * activity and starts MainActivity again.
 */
package com.evmelia.ironicons;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentVerification extends AnimatedFragment
{
	private static final String SEND_TEXT_URL = "https://api.verification-service.example/requestText2.php";
	private static final String PHONE_CODE_FORMAT = "+%d";
	/**
	 * Request code that lets onActivityResult pick out the hint-picker result.
	 */
	private static final int CREDENTIAL_PICKER_REQUEST = 1001;

	private ProgressDialog mDialog;

	private VerificationEditText mPhoneNumberView;
	private TextView mPhoneCodeView;
	private Spinner mSpinner;
	private View mSubmitButton;
	private Handler mHandler;

	/**
	 * True once a non-empty token has been stored; it decides whether submit must fetch a token
	 * before requestSms.
	 */
	private boolean mGcmRegistered;
	private Preferences mPreferences;
	private ArrayAdapter<Country> mAdapter;
	/**
	 * Region used to parse the typed number. It comes from the device locale at first, then from
	 * the spinner or a paste.
	 */
	private String mCountryCode;
	/**
	 * Dial codes by country code, from ContactHelper; a country enters the list only if it has an
	 * entry here.
	 */
	private HashMap<String, Integer> mPhoneCodes;
	private ArrayList<Country> mCountries;

	/**
	 * Opens the Play services phone-number hint picker, whose choice comes back through
	 * onActivityResult. If the intent can't be started, the exception is swallowed and the user
	 * types the number instead.
	 */
	private void getNumber()
	{
		HintRequest hintRequest = new HintRequest.Builder()
				.setPhoneNumberIdentifierSupported(true)
				.build();
		PendingIntent intent = Credentials.getClient(mActivity).getHintPickerIntent(hintRequest);
		try
		{
			startIntentSenderForResult(intent.getIntentSender(), CREDENTIAL_PICKER_REQUEST, null, 0, 0, 0, new Bundle());
		} catch (Exception e)
		{
			// do nothing
		}
	}

	public static FragmentVerification newInstance()
	{
		return new FragmentVerification();
	}

	/**
	 * Several locales can share one country, so the contains() check skips any entry equal to one
	 * already added. Locales with an empty display country or no dial code are dropped, and the
	 * rest are sorted. mPhoneCodes must already be loaded.
	 */
	private void loadCountriesMap()
	{
		mCountries = new ArrayList<>();
		for (Locale locale : Locale.getAvailableLocales())
		{
			final String country = locale.getDisplayCountry();
			final Country entry = new Country(locale.getCountry(), country);
			if (!TextUtils.isEmpty(country) && !mCountries.contains(entry) && mPhoneCodes.get(entry.code) != null)
			{
				mCountries.add(entry);
			}
		}

		Collections.sort(mCountries);
		// The starting region comes from the device locale, whether or not that country made it
		// into the list.
		mCountryCode = Locale.getDefault().getCountry();
	}

	/**
	 * Requests a Firebase installation auth token with a forced refresh. A non-empty token is
	 * saved as the registration id and requestSms follows. An empty token or a failure closes the
	 * dialog, re-enables submit and shows the GCM error toast.
	 */
	private void registerGcm()
	{
		if (mActivity == null)
		{
			return;
		}

		FirebaseInstallations.getInstance().getToken(true)
				.addOnSuccessListener(fcmToken -> {
					String token = fcmToken.getToken();

					if (!TextUtils.isEmpty(token))
					{
						mPreferences.setGcmId(token);
						mGcmRegistered = true;
						requestSms();
					} else if (mActivity != null)
					{
						if (mDialog != null)
						{
							mDialog.dismiss();
							mDialog = null;
						}
						mSubmitButton.setEnabled(true);
						Toast.makeText(mActivity, R.string.gcm_error, Toast.LENGTH_SHORT).show();
					}
				}).addOnFailureListener(e -> {
					if (mActivity != null)
					{
						if (mDialog != null)
						{
							mDialog.dismiss();
							mDialog = null;
						}
						mSubmitButton.setEnabled(true);
						MainActivity mainActivity = mActivity;
						if (mainActivity != null)
						{
							Toast.makeText(mActivity, R.string.gcm_error, Toast.LENGTH_SHORT).show();
						}
					}
				});
	}

	/**
	 * Validates the number, saves its parts to Preferences, then starts the SMS Retriever; the
	 * HTTP request to send the text is made only after the retriever has started successfully.
	 */
	private void requestSms()
	{
		// A null result means validation already showed a toast; the user can then correct the
		// number and submit again.
		final Phonenumber.PhoneNumber number = validateInformation();

		if (number == null)
		{
			if (mDialog != null)
			{
				mDialog.dismiss();
				mDialog = null;
			}
			mSubmitButton.setEnabled(true);
			return;
		}

		// The parts are stored separately: for example, "020 7946 0000" parsed with region GB
		// gives country code 44 and national number 2079460000.
		mPreferences.setPhoneCode(number.getCountryCode());
		mPreferences.setNumber(number.getNationalNumber());
		mPreferences.setCountryCode(mCountryCode);

		final SmsRetrieverClient client = SmsRetriever.getClient(mActivity);
		final Task<Void> task = client.startSmsRetriever();
		task.addOnSuccessListener(aVoid -> {
			// Captured on the main thread before the worker starts and used as the context of the
			// restart Intent.
			final MainActivity mainActivity = mActivity;
			// Network I/O runs off the main thread, and UI changes are posted back through
			// mHandler or a main-looper Handler.
			new Thread(() -> {
				ContentValues values = new ContentValues();
				values.put("reg_id", mPreferences.getGcmId());
				values.put("number", String.valueOf(number.getNationalNumber()));
				values.put("country_code", String.valueOf(number.getCountryCode()));

				HttpConnectionManager httpConnectionManager = HttpConnectionManager.getInstance();
				try
				{
					// The response must be a JSON object holding a boolean "success". A body that
					// isn't JSON, or lacks that key, throws JSONException and is treated as a
					// server error below.
					String jsonString = httpConnectionManager.post(mActivity, SEND_TEXT_URL, values);
					JSONObject json = new JSONObject(jsonString);

					if (json.getBoolean("success"))
					{
						new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(mActivity, R.string.text_requested, Toast.LENGTH_SHORT).show());
						// Marks registration as started by text rather than by email before the
						// activity finishes and MainActivity is started again.
						mPreferences.setRegistrationStarted(true);
						mPreferences.setEmailRegistrationStarted(false);
						Activity activity = mActivity;
						if (activity != null)
						{
							activity.finish();
							startActivity(new Intent(mainActivity, MainActivity.class));
						}
					} else
					{
						mHandler.post(() -> {
							mSubmitButton.setEnabled(true);
							MainActivity currentActivity = mActivity;
							if (currentActivity != null)
							{
								Toast.makeText(mActivity, R.string.server_error, Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
				catch (NoNetworkException e)
				{
					mHandler.post(() -> {
						MainActivity currentActivity = mActivity;
						if (currentActivity != null)
						{
							DialogHelper.noInternet(mActivity);
							mSubmitButton.setEnabled(true);
						}
					});
				} catch (IOException | JSONException e)
				{
					e.printStackTrace();

					mHandler.post(() -> {
						mSubmitButton.setEnabled(true);
						MainActivity currentActivity = mActivity;
						if (currentActivity != null)
						{
							Toast.makeText(mActivity, R.string.server_error, Toast.LENGTH_SHORT).show();
						}
					});
				}
				finally {
					if (mDialog != null)
					{
						mDialog.dismiss();
						mDialog = null;
					}
				}
			}).start();
		});
		task.addOnFailureListener(e -> mHandler.post(() -> {
			mSubmitButton.setEnabled(true);
			MainActivity mainActivity = mActivity;
			if (mainActivity != null)
			{
				Toast.makeText(mActivity, R.string.cant_start_sms, Toast.LENGTH_SHORT).show();
			}
		}));
	}

	/**
	 * Returns the parsed number, or null after a long toast; empty text and a NumberParseException
	 * both count as invalid. mCountryCode, uppercased, is the region hint, so a number without a
	 * leading "+" is read as belonging to the selected country.
	 */
	private Phonenumber.PhoneNumber validateInformation()
	{
		final String phoneText = ((EditText) mRootView.findViewById(R.id.verification_phonenumber)).getText().toString();

		if (TextUtils.isEmpty(phoneText))
		{
			Toast.makeText(mActivity, R.string.verification_not_valid, Toast.LENGTH_LONG).show();
			return null;
		}

		try
		{
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			return phoneUtil.parse(phoneText, mCountryCode.toUpperCase());
		} catch (NumberParseException e)
		{
			Toast.makeText(mActivity, R.string.verification_not_valid, Toast.LENGTH_LONG).show();
			return null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful hint-picker result is handled; cancelling leaves the fields as they
		// were.
		if (requestCode == CREDENTIAL_PICKER_REQUEST && resultCode == Activity.RESULT_OK)
		{
			Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
			if (credential == null)
			{
				return;
			}
			String number = credential.getId();
			PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
			try
			{
				// The region hint comes from the resource configuration's locale; a number that
				// carries its own "+" prefix keeps that country code either way.
				Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(number, getResources().getConfiguration().locale.getCountry().toUpperCase());
				// The label is cleared and then filled from PHONE_CODE_FORMAT with Locale.US, so a
				// code of 44 reads "+44" in ASCII digits.
				mPhoneCodeView.setText("");
				mPhoneCodeView.append(String.format(Locale.US, PHONE_CODE_FORMAT, phoneNumber.getCountryCode()));
				mPhoneNumberView.setText(phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
			} catch (final NumberParseException e)
			{
				// let the user enter it instead.
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Dial codes must be loaded before loadCountriesMap filters the countries on them.
		mPhoneCodes = ContactHelper.parsePhoneCodeArray(mActivity);
		loadCountriesMap();
		mHandler = new Handler();

		mPreferences = new Preferences(mActivity);
		// A stored token lets submit go straight to requestSms.
		mGcmRegistered = !TextUtils.isEmpty(mPreferences.getGcmId());
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRootView = inflater.inflate(R.layout.fragment_verification, container, false);
		mPhoneCodeView = mRootView.findViewById(R.id.verification_country_code);
		mPhoneNumberView = mRootView.findViewById(R.id.verification_phonenumber);
		mSpinner = mRootView.findViewById(R.id.verification_spinner);
		// The paste listener receives the detected country and its dial code. It updates the
		// "+code" label and mCountryCode, and moves the spinner to the list entry equal to that
		// country.
		mPhoneNumberView.setOnPasteListener((countryCode, phoneCode) -> {
			mPhoneCodeView.setText("");
			mPhoneCodeView.append(String.format(Locale.US, PHONE_CODE_FORMAT, phoneCode));
			mCountryCode = countryCode.toLowerCase();
			Country country = new Country(mCountryCode, countryCode);
			mSpinner.setSelection(mAdapter.getPosition(country));
		});
		// Tapping the "+code" label opens the country spinner.
		mPhoneCodeView.setOnClickListener(view -> mSpinner.performClick());

		mAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_spinner_dropdown_item, mCountries);
		mSpinner.setAdapter(mAdapter);

		// The spinner starts on the device locale's country.
		Country country = new Country(Locale.getDefault().getCountry(), Locale.getDefault().getDisplayCountry());
		mSpinner.setSelection(mAdapter.getPosition(country));
		mSubmitButton = mRootView.findViewById(R.id.verification_submit);
		// The button stays disabled until a failure path re-enables it or the activity finishes,
		// so a second tap can't start another request while one is running.
		mSubmitButton.setOnClickListener(view -> {
			mSubmitButton.setEnabled(false);
			// Submitting the number accepts the terms.
			mPreferences.setTermsAccepted();
			// A new dialog is created on each submit; the failure paths dismiss it and set the
			// field back to null.
			mDialog = new ProgressDialog(mActivity);
			if (!mGcmRegistered)
			{
				registerGcm();
			} else
			{
				requestSms();
			}
		});

		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// The position indexes mCountries directly because the adapter is backed by that
				// list. The dial code is looked up by the lowercased country code, so a code of 1
				// shows "+1".
				Country country = mCountries.get(position);
				Integer phoneCode = mPhoneCodes.get(country.code.toLowerCase());
				mCountryCode = country.code;
				mPhoneNumberView.setCountryCode(mCountryCode);
				mPhoneCodeView.setText("");
				mPhoneCodeView.append(String.format(Locale.US, PHONE_CODE_FORMAT, phoneCode));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				// When the selection is cleared, the device locale's country is selected again.
				Country country = new Country(Locale.getDefault().getCountry(), Locale.getDefault().getDisplayCountry());
				parent.setSelection(mAdapter.getPosition(country));
			}
		});

		// Warns up front when offline, but the form stays usable.
		if (!ConnectivityHandler.isNetworkReady(mActivity))
		{
			DialogHelper.noInternet(mActivity);
		}

		mRootView.findViewById(R.id.verification_register_email).setOnClickListener(view -> mActivity.showEmailVerification());

		// The hint picker opens as soon as the view has been built.
		getNumber();

		return mRootView;
	}

	@Override
	void updateVisibleMessages()
	{
	}
}
