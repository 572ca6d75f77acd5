/*
 * Connects BrowserActivity's view fields and its click and editor-action handlers to the views in
 * its layout, and undoes that on unbind. The constructor looks up each view by id. A required view
 * that is missing or of the wrong type makes the lookup throw, naming the field or method from the
 * description string. Views that carry a listener are also kept in private fields, so unbind can
 * detach each listener and drop the reference. unbind clears the activity's fields, then the
 * listeners, then the target; a second call throws.
 */
package i.gh.mt.am.browser;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.sibimobilelab.amazebrowses.R;

import amaze.view.TabContainer;

/**
 * Binds the views and listeners of BrowserActivity
 */
public class BrowserActivity_ViewBinding<T extends BrowserActivity> implements Unbinder
{
	/**
	 * The activity being bound; unbind sets it to null, which is how a second unbind is detected.
	 */
	protected T target;
	/**
	 * Each of these holds a view that got a listener; after the constructor, only unbind reads
	 * them, to remove the listener.
	 */
	private View autoCompleteView;
	private View bookmarkButtonView;
	private View refreshButtonView;
	private View backButtonView;
	private View forwardButtonView;
	private View tabButtonView;
	private View mediaButtonView;
	private View homeButtonView;
	private View searchBoxView;
	private View searchUpButtonView;
	private View searchDownButtonView;
	private View searchCancelButtonView;

	/**
	 * BrowserActivity field Binding
	 * @param target
	 * @param view
	 */
	@UiThread
	public BrowserActivity_ViewBinding(T target, View view)
	{
		this.target = target;
		target.mAppBar = Utils.findRequiredViewAsType(view, R.id.appbar, "field 'mAppBar'", AppBarLayout.class);
		target.mToolbar = Utils.findRequiredViewAsType(view, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
		// Bound as a plain View with no cast, so any view type with this id is accepted; the
		// bottom bar and padding view below are the same.
		target.mCoordinateLayout = Utils.findRequiredView(view, R.id.coordinate_layout, "field 'mCoordinateLayout'");
		target.mProgressBar = Utils.findRequiredViewAsType(view, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);

		// Looked up as a plain View first and then cast, so the same view serves both as the
		// activity's field and as the source of the editor-action listener.
		View autoTv = Utils.findRequiredView(view, R.id.auto_tv, "field 'mAutoCompleteTv' and method 'onAutoTvEditorAction'");
		target.mAutoCompleteTv = Utils.castView(autoTv, R.id.auto_tv, "field 'mAutoCompleteTv'", AutoCompleteTextView.class);
		autoCompleteView = autoTv;
		((TextView) autoCompleteView).setOnEditorActionListener
				(new TextView.OnEditorActionListener() {

					@Override
					public final boolean onEditorAction(TextView v, int actionId,
							KeyEvent event)
					{
						// The activity's boolean goes back to the TextView, telling it whether the
						// action was consumed.
						return target.onAutoTvEditorAction(v, actionId,
								event);
					}
				});

		View bookmarkBtn = Utils.findRequiredView(view, R.id.btn_bookmark, "field 'mBookmarkBtn' and method 'onBtnBookmarkClick'");
		target.mBookmarkBtn = Utils.castView(bookmarkBtn, R.id.btn_bookmark, "field 'mBookmarkBtn'", ImageButton.class);
		bookmarkButtonView = bookmarkBtn;
		// DebouncingOnClickListener collapses rapid repeated clicks, so a quick double tap reaches
		// the handler once.
		bookmarkButtonView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public final void doClick(View v)
			{
				target.onBtnBookmarkClick(v);
			}
		});


		View refreshBtn = Utils.findRequiredView(view, R.id.btn_refresh, "field 'mRefreshBtn' and method 'onBtnRefreshClick'");
		target.mRefreshBtn = Utils.castView(refreshBtn, R.id.btn_refresh, "field 'mRefreshBtn'", ImageButton.class);
		refreshButtonView = refreshBtn;
		refreshButtonView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public final void doClick(View v)
			{
				target.onBtnRefreshClick(v);
			}
		});

		target.mBottomBar = Utils.findRequiredView(view, R.id.bottom_bar, "field 'mBottomBar'");

		View backBtn = Utils.findRequiredView(view, R.id.btn_back, "field 'mBackBtn' and method 'onBtnBackClick'");
		target.mBackBtn = Utils.castView(backBtn, R.id.btn_back, "field 'mBackBtn'", ImageView.class);
		backButtonView = backBtn;
		backButtonView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public final void doClick(View v)
			{
				target.onBtnBackClick(v);
			}
		});

		View forwardBtn = Utils.findRequiredView(view, R.id.btn_forward, "field 'mForwardBtn' and method 'onBtnForwardClick'");
		target.mForwardBtn = Utils.castView(forwardBtn, R.id.btn_forward, "field 'mForwardBtn'", ImageView.class);
		forwardButtonView = forwardBtn;
		forwardButtonView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public final void doClick(View v)
			{
				target.onBtnForwardClick(v);
			}
		});

		// These views get fields only and no listeners, so unbind just nulls them.
		target.mTabTv = Utils.findRequiredViewAsType(view, R.id.tv_tab, "field 'mTabTv'", TextView.class);
		target.mMediaTs = Utils.findRequiredViewAsType(view, R.id.ts_media, "field 'mMediaTs'", TextSwitcher.class);

		target.mSearchPanel = Utils.findRequiredViewAsType(view, R.id.search_panel, "field 'mSearchPanel'", RelativeLayout.class);


		View searchEdt = Utils.findRequiredView(view, R.id.search_edt, "field 'mSearchBox' and method 'onSearchBoxEditorAction'");
		target.mSearchBox = Utils.castView(searchEdt, R.id.search_edt, "field 'mSearchBox'", EditText.class);
		searchBoxView = searchEdt;
		((TextView) searchBoxView).setOnEditorActionListener
				(new TextView.OnEditorActionListener() {

					@Override
					public final boolean onEditorAction(TextView v, int actionId,
							KeyEvent event)
					{
						return target.onSearchBoxEditorAction(v, actionId,
								event);
					}
				});

		target.mContentFrame = Utils.findRequiredViewAsType(view, R.id.main_content, "field 'mContentFrame'", TabContainer.class);
		target.mPaddingView = Utils.findRequiredView(view, R.id.paddingView, "field 'mPaddingView'");

		// From here on the views are bound only to methods and the activity has no field for them;
		// they are kept here only to attach and later detach the click listeners.
		View tabBtn = Utils.findRequiredView(view, R.id.btn_tab, "method 'onBtnTabClick'");
		tabButtonView = tabBtn;
		tabButtonView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public final void doClick(View v)
			{
				target.onBtnTabClick(v);
			}
		});

		View mediaBtn = Utils.findRequiredView(view, R.id.btn_media, "method 'onBtnMediaClick'");
		mediaButtonView = mediaBtn;
		mediaButtonView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public final void doClick(View v)
			{
				target.onBtnMediaClick(v);
			}
		});

		View homeBtn = Utils.findRequiredView(view, R.id.btn_home, "method 'onBtnHomeClick'");
		homeButtonView = homeBtn;
		homeButtonView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public final void doClick(View v)
			{
				target.onBtnHomeClick(v);
			}
		});

		View searchUpBtn = Utils.findRequiredView(view, R.id.btn_search_up, "method 'onBtnSearchUpClick'");
		searchUpButtonView = searchUpBtn;
		searchUpButtonView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public final void doClick(View v)
			{
				target.onBtnSearchUpClick(v);
			}
		});

		View searchDownBtn = Utils.findRequiredView(view, R.id.btn_search_down, "method 'onBtnSearchDownClick'");
		searchDownButtonView = searchDownBtn;
		searchDownButtonView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public final void doClick(View v)
			{
				target.onBtnSearchDownClick(v);
			}
		});

		View searchCancelBtn = Utils.findRequiredView(view, R.id.btn_search_cancel, "method 'onBtnSearchCancelClick'");
		searchCancelButtonView = searchCancelBtn;
		searchCancelButtonView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public final void doClick(View v)
			{
				target.onBtnSearchCancelClick(v);
			}
		});

	} // constructor

	/**
	 * For Butterknife binding for unbind
	 */
	@Override
	@CallSuper
	public void unbind()
	{
		T target = this.target;
		// A null target means unbind already ran; throwing stops a second unbind from calling
		// methods on the view fields, which are null by then.
		if (target == null)
		{
			throw new IllegalStateException("Bindings already cleared.");
		}
		target.mAppBar = null;

		target.mToolbar = null;
		target.mCoordinateLayout = null;
		target.mProgressBar = null;
		target.mAutoCompleteTv = null;

		target.mBookmarkBtn = null;
		target.mRefreshBtn = null;
		target.mBottomBar = null;
		target.mBackBtn = null;
		target.mForwardBtn = null;
		target.mTabTv = null;
		target.mMediaTs = null;
		target.mSearchPanel = null;
		target.mSearchBox = null;
		target.mContentFrame = null;

		target.mPaddingView = null;

		((TextView) autoCompleteView).setOnEditorActionListener(null);
		autoCompleteView = null;
		bookmarkButtonView.setOnClickListener(null);
		bookmarkButtonView = null;
		refreshButtonView.setOnClickListener(null);
		refreshButtonView = null;
		backButtonView.setOnClickListener(null);
		backButtonView = null;
		forwardButtonView.setOnClickListener(null);
		forwardButtonView = null;
		tabButtonView.setOnClickListener(null);
		tabButtonView = null;
		mediaButtonView.setOnClickListener(null);
		mediaButtonView = null;
		homeButtonView.setOnClickListener(null);
		homeButtonView = null;
		((TextView) searchBoxView).setOnEditorActionListener(null);
		searchBoxView = null;
		searchUpButtonView.setOnClickListener(null);
		searchUpButtonView = null;
		searchDownButtonView.setOnClickListener(null);
		searchDownButtonView = null;
		searchCancelButtonView.setOnClickListener(null);
		searchCancelButtonView = null;

		// Cleared last, so any later unbind call hits the check at the top.
		this.target = null;
	}
}
