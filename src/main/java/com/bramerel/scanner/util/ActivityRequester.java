package com.bramerel.scanner.util;

import android.app.Activity;

import c.a.b.b.a.a.a_2;

public class ActivityRequester
{
    private final Activity activity;
    private final c.a.b.b.a.a.b_2 helper;

    public ActivityRequester(Activity activity)
    {
        this.activity = activity;
        this.helper = c.a.b.b.a.a.c_2.a(activity);
    }

    public void requestAction()
    {
        c.a.b.b.a.g.e_2 infoTask = this.helper.a();
        // The request starts only when both checks on the completed result pass. Any exception
        // from reading the result or starting the request is printed and then swallowed.
        infoTask.a(result -> {
            try
            {
                if (((a_2) result.e()).r() == 2 &&
                        ((a_2) result.e()).n(1))
                {
                    this.helper.b((a_2) infoTask.e(), 1, this.activity, 283);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        });
    }
}
