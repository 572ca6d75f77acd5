package amaze.view;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One row per domain, for the whitelist and redirect-list screens.
 */
public final class WhitelistAdapter extends ArrayAdapter<String> {
    public WhitelistAdapter(Context context, List<String> domains) {
        super(context, android.R.layout.simple_list_item_1, domains);
    }
}
