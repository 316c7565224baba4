// Stand-in for the SlidingRootNav library's helper (com.yarolegovich.slidingrootnav), written for
// this project from its callers (ModuleActivity).
package com.yarolegovich.slidingrootnav.util;

public class SideNavUtils {

    /** Linear interpolation: fraction 0 gives startValue, 1 gives endValue. */
    public static float evaluate(float fraction, float startValue, float endValue) {
        return startValue + fraction * (endValue - startValue);
    }
}
