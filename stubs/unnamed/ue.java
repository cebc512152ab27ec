// A small stand-in for the video library's player, written for this project.
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders nothing: it only keeps the playback state (items, index, position, playWhenReady,
 * state) moving as playing would, with the items' lengths read by MediaMetadataRetriever.
 */
public class ue {

    /** A position or length that is not known; as a seek position it means the item's start. */
    private static final long TIME_UNSET = -9223372036854775807L;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<tx.a> listeners = new ArrayList<tx.a>();
    private final int audioSessionId;
    private Uri[] uris;
    /** The items' lengths in ms, -1 for an item that cannot be opened; null until read. */
    private long[] durations;
    private int state = 1;
    private boolean playWhenReady;
    private int index;
    /** The position at anchorTime (SystemClock.uptimeMillis). */
    private long position;
    private long anchorTime;
    private float volume = 1f;
    private int scalingMode = 1;
    private boolean released;

    private final Runnable itemEnd = new Runnable() {
        @Override
        public void run() {
            onItemEnd();
        }
    };

    /** The current item is open: ready (3), or the error when it cannot be opened. */
    private final Runnable ready = new Runnable() {
        @Override
        public void run() {
            if (s() == TIME_UNSET) {
                fail();
            } else {
                change(playWhenReady, 3);
            }
        }
    };

    ue(Context context) {
        this.context = context;
        audioSessionId = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
    }

    /**
     * Prepares the source's items: the state becomes 2 (buffering), and a main-looper callback
     * then reads the items' lengths and goes to 3 (ready) or reports the error. With
     * resetPosition false, an index and position set before are kept.
     */
    public void a(abd source, boolean resetPosition, boolean resetState) {
        // The resetState argument is never read here, whereas the library's player, when it is
        // true, also resets its timeline, manifest, tracks and track selections.
        change(playWhenReady, 2);
        uris = source.uris;
        durations = null;
        if (resetPosition) {
            index = 0;
            position = 0;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                durations = new long[uris.length];
                for (int i = 0; i < uris.length; i++) {
                    durations[i] = readDuration(uris[i]);
                }
                ready.run();
            }
        });
    }

    /** Moves to the item at windowIndex and positionMs there (TIME_UNSET: its start), reported as b(1). */
    public void a(int windowIndex, long positionMs) {
        // There is no bounds check on windowIndex here, unlike the library's player, which throws
        // an IllegalSeekPositionException for an index outside a non-empty timeline; here such an
        // index fails later, when s() reads durations[index].
        index = windowIndex;
        position = Math.max(0, positionMs);
        anchorTime = SystemClock.uptimeMillis();
        if (state == 3 || state == 4) {
            if (s() == TIME_UNSET) {
                fail();
            } else if (state == 4) {
                change(playWhenReady, 3);
            } else {
                schedule();
            }
        }
        for (tx.a listener : new ArrayList<tx.a>(listeners)) {
            if (!released) {
                listener.b(1);
            }
        }
    }

    /** Seeks in the current item. */
    public void a(long positionMs) {
        a(index, positionMs);
    }

    /** Plays (true) or pauses (false). */
    public void a(boolean playWhenReady) {
        change(playWhenReady, state);
    }

    /** Whether it plays when ready. */
    public boolean l() {
        return playWhenReady;
    }

    /** The current item's index. */
    public int r() {
        return index;
    }

    /** The current position in ms, clamped to the item's length. */
    public long t() {
        long pos = position;
        if (state == 3 && playWhenReady) {
            pos += SystemClock.uptimeMillis() - anchorTime;
        }
        long duration = s();
        return duration == TIME_UNSET ? pos : Math.min(pos, duration);
    }

    /** The current item's length in ms, or TIME_UNSET when not known. */
    public long s() {
        return durations == null || durations[index] < 0 ? TIME_UNSET : durations[index];
    }

    /** Whether the current item can be seeked: its length is known. */
    public boolean e() {
        return s() != TIME_UNSET;
    }

    /** Sets the volume. */
    public void a(float volume) {
        // The volume is only stored and never read back, so it changes nothing audible, unlike the
        // library's player, which applies it to its audio output.
        this.volume = volume;
    }

    /** Sets the video scaling mode. */
    public void c(int scalingMode) {
        // The scaling mode is only stored and never read back, whereas the library's player passes
        // it on to its video renderers.
        this.scalingMode = scalingMode;
    }

    /** Releases the player: pending callbacks are removed and nothing more is reported. */
    public void p() {
        released = true;
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
    }

    /** Adds a player listener. */
    public void a(tx.a listener) {
        listeners.add(listener);
    }

    /** Adds an analytics listener; it is told the audio session id from a main-looper callback. */
    public void a(final uh listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.d(new uh.a(), audioSessionId);
            }
        });
    }

    private long readDuration(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.getScheme() == null) {
                retriever.setDataSource(uri.toString());
            } else if ("file".equals(uri.getScheme())) {
                retriever.setDataSource(uri.getPath());
            } else {
                retriever.setDataSource(context, uri);
            }
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            return -1;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** Sets playWhenReady and the state, and reports a change of either. */
    private void change(boolean newPlayWhenReady, int newState) {
        if (newPlayWhenReady == playWhenReady && newState == state) {
            return;
        }
        position = t();
        anchorTime = SystemClock.uptimeMillis();
        playWhenReady = newPlayWhenReady;
        state = newState;
        schedule();
        for (tx.a listener : new ArrayList<tx.a>(listeners)) {
            if (!released) {
                listener.a(newPlayWhenReady, newState);
            }
        }
    }

    /** Posts the end of the current item while it plays and its length is known. */
    private void schedule() {
        handler.removeCallbacks(itemEnd);
        if (!released && state == 3 && playWhenReady && s() != TIME_UNSET) {
            handler.postDelayed(itemEnd, s() - t());
        }
    }

    private void onItemEnd() {
        if (index == uris.length - 1) {
            change(playWhenReady, 4);
            return;
        }
        index++;
        position = 0;
        anchorTime = SystemClock.uptimeMillis();
        for (tx.a listener : new ArrayList<tx.a>(listeners)) {
            if (!released) {
                listener.b(0);
            }
        }
        // The next file is opened as the first was: buffering, then ready on a callback.
        change(playWhenReady, 2);
        handler.post(ready);
    }

    /** Reports that the current item cannot be opened; the state becomes 1 (idle). */
    private void fail() {
        tg error = new tg("Cannot open " + uris[index]);
        for (tx.a listener : new ArrayList<tx.a>(listeners)) {
            if (!released) {
                listener.a(error);
            }
        }
        change(playWhenReady, 1);
    }
}
