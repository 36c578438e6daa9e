/*
 * Binds a list of IroniconCategory rows to list and spinner items, each showing a category
 * thumbnail and its name. A row whose location equals NEW_LOCATION shows an add icon. Every other
 * row decodes a grayscale bitmap from a file under the app's files directory through
 * BitmapRepository, and shows a fixed drawable when decoding throws IOException. The drop-down
 * view reuses the same row layout.
 */
package com.evmelia.ironicons;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class IroniconCategoryAdapter extends ArrayAdapter<IroniconCategory> {

    /**
     * Marker location value that turns a row into the add entry instead of a file-backed
     * thumbnail.
     */
    static final String NEW_LOCATION = "new_location";
    private final Options mOptions;
    private final ArrayList<IroniconCategory> mCategories;

    IroniconCategoryAdapter(Context context, ArrayList<IroniconCategory> categories) {
        super(context, R.layout.ironicon_category_entry, R.id.ironicon_category_name, categories);
        mCategories = categories;
        // Decode options shared by every row; width and height both come from the width dimension,
        // so thumbnails are square, and the int cast truncates the float pixel size (47.6 becomes
        // 47).
        mOptions = new Options();
        mOptions.width = (int) getContext().getResources().getDimension(R.dimen.ironicon_icon_width);
        mOptions.height = (int) getContext().getResources().getDimension(R.dimen.ironicon_icon_width);
        mOptions.grayscale = true;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Recycles convertView when one is given, so every branch below must overwrite the image
        // and text left from a previous row.
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)
                    getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.ironicon_category_entry, parent, false);
        }
        if (NEW_LOCATION.equals(mCategories.get(position).location)) {
            ImageView imageView = view.findViewById(R.id.ironicon_category_image);
            imageView.setImageResource(R.drawable.icon_add);
        } else {
            // The category location is resolved as a path relative to getFilesDir().
            final File file = new File(getContext().getFilesDir(), mCategories.get(position).location);
            Bitmap bmp;
            try {
                bmp = BitmapRepository.get().decodeFile(file, mOptions);
                ImageView imageView = view.findViewById(R.id.ironicon_category_image);
                imageView.setImageBitmap(bmp);
            } catch (IOException e) {
                // On a decode failure the fallback drawable replaces any image a recycled row
                // still holds.
                ImageView imageView = view.findViewById(R.id.ironicon_category_image);
                imageView.setImageResource(R.drawable.ironicon_category_selfie);
            }
        }
        TextView textView = view.findViewById(R.id.ironicon_category_name);
        textView.setText(mCategories.get(position).name);
        return view;
    }

    @Override
    public IroniconCategory getItem(int position) {
        return mCategories.get(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
