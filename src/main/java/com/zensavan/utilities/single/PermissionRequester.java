/*
 * Requests one runtime permission (API 23 and up) through the activity with request code 0. The
 * result is true when the permission is granted or a request has been started, and false when a
 * rationale should be shown first. The caller can then call again with rationale set to request
 * without further checks.
 */
package com.zensavan.utilities.single;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.M)
public class PermissionRequester extends VectorDrawableAdapter {

    public PermissionRequester(Single root)
    {
        super(root);
    }

    @Override
    public boolean requestPermission(String permissionId,Activity activity,boolean rationale)
    {
        if(rationale)
        {
          activity.requestPermissions(new String[]{permissionId},0);
          return true;
        }
        
        if(host.context.checkSelfPermission(permissionId)==PackageManager.PERMISSION_GRANTED){
          return true;
        }
        
        // Returns false without requesting, so the caller can explain the need before asking
        // again.
        if(activity.shouldShowRequestPermissionRationale(permissionId)){
            return false;
        }

        activity.requestPermissions(new String[]{permissionId},0);
        return true;
    }
}
