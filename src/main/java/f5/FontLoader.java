package f5;

import android.content.Context;
import android.graphics.Typeface;

public class FontLoader {
    /** The Typeface of a font in the app's assets. */
    public static Typeface load(Context context, String name) {
        // name is a path inside assets/, e.g. "fonts/a.ttf".
        return Typeface.createFromAsset(context.getAssets(), name);
    }
}
