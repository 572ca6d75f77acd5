package app.download.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.sibimobilelab.amazebrowses.R;

/**
 * The switches of the kinds of data that ClearControlActivity and ClearDataService clear.
 */
public class ClearDataFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_clear);
    }
}
