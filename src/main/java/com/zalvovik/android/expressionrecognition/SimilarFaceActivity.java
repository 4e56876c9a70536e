/*
 * Compares two face photos using a remote similarity service. On a device with a camera, each
 * launch opens the camera once the permissions are granted, and grabImage turns the shot into an
 * upright bitmap and two Base64 JPEG strings: a full-size one and a 256 by 256 one. If the
 * activity was started with the clearPreferences extra, both strings are saved in the "AIML"
 * preferences as the reference photo. Otherwise, if a reference exists, the two photos are shown
 * side by side and MyAsyncTask posts both scaled strings and the stored port number. The reply
 * appears as a rounded similarity score or a message, and the capture button relaunches the
 * activity for another shot.
 */
package com.zalvovik.android.expressionrecognition;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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

public class SimilarFaceActivity extends AppCompatActivity {
    private TextView expression, back;
    private ProgressDialog loadingDialog;
    private TextView captureButton;
    private View centerView;
    private ImageView firstImage, image, image1;
    ProgressBar progressBar;
    public SharedPreferences sharedpreferences;
    /**
     * portNumber comes from the "portNumber" preference and is used both as the URL suffix and as
     * user_id. encodedBytes holds the newest scaled photo and key the stored scaled reference;
     * MyAsyncTask reads both on its background thread.
     */
    String portNumber = null, encodedBytes = null, key = null;
    /**
     * HTTP status of the latest request, or 0 when no response was read. postData writes it in the
     * background and onPostExecute reads it to decide on a retry.
     */
    int statusLine = 0;
    /**
     * Taken from the launch intent. When true, the next photo becomes the new reference instead of
     * being compared.
     */
    public boolean clearPreferences = false;
    SharedPreferences.Editor editor = null;
    int ALL_PERMISSIONS = 101;
    /**
     * Requested together under ALL_PERMISSIONS. The camera app writes its picture to a file on
     * external storage, which is why storage access is needed as well.
     */
    final String[] permissions = new String[] { android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE };
    // indicates the request code while taking picture intent
    static final int REQUEST_PICTURE_CAPTURE = 1;

    // the returned image is saved in this file
    File filephoto = null;

    /**
     * FileProvider URI for filephoto. It is given to the camera as the output target and read back
     * in grabImage.
     */
    private Uri mImageUri;

    /**
     * imageRotate is the full-size photo after rotateBitmap, and scaled is its 256 by 256 copy
     * that gets sent for comparison.
     */
    public Bitmap imageRotate, bitmap, scaled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_similarface);
        image = findViewById(R.id.picture1);
        image1 = findViewById(R.id.picture2);
        firstImage = findViewById(R.id.picture);
        sharedpreferences = getApplicationContext().getSharedPreferences("AIML", Context.MODE_PRIVATE);
        editor = sharedpreferences.edit();
        captureButton = findViewById(R.id.capture);
        expression = findViewById(R.id.expression);

        // Read here so it is already set when grabImage runs from onActivityResult.
        clearPreferences = getIntent().getBooleanExtra("clearPreferences", false);
        portNumber = sharedpreferences.getString("portNumber", portNumber);
        //progress Dialog
        loadingDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);

        centerView = findViewById(R.id.centerView);
        back = findViewById(R.id.back);
        // take a picture if this device has a camera, otherwise disable the capture button
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            sendTakePictureIntent();
        }
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            captureButton.setEnabled(false);
        }

        // The return value is ignored. The call makes sure an installation UUID is stored the
        // first time.
        getInstallationIdentifier();

        // Starting a fresh instance and finishing this one resets all fields and reopens the
        // camera. The label is try_again only after a comparison has started, so pressing it then
        // makes the next photo the new reference; in every other case the next photo is compared.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(),SimilarFaceActivity.class);
                if(captureButton.getText().toString().contentEquals(getResources().getString(R.string.try_again))){
                    intent.putExtra("clearPreferences", true);
                }
                startActivity(intent);
                finish();
            }
        });

        // Returns to the dashboard of HomeActivity. CLEAR_TOP removes the activities stacked above
        // an existing HomeActivity.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                intent.putExtra("fragment", "dashboard");
                intent.putExtra("type", getResources().getString(R.string.face));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }
    public void requestPermissions() {
        ActivityCompat.requestPermissions(this, permissions, ALL_PERMISSIONS);
    }
    /**
     * Returns true only when both the camera and the storage permission are granted.
     */
    public boolean isCameraOpenAllowed() {
        int cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.CAMERA);

        int storagePermission = ContextCompat.checkSelfPermission(getApplicationContext(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (cameraPermission == PackageManager.PERMISSION_GRANTED
                && storagePermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
    /**
     * Opens the camera to take a picture, requesting the permissions first if
     * they are not granted. The picture is written to a temporary file in the
     * ".temp" directory of the external storage.
     */
    private void sendTakePictureIntent() {
        // When permissions are missing, this call only requests them and takes no picture.
        if (!isCameraOpenAllowed()) {
            requestPermissions();
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
            // A null result means no app can handle the capture intent, so nothing happens.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

                try {
                    /*
				 * Sanity check: if we can't build a temporary file, we probably
				 * can't save images at all
				 */
                    filephoto = createTemporaryFile("picture", ".jpg");
                    // createTempFile reserves a unique name, for example picture12345.jpg.
                    // Deleting the file keeps only that path, and the camera app then creates the
                    // file there.
                    filephoto.delete();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(),
                            "Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG).show();
                    return;
                }

                mImageUri = FileProvider.getUriForFile(
                        getApplicationContext(),
                        AppController.getAppController().getPackageName()
                                + ".my.package.name.provider", filephoto);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // With EXTRA_OUTPUT set, the camera saves the full-resolution picture to this URI
                // instead of returning a thumbnail in the result intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                startActivityForResult(takePictureIntent, REQUEST_PICTURE_CAPTURE);
            }
        }
    }

    /*
     * Processes the picture taken by the camera; any other result closes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PICTURE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Hides the old result text until a new reply arrives; onPostExecute makes it visible
            // again.
            expression.setVisibility(View.GONE);
            grabImage();
        } else {
            finish();
        }

    }

    /**
     * Creates a temporary file in the ".temp" directory of the external storage
     *
     * @return the created file
     * @throws Exception if the file cannot be created
     */
    private File createTemporaryFile(String part, String ext) throws Exception {
        File tempDir = Environment.getExternalStorageDirectory();
        tempDir = new File(tempDir.getAbsolutePath() + "/.temp/");
        if (!tempDir.exists()) {
            // The result of mkdirs is not checked. If the directory still does not exist,
            // createTempFile throws and the caller shows its SD card toast.
            tempDir.mkdirs();
        }
        return File.createTempFile(part, ext, tempDir);
    }

    /**
     * copying image from sd and rotating it if needed and displaying the image
     */
    public void grabImage() {
        this.getContentResolver().notifyChange(mImageUri, null);
        ContentResolver cr = this.getContentResolver();
        try {
            // Decodes the full image that the camera wrote to mImageUri.
            bitmap = MediaStore.Images.Media.getBitmap(cr, mImageUri);
            ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
            ExifInterface ei = null;
            try {
                ei = new ExifInterface(filephoto.getPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The EXIF orientation, or ORIENTATION_UNDEFINED when the tag is absent, is passed
            // with the bitmap to DataCollectionActivity.rotateBitmap. Its result is what gets
            // encoded and displayed.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            imageRotate = DataCollectionActivity.rotateBitmap(bitmap, orientation);
            // The full-size copy at quality 100 is used only for displaying the reference later
            // and is never sent.
            imageRotate.compress(Bitmap.CompressFormat.JPEG, 100, baoStream);
            String encodedBytesWithoutScaling = Base64.encodeToString(baoStream.toByteArray(), Base64.DEFAULT);
            ByteArrayOutputStream scaledBaoStream = new ByteArrayOutputStream();
            // The fixed 256 by 256 size ignores the aspect ratio, so a 3000 by 4000 photo is
            // squeezed into a square. This scaled copy is what the server compares.
            scaled = Bitmap.createScaledBitmap(imageRotate, 256, 256, true);
            scaled.compress(Bitmap.CompressFormat.JPEG, 100, scaledBaoStream);
            // Base64.DEFAULT inserts line breaks; postData removes them before sending.
            encodedBytes = Base64.encodeToString(scaledBaoStream.toByteArray(), Base64.DEFAULT);
            // Both copies are encoded, so the full-size photo file is not kept.
            filephoto.delete();
            // The scaled reference saved by an earlier run, or null if none has been stored.
            key = sharedpreferences.getString("hashkey_1", null);
            // Stores the new reference and only displays it; no request is sent. commit writes the
            // values synchronously.
            if (clearPreferences) {
                editor.putString("hashkey_1", encodedBytes);
                editor.putString("hashkey", encodedBytesWithoutScaling);
                firstImage.setImageBitmap(imageRotate);
                editor.commit();
            } else {
                // When there is no stored reference and clearPreferences is false, the photo is
                // neither shown nor sent.
                if (key != null) {
                    // Shows the stored full-size reference. The fresh string is used only if no
                    // reference is stored.
                    encodedBytesWithoutScaling = sharedpreferences.
                            getString("hashkey", encodedBytesWithoutScaling);
                    centerView.setVisibility(View.VISIBLE);
                    back.setVisibility(View.VISIBLE);
                    captureButton.setText(getResources().getString(R.string.try_again));
                    byte[] decodedString = Base64.decode(encodedBytesWithoutScaling, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    firstImage.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);
                    image1.setVisibility(View.VISIBLE);
                    image.setImageBitmap(decodedByte);
                    image1.setImageBitmap(imageRotate);
                    // An AsyncTask instance can run only once, so a new one is created.
                    // doInBackground reads key and encodedBytes from the fields.
                    MyAsyncTask runner = new MyAsyncTask();
                    runner.execute();
                }
            }
        } catch (Exception e) {
            // Any failure while decoding, reading EXIF, encoding or saving ends here with a short
            // toast.
            Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
        }
    }
    private String deviceIdentifier;
    /**
     * Looks in the field first, then in the "DEVICE_ID" preferences, and otherwise creates and
     * saves a random UUID. The ID stays the same across launches until the app data is cleared.
     * synchronized prevents two concurrent callers on one instance from each generating an ID.
     */
    protected synchronized String getInstallationIdentifier() {
        if (deviceIdentifier == null) {
            SharedPreferences sharedPrefs = getSharedPreferences(
                    "DEVICE_ID", Context.MODE_PRIVATE);
            deviceIdentifier = sharedPrefs.getString("DEVICE_ID", null);
            if (deviceIdentifier == null) {
                deviceIdentifier = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("DEVICE_ID", deviceIdentifier);
                editor.commit();
            }
        }
        return deviceIdentifier;
    }
    /**
     * The concrete implementation of network activities is as shown below in the
     * function which does the networking job
     */

    private class MyAsyncTask extends AsyncTask<String, Integer, String>{
        /**
         * The task started by grabImage has 0; each retry adds one, so the third request carries
         * 2.
         */
        int retries = 0;//502 retries made before this task

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog.setMessage("Processing...");
            // The dialog stays visible until onPostExecute dismisses it, or across a retry when a
            // new task is launched.
            loadingDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // The params are unused. The inputs come from activity fields: key is the stored
            // reference and encodedBytes the new photo.
            return postData(key, encodedBytes, portNumber);
        }

        @Override
        protected void onPostExecute(String result) {
            expression.setVisibility(View.VISIBLE);
            try {
                // The reply is expected to be a JSON object with "error" and "output". A missing
                // key makes get throw, which the catch below handles.
                JSONObject res = new JSONObject(result);
                // String.valueOf turns a JSON null into "null", so that string means there was no
                // error.
                String error = String.valueOf(res.get("error"));
                if (error.contentEquals("null")) {
                    String output = String.valueOf(res.get("output"));
                    // This reply ends the flow: the capture button is hidden and only back is
                    // offered.
                    if (output.contentEquals(getResources().getString(R.string.yet_to_be_coded))) {
                        expression.setText(output);
                        captureButton.setVisibility(View.GONE);
                        back.setVisibility(View.VISIBLE);
                        centerView.setVisibility(View.GONE);
                    } else {
                        if (output.contentEquals(getResources().getString(R.string.face_not_found))) {
                            expression.setText(output);
                        } else {
                            try {
                                double similarity = Double.parseDouble(output);
                                // Rounds to two decimals: 0.87654 becomes 87.654, then 88, then
                                // 0.88.
                                similarity = Math.round(similarity * 100.0) / 100.0;
                                expression.setText("Similarity : " + similarity);
                            } catch (NumberFormatException e) {
                                // Output that is not a number is shown as it is.
                                expression.setText(output);
                            }

                        }
                    }
                } else {
                    expression.setText(error);
                    // The upload_files error ends the flow in the same way as yet_to_be_coded.
                    if (error.contentEquals(getResources().getString(R.string.upload_files))) {
                        captureButton.setVisibility(View.GONE);
                        back.setVisibility(View.VISIBLE);
                        centerView.setVisibility(View.GONE);
                    }
                }
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (Exception e) {
                // A null or non-JSON response ends up here. After an HTTP 502 the request is sent
                // again, a few times, with a new task, because an AsyncTask can run only once. The
                // dialog stays shown during the retry.
                if(statusLine != 0 && statusLine == HttpStatus.SC_BAD_GATEWAY && retries < AppController.MAX_RETRIES){
                    // The retry sends the same key, encodedBytes and portNumber fields again.
                    MyAsyncTask runner = new MyAsyncTask();
                    runner.retries = retries + 1;
                    runner.execute();
                }else {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // After the last attempt, or for any failure other than a 502, handling passes
                    // to AppController.handleOnFailure.
                    AppController.handleOnFailure();
                }
            }
        }
        /**
         * Runs on the background thread and returns the response body. Only
         * ClientProtocolException and IOException are caught, so hashkey1 and hashkey2 must be
         * non-null; grabImage starts the task only when key is not null.
         */
        public String postData(String hashkey1, String hashkey2, String portNumber) {
            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            // The URL is the similarity API base followed by the URL-encoded port number.
            HttpPost httppost = new HttpPost(AppController.getSimilarFaceAPIURL() + Uri.encode(portNumber));
            String responseText = null;
            // Resetting to 0 keeps a status from an earlier attempt from triggering a retry.
            statusLine = 0;
            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // Removing the Base64 line breaks gives single-line values. The form encoding
                // escapes their '+', '/' and '=' characters.
                nameValuePairs.add(new BasicNameValuePair("hashkey_1", hashkey1.replace("\n", "")));
                nameValuePairs.add(new BasicNameValuePair("hashkey_2", hashkey2.replace("\n", "")));
                nameValuePairs.add(new BasicNameValuePair("user_id", portNumber));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                // The body is returned for every status code, including error responses.
                responseText = EntityUtils.toString(entity);
                // Read only after a response body arrives. On a protocol or IO failure this stays 0
                // and the method returns null.
                statusLine = response.getStatusLine().getStatusCode();
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            // Each call creates its own client, and shutting it down releases that client's
            // connections.
            httpclient.getConnectionManager().shutdown();
            return responseText;
        }
    }
}
