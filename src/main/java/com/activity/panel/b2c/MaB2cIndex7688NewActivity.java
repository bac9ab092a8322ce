/*
 * Declares a screen that inherits all of its behavior from MaBaseActivity and adds no members.
 */
package com.activity.panel.b2c;

import com.activity.defense.MaBaseActivity;

public class MaB2cIndex7688NewActivity extends MaBaseActivity {
}
