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
	public void A(RecyclerView.ViewHolder holder, int i) {
		// The background is tinted only for nonzero i. c resets it to 0, so keep the two paired.
		if (i != 0) {
			holder.a.setBackgroundColor(-3355444);
		}
		super.A(holder, i);
	}

	public void attachToRecyclerView(RecyclerView recyclerView) {
		itemTouchHelper.attachToRecyclerView(recyclerView);
	}

	public void detachFromRecyclerView() {
		itemTouchHelper.attachToRecyclerView(null);
	}

	@Override
	public void c(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
		super.c(recyclerView, holder);
		holder.a.setBackgroundColor(0);
	}

	@Override
	public int k(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
		return ItemTouchHelper.Callback.t(15, 0);
	}

	@Override
	public boolean y(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
		// Forwards both j() values to the listener and always returns true. The listener must
		// update the data itself.
		moveListener.onMove(holder.j(), target.j());
		return true;
	}

	@Override
	public void B(RecyclerView.ViewHolder holder, int i) {
	}

	@Override
	public boolean q() {
		return true;
	}

	@Override
	public boolean r() {
		return true;
	}

	@FunctionalInterface
	public interface OnMoveListener {
		void onMove(int i, int i2);
	}
}
