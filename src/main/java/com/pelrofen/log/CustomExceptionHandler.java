/*
 * Reports a crash by email and then passes it on. When an exception is uncaught, the handler turns
 * the stack trace into a string and puts the device SDK level, device, model and app version name
 * in front of it. It then starts a mailto send intent, using the address and subject given to the
 * constructor. Last, it calls the default handler that was in place when the first instance was
 * built, so normal crash handling still follows.
 */
package com.pelrofen.log;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
    
    /**
     * Static and set only while still null, so every instance passes crashes to the default
     * handler seen when the first instance was built.
     */
    private static Thread.UncaughtExceptionHandler previousHandler;
    private String email;
    private String subject;
    private Context context;
    
    public CustomExceptionHandler(String mailTo,String subject,Context context){
        this.email=mailTo;
        this.subject = subject;
        this.context = context;
        if(previousHandler==null)
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        // The device SDK level, not an app version, appears under the label "Version code" in the
        // report.
        int code = Build.VERSION.SDK_INT;
        String versionName = null;
        try {
            PackageManager manager = this.context.getPackageManager();
            // If this lookup throws, the error is printed and versionName stays null, so the
            // report reads "version name is null".
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            versionName = info.versionName;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        stacktrace = "Version code is "+code+".\n Device is "+Build.DEVICE +".\nModel is "+Build.MODEL+".\nversion name is "+versionName+".\n " + stacktrace;
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(Uri.parse("mailto:" + email));
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, stacktrace);
        this.context.startActivity(sendIntent);
        
        if (previousHandler != null) {
            // Hand the exception on to the previous default handler
            previousHandler.uncaughtException(t, e);
        }
    }
}
