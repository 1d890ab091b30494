package unnamed;

import android.view.ContentInfo;

/** Creates a ContentInfo.Builder instance from a ContentInfo instance. */
public final class ContentInfoBuilderFromInfo {

    public static ContentInfo.Builder createContentInfoBuilderFrom(ContentInfo contentInfo) {
        // Returns a new builder seeded from contentInfo on each call.
        return new ContentInfo.Builder(contentInfo);
    }
}
