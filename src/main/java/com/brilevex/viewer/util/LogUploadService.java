/*
 * For each intent, calls DelayedTrigger.trigger when ACTION_WRITE_LOGS is true, then uploads the
 * first file in the cache "logs" folder to Firebase Storage under android/logs/, the version name
 * and the file name. The local file is deleted only once the upload succeeds. Each intent sends
 * one file, and the remaining files wait for later runs.
 */
package com.brilevex.viewer.util;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.brilevex.viewer.R;

import java.io.File;
import java.util.concurrent.RejectedExecutionException;

public class LogUploadService extends IntentService {

    public static final String ACTION_WRITE_LOGS =  "con.brilevex.viewer.LogUploadService.WriteLogs";



    public LogUploadService(){
        super("LogUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final boolean writeLogs = intent.getBooleanExtra(ACTION_WRITE_LOGS, false);
            if(writeLogs)
                DelayedTrigger.trigger(getApplicationContext());
        }

        File logDir = new File(getCacheDir().getAbsolutePath()+"/logs");
        // Without a logs directory there is nothing to upload.
        if(!logDir.exists()) return;

        File[] files = logDir.listFiles();
        if(files.length==0) return;

        String versionFolder = getString(R.string.version_name);

        // listFiles gives no defined order, so which file is sent first is arbitrary.
        final File logFile = files[0];
        Uri logFileUri = Uri.parse("file://"+logFile.getAbsolutePath());

        String filePath = "android/logs/"+versionFolder+"/"+logFileUri.getLastPathSegment();

        try {
            StorageReference storageRef = FirebaseStorage.getInstance()
                    .getReference();

            // The upload runs asynchronously and onHandleIntent returns before it finishes; the
            // delete happens later in the success callback, so a failed upload keeps the file for
            // a later run.
            storageRef.child(filePath)
                    .putFile(logFileUri)
                    .addOnSuccessListener(new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object taskSnapshot) {
                            logFile.delete();
                        }
                    });
        }catch (RejectedExecutionException e){
            // Upload could not be scheduled; the log file is kept.
        }
    }
}
