/*
 * Shows the chosen attachments as a grid of custom icons and lets the user pick a category from a
 * spinner filled from the category content provider. On confirm, a worker thread turns each
 * attachment into a 100x100 PNG, zips the PNGs, uploads the zip and records each returned
 * codepoint under the chosen category. The worker returns its UI work (toasts, dismissing, showing
 * the category) to the main thread through a Handler. Spinner position 0 is a made-up "new
 * category" entry; picking it hands off to the compose fragment's category dialog and closes this
 * one.
 */
package com.evmelia.ironicons;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class IroniconsVerifyDialog extends IroniconsDialog {

    /**
     * Keys read from the upload response JSON: a success flag and an array of filename/codepoint
     * pairs.
     */
    private static final String FILENAME = "filename", CODEPOINT = "codepoint", SUCCESS = "success",
            CODEPOINTS = "codepoints";

    IroniconsVerifyDialog(final MainActivity mActivity, @NonNull final AttachmentList attachments) {
        super(mActivity, R.string.confirm_custom_ironicons, R.layout.dialog_confirm_ironicon);
        setAdapter(attachments);
        final Spinner spinner = findViewById(R.id.ironicon_category_spinner);
        // Sorted by _id descending, so the newest category lands at index 1, right after the
        // placeholder added below.
        Cursor cursor = mActivity.getContentResolver().query(IroniconContract.Category.CONTENT_URI, null, null,
                null, "_id DESC");
        ArrayList<IroniconCategory> categories = new ArrayList<>();
        // Placeholder at index 0 with id -1; it is never used as a real category because selecting
        // it closes the dialog.
        IroniconCategory category = new IroniconCategory();
        category.name = mActivity.getResources().getString(R.string.new_category);
        category.location = "new_location";
        category.id = -1;
        categories.add(category);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                IroniconCategory ironiconCategory = new IroniconCategory();
                ironiconCategory.name = cursor.getString(cursor.getColumnIndex("category"));
                ironiconCategory.location = cursor.getString(cursor.getColumnIndex("location"));
                ironiconCategory.id = cursor.getInt(cursor.getColumnIndex("_id"));
                categories.add(ironiconCategory);
            }
            cursor.close();
        }
        spinner.setAdapter(new IroniconCategoryAdapter(getContext(), categories));
        // Starting on index 1 keeps the spinner's first selection callback from landing on the
        // placeholder and closing the dialog straight away.
        spinner.setSelection(1);//first is new category
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    AnimatedFragment mainFragment = mActivity.getVisibleFragment();
                    if (mainFragment instanceof FragmentComposeMessage)
                        ((FragmentComposeMessage) mainFragment).showIroniconCategoryDialog(getContext(), attachments);
                    dismiss();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        setOnConfirmListener(v -> {
            // A no-argument Handler binds to the current thread's Looper, which is the main thread
            // inside this click callback, so the worker's posts run on the UI thread.
            final Handler handler = new Handler();
            findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
            final ProgressBar progressBar = findViewById(R.id.progressbar);
            ((TextView) findViewById(R.id.status)).setText(R.string.ironicon_uploading);
            progressBar.setVisibility(View.VISIBLE);
            // The category is read on the main thread before the worker starts, so the worker
            // never touches the spinner.
            final int categoryID = ((IroniconCategory) spinner.getSelectedItem()).id;
            new Thread(() -> {
                // files shares its indexes with the attachment list; if any conversion fails, the
                // whole batch stops with a toast before any zip is made.
                File[] files = new File[attachments.size()];
                ArrayList<File> createdFiles = new ArrayList<>();
                for (int i = 0; i < attachments.size(); i++) {
                    try {
                        files[i] = convert(attachments.getAttachment(i));
                        createdFiles.add(files[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                        handler.post(() -> {
                            Toast.makeText(getContext(), R.string.ironicon_fail, Toast.LENGTH_SHORT).show();
                            dismiss();
                        });
                        return;
                    }
                }
                // The zip is written to the app's files directory, and the uploader receives only
                // its name.
                String filename = AttachmentHelper.generateFilename(mActivity) + ".zip";
                File zipFile = new File(mActivity.getFilesDir(), filename);
                try {
                    AttachmentHelper.zip(files, zipFile);
                    String response = AttachmentUploader.uploadIronicons(mActivity, filename, progressBar);
                    JSONObject jsonObject = new JSONObject(response);
                    // When success is false a failure message is shown and the dialog is dismissed.
                    if (jsonObject.getBoolean(SUCCESS)) {
                        // Each entry pairs a PNG filename with a server-assigned codepoint; the
                        // PNG is looked up in the files directory, where convert wrote it.
                        JSONArray successfulFiles = jsonObject.getJSONArray(CODEPOINTS);
                        for (int i = 0; i < successfulFiles.length(); i++) {
                            JSONObject json = successfulFiles.getJSONObject(i);
                            String successfulFilename = json.getString(FILENAME);
                            long codePoint = json.getLong(CODEPOINT);
                            IroniconsHelper.insertIronicon(mActivity, categoryID, codePoint,
                                    new File(mActivity.getFilesDir(), successfulFilename));
                        }
                        handler.post(() -> {
                            mActivity.showIroniconCategory(categoryID);
                            Toast.makeText(getContext(), R.string.new_ironicons_available, Toast.LENGTH_SHORT).show();
                            dismiss();
                        });
                    } else {
                        handler.post(() -> {
                            Toast.makeText(getContext(), R.string.ironicon_fail, Toast.LENGTH_SHORT).show();
                            dismiss();
                        });
                    }
                } catch (JSONException | IOException e) {
                    handler.post(() ->
                            Toast.makeText(getContext(), R.string.ironicon_fail, Toast.LENGTH_SHORT).show());
                } finally {
                    // The zip is deleted whatever the outcome, including when the upload throws.
                    zipFile.delete();
                }
            }).start();
        });
        View editView = findViewById(R.id.dialog_edit);
        // Editing is offered only for exactly one attachment; with any other count the button is
        // hidden.
        if (attachments.size() == 1) {
            editView.setOnClickListener((v) -> {
                mActivity.openEditorForIronicon(attachments.getAttachment(0));
                dismiss();
            });
        } else {
            editView.setVisibility(View.GONE);
        }
        setOnCancelListener((View.OnClickListener) (v) -> dismiss());
    }

    /**
     * Null attachments and failed decodes are raised as IOException so the caller handles every
     * failure in one catch. The PNG quality value has no effect because PNG is lossless.
     */
    private File convert(Attachment attachment) throws IOException {
        if (attachment == null)
            throw new IOException();
        Options options = new Options();
        options.width = 100;
        options.height = 100;
        options.fitExact = true;
        options.inSampleSize = 1;
        Bitmap bitmap = BitmapRepository.get().decodeAttachment(getContext(), attachment, options);
        if (bitmap == null)
            throw new IOException();

        File file = new File(getContext().getFilesDir(), AttachmentHelper.generateFilename(getContext(), attachment));
        FileOutputStream fos = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        try {
            fos.close();
        } catch (IOException ignored) {
        }
        return file;
    }

    public void setAdapter(final AttachmentList attachments) {
        // The array is sized to the list, and each icon goes in the slot given by
        // attachment.getIndex(), so indexes must fall in 0..size-1; null attachments leave null
        // slots.
        IroniconsHelper.CustomIronicon[] ironicons = new IroniconsHelper.CustomIronicon[attachments.size()];
        for (Attachment attachment : attachments) {
            if (attachment == null)
                continue;
            ironicons[attachment.getIndex()] = new IroniconsHelper.CustomIronicon();
            // The attachment id, narrowed to int, serves as the preview codepoint.
            ironicons[attachment.getIndex()].codepoint = (int) attachment.getId();
            if (attachment.getType() == Attachment.Type.URI) {
                ironicons[attachment.getIndex()].location = attachment.getUri().toString();
                ironicons[attachment.getIndex()].type = Attachment.Type.URI;
            } else {
                ironicons[attachment.getIndex()].location = attachment.getLocation();
                ironicons[attachment.getIndex()].type = attachment.getType();
            }
        }
        final GridView gridView = findViewById(R.id.confirm_ironicons_gridview);
        ViewTreeObserver vto = gridView.getViewTreeObserver();
        // A one-shot layout listener caps the grid at three rows of height. For example, 10
        // visible children in 2 columns give rows = 5; at a height of 1000 the new height is 1000
        // / 5 * 3 = 600. Grids with fewer than three rows keep their height.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener is removed first so the height change it makes does not run it
                // again.
                gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (gridView.getChildCount() == 0)
                    return;
                int rows = gridView.getChildCount() / gridView.getNumColumns();
                if (rows < 3)
                    return;
                int height = gridView.getHeight() / rows * 3;
                ViewGroup.LayoutParams params = gridView.getLayoutParams();
                params.height = height;
                gridView.setLayoutParams(params);
            }
        });
        gridView.setAdapter(new CustomIroniconAdapter(getContext(), ironicons));
    }
}
