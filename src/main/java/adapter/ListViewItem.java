/*
 * Backs a flat list that mixes header rows and checkable item rows, all stored as string-keyed
 * maps in one data list. mSeparatorsSet records which positions are headers. getItemViewType reads
 * it so the list recycles the two layouts apart, and isEnabled makes headers unclickable. Each
 * item's check is kept in _selected by position, and the bound checkbox carries that position as
 * its view id so its listener knows which flag to write. addItem keeps the newest section sorted.
 */
package adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seventwoone.superpowersaver.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeSet;

public class ListViewItem extends BaseAdapter {
	Context ctx;
	public boolean[] _selected;
	/**
	 * Rows in display order; the separator positions in mSeparatorsSet index into this list.
	 */
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	/**
	 * Static, so each constructor call replaces the inflater that every instance shares.
	 */
	private static LayoutInflater inflater = null;
	/**
	 * getViewTypeCount returns 2, and both type values, 0 and 1, must stay below it.
	 */
	private static final int TYPE_MAX_COUNT = 2;
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

	public ListViewItem(Context context) {

		inflater = LayoutInflater.from(context);
		ctx = context;
	}

	/**
	 * Sorted, so last() gives the newest separator, the start of the section that addItem sorts.
	 */
	private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

	/**
	 * Every add rebuilds _selected at the new length, which clears all checks. It then re-sorts
	 * the rows after the last separator, the section the new row joins, so separators keep their
	 * places.
	 */
	public void addItem(final HashMap<String, Object> hm) {
		data.add(hm);
		_selected = new boolean[data.size()];
		// With separators at 0 and 4 and seven rows after the add, section is 5 and rows 5 and 6
		// are sorted. With no separator, the whole list is sorted.
		int section = mSeparatorsSet.isEmpty() ? 0 : mSeparatorsSet.last() + 1;
		// The sublist is a view of data, so sorting it reorders data itself.
		Collections.sort(data.subList(section, data.size()), new MyComparator());
		notifyDataSetChanged();
	}

	/**
	 * Clears every check. Separators after the removed row move up one place with their rows.
	 */
	public void remove(int i) {
		data.remove(i);
		_selected = new boolean[data.size()];
		TreeSet<Integer> separators = new TreeSet<Integer>();
		for (int separator : mSeparatorsSet) {
			// With separators 0 and 4, removing row 2 gives 0 and 3, while removing row 4 drops
			// that separator.
			if (separator != i) separators.add(separator < i ? separator : separator - 1);
		}
		mSeparatorsSet = separators;
		notifyDataSetChanged();
	}

	/**
	 * Marks the new last index as a header. _selected keeps its length until the next addItem or
	 * remove.
	 */
	public void addSeparatorItem(final HashMap<String, Object> hm) {
		data.add(hm);
		mSeparatorsSet.add(data.size() - 1);
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public boolean isEnabled(int position) {
		return (getItemViewType(position) != TYPE_SEPARATOR);
	}

	@Override
	public int getItemViewType(int position) {
		return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		int type = getItemViewType(position);
		// A view is inflated only when none is recycled. The list hands back a view of the same
		// type, so the stored holder has the fields that type needs.
		if (view == null) {
			holder = new ViewHolder();
			switch (type) {
			case TYPE_ITEM:
				view = inflater.inflate(R.layout.list_item, parent, false);
				holder.appicon = view.findViewById(R.id.appicon);
				holder.appname = view.findViewById(R.id.txt);
				holder.cur = view.findViewById(R.id.cur);
				holder.size = view.findViewById(R.id.sizee);
				holder.cb = view.findViewById(R.id.checkItem);
				// The checkbox id holds the row position (set below)
				holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Flags change only while the checkbox is on screen.
						if (buttonView.isShown()) {
							int id = buttonView.getId();
							_selected[id] = buttonView.isChecked();
						}
					}
				});
				holder.listItem = view.findViewById(R.id.listItem);
				break;
			case TYPE_SEPARATOR:
				view = inflater.inflate(R.layout.list_header, parent, false);
				holder.title = view.findViewById(R.id.list_header_title);
				break;
			}
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		boolean hasView = view != null;
		boolean isItem = type == TYPE_ITEM;
		if (hasView & isItem) {
			// Visibility is reset first because a recycled view may come from a "home" row, which
			// hides the box.
			holder.cb.setVisibility(View.VISIBLE);
			// Rows with a "home" key get the homeList background and no visible checkbox.
			if (data.get(position).containsKey("home")) {
				holder.listItem.setBackgroundColor(ctx.getResources().getColor(R.color.homeList));
				holder.appname.setTextColor(ctx.getResources().getColor(R.color.windowBackground));
				holder.cur.setTextColor(ctx.getResources().getColor(R.color.windowBackground));
				holder.cb.setVisibility(View.INVISIBLE);
			}

			// Colours are set on every bind, since a recycled view may have shown the other kind
			// of row.
			boolean isWhite = white();
			boolean notHome = !data.get(position).containsKey("home");
			if (notHome & isWhite) {
				holder.listItem.setBackgroundColor(ctx.getResources().getColor(R.color.windowBackground));
				holder.appname.setTextColor(ctx.getResources().getColor(R.color.gray_row_color));
				holder.cur.setTextColor(ctx.getResources().getColor(R.color.gray_row_color));
				holder.size.setTextColor(ctx.getResources().getColor(R.color.gray_row_color));
			}
			boolean isDark = !white();
			boolean notHomeItem = !data.get(position).containsKey("home");
			if (isDark & notHomeItem) {
				holder.listItem.setBackgroundColor(ctx.getResources().getColor(R.color.gray_back));
				holder.appname.setTextColor(ctx.getResources().getColor(R.color.windowBackground));
				holder.cur.setTextColor(ctx.getResources().getColor(R.color.windowBackground));
				holder.size.setTextColor(ctx.getResources().getColor(R.color.windowBackground));
			}
			holder.appicon.setImageDrawable((Drawable) data.get(position).get("appicon"));
			holder.appname.setText((String) data.get(position).get("txt"));
			holder.cur.setText((String) data.get(position).get("cur"));
			holder.size.setText((String) data.get(position).get("size"));
			// _selected is null until the first addItem or remove. Until then the boxes keep
			// whatever checked state they already show.
			if (_selected != null) {
				holder.cb.setChecked(_selected[position]);
				holder.cb.setId(position);
			}
		} else if (type == TYPE_SEPARATOR & view != null) {
			// Separator rows show only their "title" value.
			holder.title.setText((String) data.get(position).get("title"));
		}

		return view;
	}

	class ViewHolder {
		public ImageView appicon;
		public TextView appname;
		public TextView title;
		public CheckBox cb;
		public TextView cur;
		public TextView size;
		public RelativeLayout listItem;
	}

	/**
	 * Reads the "theme" preference on each call and returns false when it is unset; true selects
	 * the light colours.
	 */
	public boolean white() {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("theme", false);
	}

	/**
	 * Same ordering as the expandable list: title rows, then "run" rows, then the rest, each kind
	 * case-insensitive by "txt".
	 */
	class MyComparator implements Comparator<HashMap<String, ?>> {
		@Override
		public int compare(HashMap<String, ?> lhs, HashMap<String, ?> rhs) {
			String a = String.valueOf(lhs.get("txt"));
			String b = String.valueOf(rhs.get("txt"));
			if (kind(lhs) != kind(rhs))
				return kind(lhs) - kind(rhs);
			else
				return a.toLowerCase().compareToIgnoreCase(b.toLowerCase());
		}

		int kind(HashMap<String, ?> row) {
			// A "title" key ranks first, then any value equal to "run", then every other row.
			return row.containsKey("title") ? 0 : row.containsValue("run") ? 1 : 2;
		}
	}
}
