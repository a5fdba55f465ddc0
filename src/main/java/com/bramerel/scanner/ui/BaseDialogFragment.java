/*
 * Base for full-screen dialog fragments that share database access, an optional progress overlay
 * and a toast helper. onCreateView fetches both DAOs and inflates the subclass layout from
 * getLayoutResId, then onViewCreated finds optional progressBarLayout and progressBar views,
 * styles the spinner and hides the overlay. onCreateDialog sends the system back button to the
 * subclass's handleBackPress without the default dismissal, and onStart stretches the window over
 * the parent.
 */
package com.bramerel.scanner.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bramerel.scanner.database.AppDatabase;
import com.bramerel.scanner.database.DocumentDao;
import com.bramerel.scanner.database.ImageDao;

/**
 * documentDao and imageDao are assigned in onCreateView, so they are null until the view is inflated.
 */
public abstract class BaseDialogFragment extends DialogFragment {
	private View progressLayout;
	/**
	 * Bound to the main looper, so posted progress changes run on the UI thread even when
	 * requested from a worker.
	 */
	protected final Handler handler = new Handler(Looper.getMainLooper());
	protected DocumentDao documentDao;

	protected final Bundle getSafeArguments() {
		// An empty Bundle is returned when no arguments were set, so reads fall back to defaults;
		// anything written to that fresh bundle is not kept.
		return getArguments() != null ? getArguments() : new Bundle();
	}

	/**
	 * Posted to the main handler so background threads may call it. It does nothing if the layout
	 * has no progressBarLayout.
	 */
	protected void showProgress() {
		if (progressLayout != null) {
			handler.post(() -> progressLayout.setVisibility(View.VISIBLE));
		}
	}

	/**
	 * Also posted.
	 */
	protected void hideProgress() {
		if (progressLayout != null) {
			handler.post(() -> progressLayout.setVisibility(View.GONE));
		}
	}

	protected final void showToast(int messageResId) {
		// Returns silently when the fragment is not attached to a context.
		if (getContext() == null) {
			return;
		}
		Toast.makeText(getContext(), messageResId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public final Dialog onCreateDialog(Bundle bundle) {
		return new Dialog(getContext(), getTheme()) {
			@Override
			public void onBackPressed() {
				handleBackPress();
			}
		};
	}

	protected abstract void handleBackPress();

	protected abstract int getLayoutResId();

	protected ImageDao imageDao;

	@Override
	public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		AppDatabase instance = AppDatabase.getInstance(layoutInflater.getContext());
		this.documentDao = instance.getDocumentDao();
		this.imageDao = instance.getImageDao();
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		return layoutInflater.inflate(getLayoutResId(), viewGroup, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Before the dialog exists or has a window there is nothing to size, so the method returns
		// early.
		if (getDialog() == null || getDialog().getWindow() == null) {
			return;
		}
		Window window = getDialog().getWindow();
		if (window != null) {
			// The layout fills the screen with its own background.
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}

	@Override
	public void onViewCreated(View view, Bundle bundle) {
		super.onViewCreated(view, bundle);
		this.progressLayout = view.findViewById(com.bramerel.scanner.R.id.progressBarLayout);
		ProgressBar progressBar = view.findViewById(com.bramerel.scanner.R.id.progressBar);
		if (progressBar != null) {
			CircularProgressDrawable drawable = new CircularProgressDrawable(view.getContext());
			drawable.setColorSchemeColors(Color.RED, Color.BLUE);
			drawable.setStrokeWidth(8.0f);
			progressBar.setIndeterminateDrawable(drawable);
		}
		// The overlay starts hidden; since posts run in order, a showProgress called right after
		// still ends up visible.
		hideProgress();
	}
}
