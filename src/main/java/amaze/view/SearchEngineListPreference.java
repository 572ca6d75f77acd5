/*
 * A ListPreference with no added behavior. Its two-argument constructor lets preference XML
 * inflate it.
 */
package amaze.view;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;

public class SearchEngineListPreference extends ListPreference {
    public SearchEngineListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
