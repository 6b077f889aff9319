package com.brilevex.coverage.messaging;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One stored message of the send queue, passed back to the service once its batch is done.
 */
public class MessageParcelable implements Parcelable {
    private final long id;
    private final String url;
    private final int replayCount;
    private final boolean post;
    private boolean sent;

    public MessageParcelable(long id, String url, int replayCount, boolean post) {
        this.id = id;
        this.url = url;
        this.replayCount = replayCount;
        this.post = post;
    }

    public long getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public int getReplayCount() {
        return replayCount;
    }

    public boolean isPost() {
        return post;
    }

    public void markSent() {
        sent = true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(url);
        dest.writeInt(replayCount);
        dest.writeInt(post ? 1 : 0);
        dest.writeInt(sent ? 1 : 0);
    }

    public static final Parcelable.Creator<MessageParcelable> CREATOR =
            new Parcelable.Creator<MessageParcelable>() {
                @Override
                public MessageParcelable createFromParcel(Parcel in) {
                    MessageParcelable msg = new MessageParcelable(in.readLong(), in.readString(),
                            in.readInt(), in.readInt() == 1);
                    msg.sent = in.readInt() == 1;
                    return msg;
                }

                @Override
                public MessageParcelable[] newArray(int size) {
                    return new MessageParcelable[size];
                }
            };
}
