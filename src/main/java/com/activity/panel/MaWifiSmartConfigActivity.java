/*
 * Declares a screen that inherits all of its behavior from MaBaseActivity and adds no members.
 */
package com.activity.panel;

import com.activity.defense.MaBaseActivity;

public class MaWifiSmartConfigActivity extends MaBaseActivity {
}
