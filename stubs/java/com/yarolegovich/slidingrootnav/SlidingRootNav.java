// Stand-in for the SlidingRootNav library (com.yarolegovich.slidingrootnav), written for this
// project from its callers (ModuleActivity).
package com.yarolegovich.slidingrootnav;

public interface SlidingRootNav {

    /** True when the menu is closed or closing. */
    boolean isMenuHidden();

    void openMenu(boolean animated);

    void closeMenu(boolean animated);

    SlidingRootNavLayout getLayout();
}
