/*
 * Base activity that supplies database access and two UI helpers to its subclasses. onCreate sets
 * a fade transition and takes both DAOs from AppDatabase.getInstance(this), so a subclass must
 * call super.onCreate before it touches them. showFragment swaps a fragment into a container,
 * optionally on the back stack under its tag, and showToast may be called from any thread.
 */
package com.bramerel.scanner.ui;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bramerel.scanner.database.AppDatabase;
import com.bramerel.scanner.database.DocumentDao;
import com.bramerel.scanner.database.ImageDao;

/**
 * documentDao and imageDao stay null until onCreate has run.
 */
public abstract class BaseActivity extends AppCompatActivity {
	protected DocumentDao documentDao;
	protected ImageDao imageDao;

	protected final void showFragment(Fragment fragment, String tag, int containerId, boolean addToBackStack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(containerId, fragment, tag);
		if (addToBackStack) {
			transaction.addToBackStack(tag);
		}
		// commitAllowingStateLoss does not throw after onSaveInstanceState, but the swap can be
		// lost if the activity state is later restored.
		transaction.commitAllowingStateLoss();
	}

	protected final void showToast(String message) {
		// Skips the toast once the activity is finishing; otherwise it is posted to the UI thread
		// and any exception from it is printed, not thrown.
		if (isFinishing()) {
			return;
		}
		runOnUiThread(() -> {
			try {
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		AppDatabase instance = AppDatabase.getInstance(this);
		this.documentDao = instance.getDocumentDao();
		this.imageDao = instance.getImageDao();
	}
}
