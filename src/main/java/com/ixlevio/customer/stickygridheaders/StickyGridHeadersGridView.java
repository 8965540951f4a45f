/*
 * Grid view that wraps a StickyGridHeadersSimpleAdapter so each group's header takes a full row
 * and each group's last row is padded to the column count; other adapters pass through unchanged.
 * HeadersAdapter keeps a flat layout of cells in two parallel arrays, kinds and source positions.
 * It rebuilds them lazily after the delegate reports a change or when the column count differs
 * from the last build. Header cells hold a header view as wide as the whole row, drawn past the
 * cell because clipping is off, and blank cells copy the height of the cell before them.
 */
package com.ixlevio.customer.stickygridheaders;

import java.util.Arrays;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * 分组显示的GridView
 * 
 * 适配器为StickyGridHeadersSimpleAdapter时，每组的标题单独占一行显示在该组上方
 * （标题单元格加空白单元格补满一行），每组最后一行也用空白单元格补满。
 */
public class StickyGridHeadersGridView extends GridView {

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 标题比单元格宽，需要画到单元格外
		setClipChildren(false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof StickyGridHeadersSimpleAdapter) {
			// The wrapper has its own count and positions, so positions this grid reports refer to
			// the wrapped layout, and getItem there is null for header and blank cells.
			adapter = new HeadersAdapter((StickyGridHeadersSimpleAdapter) adapter);
		}
		super.setAdapter(adapter);
	}

	/**
	 * 空白单元格：和同一行中前一个单元格一样高（GridView按每行最后一个单元格的底边排下一行）
	 */
	private static class BlankCell extends View {
		BlankCell(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int height = 0;
			ViewGroup parent = (ViewGroup) getParent();
			int index = parent == null ? -1 : parent.indexOfChild(this);
			// The first child has no predecessor and measures 0 high; otherwise, e.g., a blank
			// after a 120px cell measures 120px.
			if (index > 0) {
				height = parent.getChildAt(index - 1).getMeasuredHeight();
			}
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}
	}

	/**
	 * 在原适配器的项目间插入标题单元格和空白单元格的适配器
	 */
	private class HeadersAdapter extends BaseAdapter {
		private static final int KIND_ITEM = 0;
		private static final int KIND_HEADER = 1;
		private static final int KIND_BLANK = 2;

		private final StickyGridHeadersSimpleAdapter mDelegate;
		/** 各单元格的种类和对应的原位置 */
		private int[] mKinds = new int[0];
		/**
		 * Parallel to mKinds and holds -1 for blank cells; only the first mSize entries of either
		 * array are in use.
		 */
		private int[] mPositions = new int[0];
		private int mSize;
		private int mColumns;
		/**
		 * Starts true so the first getter call builds the layout.
		 */
		private boolean mDirty = true;

		HeadersAdapter(StickyGridHeadersSimpleAdapter delegate) {
			mDelegate = delegate;
			mDelegate.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					mDirty = true;
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					mDirty = true;
					notifyDataSetInvalidated();
				}
			});
		}

		/**
		 * 列数或数据变化时重新排列单元格
		 */
		private void build() {
			// getNumColumns can report a value below 1, so at least one column is used and the
			// modulo below stays valid.
			int columns = Math.max(1, getNumColumns());
			if (!mDirty && columns == mColumns) {
				return;
			}
			mDirty = false;
			mColumns = columns;
			mSize = 0;
			int count = mDelegate.getCount();
			int position = 0;
			// Example with 3 columns and delegate groups A,A,A,A,B: a header, 2 blanks, 4 items
			// and 2 blanks for A, then a header, 2 blanks, 1 item and 2 blanks for B, which makes
			// 15 cells.
			while (position < count) {
				long headerId = mDelegate.getHeaderId(position);
				add(KIND_HEADER, position);
				for (int i = 1; i < columns; i++) {
					add(KIND_BLANK, -1);
				}
				int items = 0;
				// A group is a run of adjacent positions with equal header IDs; the same ID
				// appearing again later starts a new group with its own header.
				while (position < count && mDelegate.getHeaderId(position) == headerId) {
					add(KIND_ITEM, position);
					position++;
					items++;
				}
				for (; items % columns != 0; items++) {
					add(KIND_BLANK, -1);
				}
			}
		}

		private void add(int kind, int position) {
			if (mSize == mKinds.length) {
				// Capacity grows to twice the size plus 16, e.g. 0 to 16 to 48, and the arrays are
				// reused on rebuilds.
				mKinds = Arrays.copyOf(mKinds, mSize * 2 + 16);
				mPositions = Arrays.copyOf(mPositions, mSize * 2 + 16);
			}
			mKinds[mSize] = kind;
			mPositions[mSize] = position;
			mSize++;
		}

		@Override
		public int getCount() {
			// Every getter calls build first, because the column count can change without any data
			// change notification.
			build();
			return mSize;
		}

		@Override
		public Object getItem(int position) {
			build();
			return mKinds[position] == KIND_ITEM ? mDelegate.getItem(mPositions[position]) : null;
		}

		@Override
		public long getItemId(int position) {
			build();
			return mKinds[position] == KIND_ITEM ? mDelegate.getItemId(mPositions[position]) : -1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Header and blank cells are never enabled, so they cannot be clicked or selected.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			build();
			return mKinds[position] == KIND_ITEM && mDelegate.isEnabled(mPositions[position]);
		}

		@Override
		public int getViewTypeCount() {
			// Two extra view types follow the delegate's own, one for header cells and one for
			// blank cells, so a recycled view is never given to a cell of another kind.
			return mDelegate.getViewTypeCount() + 2;
		}

		@Override
		public int getItemViewType(int position) {
			build();
			switch (mKinds[position]) {
			case KIND_HEADER:
				return mDelegate.getViewTypeCount();
			case KIND_BLANK:
				return mDelegate.getViewTypeCount() + 1;
			default:
				return mDelegate.getItemViewType(mPositions[position]);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			build();
			switch (mKinds[position]) {
			case KIND_HEADER:
				return getHeaderCell(mPositions[position], convertView, parent);
			case KIND_BLANK:
				if (convertView == null) {
					return new BlankCell(getContext());
				}
				// 换了行，重新取高度
				convertView.forceLayout();
				return convertView;
			default:
				// The delegate gets its own position, not the wrapped one.
				return mDelegate.getView(mPositions[position], convertView, parent);
			}
		}

		/**
		 * 标题单元格：单元格内放入和整行一样宽的标题视图
		 */
		private View getHeaderCell(int position, View convertView, ViewGroup parent) {
			// The cast holds because header cells have their own view type and are always built as
			// FrameLayouts.
			FrameLayout cell = (FrameLayout) convertView;
			View oldHeader = null;
			if (cell == null) {
				cell = new FrameLayout(getContext());
				cell.setClipChildren(false);
			} else if (cell.getChildCount() > 0) {
				oldHeader = cell.getChildAt(0);
			}
			View header = mDelegate.getHeaderView(position, oldHeader, parent);
			// The cell's content is replaced only when the delegate returned a different view; a
			// reused header stays in place.
			if (header != oldHeader) {
				cell.removeAllViews();
				// A view can have only one parent, so the header is taken out of any earlier cell
				// before it is added here.
				if (header.getParent() instanceof ViewGroup) {
					((ViewGroup) header.getParent()).removeView(header);
				}
				cell.addView(header);
			}
			// For example, 3 columns of 100px with 10px spacing give 3*100 + 2*10 = 320px.
			int rowWidth = getColumnWidth() * mColumns + getHorizontalSpacing() * (mColumns - 1);
			header.setLayoutParams(new FrameLayout.LayoutParams(rowWidth,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			return cell;
		}
	}
}
