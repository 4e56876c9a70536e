/*
 * Lets the user enter a group ID, checks it with the server and, if the server accepts it, saves
 * it and opens the dashboard. The submit handler shows a wait dialog and starts MyAsyncTask. Its
 * postData sends the normalized ID in the background, and its onPostExecute then picks success,
 * rejection, a retry or failure. The fields portNumber and statusLine are shared by the click
 * handler, the background request and the result handler, so postData must set statusLine before
 * onPostExecute reads it. On creation the fragment also asks for camera and storage permissions if
 * either one is missing.
 */
package com.zalvovik.android.expressionrecognition;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class PortFragment extends Fragment {

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    EditText portEditText;
    TextView submit;
    String portNumber = null;
    /**
     * HTTP status of the latest request, or 0 while no response has arrived; postData writes it on
     * the background thread and onPostExecute reads it.
     */
    int statusLine = 0;
    /**
     * Null means no dialog is showing; ShowLoadingMessage checks this so it never stacks a second
     * dialog and only dismisses one that exists.
     */
    private WeakReference<ProgressDialog> loadingDialog;
    /**
     * Request code passed along with the permission request.
     */
    int ALL_PERMISSIONS = 101;
    final String[] permissions = {android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_port, container, false);

        // The accepted ID is later stored in this same "AIML" preferences file under the key
        // "portNumber".
        preferences = getActivity().getSharedPreferences("AIML", getActivity().MODE_PRIVATE);
        portEditText = view.findViewById(R.id.portNumber);
        submit = view.findViewById(R.id.submit);

        // Turns off all StrictMode thread checks for the current thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Both permissions are requested together, even if only one is missing, because
        // isCameraOpenAllowed is true only when both are granted.
        if (!isCameraOpenAllowed()) {
            requestPermissions();
        }

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                portNumber = portEditText.getText().toString();
                // Empty input, or only spaces, which are stripped from the ID, shows a dialog and
                // sends nothing.
                if (portNumber.replace(" ", "").length() != 0) {
                    // The dialog is dismissed on a rejected ID or a failure. On success the screen
                    // is left with the dialog still up.
                    ShowLoadingMessage(true);
                    MyAsyncTask runner = new MyAsyncTask();
                    runner.execute(portNumber);
                } else {
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    Utils.ShowMessageBox(b, "Invalid", "Please enter Group ID");
                }
            }
        });
        return view;
    }

    public void requestPermissions() {
        ActivityCompat.requestPermissions(getActivity(), permissions, ALL_PERMISSIONS);
    }

    public boolean isCameraOpenAllowed() {
        int result = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.CAMERA);
        int result1 = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED;
    }


    //ASYNC TASK
    private class MyAsyncTask extends AsyncTask<String, Integer, String>
    {
        int retries = 0;//502 retries made before this task

        @Override
        protected String doInBackground(String... params) {
            // Reads the fragment field instead of params, so a retry started with no arguments
            // still sends the ID the user last entered.
            return postData(portNumber);
        }

        @Override
        protected void onPostExecute(String result) {

            // A null result (from a 502 or a failed request) makes contentEquals throw, and the
            // catch below then handles it; any exception thrown in the success branch ends up
            // there too.
            try {
                // Any other body counts as a rejected ID, including a page returned with a non-502
                // error status.
                if (result.contentEquals("Success")) {
                    editor = preferences.edit();
                    // Saved lowercased with spaces removed, so " Ab 12" becomes "ab12", the same
                    // form that postData sent.
                    editor.putString("portNumber", portNumber.toLowerCase().replace(" ", ""));
                    editor.apply();
                    Intent i = new Intent(getActivity(), HomeActivity.class);
                    // CLEAR_TOP removes any activities above an existing HomeActivity, and the
                    // extra selects its dashboard.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("fragment", "dashboard");
                    startActivity(i);
                } else {
                    ShowLoadingMessage(false);
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    Utils.ShowMessageBox(b, "Invalid", "Please enter valid Group ID");
                }
            } catch (Exception e) {
                // a 502 from the server is retried a few times, anything else is a failure
                if (statusLine != 0 && statusLine == HttpStatus.SC_BAD_GATEWAY && retries < AppController.MAX_RETRIES) {
                    // postData resets statusLine before each request, so 0 means no response.
                    MyAsyncTask runner = new MyAsyncTask();
                    // The count is passed to the next task so MAX_RETRIES limits the chain. With
                    // MAX_RETRIES 3, tasks with counts 0, 1 and 2 each start another one, so at
                    // most four requests go out. The wait dialog stays up the whole time.
                    runner.retries = retries + 1;
                    runner.execute();
                } else {
                    ShowLoadingMessage(false);
                    AppController.handleOnFailure();
                }
            }
        }

        /**
         * Returns the body whatever the status code, except a 502's. It returns null for a 502 or
         * when the request throws, and onPostExecute then falls into its catch.
         */
        public String postData(String portNumber) {

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost;
            // The normalized ID is sent twice, appended to the URL (percent-encoded) and as the
            // user_id form field.
            httppost = new HttpPost(AppController.getPortAPIURL() + Uri.encode(portNumber.toLowerCase().replace(" ", "")));
            String responseText = null;
            statusLine = 0;
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
                nameValuePairs.add(new BasicNameValuePair("user_id", portNumber.toLowerCase().replace(" ", "")));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity rp = response.getEntity();
                responseText = EntityUtils.toString(rp);
                // If execute or toString throws first, statusLine stays 0, so onPostExecute treats
                // the result as a plain failure, not a retry.
                statusLine = response.getStatusLine().getStatusCode();
                if (statusLine == HttpStatus.SC_BAD_GATEWAY) {
                    responseText = null;//a bad gateway's page is no answer
                }

            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            // Also runs after an IOException, because those are caught above.
            httpclient.getConnectionManager().shutdown();
            return responseText;
        }
    }

    /**
     * Shows the wait dialog for true and dismisses it for false. Showing again while a dialog is
     * up does nothing, and dismissing when none is up does nothing.
     */
    public void ShowLoadingMessage(boolean flag) {
        if (flag) {
            if (loadingDialog == null) {
                loadingDialog = new WeakReference<ProgressDialog>(ProgressDialog.show(getActivity(), "", "Please wait...", true));
            }
        } else {
            if (loadingDialog != null) {
                loadingDialog.get().dismiss();
                loadingDialog = null;
            }
        }
    }

}
