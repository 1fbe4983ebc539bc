/*
 * Swipe-only ItemTouchHelper callback: drag is disabled, swipe directions come from the
 * constructor, and a per-row callback can block swiping a row. During a swipe a delete icon is
 * painted right-aligned behind the row, and a finished swipe hands holder and direction to a
 * callback. registerTouch builds and attaches it, defaulting to left swipes.
 */
package miveren.hlibs.android.touch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import miveren.hlibs.R;
import miveren.hlibs.java.A1;
import miveren.hlibs.java.F2;

public class ItemTouch extends ItemTouchHelper.SimpleCallback {
	private final Context context;
	private final int swipeDirs;
	Drawable xMark;
	boolean initiated;
	private F2<Integer, RecyclerView, RecyclerView.ViewHolder> swipeDirsCallback;
	private A1<RecyclerView.ViewHolder, Integer> swipedCallback;

	public ItemTouch(Context context, int swipeDirs, F2<Integer, RecyclerView, RecyclerView.ViewHolder> swipeDirsCallback, A1<RecyclerView.ViewHolder, Integer> swipedCallback) {
		// Drag directions are 0, so no row can be dragged; swipeDirs becomes what
		// super.getSwipeDirs returns.
		super(0, swipeDirs);
		this.context = context;
		this.swipeDirs = swipeDirs;
		this.swipeDirsCallback = swipeDirsCallback;
		this.swipedCallback = swipedCallback;
	}

	/**
	 * Called from onChildDraw, so the delete icon is loaded on the first draw instead of in the
	 * constructor.
	 */
	private void init() {
		xMark = ContextCompat.getDrawable(context, R.drawable.hnlibs_ic_delete);
		initiated = true;
	}

	@Override
	public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		if (swipeDirsCallback == null)
			return super.getSwipeDirs(recyclerView, viewHolder);
		// The callback's result is only compared with zero: 0 blocks swiping this row, and any
		// other value keeps the constructor's directions rather than being read as flags.
		if (swipeDirsCallback.f(recyclerView, viewHolder) == 0)
			return 0;
		return super.getSwipeDirs(recyclerView, viewHolder);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
		return false;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		if (swipedCallback != null)
			swipedCallback.a(viewHolder, direction);
	}

	@Override
	public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
		View itemView = viewHolder.itemView;

		// A holder with no adapter position (-1) gets neither the icon nor the default translation
		// from super.onChildDraw.
		if (viewHolder.getAdapterPosition() == -1)
			return;

		if (!initiated)
			init();

		//draw x mark
		int itemHeight = itemView.getBottom() - itemView.getTop();
		int intrinsicWidth = xMark.getIntrinsicWidth();
		int intrinsicHeight = xMark.getIntrinsicHeight();

		// Example: a row with right edge 1080 and a 48-pixel icon gets the icon from x 1022 to
		// 1070, 10 pixels in from the edge, centred vertically.
		int xMarkLeft = itemView.getRight() - 10 - intrinsicWidth;
		int xMarkRight = itemView.getRight() - 10;
		int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
		int xMarkBottom = xMarkTop + intrinsicHeight;
		xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

		xMark.draw(c);

		super.onChildDraw(c, recyclerView, viewHolder, dX, dY,
			actionState, isCurrentlyActive);
	}

	public static void registerTouch(RecyclerView recyclerView, Context context, int dirs, F2<Integer, RecyclerView, RecyclerView.ViewHolder> swipeDirsCallback, A1<RecyclerView.ViewHolder, Integer> swipedCallback) {
		ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouch(context, dirs, swipeDirsCallback, swipedCallback));
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}

	public static void registerTouch(RecyclerView recyclerView, Context context, F2<Integer, RecyclerView, RecyclerView.ViewHolder> swipeDirsCallback, A1<RecyclerView.ViewHolder, Integer> swipedCallback) {
		registerTouch(recyclerView, context, ItemTouchHelper.LEFT, swipeDirsCallback, swipedCallback);
	}
}
