/*
 * Checks and requests the runtime permissions for camera and external storage writes. The check
 * methods return false for a null context instead of throwing. Requests go through the fragment,
 * so results arrive in its onRequestPermissionsResult with the given request code.
 */
package com.bramerel.scanner.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public final class PermissionUtils
{
    public static boolean hasCameraAndStoragePermissions(Context context)
    {
        // Both permissions must be granted; one alone gives false.
        return context != null && (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasStoragePermission(Context context)
    {
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestCameraAndStoragePermissions(Fragment fragment, int requestCode)
    {
        fragment.requestPermissions(new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        }, requestCode);
    }

    public static void requestStoragePermission(Fragment fragment, int requestCode)
    {
        fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
    }
}
