package telsavan.imagecallbacks;

/**
 * The outcome of one image download: the HTTP status code and message, or -1 and the error
 * message when no answer came.
 */
public class ImageRequest {

	private final int statusCode;
	private final String statusMessage;

	public ImageRequest(int statusCode, String statusMessage) {
		this.statusCode = statusCode;
		this.statusMessage = statusMessage;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}
}
