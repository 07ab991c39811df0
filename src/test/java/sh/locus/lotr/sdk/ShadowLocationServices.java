package sh.locus.lotr.sdk;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play services isn't on this host: the fused client SdkModule asks LocationServices for is the
 * test's mock, on every thread.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {
    /**
     * Static, so one mock serves every caller; TestHost.start replaces it for each test.
     */
    public static FusedLocationProviderClient client;

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return client;
    }
}
