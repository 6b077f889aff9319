// Plain stand-in for com.google.firebase.storage.UploadTask (Firebase Storage), written because
// firebase-storage is not served. The upload never happens, so it never succeeds: success
// listeners are never called (callers keep the file for a later run).
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnSuccessListener;

public class UploadTask {

	public class TaskSnapshot {
	}

	UploadTask() {
	}

	public boolean isComplete() {
		return false;
	}

	public boolean isSuccessful() {
		return false;
	}

	public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
		return this;
	}
}
