/*
 * Gives Unity code a few Android helpers: a short toast and launching the system installer for an
 * APK file. Both use the Unity activity, which is found once by reflection and then cached.
 * callUnity() sends a string back to a named Unity object through UnitySendMessage and reports
 * reflection failures as false.
 */
package com.qy.unitylib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PlatformTools {

    private Activity _unityActivity;

    private Activity getActivity(){
        if(_unityActivity==null){
            try {
                Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
                Field field = classtype.getDeclaredField("currentActivity");
                _unityActivity = (Activity) field.get(classtype);
            } catch (ClassNotFoundException e) {
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            }
        }
        return _unityActivity;
    }

    /**
     * Returns false on any reflection failure, including an exception thrown inside
     * UnitySendMessage; otherwise it returns true.
     */
    private boolean callUnity(String object, String method, String param)
    {
        try {
            Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
            Method sendMessage = classtype.getMethod("UnitySendMessage", String.class,String.class,String.class);
            sendMessage.invoke(classtype,object, method, param);
        } catch (ClassNotFoundException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (InvocationTargetException e) {
            return false;
        }
        return true;
    }

    public boolean showToast(String text)
    {
        Activity activity = getActivity();
        Toast.makeText(activity,text,Toast.LENGTH_SHORT).show();
        return true;
    }

    private static final String TAG = "InstallApk";
    // 安装apk
    public boolean installAPK(String file) {
        boolean ret = true;
        final Activity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File apkFile = new File(file);
            Uri contentUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentUri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".fileProvider", apkFile);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                contentUri = Uri.fromFile(apkFile);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            // It is started from the application context rather than the activity, which is why
            // FLAG_ACTIVITY_NEW_TASK is set in both branches.
            activity.getApplicationContext().startActivity(intent);
        } else {
            ret = false;
        }
        // This is false only when no Unity activity could be found.
        return ret;
    }
}
