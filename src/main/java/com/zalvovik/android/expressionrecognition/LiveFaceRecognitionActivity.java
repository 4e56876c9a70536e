/*
 * Runs a two-step face and expression check against a remote service. Without a "face1" extra, the
 * activity opens the camera at once, posts the photo to the face endpoint and keeps the returned
 * identity in face1. The "Next" button then restarts the activity carrying that face1. With face1
 * set, it shows a random expression, and the camera icon starts a second capture whose photo goes
 * to the face endpoint and, if a face is recognised, to the expression endpoint. ResultActivity
 * then gets the comparison. Photos pass from sendTakePictureIntent through onActivityResult and
 * grabImage into encodedBytes, which both tasks read, and both tasks write and read the shared
 * statusLine.
 */
package com.zalvovik.android.expressionrecognition;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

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
import org.json.JSONObject;

public class LiveFaceRecognitionActivity extends AppCompatActivity {
    private ImageView image;
    private ImageView camIcon;
    private TextView randomExpression;
    private TextView captureButton;
    /**
     * Content URI handed to the camera app as EXTRA_OUTPUT and read back in grabImage; it is saved
     * across recreation with filephoto.
     */
    private Uri mImageUri;
    /**
     * Request code that onActivityResult matches to tell a camera result from other results.
     */
    static final int REQUEST_PICTURE_CAPTURE = 1;
    /**
     * Photo stages: bitmap is the full image as loaded, imageRotate is it turned upright by EXIF
     * orientation, and scaled is the 256x256 copy that gets encoded.
     */
    public Bitmap bitmap;
    public Bitmap imageRotate;
    public Bitmap scaled;
    private TextView expression;

    String exp1, exp2;
    String[] labels = null;

    /**
     * face1 is the identity from the first capture and travels between launches as an intent
     * extra; face2 is the identity from the second capture and is compared with face1 in
     * ExpAsyncTask.
     */
    String face1, face2;
    private ProgressDialog loadingDialog;
    /**
     * Request code passed with the camera and storage permission request.
     */
    int ALL_PERMISSIONS = 101;
    final String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Temporary JPEG path the camera writes into; grabImage reads its EXIF data and deletes it.
     */
    File filephoto = null;

    /**
     * Read from the "AIML" preferences and stays null if no "portNumber" was stored; postData uses
     * it both as the URL suffix and as the "user_id" form field.
     */
    String portNumber = null;
    String type = null;
    SharedPreferences preferences;
    /**
     * Base64 text of the 256x256 JPEG; it stays null until grabImage succeeds once, and both async
     * tasks read it when they run.
     */
    String encodedBytes = null;
    /**
     * HTTP status of the latest request from either task; postData sets it to 0 before sending, so
     * 0 means no status was received.
     */
    int statusLine = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_face_recognition);
        preferences = getApplicationContext().getSharedPreferences("AIML", MODE_PRIVATE);
        portNumber = preferences.getString("portNumber", portNumber);
        type = getIntent().getStringExtra("type");

        image = findViewById(R.id.picture);
        randomExpression = findViewById(R.id.random_exp);
        // Candidate expressions for exp1; ExpAsyncTask compares exp1 with the server's output by
        // exact text, so the server must return the same uppercase spelling.
        labels = new String[]{"ANGER", "DISGUST", "FEAR", "HAPPINESS", "NEUTRAL", "SADNESS", "SURPRISE"};
        captureButton = findViewById(R.id.capture);
        expression = findViewById(R.id.expression);
        camIcon = findViewById(R.id.ic_cam_icon);
        loadingDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);

        // permitAll turns off the thread policy's checks, so network and disk work done on the
        // main thread, such as the direct postData calls in this class, is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // A null face1 marks the first capture (identify the face); a non-null face1 marks the
        // second capture (confirm face and expression).
        face1 = getIntent().getStringExtra("face1");

        // The camera app may outlive this activity, so the photo's file and URI come back here.
        if (savedInstanceState != null) {
            filephoto = (File) savedInstanceState.getSerializable("filephoto");
            mImageUri = savedInstanceState.getParcelable("mImageUri");
        }

        // On the second capture the camera opens only when the icon is tapped, so the user can
        // read the requested expression first, and the capture button stays hidden until a result
        // asks for a retry.
        if(face1 != null){
            // exp1 is picked uniformly from the seven labels and is the expression the user must
            // show in the second capture. A recreated screen keeps the one it asked for.
            exp1 = savedInstanceState != null ? savedInstanceState.getString("exp1") : labels[new Random().nextInt(labels.length)];
            randomExpression.setVisibility(View.VISIBLE);
            captureButton.setVisibility(View.GONE);
            randomExpression.append(exp1);
            camIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Check if this device has a camera
                    if (getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_CAMERA)) {

                        // Open default camera
                        sendTakePictureIntent();

                    }

                    // Without a camera feature the icon does nothing, and the capture button is
                    // disabled.
                    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        captureButton.setEnabled(false);
                    }
                }
            });
        }
        else {
            // Check if this device has a camera
            if (getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA)) {

                // Open default camera
                sendTakePictureIntent();

            }

            // On the first capture the camera opens straight from onCreate; without a camera the
            // capture button is disabled.
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                captureButton.setEnabled(false);
            }
        }

        // The button's action depends on its current text, which onPostExecute sets: "Back" goes
        // home, the try_again text starts a new capture, and any other text, such as "Next",
        // restarts this activity with face1 for the second capture.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (captureButton.getText().toString().contentEquals("Back")) {
                    Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                    intent.putExtra("fragment", "dashboard");
                    intent.putExtra("type", getResources().getString(R.string.face));
                    // CLEAR_TOP removes the activities above an existing HomeActivity, so going
                    // back does not stack another home screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                else if (captureButton.getText().toString().contentEquals(getResources().getString(R.string.try_again))) {
                    // Check if this device has a camera
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        // Open default camera
                        sendTakePictureIntent();

                    }

                    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                        captureButton.setEnabled(false);
                    }

                }else {
                    // The restarted activity gets only face1, so it picks a new exp1 and takes a
                    // fresh photo; finish() removes this instance from the back stack.
                    Intent intent = new Intent(getApplicationContext(), LiveFaceRecognitionActivity.class);
                    intent.putExtra("face1", face1);
                    startActivity(intent);
                    finish();
                }

            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // filephoto and mImageUri must survive recreation, because onActivityResult can reach a
        // new instance after the camera app returns.
        outState.putSerializable("filephoto", filephoto);
        outState.putParcelable("mImageUri", mImageUri);
        outState.putString("exp1", exp1);
    }

    /**
     * Only sends the request; sendTakePictureIntent then returns without opening the camera, so a
     * later call is needed once permission is granted.
     */
    public void requestPermissions(){
        ActivityCompat.requestPermissions(LiveFaceRecognitionActivity.this,
                permissions,
                ALL_PERMISSIONS);
    }

    /**
     * The camera opens only if both the camera and external-storage write permissions are granted;
     * storage is needed for the temporary file.
     */
    public boolean isCameraOpenAllowed() {
        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
        int result2 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED;
    }

    private void sendTakePictureIntent() {

        // When permission is missing, no file is created and no intent is sent.
        if (!isCameraOpenAllowed()) {
            requestPermissions();
        } else {
            // Create the Intent for Image Capture.
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Asks the camera app to close itself after the shot, so control comes back here.
            cameraIntent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
            // If no app can handle ACTION_IMAGE_CAPTURE, nothing happens and no feedback is shown.
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    // createTempFile reserves a unique name by creating an empty file; deleting it
                    // keeps only the path, and the camera app writes the photo there.
                    filephoto = createTemporaryFile("picture", ".jpg");
                    filephoto.delete();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(),
                            "Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG).show();
                    return;
                }
                // The authority string must match the FileProvider declared for the app, or
                // getUriForFile throws.
                mImageUri = FileProvider.getUriForFile(getApplicationContext(),
                        AppController.getAppController().getPackageName() + ".my.package.name.provider",
                        filephoto);
                // The read grant goes with EXTRA_OUTPUT so the camera app can use the content URI.
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                startActivityForResult(cameraIntent, REQUEST_PICTURE_CAPTURE);
            }
        }
    }

    //    Create a temporary file only to store the image externally
    private File createTemporaryFile(String part, String ext) throws Exception {
        // The directory is ".temp" under the external storage root; if mkdirs fails,
        // createTempFile throws and the caller shows the SD card toast.
        File tempDir= Environment.getExternalStorageDirectory();
        tempDir=new File(tempDir.getAbsolutePath()+"/.temp/");
        if(!tempDir.exists()) {
            tempDir.mkdirs(); }
        return File.createTempFile(part, ext, tempDir);
    }

    /**
     * Loads the photo from mImageUri, turns it upright with the EXIF orientation from filephoto,
     * scales it to 256x256, compresses it as JPEG quality 100 and stores the Base64 text in
     * encodedBytes. The preview shows the upright full-size bitmap. Any failure ends in the catch
     * below, and encodedBytes is then left as it was.
     */
    public void grabImage(ImageView imageView) {
        this.getContentResolver().notifyChange(mImageUri, null);
        ContentResolver cr = this.getContentResolver();
        try {
            bitmap = MediaStore.Images.Media.getBitmap(cr, mImageUri);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            ExifInterface exifObject = null;
            try {
                exifObject = new ExifInterface(filephoto.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // If the file has no orientation tag, ORIENTATION_UNDEFINED is passed to rotateBitmap.
            int orientation = exifObject.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            imageRotate = DataCollectionActivity.rotateBitmap(bitmap, orientation);
            // Both sides are forced to 256, so the aspect ratio is not kept; a 3000x4000 photo
            // becomes 256x256.
            scaled = Bitmap.createScaledBitmap(imageRotate, 256, 256, true);
            scaled.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            // Base64.DEFAULT breaks lines every 76 characters; postData removes those newlines
            // before sending.
            encodedBytes = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            imageView.setImageBitmap(imageRotate);
            // The photo is encoded, so the full-size file is not kept.
            filephoto.delete();
        } catch (Exception e) {
            Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or result, a cancelled capture included, closes the activity.
        if (requestCode == REQUEST_PICTURE_CAPTURE && resultCode == RESULT_OK) {
            if (resultCode != RESULT_CANCELED) {
                expression.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
                grabImage(image);
                // A photo that could not be loaded is not sent.
                if (encodedBytes == null) {
                    return;
                }
                // First capture: the task only identifies the face. Second capture: the same task
                // runs, and its result decides whether ExpAsyncTask follows.
                if(face1 == null) {
                    FaceAsyncTask runner = new FaceAsyncTask();
                    runner.execute();
                }
                else {
                    FaceAsyncTask asyncTask = new FaceAsyncTask();
                    asyncTask.postData(encodedBytes);
                    asyncTask.execute();
                }
            }
        } else {
            finish();
        }
    }


    /**
     * Shows the progress dialog, posts encodedBytes to the face endpoint in the background, and on
     * the main thread turns the JSON reply into UI changes, a ResultActivity launch, a follow-up
     * ExpAsyncTask or a retry.
     */
    private class FaceAsyncTask extends AsyncTask<String, Integer, String> {
        int retries = 0;//502 retries made before this task
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.setMessage("Processing...");
            loadingDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {

            // The execute arguments are ignored, and encodedBytes is read when the task runs.
            return postData(encodedBytes);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The reply must hold an "error" key; a JSON null there turns into the text "null"
                // and means success. A missing key, a null result or non-JSON text throws and goes
                // to the catch.
                JSONObject res = new JSONObject(result);
                String error = String.valueOf(res.get("error"));
                expression.setVisibility(View.VISIBLE);
                if(error.contentEquals("null")) {
                    // Second capture: the identity goes into face2, and only a recognised face
                    // moves on to the expression check.
                    if(face1 != null) {
                        face2 = String.valueOf(res.get("output"));
                        // No match on the second face ends the flow in ResultActivity with flag
                        // false.
                        if(face2.contentEquals(getResources().getString(R.string.no_match))){
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }

                            Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
                            intent.putExtra("type", getResources().getString(R.string.face));
                            intent.putExtra("flag", false);
                            intent.putExtra("msg", getResources().getString(R.string.no_match));
                            startActivity(intent);
                        }
                        else if(face2.contentEquals(getResources().getString(R.string.face_not_found))) {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }

                            expression.setText(face2);
                            captureButton.setVisibility(View.VISIBLE);
                            captureButton.setText(getResources().getString(R.string.try_again));
                            face2 = null;
                        }
                        else {
                            // Recognised face: the dialog stays open while ExpAsyncTask checks the
                            // expression and compares face1 with face2.
                            ExpAsyncTask expAsyncTask = new ExpAsyncTask();
                            expAsyncTask.postData(encodedBytes);
                            expAsyncTask.execute();
                        }
                    }
                    else {
                        // First capture: the reply's output becomes face1, and the text it holds
                        // decides what the capture button does next.
                        face1 = String.valueOf(res.get("output"));
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }

                        // The yet_to_be_coded reply shows its text and makes the button return
                        // home.
                        if (face1.contentEquals(getResources().getString(R.string.yet_to_be_coded))) {
                            expression.setText(face1);
                            captureButton.setText("Back");
                        }
                        else if (face1.contentEquals(getResources().getString(R.string.no_match))) {
                            Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
                            intent.putExtra("type", "face");
                            intent.putExtra("flag", false);
                            intent.putExtra("msg", getResources().getString(R.string.no_match));
                            startActivity(intent);
                        }
                        else if (face1.contentEquals(getResources().getString(R.string.face_not_found))) {
                            expression.setText(face1);
                            captureButton.setText(getResources().getString(R.string.try_again));
                            face1 = null;
                        }
                        else {
                            // Any other output counts as an identity; it is shown, and "Next"
                            // starts the expression round with it.
                            captureButton.setText("Next");
                            expression.setText(face1);
                        }
                    }
                }
                else {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    // The server's error text is shown; only the upload_files error turns the
                    // button into "Back".
                    expression.setText(error);
                    if(error.contentEquals(getResources().getString(R.string.upload_files))) {
                        captureButton.setText("Back");
                    }
                }
            } catch(Exception e) {
                // This catch also receives null or unparsable responses. statusLine is shared with
                // ExpAsyncTask; postData resets it, so it is 0 if the last request got no response.
                // A 502 starts a fresh task, up to AppController.MAX_RETRIES times.
                if(statusLine != 0) {
                    // Example: with MAX_RETRIES 3, a 502 reply whose body is not valid JSON leads
                    // to tasks with retries 1, 2 and 3, and the next such failure calls
                    // handleOnFailure.
                    if(statusLine == HttpStatus.SC_BAD_GATEWAY && retries < AppController.MAX_RETRIES) {
                        FaceAsyncTask runner = new FaceAsyncTask();
                        runner.retries = retries + 1;
                        runner.execute();
                    }
                    else {
                        loadingDialog.dismiss();
                        AppController.handleOnFailure();
                    }
                }
                else {
                    loadingDialog.dismiss();
                    AppController.handleOnFailure();
                }

            }
        }

        /**
         * Sends the Base64 image as "hashkey" and portNumber as "user_id". It returns null if the
         * request throws, and statusLine is then 0.
         */
        public String postData(String encodedString) {
            // A new client is made for each request and its connection manager is shut down before
            // returning.
            HttpClient httpclient = new DefaultHttpClient();
            // portNumber is URI-encoded as the path suffix and sent raw in the form field.
            HttpPost httppost = new HttpPost(AppController.getFaceAPIURL() + Uri.encode(portNumber));
            String responseText = null;
            statusLine = 0;
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // Removes the line breaks from Base64.DEFAULT so the "hashkey" value is one
                // continuous string before form encoding.
                encodedString = encodedString.replace("\n", "");
                nameValuePairs.add(new BasicNameValuePair("hashkey", encodedString));
                nameValuePairs.add(new BasicNameValuePair("user_id", portNumber));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity responseentity = response.getEntity();
                responseText = EntityUtils.toString(responseentity);
                // The status is read after the body, so if reading the body throws, statusLine
                // stays 0 even though a reply arrived.
                statusLine = response.getStatusLine().getStatusCode();
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            httpclient.getConnectionManager().shutdown();
            return responseText;
        }
    }

    /**
     * Posts the same photo to the expression endpoint and decides the final result. It has no
     * onPreExecute, so it relies on the dialog FaceAsyncTask left open, and it dismisses that
     * dialog on every outcome.
     */
    private class ExpAsyncTask extends AsyncTask<String, Integer, String> {
        int retries = 0;//502 retries made before this task
        @Override
        protected String doInBackground(String... params) {

            return postData(encodedBytes);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                expression.setVisibility(View.VISIBLE);
                JSONObject res = new JSONObject(result);
                // Same reply format as the face endpoint: the text "null" in "error" means output
                // holds the expression.
                String error = String.valueOf(res.get("error"));
                if(error.contentEquals("null")) {
                    // This local exp2 is the expression the server detected in the second photo.
                    String exp2 = String.valueOf(res.get("output"));
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                    Intent intent = new Intent(getApplicationContext(), ResultActivity.class);
                    intent.putExtra("type", "face");
                    // A pass needs both identities set and equal, and the expression equal to
                    // exp1. Example: face1 and face2 both hold one name, exp1 is "HAPPINESS" and
                    // the output is "HAPPINESS", so flag is true; with output "SADNESS" the faces
                    // match but the expressions do not.
                    if(face1 != null && face2 != null && face1.contentEquals(face2)) {
                        if (exp1.contentEquals(exp2)) {
                            intent.putExtra("flag", true);
                            intent.putExtra("msg", "    Congratulations!!!   ");
                            intent.putExtra("msg1", "Both face and expression recognised correctly");
                        }
                        else {
                            intent.putExtra("flag", false);
                            intent.putExtra("msg", "   Faces matched ");
                            intent.putExtra("msg1", "Expressions not matched");
                        }
                    }
                    else {
                            intent.putExtra("flag", false);
                            intent.putExtra("msg", "Faces not matched");
                    }
                    startActivity(intent);
                }
                else {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // An error reply is shown as text, and the capture button is left as it was.
                    expression.setText(error);
                }
            } catch(Exception e) {
                // Same retry rule as FaceAsyncTask: only a 502 with a failed parse is retried, up
                // to AppController.MAX_RETRIES times, and any other failure goes to
                // handleOnFailure.
                if(statusLine != 0) {
                    if(statusLine == HttpStatus.SC_BAD_GATEWAY && retries < AppController.MAX_RETRIES) {
                        ExpAsyncTask runner = new ExpAsyncTask();
                        runner.retries = retries + 1;
                        runner.execute();
                    }
                    else {
                        loadingDialog.dismiss();
                        AppController.handleOnFailure();
                    }
                }
                else {
                    loadingDialog.dismiss();
                    AppController.handleOnFailure();
                }
            }
        }

        /**
         * Same request as FaceAsyncTask.postData but sent to the expression endpoint; it returns
         * null when the request throws, with statusLine left at 0.
         */
        public String postData(String encodedString) {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(AppController.getExpressionAPIURL() + Uri.encode(portNumber));
            String responseText = null;
            statusLine = 0;
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                encodedString = encodedString.replace("\n", "");
                nameValuePairs.add(new BasicNameValuePair("hashkey", encodedString));
                nameValuePairs.add(new BasicNameValuePair("user_id", portNumber));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity responseentity = response.getEntity();
                responseText = EntityUtils.toString(responseentity);
                statusLine = response.getStatusLine().getStatusCode();
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            httpclient.getConnectionManager().shutdown();
            return responseText;
        }
    }
}
