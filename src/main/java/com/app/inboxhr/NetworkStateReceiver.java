/*
 * Responds to connectivity-change broadcasts by sending a logout that was stored while offline.
 * When the intent's network info shows a connected or connecting network, ConnectivityCheckTask
 * tests whether the API host answers within ten seconds. If it does and the "logout_prefs"
 * preference holds a value, LogoutTask posts that value to "user/logout". A logout that the server
 * accepts removes the preference, so the logout is resent on each later connectivity change until
 * one succeeds. The Context from onReceive is kept in a field because both tasks use it after
 * onReceive returns.
 */
package com.app.inboxhr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStateReceiver extends BroadcastReceiver {

    Context context;
    AppUtils utils;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context =context;
        utils = new AppUtils();
        Log.d("app", "Network connectivity change");
        if(intent.getExtras()!=null) {
            // EXTRA_NETWORK_INFO describes the network this broadcast is about; a null or
            // disconnected network starts no check.
            NetworkInfo ni=(NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if(ni!=null && ni.isConnectedOrConnecting()) {
                ConnectivityCheckTask ccTask = new ConnectivityCheckTask();
                ccTask.execute(new String[0]);
            }
        }
        // Only logged; the no-connectivity flag changes nothing else.
        if(intent.getExtras()!=null && intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,Boolean.FALSE)) {
            Log.d("app", "There's no network connectivity");
        }
    }

    // Checks that the server is reachable, then sends any pending logout
    private class ConnectivityCheckTask extends AsyncTask {

        String status = "success";

        @Override
        protected Object doInBackground(Object[] arrParam) {
            return checkConnectivity((String[]) arrParam);
        }

        protected String checkConnectivity(String... data) {
            try {
                // Resolves the host part of FrontEngine.apiBaseUrl and tests whether it is
                // reachable, with a 10000 ms timeout.
                InetAddress adress = InetAddress.getByName(android.net.Uri.parse(FrontEngine.apiBaseUrl).getHost());
                if (adress.isReachable(10000)) { status = "success";}else { status = "error";}
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return status;
        }

        /**
         * Runs on the main thread via onPostExecute; the logout request itself goes back to a
         * worker thread in LogoutTask.
         */
        protected void onConnectivityResult(String status) {
            super.onPostExecute(status);
            if(status.equals("success")) {
                SharedPreferences settingsPreference = context.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
                // An empty string, the default when the key is absent, means no logout is pending.
                String logout_prefs = settingsPreference.getString("logout_prefs", "");
                if(logout_prefs.equals("") == false) {
                    LogoutTask logoutTask = new LogoutTask();
                    // data[0] is the path and data[1] the stored logout body; both go to
                    // postRequest together with JSON content-type and authorization headers.
                    logoutTask.execute(new String[]{"user/logout", logout_prefs});
                }
            }
        }

        @Override
        protected void onPostExecute(Object objResult) {
            onConnectivityResult((String) objResult);
        }
    }

    private class LogoutTask extends AsyncTask {

        HashMap<String, String> result;
        String status = "";
        String outcome = "";
        String code = "";
        String data = "";
        String detail = "";
        JSONObject root;
        JSONObject response;
        JSONArray messages;

        @Override
        protected Object doInBackground(Object[] arrParam) {
            return performRequest((String[]) arrParam);
        }

        protected String performRequest(String... data) {
            String[] headers = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
            result = FrontEngine.getInstance().postRequest(data[0], data[1], headers, context);
            status = result.get("status");
            code = result.get("code");
            this.data = result.get("data");
            try {
                if (status.equals("success")) {
                    root = new JSONObject(this.data);
                    // A reply with an "error" object still leaves the preference in place, so the
                    // logout is tried again on the next connectivity change.
                    if (root.has("error") == false) {
                        response = root.getJSONObject("response");
                        messages = response.getJSONArray("messages");
                        outcome = "success";
                        SharedPreferences settingsPreference = context.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editorSharedPreferences = settingsPreference.edit();
                        editorSharedPreferences.remove("logout_prefs");
                        // Removing this key is what stops later connectivity changes from sending
                        // the logout again.
                        editorSharedPreferences.commit();
                    } else {
                        response = root.getJSONObject("error");
                        messages = response.getJSONArray("messages");
                        outcome = "error";
                    }
                } else {
                    // Connection errors and other failed requests also leave the preference as it
                    // is.
                    if (status.equals("errorConnection")) {
                        outcome = "errorConnection";
                    } else {
                        outcome = "error2";
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return outcome;
        }

        protected void onResult(String outcome) {
            super.onPostExecute(outcome);
            if(outcome.equals("success")) {
            }
        }

        @Override
        protected void onPostExecute(Object objResult) {
            onResult((String) objResult);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}
