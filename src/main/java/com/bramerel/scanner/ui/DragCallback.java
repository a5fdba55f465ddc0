package com.bramerel.scanner.ui;

import android.graphics.Color;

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
	public void onSelectedChanged(RecyclerView.ViewHolder holder, int actionState) {
		// The background is tinted only while a row is dragged or swiped. clearView makes it
		// transparent again, so keep the two paired.
		if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
			holder.itemView.setBackgroundColor(Color.LTGRAY);
		}
		super.onSelectedChanged(holder, actionState);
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
		holder.itemView.setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
		return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
		// Forwards both getAdapterPosition() values to the listener and always returns true. The listener must
		// update the data itself.
		moveListener.onMove(holder.getAdapterPosition(), target.getAdapterPosition());
		return true;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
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
		void onMove(int fromPosition, int toPosition);
	}
}
