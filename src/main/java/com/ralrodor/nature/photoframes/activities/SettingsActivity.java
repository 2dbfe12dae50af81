/*
 * Lets the user pick one of the preview frames from a three-column grid and stores its index under
 * FRAME_POS_KEY in the default shared preferences. FrameAdapter binds one thumbnail and radio
 * button per entry of MediaPathUtils.previewFrames. It checks the saved index and copies that
 * index into WallpaperActivity.selectedPosition. Picking a different index saves it, returns
 * RESULT_OK and closes the screen; picking the saved one only moves the check mark.
 */
package com.ralrodor.nature.photoframes.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrodor.nature.photoframes.MediaPathUtils;
import com.ralrodor.nature.photoframes.R;

import com.bumptech.glide.Glide;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Preferences key for the chosen frame index; an unset key reads as index 0.
     */
    public static String FRAME_POS_KEY = "frame_pos";
    private SharedPreferences prefs;
    /**
     * Stored index as of the latest bind; onItemClicked compares the clicked position against it
     * to decide whether anything changed.
     */
    private int savedFramePos;
    private int itemWidth;
    private int itemHeight;

    @Override
    public void onBackPressed() {
        overridePendingTransition(R.anim.left_in,
                R.anim.right_out);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_lay);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle("Select Backgrounds");

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {

            actionbar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#06720a")));
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.custom_list);

        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        FrameAdapter adapter = new FrameAdapter();
        recyclerView.setAdapter(adapter);
        // Three columns share the screen width, and each cell's height is width × 800 / 480; a
        // 1080 px wide screen gives 360 × 600 px cells. They are set after setAdapter but only
        // used when view holders are created during layout, after onCreate returns.
        itemWidth = getResources().getDisplayMetrics().widthPixels / 3;
        itemHeight = (int) (itemWidth * 800 / 480.0F);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back finishes the screen here and is also passed on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int menuItemId = menuItem.getItemId();

        switch (menuItemId) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(menuItem);
        }

    }

    private class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.BackgroundViewHolder> {


        /**
         * Radio button checked by the last click; unchecked when another item is clicked.
         */
        private RadioButton selectedRadio;

        private void onItemClicked(BackgroundViewHolder holder, int position, View view) {
            try {
                if (selectedRadio != null) {

                    selectedRadio.setChecked(false);
                    notifyDataSetChanged();
                }

                holder.selectRadio.setChecked(true);
                selectedRadio = holder.selectRadio;

                // Re-selecting the saved frame keeps the screen open and writes nothing.
                if (savedFramePos == position) {
                    return;
                }

                // apply() writes asynchronously; the caller gets RESULT_OK with an empty intent
                // and must read the new index from preferences.
                prefs.edit().putInt(FRAME_POS_KEY,
                        position).apply();

                notifyDataSetChanged();
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_OK, resultIntent);
                finish();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            return MediaPathUtils.previewFrames.length;
        }

        @Override
        public void onBindViewHolder(BackgroundViewHolder holder, int position) {

            try {

                Glide.with(getApplicationContext()).load(MediaPathUtils.previewFrames[position])
                        .thumbnail(0.1f).centerCrop().into(holder.thumbnail);

                // Preferences are re-read on every bind, so the check mark follows the stored
                // value, defaulting to index 0.
                savedFramePos = prefs.getInt(FRAME_POS_KEY, 0);

                // The stored index is also published through the static
                // WallpaperActivity.selectedPosition.
                WallpaperActivity.selectedPosition = savedFramePos;

                if (position == WallpaperActivity.selectedPosition) {
                    holder.selectRadio.setChecked(true);
                } else {
                    holder.selectRadio.setChecked(false);
                }

                holder.selectRadio.setOnClickListener(view -> onItemClicked(holder, position, view));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public BackgroundViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflated without a parent, so explicit layout params apply the cell size computed in
            // onCreate.
            View view = LayoutInflater.from(SettingsActivity.this).inflate(R.layout.backgrounds_item, null);
            view.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
            return new BackgroundViewHolder(view);
        }

        class BackgroundViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            RadioButton selectRadio;


            BackgroundViewHolder(View v) {
                super(v);
                thumbnail = (ImageView) v.findViewById(R.id.themenum);
                selectRadio = (RadioButton) v.findViewById(R.id.themeselect);
            }
        }
    }

}
