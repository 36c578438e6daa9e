/*
 * Supplies grid cells for an array of custom ironicons, each an ImageView sized to the grid item
 * dimensions. getView decodes each entry's location according to its type through
 * BitmapRepository, synchronously on the calling thread. Missing files leave the cell blank, and
 * decode errors show a short toast and also leave it blank. setList swaps the array and triggers a
 * redraw.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

class CustomIroniconAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Shared decode options: grid cell width and height with a transparent background, used for
     * every entry.
     */
    private final Options mOptions;
    private IroniconsHelper.CustomIronicon[] mIronicons;

    CustomIroniconAdapter(Context context, IroniconsHelper.CustomIronicon[] ironicons) {
        mContext = context;
        mIronicons = ironicons;
        mOptions = new Options();
        mOptions.width = context.getResources().getDimensionPixelSize(R.dimen.ironicon_griditem_width);
        mOptions.height = context.getResources().getDimensionPixelSize(R.dimen.ironicon_griditem_height);
        mOptions.backgroundColor = Color.TRANSPARENT;
    }

    public int getCount() {
        // The array must be non-null; null elements still count as cells and render blank.
        return mIronicons.length;
    }

    public Object getItem(int position) {
        return mIronicons[position];
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids follow array order and change when setList
        // supplies a different array.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // New views get grid-sized AbsListView params and a generated id; recycled views keep
        // theirs.
        if (convertView == null) {
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(new AbsListView.LayoutParams(
                    mOptions.width, mOptions.height));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setId(View.generateViewId());
        } else {
            imageView = (ImageView) convertView;
        }
        // Clear any image from a previous binding; null entries and unknown types stay blank.
        imageView.setImageDrawable(null);
        if (mIronicons[position] != null) {
            switch (mIronicons[position].type) {
                case 1: {
                    // Absolute file path
                    File file = new File(mIronicons[position].location);
                    // A missing file is skipped without a toast, leaving the cell blank.
                    if (file.exists()) {
                        try {
                            imageView.setImageBitmap(BitmapRepository.get().
                                    decodeFile(file, mOptions));
                        } catch (IOException e) {
                            Toast.makeText(mContext, R.string.cant_add_attachment, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                case 7: {
                    // Path relative to the cache directory
                    File file = new File(mContext.getCacheDir(), mIronicons[position].location);
                    if (file.exists()) {
                        try {
                            imageView.setImageBitmap(BitmapRepository.get().
                                    decodeFile(file, mOptions));
                        } catch (IOException | SecurityException e) {
                            Toast.makeText(mContext, R.string.cant_add_attachment, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                case 4: {
                    // Path relative to the files directory
                    File file = new File(mContext.getFilesDir(), mIronicons[position].location);
                    if (file.exists()) {
                        try {
                            imageView.setImageBitmap(BitmapRepository.get().
                                    decodeFile(file, mOptions));
                        } catch (IOException e) {
                            Toast.makeText(mContext, R.string.cant_add_attachment, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                // Unlike the file cases there is no existence check; an IOException or
                // SecurityException from decoding shows the toast.
                case 2: {
                    // Content uri
                    try {
                        imageView.setImageBitmap(BitmapRepository.get().
                                decodeUri(mContext, Uri.parse(mIronicons[position].location), mOptions));
                    } catch (IOException | SecurityException e) {
                        Toast.makeText(mContext, R.string.cant_add_attachment, Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            }
        }
        return imageView;
    }

    /**
     * Keeps the given array reference without copying it; getCount reads its length, so it must
     * not be null.
     */
    public void setList(IroniconsHelper.CustomIronicon[] list) {
        mIronicons = list;
        notifyDataSetChanged();
    }
}
