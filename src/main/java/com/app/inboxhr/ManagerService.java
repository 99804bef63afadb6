/*
 * Uploads punches that were saved as files while offline. The syncTask runnable first runs 20
 * seconds after onCreate on the main-thread handler and then reschedules itself every ten seconds.
 * When the network is up, it scans the app's files directory for names containing "punch_", reads
 * one, parses its JSON into a Punch and hands its fields to SendPunchTask on the thread pool. The
 * idle flag, shared by the runnable and the task, stops a second upload from starting before the
 * first ends. Any server reply, success or error, deletes the punch file and clears the
 * IS_PUNCH_FILE_KEY preference.
 */
package com.app.inboxhr;

import app.serial.ObjectFiles;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import com.app.inboxhr.model.Punch;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManagerService extends Service {
    /**
     * The last file examined by the scan loop; punchFile holds the one actually being uploaded,
     * which SendPunchTask deletes.
     */
    File currentFile;
    File punchFile;
    AppUtils utils;

    private final Handler handler = new Handler();
    int attempts = 0;
    /**
     * Cleared when a punch file is picked and set back to true inside SendPunchTask, or when the
     * punch file cannot be read, so only one upload is started at a time.
     */
    boolean idle = true;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Starts the polling chain: the first run comes 20000 ms after creation, and each run then
        // posts itself again 10000 ms later.
        handler.removeCallbacks(syncTask);
        handler.postDelayed(syncTask, 20000);
    }

    @Override
    public void onDestroy() {
        // Without this removal the runnable would keep rescheduling itself after the service is
        // destroyed.
        handler.removeCallbacks(syncTask);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // syncTask uses utils, and it is set here, after onCreate has already queued the first run
        // 20 seconds ahead.
        utils = new AppUtils();
        return START_NOT_STICKY;
    }

    // Periodically uploads stored offline punches, one at a time
    private Runnable syncTask = new Runnable() {
        @Override
        public void run() {

            if (utils.isNetworkConnected(getApplicationContext()) == true) {

                File dir = new File(getApplicationContext().getFilesDir().getAbsolutePath());
                File[] dirFiles = dir.listFiles();
                if (dirFiles != null) {
                    for (int i = 0; i < dirFiles.length; i++) {
                        currentFile = dirFiles[i];
                        if (currentFile.exists()) {
                            // Only the first matching file met while idle is taken; for the rest
                            // of the loop idle is false, so other punch files wait for later runs.
                            if (currentFile.getName().contains("punch_") && idle == true) {
                                idle = false;
                                punchFile = currentFile;
                                try {
                                    // The file holds a serialized String whose content is the JSON
                                    // form of a Punch.
                                    String fileString = (String) ObjectFiles.readObjectFromFile(currentFile);
                                    Punch punch = new Gson().fromJson(fileString, Punch.class);
                                    // The interval sent to the server is the number of seconds
                                    // between the punch time and the current time in the app's
                                    // zone, as AppUtils computes it.
                                    long secs = utils.getSecondsBetween(punch.getTime(), (utils.getCurrentTimeMillisInZone()));
                                    FrontEngine.getInstance().setImageData(punch.getData());
                                    SendPunchTask sendTask = new SendPunchTask();
                                    // The array holds a flag first, then the endpoint path, then
                                    // name/value pairs for postMultipartRequest; the image data
                                    // travels through FrontEngine.setImageData just above, not in
                                    // this array.
                                    sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"punch", "attendance/punch", "type",
                                            punch.getType(), "interval", String.valueOf(secs), "user_id", String.valueOf(punch.getUserId()),
                                            "employee_id", String.valueOf(punch.getEmployeeId()), "lat", String.valueOf(punch.getLatitude()),
                                            "long", String.valueOf(punch.getLongitude()), "is_offline", punch.getOfflineFlag()});

                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                    // A file that cannot be read releases idle so that a later run
                                    // can try again; the file stays in place and will be picked
                                    // again.
                                    idle = true;
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                    idle = true;
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    idle = true;
                                }
                            }
                        }
                    }
                }
            }
            // Posted whatever happened above, so polling goes on even while there is no network.
            handler.postDelayed(this, 10000);
        }
    };

    private class SendPunchTask extends AsyncTask {

        HashMap<String, String> result;
        String status = "";
        String outcome = "";
        String code = "";
        String data = "";
        String message = "";
        String detail = "";
        JSONObject root;
        JSONObject payload;
        JSONArray messages;
        boolean succeeded = false;
        boolean failed = false;

        @Override
        protected Object doInBackground(Object[] arrParam) {
            return performRequest((String[]) arrParam);
        }

        /**
         * Runs on a worker thread; idle is written here and read on the main thread by syncTask.
         */
        protected String performRequest(String... data) {
            String[] headers = new String[]{"Authorization", FrontEngine.authorization};
            String flag = data[0];
            result = FrontEngine.getInstance().postMultipartRequest(data, headers, getApplicationContext());
            status = result.get("status");
            code = result.get("code");
            this.data = result.get("data");
            try {
                // "success" means the request went through; the body may still carry an "error"
                // object, and in both cases the punch file is deleted.
                if (status.equals("success")) {
                    root = new JSONObject(this.data);
                    if (root.has("error") == false) {
                        payload = root.getJSONObject("response");
                        messages = payload.getJSONArray("messages");
                        outcome = "success";
                        punchFile.delete();
                        SharedPreferences settingsPreference = getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editorSharedPreferences = settingsPreference.edit();
                        editorSharedPreferences.remove(AppConstants.IS_PUNCH_FILE_KEY);
                        editorSharedPreferences.commit();
                        idle = true;
                    } else {
                        payload = root.getJSONObject("error");
                        messages = payload.getJSONArray("messages");
                        outcome = "error";
                        punchFile.delete();
                        SharedPreferences settingsPreference = getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editorSharedPreferences = settingsPreference.edit();
                        editorSharedPreferences.remove(AppConstants.IS_PUNCH_FILE_KEY);
                        editorSharedPreferences.commit();
                        idle = true;
                    }

                } else {
                    // Connection errors and other failed requests keep the punch file, so the same
                    // punch is sent again on a later run.
                    idle = true;
                    if (status.equals("errorConnection")) {
                        outcome = "errorConnection";
                    } else {
                        root = new JSONObject(this.data);
                        payload = root.getJSONObject("error");
                        messages = payload.getJSONArray("messages");
                        outcome = "error2";
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A body that does not parse also keeps the file and frees idle for a retry.
                idle = true;
            }
            return outcome;
        }
    }
}
