/*
 * Subclasses must implement registerHandler, which runs on every resume, after the base Fragment's
 * own onResume has finished.
 */
package com.quarevex;

import android.support.v4.app.Fragment;

/**
 * Base of the main screen's fragments: each registers its network handler whenever it resumes.
 */
public abstract class MaBaseFragment extends Fragment {
    @Override
    public void onResume() {
        super.onResume();
        registerHandler();
    }

    public abstract void registerHandler();
}
