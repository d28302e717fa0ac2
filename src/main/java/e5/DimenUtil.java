package e5;

import android.content.res.Resources;

public class DimenUtil {
    /** dp to pixels for the screen's density. */
    public static float dp(float dp) {
        // Uses the system density and needs no Context: 8 dp at density 2.0 is 16 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
