/*
 * Subclass adding nothing, giving CommonFragmentActivity's behavior a separate activity class.
 */
package com.prinorio.leasing.activity;

import com.prinorio.baselibrary.activity.CommonFragmentActivity;

public class SingleTopActivity extends CommonFragmentActivity {
}
