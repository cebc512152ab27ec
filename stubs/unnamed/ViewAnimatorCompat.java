// A small stand-in for a view animation helper library, written for this project.
package unnamed;

import android.view.View;
import android.view.ViewPropertyAnimator;

/** Hands on to the platform's View.animate(). */
public final class ViewAnimatorCompat {

    private final View view;

    private ViewAnimatorCompat(View view) {
        this.view = view;
    }

    /** Starts an animation description for view. */
    public static ViewAnimatorCompat with(View view) {
        return new ViewAnimatorCompat(view);
    }

    /** Returns an animator of the view. */
    public Animator animate() {
        return new Animator(view.animate());
    }

    /** A view animation, started by setEndListener. */
    public static final class Animator {

        private final ViewPropertyAnimator animator;

        private Animator(ViewPropertyAnimator animator) {
            this.animator = animator;
        }

        /** Animates the view's alpha to value. */
        public Animator alpha(float value) {
            animator.alpha(value);
            return this;
        }

        /** Sets the duration in ms. */
        public Animator duration(long durationMs) {
            animator.setDuration(durationMs);
            return this;
        }

        /** Starts the animation; listener is called when it ends. */
        public void setEndListener(final EndListener listener) {
            animator.withEndAction(new Runnable() {
                @Override
                public void run() {
                    listener.onAnimationEnd();
                }
            });
            animator.start();
        }

        /** Told when the animation ends. */
        public interface EndListener {
            void onAnimationEnd();
        }
    }
}
