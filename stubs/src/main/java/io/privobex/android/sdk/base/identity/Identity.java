// Stand-in for the SDK base module's member identity: a member token, or none for a guest.
package io.privobex.android.sdk.base.identity;

import android.os.Parcel;
import android.os.Parcelable;

public class Identity implements Parcelable {

    public static final Identity GUEST = new Identity(null);

    private final String token;

    public Identity(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
    }

    public static final Creator<Identity> CREATOR = new Creator<Identity>() {
        @Override
        public Identity createFromParcel(Parcel source) {
            String token = source.readString();
            return token == null ? GUEST : new Identity(token);
        }

        @Override
        public Identity[] newArray(int size) {
            return new Identity[size];
        }
    };
}
