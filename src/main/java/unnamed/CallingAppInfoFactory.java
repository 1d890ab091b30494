/*
 * Builds a CallingAppInfo from a package name, its signing info and an origin, all passed straight
 * to the constructor.
 */
package unnamed;

import android.content.pm.SigningInfo;
import android.service.credentials.CallingAppInfo;

/** Creates a CallingAppInfo instance. */
public final class CallingAppInfoFactory {

    public static CallingAppInfo createCallingAppInfo(String packageName, SigningInfo signingInfo, String origin) {
        return new CallingAppInfo(packageName, signingInfo, origin);
    }
}
