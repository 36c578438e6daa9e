/*
 * Blocks the app until it is the default SMS app and holds every permission in a fixed list of
 * SMS, phone-state and contacts runtime permissions. On each resume, checkPermissions() works out
 * which permissions are missing and rewires the grant button: it first asks for the default SMS
 * role, then requests the missing permissions, and once both are in place it finishes the host
 * activity and opens MainActivity. The static checkPermissions(Context) is an all-or-nothing test,
 * and it decides whether Contacts is set up after a permission result.
 */
package com.evmelia.ironicons;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class FragmentPermissions extends AnimatedFragment {

    /**
     * The static check passes only when every entry here is granted; the instance check requests
     * only the entries that are still missing.
     */
    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.RECEIVE_WAP_PUSH,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS
    };

    private static final int PERMISSION_REQUEST = 1;

    /**
     * Called from onResume, so the button's action is worked out again each time the fragment
     * comes back into view.
     */
    @TargetApi(23)
    private void checkPermissions() {
        RippleButton button = mRootView.findViewById(R.id.grant_permissions);
        // Declared final because the click lambda below captures it; the list reflects what was
        // missing when this check ran.
        final ArrayList<String> permissionsNotGranted = new ArrayList<>();
        for (String s : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(mActivity, s) != PackageManager.PERMISSION_GRANTED) {
                permissionsNotGranted.add(s);
            }
        }

        // The default SMS role is checked before the permissions, so a user who lacks both is
        // first sent to the role prompt.
        if (!CommonUtilities.isDefaultSmsApp(mActivity)) {
            button.setOnClickListener(view -> CommonUtilities.requestDefaultSms(mActivity));
        } else if (permissionsNotGranted.size() > 0) {
            button.setOnClickListener(view -> {
                // requestPermissions takes a String[], so the list is copied into an array of
                // exactly its size.
                String[] permissions = new String[permissionsNotGranted.size()];
                permissionsNotGranted.toArray(permissions);
                requestPermissions(permissions, PERMISSION_REQUEST);
            });
        } else {
            // With nothing left to grant, the host activity is finished and MainActivity is
            // started with these flags.
            Intent intent = new Intent(mActivity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            mActivity.finish();
            startActivity(intent);
            // The legacy import service is started only while the preferences flag reports that
            // the import has not been done.
            if (!new Preferences(mActivity).getLegacyImported()) {
                LegacyImportService.startService(mActivity);
            }
        }
    }

    public static FragmentPermissions newInstance() {
        return new FragmentPermissions();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_permissions, container, false);
        ImageView android = mRootView.findViewById(R.id.android_icon);
        // The icon is chosen by API level: 29 and up, then 28, then 26 to 27, and the fallback
        // covers everything below 26.
        if (Build.VERSION.SDK_INT >= 29) {
            android.setImageResource(R.drawable.ic_android_10);
        } else if (Build.VERSION.SDK_INT >= 28) {
            android.setImageResource(R.drawable.ic_pie);
        } else if (Build.VERSION.SDK_INT >= 26) {
            android.setImageResource(R.drawable.ic_oreo);
        } else {
            android.setImageResource(R.drawable.ic_marshmallow);
        }
        return mRootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            // grantResults is ignored. Contacts is set up only when every permission in
            // PERMISSIONS is granted, including ones that were not part of this request.
            if (checkPermissions(mActivity)) {
                Contacts.getInstance(mActivity);
                Contacts.invalidate(mActivity);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkPermissions();
    }

    /**
     * Returns false at the first permission that is not granted; returns true when all are
     * granted.
     */
    static boolean checkPermissions(Context context) {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
