package com.bramerel.scanner.util;

import android.app.Activity;

import com.google.android.play.core.appupdate.AppUpdateInfo;

public class ActivityRequester
{
    private final Activity activity;
    private final com.google.android.play.core.appupdate.AppUpdateManager helper;

    public ActivityRequester(Activity activity)
    {
        this.activity = activity;
        this.helper = com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(activity);
    }

    public void requestAction()
    {
        com.google.android.gms.tasks.Task infoTask = this.helper.getAppUpdateInfo();
        // The request starts only when both checks on the completed result pass. Any exception
        // from reading the result or starting the request is printed and then swallowed.
        infoTask.addOnCompleteListener(result -> {
            try
            {
                if (((AppUpdateInfo) result.getResult()).updateAvailability() == 2 &&
                        ((AppUpdateInfo) result.getResult()).isUpdateTypeAllowed(1))
                {
                    this.helper.startUpdateFlowForResult((AppUpdateInfo) infoTask.getResult(), 1, this.activity, 283);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
    }
}
