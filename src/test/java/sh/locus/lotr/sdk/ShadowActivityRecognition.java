package sh.locus.lotr.sdk;

import android.content.Context;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play services isn't on this host: the activity recognition client the Google subscriber asks
 * for is the test's mock.
 */
@Implements(ActivityRecognition.class)
public class ShadowActivityRecognition {
    /**
     * Set by TestHost.start before each test; getClient returns whatever was last set.
     */
    public static ActivityRecognitionClient client;

    @Implementation
    protected static ActivityRecognitionClient getClient(Context context) {
        return client;
    }
}
