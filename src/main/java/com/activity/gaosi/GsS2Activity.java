/*
 * Declares a screen that inherits all of its behavior from MaBaseActivity and adds no members.
 */
package com.activity.gaosi;

import com.activity.defense.MaBaseActivity;

public class GsS2Activity extends MaBaseActivity {
}
