/*
 * Declares a screen that inherits all of its behavior from MaBaseActivity and adds no members.
 */
package com.activity.hebi;

import com.activity.defense.MaBaseActivity;

public class HbB2cIndexNewActivity extends MaBaseActivity {
}
