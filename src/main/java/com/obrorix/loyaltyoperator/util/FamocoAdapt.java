/*
 * Switches the screen-layout size to small on displays reporting 480 by 320 dp, so resources meant
 * for small screens are picked there.
 */
package com.obrorix.loyaltyoperator.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

public class FamocoAdapt {

    /**
     * Adapt famicoo FX100
     * @param contex
     */
    public static void adaptFX100_9(Context contex) {
        Resources resources = contex.getResources();
        Configuration config = resources.getConfiguration();
        // Both orientations match, for example 320 wide by 480 high, while a 480 by 800 display
        // leaves the configuration untouched.
        if ((config.screenWidthDp == 480 && config.screenHeightDp == 320) || (config.screenWidthDp == 320 && config.screenHeightDp == 480)) {
            // A copy is edited, and updateConfiguration then applies it to the resources with the
            // current display metrics.
            Configuration configuration = new Configuration(config);
            configuration.screenLayout = Configuration.SCREENLAYOUT_SIZE_SMALL;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
    }
}
