// Plain stand-in for com.google.firebase.storage.StorageReference (Firebase Storage), written
// because firebase-storage is not served. A path only; putFile uploads nothing.
package com.google.firebase.storage;

import android.net.Uri;

public class StorageReference {

	private final String path;

	StorageReference(String path) {
		this.path = path;
	}

	public String getPath() {
		return "/" + path;
	}

	public StorageReference child(String pathString) {
		String child = pathString.replaceAll("^/+|/+$", "");
		return new StorageReference(path.isEmpty() ? child : path + "/" + child);
	}

	public UploadTask putFile(Uri uri) {
		return new UploadTask();
	}

	@Override
	public String toString() {
		return "gs://" + getPath();
	}
}
