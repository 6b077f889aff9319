package telsavan.search;

/**
 * Limits of the place a venue search starts from.
 */
public class SearchDefaults {

	/** The fix must be this accurate, in metres. */
	public static final int defaultRadius = 200;

	/** The fix must be at most this old, in ms. */
	public static final long searchStartTime = 60000L;
}
