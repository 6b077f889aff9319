package telsavan.request;

/**
 * One check-in to post: the user's Foursquare token, the venue, the phone's id, the comment
 * (shout) and who sees it: friends, Twitter, Facebook, or no one when private.
 */
public class CheckinRequest {

	public String userToken;
	public final String venueId;
	public final String deviceId;
	public final String shout;
	public final boolean shareFriends;
	public final boolean shareTwitter;
	public final boolean shareFacebook;
	public final boolean privateCheckin;

	public CheckinRequest(String userToken, String venueId, String deviceId, String shout, boolean shareFriends,
			boolean shareTwitter, boolean shareFacebook, boolean privateCheckin) {
		this.userToken = userToken;
		this.venueId = venueId;
		this.deviceId = deviceId;
		this.shout = shout;
		this.shareFriends = shareFriends;
		this.shareTwitter = shareTwitter;
		this.shareFacebook = shareFacebook;
		this.privateCheckin = privateCheckin;
	}

	/** The broadcast value of the check-in, for example "public,twitter". */
	public String getBroadcast() {
		if (privateCheckin || !shareFriends) {
			return "private";
		}
		return "public" + (shareTwitter ? ",twitter" : "") + (shareFacebook ? ",facebook" : "");
	}
}
