// Plain stand-in for com.google.firebase.storage.StorageReference (Firebase Storage), written
// because firebase-storage is not served. A path in the bucket; putFile stores the file's bytes
// there, in the bucket folder (FirebaseStorage.bucket()).
package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
		File stored = new File(FirebaseStorage.bucket(), path);
		try {
			Files.createDirectories(stored.getParentFile().toPath());
			Files.copy(new File(uri.getPath()).toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return new UploadTask(null);
		} catch (IOException e) {
			return new UploadTask(e);
		}
	}

	@Override
	public String toString() {
		return "gs://" + getPath();
	}
}
