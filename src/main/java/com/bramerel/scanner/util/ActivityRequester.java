/*
 * Asks Google Play whether an app update exists and, if an immediate update is allowed, starts
 * Play's blocking update flow on the given activity. The check is asynchronous: requestAction
 * returns at once, and the flow starts in the completion listener.
 */
package com.bramerel.scanner.util;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

public class ActivityRequester
{
    private final Activity activity;
    private final AppUpdateManager updateManager;

    public ActivityRequester(Activity activity)
    {
        this.activity = activity;
        this.updateManager = AppUpdateManagerFactory.create(activity);
    }

    public void requestAction()
    {
        Task<AppUpdateInfo> infoTask = this.updateManager.getAppUpdateInfo();
        // getResult throws if the Play task failed; the catch only prints it, so a failed check
        // starts nothing.
        infoTask.addOnCompleteListener(result -> {
            try
            {
                if (result.getResult().updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                        result.getResult().isUpdateTypeAllowed(AppUpdateType.IMMEDIATE))
                {
                    // 283 is the request code the activity gets in onActivityResult when the
                    // update flow ends.
                    this.updateManager.startUpdateFlowForResult(infoTask.getResult(), AppUpdateType.IMMEDIATE, this.activity, 283);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
    }
}
