/*
 * Lets the user edit their display name, prefilled with the current one, and sends a non-empty
 * value to the profile server on a background thread. On a JSON reply whose success flag is true,
 * it stores the name locally, then on the main thread refreshes the user's own contact, the drawer
 * and the caller through NameCallback. No network, a failure reply, and I/O or parse errors each
 * end in a message posted back through the Handler.
 */
package com.evmelia.ironicons;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class NameDialog extends IroniconsDialog {

	interface NameCallback {
		void updateName(String name);
    }

	private static final String PROFILE_NAME = "name";
	private static final String PROFILE_VALUE = "value";
	private static final String PROFILE_UPDATE_URL = "https://www.app-server.example/updateProfile.php";
	private static final String SUCCESS = "success";

	private final MainActivity mActivity;
	private final NameCallback mCallback;

	NameDialog(Context context, NameCallback callback) {
		super(context, R.string.profile_name_change_title, R.layout.dialog_change_name);
		// The context must be a MainActivity, or this cast throws.
		mActivity = (MainActivity)context;
		mCallback = callback;
		init();
	}

	private void init() {
		EditText editText = findViewById(R.id.profile_change_edittext);
		String name = ContactHelper.getUserName(mActivity);
		if (!TextUtils.isEmpty(name)) {
			editText.append(name);
			// Places the cursor after the prefilled name.
			editText.setSelection(name.length());
		}
		setOnConfirmListener((v) -> {
			EditText editText1 = findViewById(R.id.profile_change_edittext);
			String name1 = editText1.getText().toString();
			// An empty entry keeps the dialog open and sends nothing.
			if (!TextUtils.isEmpty(name1)) {
				updateName(name1);
				dismiss();
			}
		});
		setOnCancelListener((View.OnClickListener) (v) -> dismiss());
	}

	private void updateName(final String name) {
		// Bound to the calling thread's Looper, which must exist; all UI results are posted back
		// to that thread.
		final Handler handler = new Handler();
		new Thread(() -> {
		    ContentValues values = new ContentValues();
			// The field key and the field name share one constant, so the request carries
			// name=name along with value set to the new name.
			values.put(PROFILE_NAME, PROFILE_NAME);
			values.put(PROFILE_VALUE, name);
			HttpConnectionManager httpConnectionManager = HttpConnectionManager.getInstance();
			try {
				String response = httpConnectionManager.post(mActivity, PROFILE_UPDATE_URL, values);
				JSONObject object = new JSONObject(response);
                // A missing success key throws JSONException and is reported as a failure below.
                boolean success = object.getBoolean(SUCCESS);
                if (success) {
					// The name is stored locally only after the server confirms it.
					new Preferences(mActivity).setName(name);
					handler.post(() -> {
                        if (mActivity != null) {
							Contacts.getInstance(mActivity).updateSelf(mActivity);
							mActivity.addDataToDrawer();
							mCallback.updateName(name);
							Toast.makeText(mActivity, R.string.profile_update_success, Toast.LENGTH_LONG).show();
						}
					});
				} else {
					handler.post(() -> Toast.makeText(mActivity, R.string.profile_update_fail, Toast.LENGTH_LONG).show());
				}
			} catch (NoNetworkException e) {
				handler.post(() -> DialogHelper.noInternet(mActivity));
			} catch (IOException | JSONException e) {
                e.printStackTrace();
                handler.post(() -> Toast.makeText(mActivity, R.string.profile_update_fail, Toast.LENGTH_LONG).show());
			}
        }).start();
	}

}
