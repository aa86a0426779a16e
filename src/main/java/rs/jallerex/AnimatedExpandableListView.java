package rs.jallerex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * List of the drawer menu (@id/hamburger_list). Groups open and close in one step; the
 * WithAnimation calls do the same as expandGroup and collapseGroup.
 */
public class AnimatedExpandableListView extends ExpandableListView {

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * True if the group was collapsed before.
	 */
	public boolean expandGroupWithAnimation(int groupPosition) {
		return expandGroup(groupPosition);
	}

	/**
	 * True if the group was expanded before.
	 */
	public boolean collapseGroupWithAnimation(int groupPosition) {
		return collapseGroup(groupPosition);
	}

	/**
	 * Adapter for this list. Subclasses give their child rows through getRealChildView and
	 * getRealChildrenCount, which getChildView and getChildrenCount pass on to.
	 */
	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

		public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPosition);

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return getRealChildrenCount(groupPosition);
		}
	}
}
