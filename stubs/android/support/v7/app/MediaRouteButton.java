// Stands in for the media router's route button: a click offers the one stand-in Cast route; picking it connects a session.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.SessionManager;

public class MediaRouteButton extends ImageButton {
    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        final SessionManager sessionManager = CastContext.getSharedInstance(getContext()).getSessionManager();
        new AlertDialog.Builder(getContext())
                .setItems(new String[]{"Cast device"}, (dialog, which) -> sessionManager.startSession())
                .show();
        return true;
    }
}
