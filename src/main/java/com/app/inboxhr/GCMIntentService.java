/*
 * Receives GCM pushes, records each one through FrontEngine and posts a system notification that
 * opens Splash with extras naming what to show. onMessage parses the "custom" JSON, picks the
 * FrontEngine method by its "view" code, then calls showNotification, or showNotificationWithData
 * for codes that carry helpdesk data. The static notificationId is shared by every call: it is set
 * before each known-code notification and otherwise reused unchanged. onRegistered stores the
 * registration id and, when a profile exists, uploads it with SendTokenTask, which reads the
 * context field set there.
 */
package com.app.inboxhr;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GCM Service class
 * Receiving & display the push notification
 */


public class GCMIntentService extends GCMBaseIntentService {

    /**
     * onMessage sets this to view plus view_id; for example, view 1201 with view_id 42 gives 1243.
     * The default case and onDeletedMessages keep whatever id was last set, starting from 0.
     */
    private static int notificationId = 0;
    /**
     * Assigned in onRegistered and read by SendTokenTask, so the task must start after that
     * assignment.
     */
    Context context;

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    /** Call this method to display notification with data **/
    private static void showNotificationWithData(Context context, String userMessage, String viewFlag, String viewId, JSONObject pushJson) {
        // Builds a notification like showNotification but adds helpdesk ids from pushJson to the
        // launch intent; unlike it, this path leaves FrontEngine's notificationCount unchanged.
        Context cntxt = context;
        int icon;
        if(Build.VERSION.SDK_INT >= 21)
        {
            icon = R.mipmap.ic_launcher;
        }
        else
        {
            icon = R.mipmap.ic_launcher;
        }
        Bitmap lar_icon = BitmapFactory.decodeResource(cntxt.getResources(), R.mipmap.ic_launcher);
        long when = System.currentTimeMillis();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String contentTitle = context.getString(R.string.app_name);


        // Open notification
        Intent intent = new Intent(context, Splash.class);
        // NEW_TASK with CLEAR_TASK starts Splash in a fresh task, so a tap replaces whatever the
        // app had open.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("IS_NOTIFICATION", "YES");
        intent.putExtra("NOTIFICATION_ACTION", viewFlag);
        intent.putExtra("NOTIFICATION_VIEWID", viewId);

        // getString throws JSONException for a missing key, caught here. If helpdesk_id is absent,
        // neither extra is added; if only helpdesk_segment_id is absent, the first still is. A
        // null pushJson skips both.
        try {
            if (pushJson != null) {
                intent.putExtra("NOTIFICATION_HELPDESK", pushJson.getString("helpdesk_id"));
                intent.putExtra("NOTIFICATION_SEGMENT_ID", pushJson.getString("helpdesk_segment_id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // viewFlag must be numeric text, since Integer.parseInt throws otherwise; every caller
        // here passes digits.
        switch (Integer.parseInt(viewFlag)) {
            case 1007:
                break;
            case 1006:
                break;
            case 1005:
                break;
        }

        // Request code 0 with FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent and
        // creates a new one, so the current extras are the ones delivered.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Auto-cancel removes the notification on tap; BigTextStyle lets the expanded view show
        // the whole message instead of one line.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.nav_company_icon)
                .setTicker(contentTitle)
                .setWhen(when)
                .setLargeIcon(lar_icon)
                .setAutoCancel(true)
                .setContentTitle(contentTitle)
                .setContentText(userMessage)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(userMessage));

        mBuilder.setContentIntent(pendingIntent);
        // Posting with an id already on screen replaces that notification rather than adding
        // another.
        notificationManager.notify(notificationId, mBuilder.build());
    }

    /** Call this method to display notification **/
    private static void showNotification(Context context, String userMessage, String viewFlag, String viewId) {
        // Counts each notification it posts in FrontEngine's notificationCount; its launch intent
        // carries only the action and view id extras.
        FrontEngine.getInstance().notificationCount++;
        Context cntxt = context;
        int icon;
        if(Build.VERSION.SDK_INT >= 21)
        {
            icon = R.mipmap.ic_launcher;
        }
        else
        {
            icon = R.mipmap.ic_launcher;
        }
        Bitmap lar_icon = BitmapFactory.decodeResource(cntxt.getResources(), R.mipmap.ic_launcher);
        long when = System.currentTimeMillis();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String contentTitle = context.getString(R.string.app_name);


        // Open notification
        Intent intent = new Intent(context, Splash.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("IS_NOTIFICATION", "YES");
        intent.putExtra("NOTIFICATION_ACTION", viewFlag);
        intent.putExtra("NOTIFICATION_VIEWID", viewId);
        // Extras are ignored when PendingIntents are matched, so an action built from the current
        // time makes each intent distinct and keeps earlier notifications' intents from being
        // reused.
        intent.setAction(Long.toString(System.currentTimeMillis()));

        switch (Integer.parseInt(viewFlag)) {
            case 1007:
                break;
            case 1006:
                break;
            case 1005:
                break;
        }
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.nav_company_icon)
                .setTicker(contentTitle)
                .setWhen(when)
                .setLargeIcon(lar_icon)
                .setAutoCancel(true)
                .setContentTitle(contentTitle)
                .setContentText(userMessage)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(userMessage));

        mBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(notificationId, mBuilder.build());
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        // Shows the gcm_deleted text with "0" as both action and view id.
        Log.i("GCMIntentService", "testing Received deleted messages notification");
        String message = getString(R.string.gcm_deleted);
        showNotification(context, message, "0", "0");
    }



    @Override
    protected void onMessage(Context context, Intent intent) {

        // Pushes without a "message" extra are ignored, with nothing stored or shown.
        String userMessage = intent.getExtras().getString("message");

        if(userMessage != null) {

            // Stays null when the custom object has no "data" key; the issue codes then pass null
            // on to FrontEngine and showNotificationWithData.
            JSONObject pushData = null;
            try {
                // getInt accepts numbers or numeric strings. A missing or non-numeric view or
                // view_id throws JSONException, caught below, so the push is neither stored nor
                // shown.
                JSONObject customObject = new JSONObject(intent.getExtras().getString("custom"));
                int entityType = customObject.getInt("view");
                int referenceId = customObject.getInt("view_id");

                if(customObject.has("data")) {
                    pushData = customObject.getJSONObject("data");
                }

                switch (Integer.parseInt(customObject.getString("view"))) {

                    // Each known code first records the push with the FrontEngine save or delete
                    // method named in its branch, then sets notificationId and shows it. Codes
                    // 1105 to 1107 also pass pushData and use showNotificationWithData.
                    case 1001:
                        FrontEngine.getInstance().saveRequestNotification(entityType, referenceId, userMessage, context);
                        // Different pairs can give the same id: view 1101 with id 3 and view 1102
                        // with id 2 both give 1104, so the later notification replaces the earlier
                        // one.
                        notificationId = entityType + referenceId;
                        showNotification(context, userMessage, "1001", String.valueOf(referenceId));
                        break;
                    case 1002:
                        FrontEngine.getInstance().saveRequestNotification(entityType, referenceId, userMessage, context);
                        notificationId = entityType + referenceId;
                        showNotification(context, userMessage, "1002", String.valueOf(referenceId));
                        break;
                    case 1101:
                        FrontEngine.getInstance().saveDiscussionNotification(entityType, referenceId, userMessage, context);
                        notificationId = entityType + referenceId;
                        showNotification(context, userMessage, "1101", String.valueOf(referenceId));
                        break;
                    case 1102:
                        FrontEngine.getInstance().saveDiscussionNotification(entityType, referenceId, userMessage, context);
                        notificationId = entityType + referenceId;
                        showNotification(context, userMessage, "1102", String.valueOf(referenceId));
                        break;
                    case 1103:
                        FrontEngine.getInstance().saveDiscussionReplyNotification(entityType, referenceId, userMessage, context);
                        notificationId = entityType + referenceId;
                        showNotification(context, userMessage, "1103", String.valueOf(referenceId));
                        break;
                    case 1104:
                        FrontEngine.getInstance().deleteDiscussionNotification(entityType, referenceId, userMessage, context);
                        notificationId = entityType + referenceId;
                        showNotification(context, userMessage, "1104", String.valueOf(referenceId));
                        break;
                    case 1105:
                        FrontEngine.getInstance().saveIssueReplyNotification(entityType, referenceId, userMessage, pushData, context);
                        notificationId = entityType + referenceId;
                        showNotificationWithData(context, userMessage, "1105", String.valueOf(referenceId), pushData);
                        break;
                    case 1106:
                        FrontEngine.getInstance().saveNewIssueNotification(entityType, referenceId, userMessage, pushData, context);
                        notificationId = entityType + referenceId;
                        showNotificationWithData(context, userMessage, "1106", String.valueOf(referenceId), pushData);
                        break;
                    case 1107:
                        FrontEngine.getInstance().saveIssueReplyNotification(entityType, referenceId, userMessage, pushData, context);
                        notificationId = entityType + referenceId;
                        showNotificationWithData(context, userMessage, "1107", String.valueOf(referenceId), pushData);
                        break;
                    case 1108:
                        FrontEngine.getInstance().saveKnowledgeNotification(entityType, referenceId, userMessage, context);
                        notificationId = entityType + referenceId;
                        showNotification(context, userMessage, "1108", String.valueOf(referenceId));

                        break;
                    case 1109:
                        FrontEngine.getInstance().saveObservationNotification(entityType, referenceId, userMessage, context);
                        notificationId = entityType + referenceId;
                        showNotification(context, userMessage, "1109", String.valueOf(referenceId));
                        break;
                    case 1110:
                        FrontEngine.getInstance().saveObservationNotification(entityType, referenceId, userMessage, context);
                        notificationId = entityType + referenceId;
                        showNotification(context, userMessage, "1110", String.valueOf(referenceId));
                        break;
                    case 1201:
                        FrontEngine.getInstance().savePostNotification(entityType, referenceId, userMessage, context);
                        notificationId = entityType + referenceId;
                        showNotification(context, userMessage, "1201", String.valueOf(referenceId));
                        break;
                    case 1301:
                        FrontEngine.getInstance().saveIdeaNotification(entityType, referenceId, userMessage, context);
                        notificationId = entityType + referenceId;
                        showNotification(context, userMessage, "1301", String.valueOf(referenceId));
                        break;
                    case 1302:
                        FrontEngine.getInstance().saveIdeaNotification(entityType, referenceId, userMessage, context);
                        notificationId = entityType + referenceId;
                        showNotification(context, userMessage, "1302", String.valueOf(referenceId));
                        break;


                    // Unknown codes are not stored. They show a generic notification with action
                    // "0000" and an empty view id, under the previous notificationId.
                    default:
                        showNotification(context, userMessage, "0000", "");
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Saves the id under REG_ID in the OAUTH_PREF preferences using commit, which writes
     * synchronously. The upload happens only when a profile is already loaded; otherwise the id is
     * just stored.
     */
    @Override
    protected void onRegistered(Context context, String regId) {
        this.context = context;
        Log.i("GCMIntentService", " testing Device registered");
        SharedPreferences tokenStore = this.getSharedPreferences("OAUTH_PREF", MODE_PRIVATE);
        tokenStore.edit().putString("REG_ID", regId).commit();
        if(FrontEngine.getInstance().getProfile() != null) {
            JSONObject deviceObj = new JSONObject();
            try {
                // udid takes FrontEngine's statusText field as it stands.
                deviceObj.put("udid", FrontEngine.getInstance().statusText);
                deviceObj.put("token", regId);
                deviceObj.put("type", "android");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs on the thread pool executor so the upload does not wait behind other AsyncTasks
            // on the serial executor; the arguments are the endpoint path and the JSON body.
            new SendTokenTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    "device-tokens/set-tokens", deviceObj.toString());
        }
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        FrontEngine.getInstance().unregisterFromServer(context, regId);

    }

    @Override
    public void onError(Context context, String errorId) {
        Log.i("GCMIntentService", "testing Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.i("GCMIntentService", "testing Received recoverable error: " + errorId);
        // Logs, then returns the base class's answer on whether to retry.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Uploads in the background: the first parameter is the endpoint path and the second the
     * request body. The result is always null and is handed to handleResult after execution.
     */
    private class SendTokenTask extends AsyncTask<String, Integer, String> {
        HashMap<String, String> response;

        protected String postTokens(String ... params) {
            // The array alternates header names and values: Content-Type, then Authorization from
            // FrontEngine.authorization.
            String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
            // Uses the outer context field, so it depends on onRegistered having set it; the
            // returned map is kept in response.
            response = FrontEngine.getInstance().postRequest(params[0], params[1], headers, context);
            return null;
        }


        protected void handleResult(String result) {
            
        }

        @Override
        protected String doInBackground(String ... params) {
            return postTokens(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }
    }
}
