package com.ralrodor.nature.photoframes;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Grid of the sticker drawables. A pick is left in the statics and the screen closes with
 * RESULT_OK.
 */
public class StickersActivity extends Activity {

    public static boolean stickerSelected;
    public static int selectedStickerId;

    private static final int[] STICKERS = {R.drawable.sticker_1, R.drawable.sticker_2, R.drawable.sticker_3,
            R.drawable.sticker_4, R.drawable.sticker_5, R.drawable.sticker_6};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return STICKERS.length;
            }

            @Override
            public Object getItem(int position) {
                return STICKERS[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView v = convertView != null ? (ImageView) convertView : new ImageView(StickersActivity.this);
                v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
                v.setImageResource(STICKERS[position]);
                return v;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            selectedStickerId = STICKERS[position];
            stickerSelected = true;
            setResult(RESULT_OK);
            finish();
        });
        setContentView(grid);
    }
}
