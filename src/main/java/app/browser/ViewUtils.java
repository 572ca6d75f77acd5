/*
 * Static helpers for Android views: sizing, bitmap rendering, elevation, icons and the soft
 * keyboard. layoutToScreen measures and lays out a view at screen size, which gives it the
 * non-zero width that renderViewToBitmap divides by. createScreenshot renders at a thumbnail size
 * read once from resources into static fields. Its synchronized lazy loading is shared with
 * createCenteredTextView's cached margin.
 */
package app.browser;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.sibimobilelab.amazebrowses.R;

public final class ViewUtils {

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Thumbnail size in pixels, loaded on the first createScreenshot call; zero means not yet
	 * loaded.
	 */
	private static float cachedWidth = 0;
	private static float cachedHeight = 0;

	/**
	 * Synchronized so concurrent first calls don't both read and write the shared size fields.
	 */
	public static synchronized Bitmap createScreenshot(Context context, View v, Bitmap.Config config) {
		if ((int)cachedHeight == 0) {
			cachedHeight = context.getResources().getDimensionPixelSize(R.dimen.layout_height_108dp);
		}
		if ((int)cachedWidth == 0) {
			cachedWidth = context.getResources().getDimensionPixelSize(R.dimen.layout_width_144dp);
		}
		return renderViewToBitmap(v, cachedWidth, cachedHeight, config);
	}


	public static Bitmap renderViewToBitmap(View view, float width, float height, Bitmap.Config bitmapConfig) {
		if (!view.isDrawingCacheEnabled()) {
			view.setDrawingCacheEnabled(true);
		}
		// Fractional sizes are truncated, so 143.9 becomes 143 pixels.
		Bitmap screenshot = Bitmap.createBitmap((int) width, (int) height, bitmapConfig);
		// White fill shows wherever the scaled view doesn't reach, such as below a short view.
		screenshot.eraseColor(Color.WHITE);
		Canvas canvas = new Canvas(screenshot);
		int left = view.getLeft();
		int top = view.getTop();

		int restoreCount = canvas.save();
		// Together with the pivot in the next scale call, this maps the view's own top-left corner
		// to bitmap (0,0).
		canvas.translate(-left, -top);
		// The width ratio scales both axes, keeping the aspect ratio. A 1080-pixel view into a
		// 432-pixel bitmap gives 0.4, and anything taller than the bitmap is clipped. A view of
		// width zero gives an infinite scale, so it must already be laid out.
		float scaleX = width / view.getWidth();
		canvas.scale(scaleX, scaleX, left, top);
		view.draw(canvas);

		// Restoring first puts the border rectangles in plain bitmap pixel coordinates.
		canvas.restoreToCount(restoreCount);

		// One-pixel border along each edge, drawn with a transparent paint
		Paint p = new Paint();
		p.setColor(Color.TRANSPARENT);
		canvas.drawRect(0, 0, 1, height, p);
		canvas.drawRect(width - 1, 0, width, height, p);
		canvas.drawRect(0, 0, width, 1, p);
        canvas.drawRect(0, height - 1, width, height, p);

		canvas.setBitmap(null);
		return screenshot;
	}

	/**
	 * The height is the screen height minus the status bar and a 48dp toolbar. For example, 1920 -
	 * 72 - 144 gives 1704.
	 */
	public static void layoutToScreen(Context context, View view) {
		int screenWidth = ViewUtils.getScreenWidth(context);
		int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

		Resources resources = context.getResources();
		int statusBarHeight = 0;
		int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
		// The id is 0 when the platform resource is absent, leaving the status bar height at 0.
		if (resourceId > 0) {
			statusBarHeight = resources.getDimensionPixelSize(resourceId);
		}

		int toolbarHeight = context.getResources().getDimensionPixelOffset(R.dimen.layout_height_48dp);
		view.measure(
				View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(screenHeight - statusBarHeight - toolbarHeight, View.MeasureSpec.EXACTLY));

		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	public static void applyElevation(View v, float elevation) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			v.setElevation(elevation);
		}
	}

	public static Drawable getBookmarkActiveIcon(Context context) {
		// The two-argument getDrawable exists only from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return context.getResources().getDrawable(R.drawable.btn_bookmark_active_blue, null);
		} else {
			return context.getResources().getDrawable(R.drawable.btn_bookmark_active_blue);
		}
	}


	public static void hideKeyboard(Context context, View currentUrlView) {
		// Clearing focus first stops the field from holding the cursor once the keyboard is
		// hidden.
		currentUrlView.clearFocus();

		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(currentUrlView.getWindowToken(), 0);
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static void showKeyboard(Context context, View currentUrlView) {
		currentUrlView.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// This toggles the keyboard rather than only showing it.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	private static int cachedMargin = 0;

	/**
	 * The same 20dp value sets both width and height, giving a square view.
	 */
	public static synchronized TextView createCenteredTextView(Context context) {
		if (cachedMargin == 0) {
			cachedMargin = context.getResources().getDimensionPixelSize(R.dimen.layout_margin_20dp);
		}
		TextView textView = new TextView(context);
		textView.setTextColor(ContextCompat.getColor(context, R.color.white));
		textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		textView.setGravity(Gravity.CENTER);
		textView.setWidth(cachedMargin);
		textView.setHeight(cachedMargin);
		return textView;
	}
}
