package unnamed;

import android.content.ClipData;
import android.view.ContentInfo;

/** Creates a ContentInfo.Builder instance from a ClipData component. */
public final class ContentInfoBuilderFactory {

    public static ContentInfo.Builder createContentInfoBuilder(ClipData clipData, int source) {
        // Returns a new builder; clipData and source are passed unchanged.
        return new ContentInfo.Builder(clipData, source);
    }
}
