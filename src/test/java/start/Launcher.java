/*
 * Finds the app's launcher activity by querying the package manager for MAIN/LAUNCHER intents
 * within the app's own package, and uses the first match. The qualifiers give a 411×731 dp screen
 * at xxhdpi (3 px per dp). NATIVE graphics mode is what makes drawing produce real pixels in the
 * screenshot. After launch, collect walks the decor view tree to print the screen's text, and the
 * same root is drawn into the bitmap.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does what a phone's launcher does with Robolectric as the host. It lets Robolectric create
 * the application, launches the manifest's launcher activity (with -Durl=... as another app sends a
 * link: ACTION_VIEW with the URL), runs the main looper, prints the text on the screen and writes a
 * PNG screenshot (-Dscreenshot=..., default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // If no launcher activity is declared, found.get(0) throws IndexOutOfBoundsException.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty() ? main : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The explicit component makes the VIEW intent go to the launcher activity itself instead
        // of being resolved.
        intent.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), intent)
                .setup().get();
        // Work posted during setup, such as the first page load, runs before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collect(root, text);
        System.out.println("=== screen of " + activity.getClass().getName() + " ===\n" + text);
        // createBitmap throws if the decor view has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality argument here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    /**
     * Depth-first, in child order. A view that is INVISIBLE or GONE is skipped with its whole
     * subtree. A TextView prints its text, or its hint in brackets when the text is empty, so an
     * empty field hinted "Search" prints "[Search]". Any other view prints its content description
     * in parentheses.
     */
    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (shown.length() > 0) {
                text.append(shown).append('\n');
            } else if (hint != null) {
                text.append('[').append(hint).append("]\n");
            }
        } else if (view.getContentDescription() != null) {
            text.append('(').append(view.getContentDescription()).append(")\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
