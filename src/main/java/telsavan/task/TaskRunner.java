/*
 * Starts RequestTasks and keeps each one keyed by its Notifier until that notifier reports back.
 * This lets finishAll and cancelAll reach tasks that are still running.
 */
package telsavan.task;

import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class TaskRunner {

	private Map<Notifier, RequestTask> tasks;

	private OnFinishListener finishListener = new OnFinishListener() {
		
		@Override
		public void onFinished(Notifier notifier) {
			// Notifier defines no equals, so the map key is the notifier instance itself, and only
			// that instance removes its own entry.
			tasks.remove(notifier);	
		}
	};
	
	public TaskRunner() {
		tasks = new HashMap<Notifier, RequestTask>();
	}
	
	public void execute2(RequestTask task, Notifier listener, Object... params) {
		this.register(task, listener);
		// Before API 11, execute already ran tasks in parallel; later versions run it serially, so
		// the thread pool executor is named explicitly.
		if(Build.VERSION.SDK_INT < 11)
			task.execute(params);
		else 
			task.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					params);
	}

	public void register(RequestTask task, Notifier listener) {
		// A null listener is replaced by a plain Notifier so the task is still tracked and removed
		// when it finishes.
		if(listener == null)
			listener = new Notifier();
		tasks.put(listener, task);
		listener.setCallback(this.finishListener);
		task.setListener(listener);
	}

	public void finishAll() {
			for (Map.Entry<Notifier, RequestTask> entry : tasks.entrySet()) {
			    // Re-attaches each stored notifier, which also resets forwardResult from that
			    // notifier's type.
			    entry.getValue().setListener(entry.getKey());
			}
	}
	
	public void cancelAll() {
		for (Map.Entry<Notifier, RequestTask> entry : tasks.entrySet()) {
		    // Entries stay in the map and the tasks keep running; only their results are no longer
		    // delivered.
		    entry.getValue().clearListener();
		}
	}
	
	public interface OnFinishListener {
		void onFinished(Notifier notifier);
	}
}
