/*
 * Base fragment giving subclasses database access, an optional progress overlay and a toast
 * helper. onCreateView takes both DAOs from AppDatabase.getInstance and inflates the layout named
 * by getLayoutResId, and onViewCreated then finds optional progressBarLayout and progressBar
 * views, gives the spinner a red and blue circular drawable and hides the overlay.
 */
package com.bramerel.scanner.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bramerel.scanner.database.AppDatabase;
import com.bramerel.scanner.database.DocumentDao;
import com.bramerel.scanner.database.ImageDao;

/**
 * documentDao and imageDao are assigned in onCreateView and are null before inflation.
 */
public abstract class BaseFragment extends Fragment {
	private View progressLayout;
	/**
	 * Main-looper handler, so progress changes requested from any thread run on the UI thread.
	 */
	protected final Handler handler = new Handler(Looper.getMainLooper());
	protected DocumentDao documentDao;

	protected final Bundle getSafeArguments() {
		// Falls back to a fresh empty Bundle, so reads need no null check but writes to it are
		// lost.
		return getArguments() != null ? getArguments() : new Bundle();
	}

	protected void showProgress() {
		if (progressLayout != null) {
			handler.post(() -> progressLayout.setVisibility(View.VISIBLE));
		}
	}

	/**
	 * Public, unlike showProgress, so outside callers can hide the overlay; like it, this does
	 * nothing when the layout lacks progressBarLayout.
	 */
	public void hideProgress() {
		if (progressLayout != null) {
			handler.post(() -> progressLayout.setVisibility(View.GONE));
		}
	}

	protected final void showToast(int messageResId) {
		if (getContext() == null) {
			return;
		}
		Toast.makeText(getContext(), messageResId, Toast.LENGTH_SHORT).show();
	}

	protected abstract int getLayoutResId();

	protected ImageDao imageDao;

	@Override
	public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
		AppDatabase instance = AppDatabase.getInstance(layoutInflater.getContext());
		this.documentDao = instance.getDocumentDao();
		this.imageDao = instance.getImageDao();
		// The view is not attached here; the fragment framework places it in the container.
		return layoutInflater.inflate(getLayoutResId(), viewGroup, false);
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
		// Starts the overlay hidden; the change is posted, so it lands after this method returns.
		hideProgress();
	}
}
