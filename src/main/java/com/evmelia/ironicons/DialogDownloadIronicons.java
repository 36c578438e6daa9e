/*
 * Asks the user to confirm a download, optionally with a preview image, and on confirm starts
 * IroniconDownloadService with the url in the intent extras under "com.evmelia.ironicons.url".
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

class DialogDownloadIronicons extends IroniconsDialog{

    DialogDownloadIronicons(Context context, String title, final String url, Bitmap icon) {
        super(context, title, R.layout.dialog_download_ironicons);

        final ImageView imageView = findViewById(R.id.dialog_download_ironicons_image);
        // A missing image view is tolerated, and a null icon hides the view so no empty space is
        // left.
        if (imageView != null) {
            if (icon == null)
                imageView.setVisibility(View.GONE);
            else
                imageView.setImageBitmap(icon);
        }

        setOnCancelListener((View.OnClickListener) view -> dismiss());

        setOnConfirmListener(view -> {
            // The dialog only shows a toast and hands the url to the service before closing; the
            // download itself runs in the service.
            Toast.makeText(context.getApplicationContext(), R.string.ironicon_will_be_downloaded, Toast.LENGTH_SHORT).show();
            Intent downloadIntent = new Intent(context, IroniconDownloadService.class);
            Bundle bundle = new Bundle();
            bundle.putString("com.evmelia.ironicons.url", url);
            downloadIntent.putExtras(bundle);
            context.startService(downloadIntent);
            dismiss();
        });
    }
}
