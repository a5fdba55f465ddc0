/*
 * Static helpers that show or hide a view by sliding it one view-height down with a fade, each
 * over 200 ms, plus an instant hide, a visibility test and an arrow rotation.
 */
package com.bramerel.scanner.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

public class  ViewAnimations {

	public static void hideInstantly(View view) {
		view.setVisibility(View.GONE);
		view.setTranslationY(view.getHeight());
		view.setAlpha(0);
	}

	public static boolean isVisible(View view) {
		return (view.getVisibility() == View.VISIBLE);
	}

	/**
	 * Turns the view to 135 degrees when show is true and back to 0 otherwise, returning show so
	 * the caller can keep the new state.
	 */
	public static boolean rotateArrow(View view, boolean show) {
		view.animate()
			.setDuration(200)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
				}
			})
			.rotation(show ? 135 : 0);
		return show;
	}

	public static void fadeSlideIn(View view) {
		view.setVisibility(View.VISIBLE);
		view.setAlpha(0);
		// Starts one view-height below its resting place; a view with height 0 before layout only
		// fades in.
		view.setTranslationY(view.getHeight());
		view.animate()
			.setDuration(200)
			.translationY(0)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
				}
			})
			.alpha(1)
			.start();
	}

	public static void fadeSlideOut(View view) {
		// Forces the view visible and fully shown first, so the exit animates even from a hidden
		// state; the end listener then sets GONE.
		view.setVisibility(View.VISIBLE);
		view.setAlpha(1);
		view.setTranslationY(0);
		view.animate()
			.setDuration(200)
			.translationY(view.getHeight())
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					view.setVisibility(View.GONE);
					super.onAnimationEnd(animation);
				}
			})
			.alpha(0)
			.start();
	}

}
