/*
 * Lists the GIF images in one MediaStore image bucket as a two-column grid and opens a share
 * screen when one is tapped. onCreateView starts loadGifs, which runs queryGifs on an IO thread to
 * refill the shared mediaList with the rows whose display name ends in .gif, newest first. Back on
 * the main thread, it hides the progress bar and either attaches a GifAdapter or shows the
 * empty-state button. The adapter reads mediaList directly and starts MyShareActivity for a result
 * when an item is tapped. onActivityResult then removes the items that activity reports under
 * "deleted_list" from both mediaList and the grid.
 */
package app.creations;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralrodor.nature.photoframes.MediaPathUtils;
import com.ralrodor.nature.photoframes.R;
import com.ralrodor.nature.photoframes.activities.MyShareActivity;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import model.MediaItem;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class GifCreationsFragment extends Fragment {
    /**
     * queryGifs fills this on an IO thread, and onNext, GifAdapter and removeDeletedItems read it
     * on the main thread. Its order is the grid order, so a list index is also the adapter
     * position.
     */
    private final ArrayList<MediaItem> mediaList = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Holds the value of getActivity() taken in onCreateView. queryGifs and openShareActivity reach the
     * content resolver and start intents through it.
     */
    private WeakReference<Context> contextRef;
    private ImageButton noImageButton;
    private GifAdapter adapter;
    /**
     * Holds the subscription made in loadGifs so that onDestroyView can cancel it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private ProgressBar progressBar;

    /**
     * Emits a single empty string whose only job is to start the chain in loadGifs; queryGifs
     * ignores the value it receives.
     */
    private static Observable<String> emptySource() {
        return Observable.just("");
    }

    public GifCreationsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frames_creations_fragment_layout, container, false);
        recyclerView = rootView.findViewById(R.id.frames_creations_recyclerview);
        noImageButton = rootView.findViewById(R.id.noImage);
        progressBar = rootView.findViewById(R.id.progress_bar);
        // Set before loadGifs is called, so queryGifs on the IO thread can reach the content
        // resolver.
        contextRef = new WeakReference<>(getActivity());

        loadGifs();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // onCreateView loads again, so only this view's load is dropped.
        disposables.clear();
    }

    private void loadGifs() {
        try {
            // subscribeOn moves the map step, and with it the MediaStore query, onto an IO thread.
            // observeOn brings the result back to the main thread, where the views may be touched.
            disposables.add(
                            emptySource()
                                    .map(this::queryGifs)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeWith(new DisposableObserver<Boolean>() {
                                        // onStart runs on the subscribing thread before the query
                                        // begins, which here is the main thread inside
                                        // onCreateView.
                                        @Override
                                        protected void onStart() {
                                            super.onStart();
                                            // Show the progress bar while the gifs are loading
                                            try {
                                                if (progressBar.getVisibility() == View.GONE)
                                                    progressBar.setVisibility(View.VISIBLE);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        @Override
                                        public void onNext(Boolean aBoolean) {
                                            // All Gifs are loaded on background thread
                                            try {
                                                progressBar.setVisibility(View.GONE);    // hide progress bar
                                                // The adapter is created only when at least one GIF
                                                // was found, so for an empty bucket adapter stays
                                                // null; onActivityResult tests for that null.
                                                if (mediaList.size() > 0) {
                                                    noImageButton.setVisibility(View.GONE);
                                                    // Set Layout to Recycler View
                                                    GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
                                                    recyclerView.setLayoutManager(gridLayoutManager);
                                                    adapter = new GifAdapter(requireContext());
                                                    recyclerView.setAdapter(adapter);
                                                } else {
                                                    // No Gifs have been created yet
                                                    if (noImageButton != null)
                                                        noImageButton.setVisibility(View.VISIBLE);
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }

                                        @Override
                                        public void onComplete() {

                                        }

                                        @Override
                                        public void onError(Throwable e) {

                                        }
                                    })
                    );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the IO thread through map. It clears mediaList and refills it from MediaStore; any
     * exception, such as from a null context or a null cursor, is printed and leaves the list as
     * far as it got. It returns false in every case, and onNext does not read the value.
     */
    private Boolean queryGifs(String input) {
        try {
            ContentResolver contentResolver;
            Cursor cursor;
            // Clearing first keeps a repeated load, after the view is recreated, from appending
            // duplicates.
            mediaList.clear();
            String[] selectionArgs = new String[]{"Nature Photo Frames"};
            String[] projection;

            // Limits the query to images whose bucket name equals the single value in
            // selectionArgs.
            String selection = "bucket_display_name=? ";
            projection = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME};

            // contextRef.get() returns null once the activity has been collected, and the
            // resulting exception lands in the catch below.
            contentResolver = contextRef.get().getContentResolver();

            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");
            // The rows come newest first because of the DATE_MODIFIED DESC sort, and the loop
            // keeps that order.
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);
                long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        id);
                String name;
                name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                MediaItem mediaItem = new MediaItem();
                // endsWith is case-sensitive, so only names ending in lowercase .gif are kept; for
                // example, a name ending in .GIF is skipped.
                if (name.endsWith(".gif")) {
                    mediaItem.setUri(contentUri.toString());
                    // The path is also set to the content URI string, not to a file path;
                    // openShareActivity gets a file path separately through MediaPathUtils.
                    mediaItem.setPath(contentUri.toString());
                    mediaItem.setId(id);

                    mediaList.add(mediaItem);
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Receives the result of the MyShareActivity that openShareActivity started with the same
     * request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 12345 && resultCode == Activity.RESULT_OK) {
            if (intent.getExtras() != null) {
                // The removal is posted to run 250 ms later on the main thread, so the empty-state
                // check below sees the list before anything has been removed.
                new Handler(Looper.getMainLooper()).postDelayed(() -> removeDeletedItems(intent), 250);

            }
            // adapter is null when the first load found nothing, and then this check is skipped.
            if (adapter != null && adapter.getItemCount() == 0) {
                noImageButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * For each reported item, finds the first mediaList entry with the same id and removes it from
     * the list and the grid; ids that are not found are skipped. Example: ids [7, 5, 3] with
     * deleted [5] removes index 1, then calls notifyItemRemoved(1) and notifyItemRangeChanged(1,
     * 2).
     */
    private void removeDeletedItems(Intent intent) {
        try {
            ArrayList<MediaItem> deletedList = intent.getParcelableArrayListExtra("deleted_list");
            if (deletedList != null) {
                if (deletedList.size() > 0) {
                    long mediaId;
                    for (int i = 0; i < deletedList.size(); i++) {
                        mediaId = deletedList.get(i).getId();
                        int resultPosition = -1;
                        for (int pos = 0; pos < mediaList.size(); pos++) {
                            long itemId = mediaList.get(pos).getId();
                            if (mediaId == itemId) {
                                resultPosition = pos;
                                break;
                            }
                        }
                        if(resultPosition > -1) {
                            mediaList.remove(resultPosition);

                            // Called after the list removal, so the adapter's count already
                            // matches the list.
                            adapter.notifyItemRemoved(resultPosition);
                            // Rebinds every item from the removed position onward, so their click
                            // listeners, which capture their position at bind time, get the new
                            // indexes; without this, a later item would open the entry next to it.
                            adapter.notifyItemRangeChanged(resultPosition, mediaList.size());
                        }
                    }
                    if (mediaList.size() == 0) {
                        noImageButton.setVisibility(View.VISIBLE);
                    }
                    deletedList.clear();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-static inner class, so it reads the fragment's mediaList directly, and its item count
     * is always the list size.
     */
    public class GifAdapter extends RecyclerView.Adapter<GifAdapter.GifImageHolder> {
        Context context;
        private final int itemWidth;
        private final int itemHeight;

        public class GifImageHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;

            public GifImageHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.imageView1_gif);
            }
        }

        GifAdapter(Context context) {
            this.context = context;
            // Each cell is half the screen width with a 480:800 width-to-height ratio. On a
            // 1080-pixel-wide screen, itemWidth is 540 and itemHeight is 540 * 800 / 480 = 900.
            int gridWidth = context.getResources().getDisplayMetrics().widthPixels;
            itemWidth = gridWidth / 2;
            itemHeight = (int) ((((float) itemWidth) * 800) / 480);
        }

        @NonNull
        @Override
        public GifImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(context).inflate(R.layout.gridview_with_dailogbox1, parent, false);
            // Replaces the inflated layout params so that every cell has the fixed size computed
            // in the constructor.
            view.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
            return new GifImageHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull GifImageHolder holder, @SuppressLint("RecyclerView") final int position) {

            try {
                // thumbnail(0.1f) shows a tenth-size version first while the full image loads from
                // the content URI.
                Glide
                        .with(context)
                        .load(Uri.parse(mediaList.get(position).getUri()))
                        .thumbnail(0.1f)
                        .into(holder.imageView);
                // The lambda keeps the position from this bind, which is why removeDeletedItems
                // rebinds the later items after a removal.
                holder.imageView.setOnClickListener(v -> openShareActivity(position, v));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mediaList.size();
        }

        /**
         * Starts MyShareActivity for the tapped item. It passes the item, the whole list and its
         * position, plus a file path when MediaPathUtils can produce one. The result comes back to
         * onActivityResult under request code 12345.
         */
        private void openShareActivity(final int position, final View v) {

            try {
                final Intent intent = new Intent(contextRef.get(), MyShareActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("media_object", mediaList.get(position));
                bundle.putParcelableArrayList("media_object_paths", mediaList);

                intent.putExtra("isFrom", true);
                intent.putExtra("isGif", true);
                intent.putExtra("position", position);

                // If getPathFromUri throws URISyntaxException, the activity still starts, only without
                // "path_2".
                try {
                    String path = MediaPathUtils.getPathFromUri(contextRef.get(), Uri.parse(mediaList.get(position).getUri()));

                    intent.putExtra("path_2", path);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }

                intent.putExtras(bundle);
                // Calling the fragment's startActivityForResult delivers the result to this
                // fragment's onActivityResult.
                startActivityForResult(intent, 12345);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
}
