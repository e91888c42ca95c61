// Stand-in (Robolectric shadow) for the registration behind firebase-iid's
// FirebaseInstanceId.getInstanceId(): on a phone it asks Google Play services and Firebase's
// servers, which can't be had here, for the app's instance id and registration token. Here the
// install makes them itself, once, and keeps them in its own preferences as the library keeps its
// token: the id a Firebase installation id (16 random bytes, 22 base64url characters, first four
// bits 0111), the token "<id>:APA91b" and 134 base64url characters. The rest of FirebaseInstanceId
// (and firebase-messaging, which delivers the pushes) is the real library.
package host.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import java.security.SecureRandom;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(FirebaseInstanceId.class)
public class ShadowFirebaseInstanceId {

    private static final SecureRandom RANDOM = new SecureRandom();

    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("host.firebase.iid", Context.MODE_PRIVATE);
        synchronized (ShadowFirebaseInstanceId.class) {
            if (!prefs.contains("token")) {
                byte[] fid = new byte[16];
                RANDOM.nextBytes(fid);
                fid[0] = (byte) (0x70 | (fid[0] & 0x0f));
                String id = base64url(fid).substring(0, 22);
                byte[] rest = new byte[101];
                RANDOM.nextBytes(rest);
                prefs.edit().putString("id", id)
                        .putString("token", id + ":APA91b" + base64url(rest).substring(0, 134)).commit();
            }
        }
        final String id = prefs.getString("id", null);
        final String token = prefs.getString("token", null);
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }

    private static String base64url(byte[] b) {
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
