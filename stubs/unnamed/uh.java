// A small stand-in for the video library's analytics listener, written for this project.
package unnamed;

import android.view.Surface;

import java.io.IOException;

public interface uh {

    /** The event time passed with each call. */
    class a {
    }

    /**
     * The event time class a has no fields here, whereas the library's event time carries the
     * clock time, timeline, window index and playback positions of the event.
     */
    void a(a eventTime, int state);

    void b(a eventTime, int state);

    void c(a eventTime, int state);

    void a(a eventTime, boolean isLoading);

    void a(a eventTime, tv playbackParameters);

    void g(a eventTime);

    void a(a eventTime, tg error);

    void a(a eventTime, abm trackGroups, ado trackSelections);

    void b(a eventTime);

    void c(a eventTime);

    void d(a eventTime);

    void c(a eventTime, abe.b loadEventInfo, abe.c mediaLoadData);

    void b(a eventTime, abe.b loadEventInfo, abe.c mediaLoadData);

    void a(a eventTime, abe.b loadEventInfo, abe.c mediaLoadData, IOException error, boolean wasCanceled);

    void a(a eventTime, abe.b loadEventInfo, abe.c mediaLoadData);

    void a(a eventTime, abe.c mediaLoadData);

    void a(a eventTime, boolean playWhenReady, int playbackState);

    void a(a eventTime);

    void e(a eventTime);

    void b(a eventTime, boolean shuffleModeEnabled);

    void h(a eventTime);

    void a(a eventTime, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

    /** Called with the player's audio session id. */
    void d(a eventTime, int audioSessionId);

    void a(a eventTime, Surface surface);

    void a(a eventTime, int totalLoadTimeMs, long totalBytesLoaded);

    void a(a eventTime, int bitrateEstimate, long totalLoadTimeMs, long totalBytesLoaded);

    void b(a eventTime, int bitrateEstimate, long totalLoadTimeMs, long totalBytesLoaded);

    void a(a eventTime, int trackType, String decoderName, long initializationDurationMs);

    void a(a eventTime, int trackType, tm format);

    void a(a eventTime, int trackType, vh decoderCounters);

    void b(a eventTime, int trackType, vh decoderCounters);

    void a(a eventTime, zq metadata);

    void a(a eventTime, Exception error);
}
