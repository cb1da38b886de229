/*
 * Backs an expandable list whose groups are header strings and whose children are string-keyed row
 * maps holding an icon, a name under "txt", "cur" and "size" texts and a byte count as a decimal
 * string under "realSize". A boolean matrix, _selected, keeps one check flag per child, indexed by
 * group and child position. The header checkbox, the child checkboxes and clickUpdate set these
 * flags. After each change updateCleanButton sums "realSize" over the checked rows, formats the
 * total with getCacheSize and writes it into static buttons held by CacheFragment and
 * ListFragment. Every bind reads the "theme" preference to pick light or dark colours.
 */
package adapter;

import activity.CacheFragment;
import activity.ListFragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seventwoone.superpowersaver.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import brareBex.FileIO;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
	private static LayoutInflater inflater = null;
	/**
	 * Context used for resources and for the default shared preferences read by white().
	 */
	Context ctx;
	public boolean[][] _selected;
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

	/**
	 * With two groups, each row of _selected is as wide as both groups together, so 3 and 5
	 * children give a 2×8 matrix; with one group it is 1×n. With any other header count _selected
	 * stays null. Only the last group's children are sorted, and only when it has two or more.
	 */
	public ExpandableListAdapter(Context context, List<String> listDataHeader, HashMap<String, ArrayList<HashMap<String, Object>>> listChildData) {
		inflater = LayoutInflater.from(context);
		ctx = context;
		this._listDataHeader = listDataHeader;
		this._listDataChild = listChildData;
		if (_listDataHeader.size() == 2) {
			this._selected = new boolean[getGroupCount()][getChildrenCount(0) + getChildrenCount(1)];
			if (getChildrenCount(1) >= 2){
				// Collections.sort reorders the list held in the caller's map in place, so the
				// caller sees the new order and child positions follow it.
				Collections.sort(_listDataChild.get(_listDataHeader.get(1)), new MyComparator());
			}
		}
		if (_listDataHeader.size() == 1) {
			this._selected = new boolean[getGroupCount()][getChildrenCount(0)];
			if (getChildrenCount(0) >= 2){
				Collections.sort(_listDataChild.get(_listDataHeader.get(0)), new MyComparator());
			}
		}
	}

	/**
	 * Removes the row by value with List.remove(Object), which drops the first row equal to it,
	 * then shifts that group's flags to match.
	 */
	public void remove(int groupPosition, int childPosition) {
		this._listDataChild.get(this._listDataHeader.get(groupPosition)).remove(getChild(groupPosition, childPosition));
		// The flags after the removed child move up one place with their rows.
		boolean[] flags = _selected[groupPosition];
		System.arraycopy(flags, childPosition + 1, flags, childPosition, flags.length - childPosition - 1);
		// After the shift the last slot still holds its old flag, so it is cleared: flags T,F,T,T
		// with child 1 removed become T,T,T,F.
		flags[flags.length - 1] = false;
		this.notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return this._listDataHeader.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this._listDataHeader.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Child ids are positions within the group, so the same id appears in every group.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Reuses convertView when one is given and sets a new checkbox listener on each bind,
	 * replacing the one a recycled header carried. The header checkbox itself is never set from
	 * _selected.
	 */
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		String headerTitle = getGroup(groupPosition).toString();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_header, null);
		}
		TextView lblListHeader = convertView.findViewById(R.id.list_header_title);
		CheckBox cb = convertView.findViewById(R.id.groupCheck);
		lblListHeader.setText(headerTitle);
		// A true result from white() gives light colours; otherwise dark ones are used.
		if (white()) {
			lblListHeader.setBackgroundColor(ctx.getResources().getColor(R.color.windowBackground));
			lblListHeader.setTextColor(ctx.getResources().getColor(R.color.gray_row_color));
		} else {
			lblListHeader.setBackgroundColor(ctx.getResources().getColor(R.color.gray_back));
			lblListHeader.setTextColor(ctx.getResources().getColor(R.color.windowBackground));
		}
		// Checking the group header selects or clears every child of the group
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView.isShown()) {
					// Only the first getChildrenCount flags of the group's row are set; any wider
					// slots keep their values.
					for (int a = 0; a < getChildrenCount(groupPosition); a++) {
						_selected[groupPosition][a] = buttonView.isChecked();
					}
					// Redraws the child rows so their checkboxes show the new flags, then
					// refreshes the size on the buttons.
					notifyDataSetChanged();
					updateCleanButton();
				}
			}
		});
		return convertView;
	}

	/**
	 * Inflates a new row view on every call and ignores convertView, so no listener or state from
	 * a recycled row carries over. The holder is only a local bundle of the views found.
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, ViewGroup parent) {
		final ViewHolder holder = new ViewHolder();
		View v = inflater.inflate(R.layout.list_item, null);
		holder.appicon = v.findViewById(R.id.appicon);
		holder.appname = v.findViewById(R.id.txt);
		holder.cur = v.findViewById(R.id.cur);
		holder.size = v.findViewById(R.id.sizee);
		holder.realSize = v.findViewById(R.id.realSize);
		holder.cb = v.findViewById(R.id.checkItem);
		holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Without this guard, the setChecked call made while binding would write back into
				// _selected.
				if (buttonView.isShown()) {
					_selected[groupPosition][childPosition] = buttonView.isChecked();
					updateCleanButton();
				}
			}
		});
		holder.listItem = v.findViewById(R.id.listItem);
		@SuppressWarnings("unchecked")
		HashMap<String, Object> hm = (HashMap<String, Object>) getChild(groupPosition, childPosition);
		holder.appicon.setImageDrawable((Drawable) hm.get("appicon"));
		holder.appname.setText((String) hm.get("txt"));
		holder.cur.setText((String) hm.get("cur"));
		holder.size.setText((String) hm.get("size"));
		holder.realSize.setText((String) hm.get("realSize"));
		if (white()) {
			holder.listItem.setBackgroundColor(ctx.getResources().getColor(R.color.windowBackground));
			holder.appname.setTextColor(ctx.getResources().getColor(R.color.gray_row_color));
			holder.cur.setTextColor(ctx.getResources().getColor(R.color.gray_row_color));
			holder.size.setTextColor(ctx.getResources().getColor(R.color.gray_row_color));
		}
		if (!white()) {
			holder.listItem.setBackgroundColor(ctx.getResources().getColor(R.color.gray_back));
			holder.appname.setTextColor(ctx.getResources().getColor(R.color.windowBackground));
			holder.cur.setTextColor(ctx.getResources().getColor(R.color.windowBackground));
			holder.size.setTextColor(ctx.getResources().getColor(R.color.windowBackground));
		}
		// setChecked fires the listener above, but the new view is not attached yet, so isShown()
		// is false there and the flag is not written back.
		if (_selected != null) {
			holder.cb.setChecked(_selected[groupPosition][childPosition]);
		}
		return v;
	}

	class ViewHolder {
		public ImageView appicon;
		public TextView appname;
		public TextView title;
		public CheckBox cb;
		public TextView cur;
		public TextView size;
		public TextView realSize;
		public RelativeLayout listItem;
	}

	/**
	 * Sums "realSize" over the checked rows, walking both indices downward, and returns the
	 * getCacheSize text, or "" when the total is zero. It does the same sum as updateCleanButton
	 * but hands the text back instead of setting it.
	 */
	public String updateTotalSize() {
		long realsize = 0;
		for (int i = _selected.length - 1; i >= 0; i--) {
			for (int j = _selected[i].length - 1; j >= 0; j--) {
				if (_selected[i][j]) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> hm = (HashMap<String, String>) this.getChild(i, j);
					String size = hm.get("realSize");
					if (size != null) {
						// Long.valueOf throws NumberFormatException if the stored text is not a
						// whole number.
						realsize = realsize + Long.valueOf(size);
					}
				}
			}
		}
		String val = getCacheSize(realsize);
		if (val.equals("0")) {
			val = "";
		}
		return val;
	}

	/**
	 * Called after every flag change so both cleaning buttons show the checked total. The result
	 * is the label, a space and a size such as "1.5 KB", or the label and a trailing space when
	 * nothing is checked.
	 */
	public void updateCleanButton() {
		long realsize = 0;
		for (int i = _selected.length - 1; i >= 0; i--) {
			for (int j = _selected[i].length - 1; j >= 0; j--) {
				if (_selected[i][j]) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> hm = (HashMap<String, String>) this.getChild(i, j);
					String size = hm.get("realSize");
					if (size != null) {
						realsize = realsize + Long.valueOf(size);
					}
				}
			}
		}
		String val = getCacheSize(realsize);
		if (val.equals("0")) {
			val = "";
		}
		// Each static view is written only when it is set, so this works while either fragment has
		// no view.
		if (CacheFragment.clean != null) {
			CacheFragment.clean.setText(ctx.getString(R.string.clnCache) + " " + val);
		}
		if (ListFragment.cleanAll != null) {
			ListFragment.cleanAll.setText(ctx.getString(R.string.sleep) + " " + val);
		}
	}

	// Human-readable size, "0" for nothing
	public String getCacheSize(long size) {
		String hrSize = "";
		if (size <= 0) {
			hrSize = "0";
		} else {
			final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
			// The floor of log base 1024 picks the unit. 1536 gives 1.06, so 1, and 1536/1024
			// formats as "1.5 KB"; 1023 gives 0 and "1,023 B". The pattern keeps at most one
			// decimal and groups thousands.
			int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
			hrSize = new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
		}
		return hrSize;
	}

	/**
	 * Orders title rows first, then "run" rows, then the rest, each kind by "txt" without regard
	 * to case. Ranking the kinds keeps the order consistent, as Collections.sort needs. It is
	 * stable, so rows that compare equal keep their order.
	 */
	class MyComparator implements Comparator<HashMap<String, ?>> {
		@Override
		public int compare(HashMap<String, ?> lhs, HashMap<String, ?> rhs) {
			// String.valueOf turns a missing "txt" into the text "null", which then sorts as that
			// word.
			String a = String.valueOf(lhs.get("txt"));
			String b = String.valueOf(rhs.get("txt"));
			if (kind(lhs) != kind(rhs))
				return kind(lhs) - kind(rhs);
			else
				return a.toLowerCase().compareToIgnoreCase(b.toLowerCase());
		}

		int kind(HashMap<String, ?> row) {
			// Any value equal to "run", under any key, ranks a row as 1. A "title" key outranks it
			// whatever that key's value is.
			return row.containsKey("title") ? 0 : row.containsValue("run") ? 1 : 2;
		}
	}

	/**
	 * Gives group order and titles; each header is also the key of its child list in
	 * _listDataChild.
	 */
	private List<String> _listDataHeader;
	private HashMap<String, ArrayList<HashMap<String, Object>>> _listDataChild;

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Reads the "theme" preference on every call and returns false when it is unset. Each bind
	 * calls it once or twice.
	 */
	public boolean white() {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("theme", false);
	}

	/**
	 * Flips the flag, for example false to true, then redraws so the checkbox matches and
	 * refreshes the button totals.
	 */
	public void clickUpdate(final int groupPosition, final int childPosition) {
		if (_selected[groupPosition][childPosition]) {
			_selected[groupPosition][childPosition] = false;
			this.notifyDataSetChanged();
			updateCleanButton();

		} else {
			_selected[groupPosition][childPosition] = true;
			this.notifyDataSetChanged();
			updateCleanButton();
		}

	}

	// Update the total size text
	public void updateTotalText() {
		// Sums "realSize" over every child, checked or not, and shows the getRamSize text of the
		// total in both fragments' title views, using "0 MB" in place of "0".
		FileIO fio = new FileIO();
		long realsize = 0;
		for (int i = getGroupCount() - 1; i >= 0; i--) {
			for (int j = getChildrenCount(i) - 1; j >= 0; j--) {
				@SuppressWarnings("unchecked")
				HashMap<String, String> hm = (HashMap<String, String>) this.getChild(i, j);
				String size = hm.get("realSize");
				if (size != null) {
					realsize = realsize + Long.valueOf(size);
				}
			}
		}
		String size = fio.getRamSize(realsize);
		if (size.equals("0")) {
			size = "0 MB";
		}
		if (CacheFragment.totalText != null) {
			CacheFragment.totalText.setText(size);
		}

		if (ListFragment.titleText != null) {
			ListFragment.titleText.setText(size);
		}
	}

}
