// Stand-in for androidx.core's IconCompat, which is not served here: a resource icon only.
package androidx.core.graphics.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Icon;

public class IconCompat {

    private final String resPackage;
    private final int resId;

    private IconCompat(String resPackage, int resId) {
        this.resPackage = resPackage;
        this.resId = resId;
    }

    /** An icon from a drawable resource; an empty package means the app's own. Resources are not read. */
    public static IconCompat createWithResource(Resources resources, String resPackage, int resId) {
        return new IconCompat(resPackage, resId);
    }

    public Icon toIcon(Context context) {
        return Icon.createWithResource(resPackage.isEmpty() ? context.getPackageName() : resPackage, resId);
    }
}
