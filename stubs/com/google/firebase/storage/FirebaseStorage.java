// Plain stand-in for com.google.firebase.storage.FirebaseStorage (Firebase Storage), written
// because firebase-storage is not served. The bucket is a local folder: the one that the system
// property "firebase.storage.bucket" names, else "firebase-storage" in the temp folder.
package com.google.firebase.storage;

import java.io.File;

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

	static File bucket() {
		String folder = System.getProperty("firebase.storage.bucket");
		return folder != null ? new File(folder) : new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
	}
}
