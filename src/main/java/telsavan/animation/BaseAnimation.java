package telsavan.animation;

/**
 * An animation whose progress a Listener can follow.
 */
public abstract class BaseAnimation {

	public interface Listener {
		void onStart(BaseAnimation animation);
		void onEnd(BaseAnimation animation);
		void onRepeat(BaseAnimation animation);
		void onCancel(BaseAnimation animation);
	}
}
