/*
 * Callbacks a scan reports through: start, messages, progress ranges, stop.
 */
package telsavan.model;

public interface ScanListener {

	public void onStart();

	public void onMessage(String message);

	public boolean onRange(int range, int percent);

	public void onStop();

}
