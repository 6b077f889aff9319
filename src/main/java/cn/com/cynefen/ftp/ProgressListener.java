/*
 * Callback told how many bytes each chunk of a retrieval moved.
 */
package cn.com.cynefen.ftp;

public abstract interface ProgressListener {
	public abstract void bytesTransferred(int numBytes);
}
