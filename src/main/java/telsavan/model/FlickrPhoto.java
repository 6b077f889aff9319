/*
 * A mutable record of one photo, filled either from a database row by fromCursor or through the
 * setters. getImageUrl prefers a stored direct link and otherwise builds a Flickr static-image URL
 * from farm, server, id and secret. getPhotoPageUrl builds the page URL once and keeps it. equals
 * and hashCode look only at directLink, so photos with the same link are equal whatever their
 * other fields, and all photos without a link are equal to each other.
 */
package telsavan.model;

import android.database.Cursor;

public class FlickrPhoto {

  public FlickrPhoto() {

  }

  public void setId(String id) {
    this.id = id;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public void setSecret(String secret) {
    this.secret = secret;
  }

  public void setServer(String server) {
    this.server = server;
  }

  /**
   * Null becomes an empty string, so callers never receive null.
   */
  public String getLocalPath() {
    return localPath == null ? "" : localPath;
  }

  public void setLocalPath(String cachePath) {
    this.localPath = cachePath;
  }

  public void setFarm(String farm) {
    this.farm = farm;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Null becomes an empty string, as with getLocalPath.
   */
  public String getOwnerName() {
    return ownerName == null ? "" : ownerName;
  }

  public void setOwnerName(String ownername) {
    this.ownerName = ownername;
  }

  public void setPublic(boolean isPublic) {
    this.isPublic = isPublic;
  }

  public void setFriend(boolean isFriend) {
    this.isFriend = isFriend;
  }

  public void setFamily(boolean isFamily) {
    this.isFamily = isFamily;
  }

  public void setDirectLink(String directLink) {
    this.directLink = directLink;
  }

  public String localStorageKey;
  public long dbId;
  public double latitude, longitude;
  private String localPath;
  public String source;

  private String id, owner, secret, server, farm, title, ownerName;

  private boolean isPublic, isFriend, isFamily;

  private String directLink, webImageUrl;

  public long size;

  public String getImageUrl() {
    if (directLink != null) {
      return directLink;
    }
    return String.format("http://farm%1$s.staticflickr.com/%2$s/%3$s_%4$s_b.jpg", farm, server,
        id, secret);
  }

  /**
   * A value from setWebImageUrl or from the cursor takes priority. Otherwise the URL is built from
   * owner and id on first call and stored, so later changes to owner or id do not alter it.
   */
  public String getPhotoPageUrl() {
    if (webImageUrl == null) {
      webImageUrl = String.format("http://www.flickr.com/photos/%1$s/%2$s", owner, id);
    }
    return webImageUrl;
  }

  public void setWebImageUrl(String webImageUrl) {
    this.webImageUrl = webImageUrl;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("V3FlickrPhoto [localStorageKey=");
    builder.append(localStorageKey);
    builder.append(", dbId=");
    builder.append(dbId);
    builder.append(", id=");
    builder.append(id);
    builder.append(", owner=");
    builder.append(owner);
    builder.append(", secret=");
    builder.append(secret);
    builder.append(", server=");
    builder.append(server);
    builder.append(", farm=");
    builder.append(farm);
    builder.append(", title=");
    builder.append(title);
    builder.append(", ownername=");
    builder.append(ownerName);
    builder.append(", latitude=");
    builder.append(latitude);
    builder.append(", longitude=");
    builder.append(longitude);
    builder.append(", source=");
    builder.append(source);
    builder.append(", ispublic=");
    builder.append(isPublic);
    builder.append(", isfriend=");
    builder.append(isFriend);
    builder.append(", isfamily=");
    builder.append(isFamily);
    builder.append(", localPath=");
    builder.append(localPath);
    builder.append(", directLink=");
    builder.append(directLink);
    builder.append(", webImageUrl=");
    builder.append(webImageUrl);
    builder.append(", size=");
    builder.append(size);
    builder.append("]");
    return builder.toString();
  }

  /**
   * Reads columns by name. id, owner, secret, server, farm and title stay unset, so the URL
   * getters depend on picture_url and picture_web for rows loaded this way.
   */
  public static FlickrPhoto fromCursor(Cursor c) {
    FlickrPhoto photo = new FlickrPhoto();
    photo.dbId = c.getLong(c.getColumnIndex("_id"));
    photo.localStorageKey = c.getString(c.getColumnIndex("location_key"));
    photo.latitude = c.getDouble(c.getColumnIndex("latitude"));
    photo.longitude = c.getDouble(c.getColumnIndex("longitude"));
    photo.setLocalPath(c.getString(c.getColumnIndex("picture_local")));
    photo.setOwnerName(c.getString(c.getColumnIndex("owner_name")));

    photo.setDirectLink(c.getString(c.getColumnIndex("picture_url")));
    photo.setWebImageUrl(c.getString(c.getColumnIndex("picture_web")));
    photo.source = c.getString(c.getColumnIndex("source"));
    photo.size = c.getLong(c.getColumnIndex("size"));
    return photo;
  }

  /**
   * Hashes only directLink, which keeps it consistent with equals.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((directLink == null) ? 0 : directLink.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    FlickrPhoto other = (FlickrPhoto) obj;
    if (directLink == null) {
      if (other.directLink != null) return false;
    } else if (!directLink.equals(other.directLink)) return false;
    return true;
  }
}
