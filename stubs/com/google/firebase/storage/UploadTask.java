// Plain stand-in for com.google.firebase.storage.UploadTask (Firebase Storage), written because
// firebase-storage is not served. The upload is done when the task is made (see StorageReference):
// the task holds its outcome, and success listeners run on the main thread, as Play services'
// tasks call them, once the bytes are stored; after a failed upload they are never called.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class UploadTask {

	public class TaskSnapshot {
	}

	private final Task<TaskSnapshot> outcome;

	UploadTask(Exception failure) {
		outcome = failure == null ? Tasks.forResult(new TaskSnapshot())
				: Tasks.<TaskSnapshot>forException(failure);
	}

	public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
		outcome.addOnSuccessListener(listener);
		return this;
	}
}
