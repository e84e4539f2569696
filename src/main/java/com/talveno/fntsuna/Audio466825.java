/*
 * Shows the current playlist in a list and reacts to taps on its rows. On create it registers for
 * the playlist manager's broadcasts, starts the load and binds the cache service. A not-loaded
 * broadcast triggers expandPlaylist, and any other broadcast redraws the list. A click shows the
 * loading dialog and runs AudioResultTask, whose TrackResultListener passes the result to
 * showTrackInfo; that method picks a toast, an untagged dialog, or a tag read on the thread pool.
 * The shower classes fill the trackInfo fields, which onCreateDialog copies into the track-info
 * dialog, so the fields must be set before showDialog.
 */
package com.talveno.fntsuna;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The app's screen: lists the current playlist's tracks. A click shows a track's info; a long
 * click caches the track, or removes it from the cache.
 */
public class Audio466825 extends Activity {

    /**
     * Used both as the name to load and save the playlist under and as the name of the Playlist
     * built in expandPlaylist.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * The cache file the bound service switches to as soon as it connects.
     */
    static final String CACHE_FILENAME = "audio_cache";
    /**
     * Ids for the managed dialogs, passed to showDialog, removeDialog and onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING = 3;

    /** The last HTML page saved in place of a track's audio. */
    String lastBadHtml;
    /**
     * Filled by the shower classes and read by applyTrackInfoFields; an empty string stands for an
     * unknown tag.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    private View trackInfoView;
    /**
     * The task started by the last click; clearLoadingState drops the reference once a track-info
     * dialog is on its way.
     */
    private AudioResultTask resultTask;
    /**
     * Null until the service connects and again after it disconnects, which is why
     * onTrackLongClick checks it.
     */
    private AudioCacheService cache;
    private DetachingRecyclerView list;
    private LocalBroadcastManager broadcastManager;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audio466825_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else {
                // Loaded and expanded both mean the playlist's rows changed, so the whole list is
                // redrawn.
                list.getAdapter().notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is assumed to be a ServiceBinder of AudioCacheService; any other binder
            // type would throw ClassCastException here.
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            cache.switchFile(CACHE_FILENAME, false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio466825);
        list = (DetachingRecyclerView) findViewById(R.id.playlist);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new TrackAdapter());

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter(Audio466825_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audio466825_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addAction(Audio466825_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // The load starts only after the receiver is in place, so its outcome, one of the three
        // actions above, can't be missed.
        startService(Audio466825_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        // BIND_AUTO_CREATE starts the service if needed; the connection arrives later, so cache is
        // still null when onCreate returns.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate.
        unbindService(cacheConnection);
        broadcastManager.unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** With no saved playlist, the app's own playlist is expanded from its resources and saved. */
    private void expandPlaylist() {
        // An existing current playlist is kept; a new named one is created only when there is
        // none.
        if (Audio466825_PlaylistManager.getCurrentPlaylist() == null) {
            Audio466825_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
        }
        // Passes the ids of the four resource arrays, not their contents, along with the file name
        // and the save flag.
        Intent intent = new Intent(Audio466825_PlaylistManager.ACTION_EXPAND, null, this, Audio466825_PlaylistManager.class);
        intent.putExtra(Audio466825_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(Audio466825_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(Audio466825_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(Audio466825_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        intent.putExtra(Audio466825_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(Audio466825_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void onTrackClick(AudioItem item) {
        // The spinner stays up until TrackInfoShower, UntaggedTrackInfoShower or
        // TrackInfoErrorToast removes it.
        showDialog(DIALOG_LOADING);
        // Each click starts a new task and replaces resultTask; an earlier task keeps running and
        // still delivers its own result.
        resultTask = new AudioResultTask(this, item, new TrackResultListener(this, item));
        resultTask.execute();
    }

    private boolean onTrackLongClick(AudioItem item) {
        // Returning false leaves the long click unconsumed while the cache service isn't bound.
        if (cache == null) {
            return false;
        }
        // Acts as a toggle: a track the cache reports as downloaded is deleted, and any other
        // track is requested without overwriting.
        if (cache.isDownloaded(item.file)) {
            cache.delete(item.file);
        } else {
            cache.downloadNoOverwrite(item.file);
        }
        return true;
    }

    /** A null result gives the "unable to get track info" toast; a negative code, no tags. */
    static void showTrackInfo(final Audio466825 activity, final AudioItem item, final AudioResult result) {
        // Called from onResult on the main thread; runOnUiThread then runs each Runnable at once
        // rather than queueing it.
        if (result == null) {
            activity.runOnUiThread(new TrackInfoErrorToast(activity));
        } else if (result.code < 0) {
            activity.runOnUiThread(new UntaggedTrackInfoShower(activity, item));
        } else {
            // Reading the tags may go over the network, so it runs off the main thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    final TrackInfo info = TrackInfo.read(result.path);
                    // The dialog has to be built on the main thread, so the result hops back
                    // there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new TrackInfoShower(activity, item).onTrackInfo(info);
                        }
                    });
                }
            });
        }
    }

    static void clearLoadingState(Audio466825 activity) {
        // Only the reference is dropped; the task itself is not cancelled.
        activity.resultTask = null;
    }

    /** The next showDialog(DIALOG_TRACK_INFO) builds the dialog anew. */
    static void prepareTrackInfoDialog(Audio466825 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
        // With the view nulled, applyTrackInfoFields does nothing until onCreateDialog inflates a
        // new view.
        activity.trackInfoView = null;
    }

    static void applyTrackInfoFields(Audio466825 activity) {
        View view = activity.trackInfoView;
        // Until the dialog is first created there is no view; the fields then reach it through
        // onCreateDialog.
        if (view != null) {
            ((TextView) view.findViewById(R.id.track_info_title)).setText(activity.trackInfoTitle);
            ((TextView) view.findViewById(R.id.track_info_artist)).setText(activity.trackInfoArtist);
            ((TextView) view.findViewById(R.id.track_info_album)).setText(activity.trackInfoAlbum);
            ((TextView) view.findViewById(R.id.track_info_year)).setText(activity.trackInfoYear);
            ((TextView) view.findViewById(R.id.track_info_shoutcast)).setText(activity.trackInfoShoutcast);
            ((TextView) view.findViewById(R.id.track_info_description)).setText(activity.trackInfoDescription);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
            // Copies the current fields into the fresh view, which is why they must be set before
            // showDialog.
            applyTrackInfoFields(this);
            // The OK button has no listener; pressing it just closes the dialog.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, null)
                    .create();
        }
        if (id == DIALOG_LOADING) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading));
            // Indeterminate, because AudioResultTask reports no progress.
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Reads rows directly from the manager's current playlist and keeps no copy, so
     * notifyDataSetChanged is all a refresh needs.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Holder> {

        final class Holder extends RecyclerView.ViewHolder {
            final TextView title;

            Holder(View view) {
                super(view);
                title = (TextView) view.findViewById(R.id.track_title);
            }
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_item, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // Assumes a current playlist exists; without one getItemCount returns 0, so no row is
            // ever bound.
            final AudioItem item = Audio466825_PlaylistManager.getCurrentPlaylist().items.get(position);
            holder.title.setText(item.title);
            // Listeners are set again on every bind because a holder is reused for other
            // positions; each listener captures its own row's item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTrackClick(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return onTrackLongClick(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            Playlist playlist = Audio466825_PlaylistManager.getCurrentPlaylist();
            // With no playlist yet loaded, the list is empty.
            return (playlist != null) ? playlist.items.size() : 0;
        }
    }

    /**
     * Only codes -3 and -1 record the path in lastBadHtml; any other code leaves the previous value in
     * place.
     */
    static final class TrackResultListener implements AudioResultTask.ResultListener {
        final Audio466825 outer;
        final AudioItem item;

        TrackResultListener(Audio466825 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Runs from onPostExecute, so on the main thread.
         */
        @Override
        public final void onResult(AudioResult result) {
            Audio466825.showTrackInfo(outer, item, result);
        }

        /**
         * Called from doInBackground, on the task's worker thread, before onResult.
         */
        @Override
        public final void onPathReady(String path, int code) {
            // Of the codes AudioResultTask passes, only -1 (a saved HTML page) matches; 0 leaves
            // lastBadHtml as it was.
            if (code == -3 || code == -1) {
                outer.lastBadHtml = path;
            }
        }
    }

    static final class TrackInfoShower implements TrackInfoCallback {
        final Audio466825 outer;
        final AudioItem item;

        TrackInfoShower(Audio466825 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * A null info still opens the dialog, with artist, album and year blank. Every field is set
         * before applyTrackInfoFields runs, and the loading dialog is removed before the track-info
         * dialog is shown.
         */
        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The spinner is dismissed first, so it never stays behind the track-info dialog.
            outer.removeDialog(DIALOG_LOADING);
            Audio466825.clearLoadingState(outer);
            outer.trackInfoTitle = item.title;
            if (info != null) {
                outer.trackInfoArtist = info.artist;
                outer.trackInfoAlbum = info.album;
                outer.trackInfoYear = info.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // Shoutcast is always blank here, whatever info holds.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio466825.applyTrackInfoFields(outer);
            outer.showingTrackInfo = true;
            // Runs after the fields are set, so the dialog that showDialog rebuilds shows this
            // track and not the previous one.
            Audio466825.prepareTrackInfoDialog(outer);
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class UntaggedTrackInfoShower implements Runnable {
        final Audio466825 outer;
        final AudioItem item;

        UntaggedTrackInfoShower(Audio466825 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Opens the track-info dialog with only the item's title and description. Artist, album, year
         * and shoutcast are blanked.
         */
        @Override
        public final void run() {
            outer.removeDialog(DIALOG_LOADING);
            Audio466825.clearLoadingState(outer);
            // The old dialog is dropped first, so applyTrackInfoFields below finds no view; the
            // fields reach the new dialog through onCreateDialog.
            Audio466825.prepareTrackInfoDialog(outer);
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio466825.applyTrackInfoFields(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Runs when resolving gave null, which means an IOException or a status outside 2xx.
     */
    static final class TrackInfoErrorToast implements Runnable {
        final Audio466825 outer;

        TrackInfoErrorToast(Audio466825 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Removes the spinner; no track-info dialog is opened.
            outer.removeDialog(DIALOG_LOADING);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
