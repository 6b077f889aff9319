package telsavan.viewanimation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import telsavan.animation.BaseAnimation;

/**
 * Animates the properties of one view. Every animate(view) of the same view drives the same
 * animator, so a duration or listener set in one call holds for the moves started in the next.
 */
public class ViewAnimation extends BaseAnimation {

	private final ViewPropertyAnimator animator;

	private ViewAnimation(View view) {
		animator = view.animate();
	}

	public static ViewAnimation animate(View view) {
		return new ViewAnimation(view);
	}

	public ViewAnimation setDuration(long duration) {
		animator.setDuration(duration);
		return this;
	}

	public ViewAnimation alpha(float value) {
		animator.alpha(value);
		return this;
	}

	public ViewAnimation moveToX(float x) {
		animator.x(x);
		return this;
	}

	public ViewAnimation moveToY(float y) {
		animator.y(y);
		return this;
	}

	public ViewAnimation setListener(final Listener listener) {
		animator.setListener(listener == null ? null : new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				listener.onStart(ViewAnimation.this);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				listener.onEnd(ViewAnimation.this);
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				listener.onRepeat(ViewAnimation.this);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				listener.onCancel(ViewAnimation.this);
			}
		});
		return this;
	}
}
