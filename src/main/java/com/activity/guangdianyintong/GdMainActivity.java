/*
 * Declares a screen that inherits all of its behavior from MaBaseActivity and adds no members.
 */
package com.activity.guangdianyintong;

import com.activity.defense.MaBaseActivity;

public class GdMainActivity extends MaBaseActivity {
}
