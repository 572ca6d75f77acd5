/*
 * Builds text suggestions from bookmarks. populate keeps entries that have a non-empty title and
 * url, removes duplicates through a HashSet and stores the result as the unfiltered pool.
 * SuggestionFilter runs on the Filter's worker thread and picks pool entries whose title or url
 * contains the typed text. It orders them by where the match starts, and publishResults swaps that
 * list into filtered on the UI thread. getCount, getItem and getView read only filtered, so the
 * list stays empty until a filter run with a non-null constraint completes.
 */
package amaze.view;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import i.gh.mt.am.db.BookmarkItem;
import app.browser.ShortcutUtils;

import com.sibimobilelab.amazebrowses.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public final class SuggestionAdapter extends BaseAdapter implements Filterable {

	private Context context;
	private List<Suggestion> filtered;
	private SuggestionFilter filter = new SuggestionFilter();
	private int layoutResId;
	private List<Suggestion> suggestions;

	public SuggestionAdapter(Context context, List<BookmarkItem> bookmarks) {
		this.context = context;
		layoutResId = R.layout.complete_item;
		this.suggestions = new ArrayList<Suggestion>();
		filtered = new ArrayList<Suggestion>();
		populate(bookmarks);
	}

	private void populate(List<BookmarkItem> bookmarks) {
		for (BookmarkItem bookmark : bookmarks) {
			// Entries missing either field are skipped, so every Suggestion in the pool has a
			// non-null title and url.
			if (bookmark.title != null && !bookmark.title.isEmpty() && bookmark.url != null && !bookmark.url.isEmpty()) {
				this.suggestions.add(new Suggestion(bookmark.title, bookmark.url));
			}
		}
		// Drop duplicate entries
		HashSet hashSet = new HashSet(this.suggestions);
		// Equality compares title and url, so two bookmarks with the same pair leave one entry;
		// copying back from the HashSet drops the bookmark order.
		this.suggestions.clear();
		this.suggestions.addAll(hashSet);
	}

	@Override
	public final int getCount() {
		return filtered.size();
	}

	@Override
	public final Filter getFilter() {
		return filter;
	}

	@Override
	public final Object getItem(int position) {
		return filtered.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The position serves as the id, so ids change whenever a filter run reorders the list.
		return position;
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			// The row is inflated with no parent, so layout params on the XML root are not
			// applied.
			view = LayoutInflater.from(context).inflate(layoutResId, null, false);
			holder = new ViewHolder();
			holder.titleView = view.findViewById(R.id.complete_item_title);
			holder.urlView = view.findViewById(R.id.complete_item_url);
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
		Suggestion suggestion = filtered.get(position);
		holder.titleView.setText(suggestion.title);
		if (suggestion.url != null) {
			// The url goes through ShortcutUtils.escapeHtml before Html.fromHtml parses it, and
			// the result is set as spannable text.
			holder.urlView.setText(Html.fromHtml(ShortcutUtils.escapeHtml(suggestion.url)), TextView.BufferType.SPANNABLE);
		}
		else {
			holder.urlView.setText(suggestion.url);
		}
		return view;
	}

	private static final class ViewHolder {
		protected TextView titleView;
		protected TextView urlView;
	}

	private final class Suggestion {
		/**
		 * Start index of the latest match from a filter run; it is MAX_VALUE until a run matches
		 * this entry.
		 */
		int matchIndex = Integer.MAX_VALUE;
		String title;
		String url;

		protected Suggestion(String title, String url) {
			this.title = title;
			this.url = url;
		}

		@Override
		public final boolean equals(Object o) {
			if ((o instanceof Suggestion)) {
				Suggestion other = (Suggestion) o;
				if ((other.title.equals(title)) && (other.url.equals(url))) {
					return true;
				}
			}
			return false;
		}

		@Override
		public final int hashCode() {
			if ((title != null) && (url != null)) {
				return title.hashCode() & url.hashCode();
			}
			else {
				return 0;
			}
		}
	}

	private final class SuggestionFilter extends Filter {
		@Override
		protected final Filter.FilterResults performFiltering(CharSequence constraint) {
			if (constraint != null) {
				// Filled here on the filter's thread; publishResults hands it to the UI thread.
				List<Suggestion> filtered = new ArrayList<Suggestion>();
				for (Suggestion suggestion : suggestions) {
					// Matching is a case-sensitive substring test, and the title is checked first,
					// e.g. constraint "dex" on title "Index" sets matchIndex to 2 even when the
					// url also matches.
					if ((suggestion.title.contains(constraint)) || (suggestion.url.contains(constraint))) {
						if (suggestion.title.contains(constraint)) {
							suggestion.matchIndex = suggestion.title.indexOf(constraint.toString());
						}
						else {
							if (suggestion.url.contains(constraint)) {
								suggestion.matchIndex = suggestion.url.indexOf(constraint.toString());
							}
						}
						filtered.add(suggestion);
					}
				}
				// Earlier matches come first
				Collections.sort(filtered, new Comparator<SuggestionAdapter.Suggestion>() {
					@Override
					public int compare(Suggestion lhs, Suggestion rhs) {
						if (lhs.matchIndex < rhs.matchIndex) {
							return -1;
						}
						else if (lhs.matchIndex > rhs.matchIndex) {
							return 1;
						}
						return 0;
					}
				});
				Filter.FilterResults results = new Filter.FilterResults();
				results.values = filtered;
				results.count = filtered.size();
				return results;
			}
			else {
				// These results have null values, so publishResults keeps the current filtered
				// list.
				return new Filter.FilterResults();
			}
		}

		@Override
		protected final void publishResults(CharSequence constraint, Filter.FilterResults results) {
			// A null constraint gave no values, and the filtered list stays as it was.
			if (results.values != null) {
				filtered = (List<Suggestion>) results.values;
			}
			// The adapter is notified even when the list did not change.
			notifyDataSetChanged();
		}
	}
}
