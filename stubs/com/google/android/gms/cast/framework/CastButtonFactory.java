// Stands in for the Cast client library: wires route buttons to the one stand-in route.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public final class CastButtonFactory {
    /** The route is always there, so the button always shows. */
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        button.setVisibility(View.VISIBLE);
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        item.setActionView(new MediaRouteButton(context));
        return item;
    }
}
