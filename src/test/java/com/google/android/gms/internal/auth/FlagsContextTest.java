/*
 * Checks that zzcd built from a context with null overrides acts as a value: equal and with the
 * same hash for the same context, unequal for a device-protected storage context, and printed with
 * both fields named.
 */
package com.google.android.gms.internal.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlagsContextTest {
    // A flags context built without hermetic overrides compares, hashes and prints.
    @Test
    public void contextWithoutOverridesComparesHashesAndPrints() {
        Context app = RuntimeEnvironment.getApplication();
        zzcd flags = new zzcd(app, null);
        assertEquals(flags, new zzcd(app, null));
        // A different Context object breaks equality even though both overrides are null.
        assertNotEquals(flags, new zzcd(app.getApplicationContext().createDeviceProtectedStorageContext(), null));
        assertEquals(flags.hashCode(), new zzcd(app, null).hashCode());
        assertEquals("FlagsContext{context=" + app + ", hermeticFileOverrides=null}", flags.toString());
    }
}
