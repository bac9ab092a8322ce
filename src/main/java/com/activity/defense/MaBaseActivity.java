package com.activity.defense;

/**
 * Base of the app's screens.
 */
public abstract class MaBaseActivity extends MaBaseFragmentActivity {
}
