// Plain stand-in for com.google.firebase.storage.FirebaseStorage (Firebase Storage), written
// because firebase-storage is not served. Nothing is uploaded (see UploadTask).
package com.google.firebase.storage;

public class FirebaseStorage {

	private static final FirebaseStorage INSTANCE = new FirebaseStorage();

	private FirebaseStorage() {
	}

	public static FirebaseStorage getInstance() {
		return INSTANCE;
	}

	public StorageReference getReference() {
		return new StorageReference("");
	}
}
