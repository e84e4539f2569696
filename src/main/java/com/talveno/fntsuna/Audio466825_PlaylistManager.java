package com.talveno.fntsuna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * LOAD, EXPAND and SAVE run one at a time on the IntentService worker thread. CANCEL is acted on
 * in onStartCommand on the main thread. The last status is also persisted to shared preferences,
 * so other components can read it through getStatus.
 */
public class Audio466825_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.talveno.fntsuna.Audio466825.PlaylistManager." ;
    private static final String STATE_PREFS = "com.talveno.fntsuna.Audio466825.PlaylistManager";
    private static final String STATE_PREFS_STATUS_KEY = "STATUS";
    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast." ;

    /**
     * A broadcast action:  broadcasts information about a playlist currently completely loaded into memory.
     *
     * extras:  {@link #EXTRA_FILENAME}, {@link #EXTRA_PLAYLIST_ID}
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * A broadcast action:  broadcasts information about a playlist file that was not successfully loaded into memory
     * from persistent storage.
     *
     * extras:  {@link #EXTRA_STATUS}, {@link #EXTRA_FILENAME}
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * A broadcast action:  broadcasts information about a playlist file that has been saved to persistent storage
     *
     * extras:  {@link #EXTRA_FILENAME}
     */
    public static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * An error was encountered trying to load, expand or save a playlist.
     * extras:  {@link #EXTRA_FILENAME}, {@link #EXTRA_STATUS}, {@link #EXTRA_PLAYLIST_ID}
     */
    public static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    /**
     * A playlist file was completely expanded.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * An action:  loads a playlist from a filename.
     *
     * extras:  {@link #EXTRA_FILENAME}, {@link #EXTRA_MAX_AGE_MILLISECS}
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    /**
     * An action:  cancels a playlist-management task.
     */
    public static final String ACTION_CANCEL_ASYNC =  ACTION_PREFIX + "CANCEL";


    /**
     * An action:  expands a playlist.
     *
     * extras:  {@link #EXTRA_FILENAME}, {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TRACK_TYPES_RES_ID},
     *          {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID},
     *           {@link #EXTRA_SAVE_AFTER_EXPANDING}
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    /**
     * An action:  saves a playlist that had been loaded or expanded, to a filename.
     *
     * extras:  {@link #EXTRA_FILENAME}
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    /**
     * An extra for {@link #ACTION_LOAD}, {@link #ACTION_SAVE}:  filename of the playlist file
     */
    public static final String EXTRA_FILENAME = "com.talveno.fntsuna.PlaylistManager.extra.FILENAME";

    /**
     * An extra for {@link #ACTION_LOAD}:  maximum age in which a playlist file origin datestamp should be.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.talveno.fntsuna.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * An extra for {@link #ACTION_EXPAND}:  resource ID of String[], containing filenames for items in this playlist
     */
    public static final String EXTRA_FILES_RES_ID = "com.talveno.fntsuna.PlaylistManager.extra.FILES_RES_ID";

    /**
     * An extra for {@link #ACTION_EXPAND}:  resource ID of String[], containing file mnemonic titles identifying the
     *  type of track represented by this file.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.talveno.fntsuna.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * An extra for {@link #ACTION_EXPAND}:  resource ID of String[], containing translatable text titles for items in
     * this playlist
     */
    public static final String EXTRA_TITLES_RES_ID = "com.talveno.fntsuna.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * An extra for {@link #ACTION_EXPAND}:  resource ID of String[], containing translatable text descriptions for
     * items in this playlist
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.talveno.fntsuna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * An extra for {@link #ACTION_EXPAND}:  if true, save the playlist after expanding it.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.talveno.fntsuna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * An extra for {@link #ACTION_ERROR}, {@link #ACTION_PLAYLIST_NOT_LOADED}:  status of the Playlist
     * associated with this broadcast message
     */
    public static final String EXTRA_STATUS = "com.talveno.fntsuna.PlaylistManager.extra.STATUS";

    /**
     * An extra for {@link #ACTION_ERROR}, {@link #ACTION_PLAYLIST_LOADED}, {@link #ACTION_PLAYLIST_EXPANDED}:
     * string identifier of the playlist associated with this broadcast message.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.talveno.fntsuna.PlaylistManager.extra.PLAYLIST_ID";

    private LocalBroadcastManager broadcaster;

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent( ACTION_LOAD, null, ctx, Audio466825_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        // A max age of 0 turns off the age check in loadPlaylist. Without this extra, a load
        // defaults to one day.
        intent.putExtra( Audio466825_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    /**
     * These fields are written on the worker thread and read in onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile boolean cancelled;

    /**
     * The current playlist.  This is shared amongst all {@link Audio466825_PlaylistManager} instances.
     */
    private static Playlist currentPlaylist = null;

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN if no status was ever stored. Stored values come only from status.name(), so
     * renaming a PlaylistStatus constant makes valueOf throw IllegalArgumentException on a
     * previously saved name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        if( prefs != null ) {
            if( prefs.contains( STATE_PREFS_STATUS_KEY ) ){
                status = PlaylistStatus.valueOf( prefs.getString( STATE_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist p){
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus( ctx );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus( ctx ) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus( ctx );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio466825_PlaylistManager() {
        super("Audio466825_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    /**
     * This runs before the intent is queued, so a cancel takes effect while another intent is
     * still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle "cancel" right away here -- don't wait in line behind other intents
        // waiting to be processed
        if( intent != null && ACTION_CANCEL_ASYNC.equals(intent.getAction()) ){
            // Nothing resets this flag, so later LOAD or EXPAND intents handled by this instance
            // report cancellation.
            cancelled = true;

            // Notify the "file" and "expander" objects that they are cancelled
            if( playlistFile != null ){
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            if( playlistExpander != null ){
                playlistExpander.cancel();
            }

            // super.onStartCommand still queues the cancel intent, and it reaches onHandleIntent,
            // where it does nothing.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // On load, attempt to load a playlist file in memory and broadcast the result
            if (ACTION_LOAD.equals(action)) {
                setStatus( PlaylistStatus.LOADING );

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename sends ACTION_ERROR with status ERROR_LOADING. A null
                // filename is left out of the extras.
                if( filename == null || "".equals(filename) ) {
                    // Error:  no filename to load
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError(filename, null);
                }else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation takes precedence over a loaded playlist, and currentPlaylist
                    // stays unchanged. loadPlaylist may already have set FRESH and called
                    // AudioService.playlistLoaded; this overwrites that status.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled() ) {
                        // Oops, cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if( playlist != null ) {
                        if (playlist != null) {
                            // Replace the current playlist and notify interested parties
                            Intent bintent = new Intent();
                            bintent.setAction(Audio466825_PlaylistManager.ACTION_PLAYLIST_LOADED);
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            bintent.putExtra(Audio466825_PlaylistManager.EXTRA_FILENAME, filename);
                            bintent.putExtra(Audio466825_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.a(bintent);
                        }
                    } else {
                        // No playlist was loaded:  the file was missing, too old
                        // to use or unreadable.  Send this status to interested
                        // listeners.
                        Intent bintent = new Intent();
                        bintent.setAction(Audio466825_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. It is still LOADING when the file reported FAILED without
                        // an exception.
                        bintent.putExtra(Audio466825_PlaylistManager.EXTRA_STATUS, status.name());
                        bintent.putExtra(Audio466825_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcaster.a(bintent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus( PlaylistStatus.EXPANDING );

                // Expand the current playlist from string-array resources, optionally
                // saving it afterwards
                final Playlist oldPlaylist = currentPlaylist;

                String savedPlaylistId = null;
                Playlist newPlaylist = null;

                if( oldPlaylist != null ) {
                    savedPlaylistId = oldPlaylist.id;
                    // All four resource extras are needed. A missing one defaults to 0, which
                    // getStringArray cannot resolve, so it throws Resources.NotFoundException.
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save. A null filename passes this test, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist != null) {
                        Resources r = getResources();

                        if (r != null) {
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name );
                            if( playlistExpander != null ) {
                                String[] fileStrings = r.getStringArray(fileResId);
                                String[] titleStrings = r.getStringArray(titleResId);
                                String[] descStrings = r.getStringArray(descResId);
                                String[] trackTypeStrings = r.getStringArray(trackTypeResId);

                                // The expanded playlist keeps the old one's timestamp, track
                                // position, track index and play state.
                                playlistExpander.timestamp = oldPlaylist.timestamp;
                                playlistExpander.trackPosition = oldPlaylist.trackPosition;
                                playlistExpander.trackIndex = oldPlaylist.trackIndex;
                                playlistExpander.playState = oldPlaylist.playState;

                                newPlaylist = playlistExpander.expand(fileStrings, titleStrings, descStrings, trackTypeStrings).getPlaylist();
                            }
                        }
                    }

                    // This is checked after expand returns, so a cancel that arrives during
                    // expansion discards its result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the old playlist before currentPlaylist is
                        // replaced.
                        AudioService.playlistExpanded(oldPlaylist);
                        // Replace this playlist
                        currentPlaylist = newPlaylist;

                        if(newPlaylist != null) {
                            // Notify interested parties
                            final Intent i = new Intent();
                            i.setAction(ACTION_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.a(i);
                        }
                        // The status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING. The
                        // expanded notice goes out before saving starts.
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }else{
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, savedPlaylistId);
                    }
                }else{
                    // Error:  no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, savedPlaylistId);
                }
            } else if( ACTION_SAVE.equals(action )) {
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING plus
                // ACTION_ERROR.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }else if( ACTION_CANCEL_ASYNC.equals(action )) {
                // Actually, we do the canceling at the onStartCommand method
            }
        }

    }

    /**
     * Returns null when the file is missing, unreadable, failed, cancelled or stale. It sets
     * FRESH, STALE, NOT_FOUND or ERROR_LOADING, and leaves the status unchanged when the file is
     * cancelled or FAILED.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds ) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if( playlistFile != null ) {
            try {
                long timeNow = System.currentTimeMillis();

                // Attempt to read this file
                playlistFile.load(this, filename );

                if( !playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.LoadState.FAILED ) {
                    // Process the contents of this playlist file only if it isn't too old, and it wasn't cancelled
                    long permittedTimeDiff = timeNow - playlistFile.timestamp;
                    // Example: with maxAge 86400000 and a file timestamp 90000000 ms ago, the
                    // difference exceeds the limit, so the status is STALE. A timestamp in the
                    // future gives a negative difference and is also STALE.
                    if( maxAgeMilliseconds > 0 &&  ( permittedTimeDiff < 0 || permittedTimeDiff > maxAgeMilliseconds )){
                        setStatus(PlaylistStatus.STALE);
                    }else{
                        // maxAgeMilliseconds is ignored if it's zero or lower -- this tells the program to ignore
                        // the "how old is this playlist?" factor

                        // Create a new playlist to be used
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING. openFileOutput
     * with MODE_PRIVATE replaces any existing file of that name in app-private storage.
     */
    private void savePlaylist(final Playlist playlist, final String filename ) {
        if(playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);

            if( playlistFile == null ){
                return;
            }

            try {
                playlistFile.state = Playlist.PlaylistFile.LoadState.SAVING;
                DataOutputStream dos = null;
                try {
                    dos = new DataOutputStream(new BufferedOutputStream(
                            Audio466825_PlaylistManager.this
                                    .openFileOutput(filename,
                                            Context.MODE_PRIVATE)));
                    playlistFile.save(dos);
                    playlistFile.state = Playlist.PlaylistFile.LoadState.DONE;
                } catch (IOException ioe) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.FAILED;
                    throw ioe;
                } finally {
                    // Buffered bytes reach the file only on flush or close. An IOException here
                    // replaces any exception from save and leads to ERROR_SAVING.
                    if (dos != null) {
                        try {
                            dos.flush();
                        } catch (IOException ioe) {
                            throw ioe;
                        } finally {
                            dos.close();
                        }
                    }
                }
                // Reached only when save, flush and close all succeeded.
                setStatus(PlaylistStatus.SAVED);

                // Notify interested parties
                final Intent i = new Intent();
                i.setAction(ACTION_PLAYLIST_SAVED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_FILENAME, filename);
                broadcaster.a(i);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Error:  nothing to save, or saving failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so getStatus sees the new value as soon as this returns. The
     * field is also read by broadcastError and by the not-loaded notice.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
        if( prefs != null ){
            SharedPreferences.Editor ed = prefs.edit();
            if( ed != null ){
                ed.putString( STATE_PREFS_STATUS_KEY, status.name() );
                ed.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS is taken from the status field, so setStatus must be called before this. Null
     * filename or playlistId values are left out of the extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if(filename != null ){
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null ){
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.a(i);
    }

    /**
     * A playlist file that is loading or saving is marked CANCELLED, unless this service's status
     * is SAVING. A pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {

        // Clean up
        if( this.status != PlaylistStatus.SAVING ) {
            if (playlistFile != null &&
                (playlistFile.state == Playlist.PlaylistFile.LoadState.LOADING ||
                 playlistFile.state == Playlist.PlaylistFile.LoadState.SAVING )
                ) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }

        // Clean up
        if( playlistExpander != null &&
                (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                        playlistExpander.state == Playlist.PlaylistExpander.ExpandState.EXPANDING )
                ) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }
}
