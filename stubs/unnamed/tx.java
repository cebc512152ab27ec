// A small stand-in for the video library's player listener type, written for this project.
package unnamed;

public interface tx {

    /** The player listener. */
    interface a {

        void a();

        void a(boolean isLoading);

        /** Called on every change of playWhenReady or of the state (1 idle, 2 buffering, 3 ready, 4 ended). */
        void a(boolean playWhenReady, int playbackState);

        void a_(int repeatMode);

        void a(tv playbackParameters);

        void a(abm trackGroups, ado trackSelections);

        void a(uf timeline, Object manifest, int reason);

        /** Called when the current item cannot be opened. */
        void a(tg error);

        /** Called on a position discontinuity: 0 when the next item starts by itself, 1 after a seek. */
        void b(int reason);

        void b(boolean shuffleModeEnabled);
    }
}
