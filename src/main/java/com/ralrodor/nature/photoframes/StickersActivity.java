/*
 * Shows the sticker drawables in a three-column grid built by thumbnailGrid, which Crop_Activity
 * also uses with files. A tap runs the OnPick callback with its position, then the activity sets
 * RESULT_OK and finishes, so the caller reads the statics when it handles the result. Glide loads
 * each item, whether an Integer resource id or a File.
 */
package com.ralrodor.nature.photoframes;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Grid of the sticker drawables. A pick is left in the statics and the screen closes with
 * RESULT_OK.
 */
public class StickersActivity extends Activity {

    /**
     * Set together with selectedStickerId when a sticker is tapped; nothing here sets it back to
     * false.
     */
    public static boolean stickerSelected;
    public static int selectedStickerId;

    private static final int[] STICKERS = {R.drawable.sticker_1, R.drawable.sticker_2, R.drawable.sticker_3,
            R.drawable.sticker_4, R.drawable.sticker_5, R.drawable.sticker_6};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Boxes the ids because thumbnailGrid takes Object[]; Glide treats an Integer as a
        // drawable resource id.
        Integer[] stickers = new Integer[STICKERS.length];
        for (int i = 0; i < stickers.length; i++) stickers[i] = STICKERS[i];
        setContentView(thumbnailGrid(this, stickers, position -> {
            // The grid items were built from STICKERS in the same order, so the position indexes
            // it directly.
            selectedStickerId = STICKERS[position];
            stickerSelected = true;
        }));
    }

    /** A 3-column grid of the items' thumbnails; a tap hands on its position and closes with RESULT_OK. */
    public static GridView thumbnailGrid(Activity activity, Object[] items, OnPick onPick) {
        GridView grid = new GridView(activity);
        grid.setNumColumns(3);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.length;
            }

            @Override
            public Object getItem(int position) {
                return items[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled cell when the grid offers one. Every cell is created here as
                // an ImageView, so the cast holds.
                ImageView v = convertView != null ? (ImageView) convertView : new ImageView(activity);
                v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
                // A 10%-size thumbnail shows first, then the full image, centre-cropped to fill
                // the 300 px high cell.
                Glide.with(activity).load(items[position]).thumbnail(0.1f).centerCrop().into(v);
                return v;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // onPick runs before finish, so the statics are set by the time the caller receives
            // RESULT_OK.
            onPick.picked(position);
            activity.setResult(RESULT_OK);
            activity.finish();
        });
        return grid;
    }

    public interface OnPick {
        void picked(int position);
    }
}
