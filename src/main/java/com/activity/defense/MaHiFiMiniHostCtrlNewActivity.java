/*
 * Declares a screen that inherits all of its behavior from MaBaseActivity and adds no members.
 */
package com.activity.defense;

public class MaHiFiMiniHostCtrlNewActivity extends MaBaseActivity {
}
