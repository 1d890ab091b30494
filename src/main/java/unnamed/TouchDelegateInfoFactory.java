/*
 * Creates an accessibility TouchDelegateInfo from a map handed straight to its constructor, with
 * no checks here.
 */
package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

import java.util.Map;

/** Creates a TouchDelegateInfo instance. */
public final class TouchDelegateInfoFactory {

    public static AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(Map targetMap) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }
}
