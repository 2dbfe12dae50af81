/*
 * Shows the background previews listed in MediaPathUtils.previewFrames as a three-column grid and
 * returns the chosen index to the caller. Tapping a row's radio button stores the index in the
 * static selectedPosition, sets RESULT_OK with an intent carrying no extras, and finishes. The
 * caller reads the static field to get the choice. Rows are sized from the screen width so three
 * columns fill it, with an 800:480 height-to-width ratio.
 */
package com.ralrodor.nature.photoframes.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

import com.bumptech.glide.Glide;
import com.ralrodor.nature.photoframes.MediaPathUtils;
import com.ralrodor.nature.photoframes.R;

public class WallpaperActivity extends AppCompatActivity {
    private int itemWidth, itemHeight;
    /**
     * Static, so it outlives this activity; it carries the result and marks which row binds as
     * checked.
     */
    public static int selectedPosition;

    @Override
    public void onBackPressed() {
        // Sets the left_in/right_out transition pair, then lets super handle the back action.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.background);
        setTitle("Select Backgrounds");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#06720a")));
        }
        RecyclerView recyclerView = findViewById(R.id.theme);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        BackgroundAdapter adapter = new BackgroundAdapter();
        recyclerView.setAdapter(adapter);
        // For example, 1080 px gives 360 px wide items, and 360 × 800 / 480 = 600 px tall. These
        // are set after setAdapter, but onCreateViewHolder reads them only when the list lays out,
        // after onCreate returns.
        itemWidth=getResources().getDisplayMetrics().widthPixels/3;
        itemHeight=(int)(itemWidth*800/480f);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishes for the back key and still passes the event on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Any other item id goes to super; only home acts like back.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        onBackPressed();
        return true;
    }

    private class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.BackgroundViewHolder> {
        /**
         * Last radio button checked by a tap in this adapter; null until the first tap.
         */
        private RadioButton selectedButton;

        /**
         * Moves the check mark to the tapped row, records its index and closes the screen with
         * RESULT_OK.
         */
        private void onItemSelected(BackgroundViewHolder backgroundViewHolder, int position, View view) {
            try {
                if (this.selectedButton != null) {
                    this.selectedButton.setChecked(false);
                    // Rebinds the visible rows so each one re-reads selectedPosition.
                    notifyDataSetChanged();
                }
                backgroundViewHolder.selectButton.setChecked(true);
                this.selectedButton = backgroundViewHolder.selectButton;
                selectedPosition = position;
                // The result intent has no extras; the index travels only through
                // selectedPosition.
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        class BackgroundViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            RadioButton selectButton;

            BackgroundViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.themenum);
                selectButton = view.findViewById(R.id.themeselect);
            }
        }

        @Override
        public BackgroundViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(WallpaperActivity.this).inflate(R.layout.backgrounds_item, viewGroup, false);
            // Replaces the inflated layout params with the fixed pixel size computed in onCreate.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
            return new BackgroundViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(BackgroundViewHolder backgroundViewHolder, int position) {
            try {
                // Glide first loads a 10%-size thumbnail, then the full image, cropped to fill the
                // cell. The index is the adapter position, which getItemCount bounds to this same
                // array.
                Glide.with(getApplicationContext()).load(MediaPathUtils.previewFrames[position]).thumbnail(0.1f).centerCrop().into(backgroundViewHolder.thumbnail);
                // Both states are set because recycled holders keep the checked state of the row
                // they last showed.
                if (position==selectedPosition) {
                    backgroundViewHolder.selectButton.setChecked(true);
                } else {
                    backgroundViewHolder.selectButton.setChecked(false);
                }
                // The listener captures this bind's position; a later bind replaces it.
                backgroundViewHolder.selectButton.setOnClickListener(view -> onItemSelected(backgroundViewHolder, position, view));
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Sizes the list by the same array onBindViewHolder indexes, so every bound position
            // is in range.
            return MediaPathUtils.previewFrames.length;
        }
    }
}
