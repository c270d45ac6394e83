// Stand-in for a Firebase Messaging internal (not served): the preferences where it keeps its flags.
package store;

import android.content.Context;
import android.content.SharedPreferences;

public final class PushStore {
    private PushStore() {
    }

    public static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }
}
