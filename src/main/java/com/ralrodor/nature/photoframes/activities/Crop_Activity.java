package com.ralrodor.nature.photoframes.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ralrodor.nature.photoframes.MediaPathUtils;

import java.io.File;
import java.util.Arrays;

/**
 * Grid of the earlier crops (the PNGs in .crop/), newest first. A pick is left in
 * MediaPathUtils.croppedImagePath and the screen closes with RESULT_OK.
 */
public class Crop_Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File folder = new File(MediaPathUtils.getAppStorageDir(this) + "/" + MediaPathUtils.folderName + "/.crop/");
        final File[] crops = folder.listFiles((dir, name) -> name.endsWith(".png"));
        Arrays.sort(crops, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));

        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return crops.length;
            }

            @Override
            public Object getItem(int position) {
                return crops[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView v = convertView != null ? (ImageView) convertView : new ImageView(Crop_Activity.this);
                v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 300));
                Glide.with(parent.getContext()).load(crops[position]).thumbnail(0.1f).centerCrop().into(v);
                return v;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            MediaPathUtils.croppedImagePath = crops[position].getAbsolutePath();
            setResult(RESULT_OK);
            finish();
        });
        setContentView(grid);
    }
}
