package com.bramerel.scanner.ui;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Owns one ItemTouchHelper built around itself. Detaching passes null to that same helper.
 */
public final class DragCallback extends ItemTouchHelper.Callback {
	private ItemTouchHelper itemTouchHelper;
	private final OnMoveListener moveListener;

	public DragCallback(OnMoveListener onMoveListener) {
		moveListener = onMoveListener;
		itemTouchHelper = new ItemTouchHelper(this);
	}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder holder, int i) {
		// The background is tinted only for nonzero i. clearView resets it to 0, so keep the two paired.
		if (i != 0) {
			holder.itemView.setBackgroundColor(-3355444);
		}
		super.onSelectedChanged(holder, i);
	}

	public void attachToRecyclerView(RecyclerView recyclerView) {
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}

	public void detachFromRecyclerView() {
		itemTouchHelper.attachToRecyclerView(null);
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
		super.clearView(recyclerView, holder);
		holder.itemView.setBackgroundColor(0);
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
		return ItemTouchHelper.Callback.makeMovementFlags(15, 0);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
		// Forwards both getAdapterPosition() values to the listener and always returns true. The listener must
		// update the data itself.
		moveListener.onMove(holder.getAdapterPosition(), target.getAdapterPosition());
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder holder, int i) {
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return true;
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return true;
	}

	@FunctionalInterface
	public interface OnMoveListener {
		void onMove(int i, int i2);
	}
}
