// Stand-in for the SDK base module's credential (the licence check). The licence server is not
// rebuilt: validate() always fails, and nothing here sets the key or the authorized state.
package io.privobex.android.sdk.base.credential;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class Credential implements Parcelable {

    private static Context context;
    private static String key;
    private static boolean authorized;

    public Credential() {
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context newContext) {
        context = newContext.getApplicationContext() != null ? newContext.getApplicationContext() : newContext;
    }

    public static String getKey() {
        return key != null ? key : "";
    }

    public static boolean isAuthorized() {
        return authorized;
    }

    /**
     * Asks the licence server to validate the app's key. No licence server can be reached, so the
     * validation always fails and the authorized state is cleared.
     */
    public static Task<Void> validate() {
        authorized = false;
        return Tasks.forException(new IllegalStateException("The licence could not be validated"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // The state travels with the parcel, so a service in another process reads the app's state.
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeInt(authorized ? 1 : 0);
    }

    public static final Creator<Credential> CREATOR = new Creator<Credential>() {
        @Override
        public Credential createFromParcel(Parcel source) {
            key = source.readString();
            authorized = source.readInt() == 1;
            return new Credential();
        }

        @Override
        public Credential[] newArray(int size) {
            return new Credential[size];
        }
    };
}
