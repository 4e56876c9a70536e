/*
 * Collects one labelled training photo per run. onCreate starts the camera app with a FileProvider
 * URI for a temporary file. onActivityResult passes the result to grabImage, which turns the photo
 * upright, shrinks it to 256 by 256, Base64-encodes it into encodedBytes and enables submit.
 * Submit starts MyAsyncTask, which reads the label on the UI thread, posts the image, group ID,
 * type and label in the background, and shows the reply's output or its error. The fields
 * filephoto, mImageUri, encodedBytes, name and statusLine carry state between these steps, so an
 * upload sends the photo encoded by the latest grabImage.
 */
package com.zalvovik.android.expressionrecognition;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Takes a photo through the camera app and uploads it, named by the label, as a face or
 * expression sample (the "type" extra) of the group.
 */
public class DataCollectionActivity extends AppCompatActivity {

    /**
     * Matched in onActivityResult; any other request code, or any result but RESULT_OK, closes the
     * screen.
     */
    static final int REQUEST_PICTURE_CAPTURE = 1;//request code for camera
    private Uri mImageUri;//Variable to get the image URI
    public Bitmap bitmap;//bitmap to store the captured image temporarily
    private TextView back;//back button
    private TextView captureButton;//capture button
    private TextView submit;//submit button, enabled once a photo is taken
    private ImageView image;//to display the captured image
    private EditText label;//name of the person or the expression
    private TextView result;//to show the api response
    private ProgressDialog loadingDialog;//To display the processing dialog
    /**
     * Read from the "AIML" preferences in onCreate and stays null when no group ID has been
     * stored; it is sent both in the URL path and as user_id.
     */
    String portNumber = null;//port number of the user entered in preferences
    String type = null;//face or expression
    SharedPreferences preferences;//shared preferences - portnumber
    public Bitmap imageRotate;//bitmap - to upright the image
    public Bitmap scaled;//bitmap - to scale the image 256
    /**
     * Written by postData on the worker thread and read in onPostExecute; it is reset to 0 at each
     * post, so an earlier 502 cannot cause a retry.
     */
    int statusLine = 0;//status code of the http connection
    /**
     * Base64 JPEG of the 256 by 256 photo, set by grabImage and read by postData.
     */
    String encodedBytes = null;//encodedString of the image bitmap
    String name = null;//label sent with the photo, read on the UI thread
    int ALL_PERMISSIONS = 101;// requestCode for PermissionResult
    File filephoto = null;// variable to take the photo
    final String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_collection);
        preferences = getApplicationContext().getSharedPreferences("AIML", Context.MODE_PRIVATE);
        // The current null value of portNumber serves as the default when no group ID is stored.
        portNumber = preferences.getString("portNumber", portNumber);
        // The type decides the kind of sample sent to the server, and it is passed on when the
        // screen restarts or returns to the dashboard.
        type = getIntent().getStringExtra("type");
        image = findViewById(R.id.picture);
        label = findViewById(R.id.label);
        submit = findViewById(R.id.submit);
        captureButton = findViewById(R.id.capture);
        back = findViewById(R.id.back);
        result = findViewById(R.id.result);
        loadingDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        // With a camera, the capture starts as soon as the screen opens; without one, the capture
        // button is disabled and no photo can be taken.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            sendTakePictureIntent();//to take the picture
        } else {
            captureButton.setEnabled(false);
        }

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or whitespace-only label shows a dialog and sends nothing; otherwise a
                // new task is created, since an AsyncTask can run only once.
                if (label.getText().toString().trim().length() == 0) {
                    Utils.ShowMessageBox(new AlertDialog.Builder(DataCollectionActivity.this), "Invalid", "Please enter a name");
                } else {
                    MyAsyncTask runner = new MyAsyncTask();
                    runner.execute();
                }
            }
        });

        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retaking restarts this activity with the same type and finishes the current one,
                // so onCreate launches the camera again and all earlier state is dropped.
                Intent intent1 = new Intent(getApplicationContext(), DataCollectionActivity.class);
                intent1.putExtra("type", type);//type of the screen
                startActivity(intent1);
                finish();
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                // CLEAR_TOP closes the activities above an existing HomeActivity, and the type
                // extra makes the dashboard show the entries of the same kind.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fragment", "dashboard");//passing to Dashboardfragment
                intent.putExtra("type", type);//type of the screen
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * True only when both camera and external storage write permission are granted, the two that
     * are listed in permissions.
     */
    public boolean isCameraOpenAllowed() {
        return ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }//to check permissions

    private void sendTakePictureIntent() {
        // Without both permissions, this call only requests them and does not start the camera.
        if (!isCameraOpenAllowed()) {
            ActivityCompat.requestPermissions(this, permissions, ALL_PERMISSIONS);
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
            // When no app handles the capture intent, nothing happens and the screen waits.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    // createTempFile reserves a unique name, prefix "picture" and suffix ".jpg",
                    // in the hidden folder. The empty file is then deleted so the camera app
                    // writes the photo there itself, and filephoto keeps the path for the EXIF
                    // read and the later deletion.
                    File tempDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp/");
                    tempDir.mkdirs();
                    filephoto = File.createTempFile("picture", ".jpg", tempDir);
                    filephoto.delete();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG).show();
                    return;//there is no file for the camera to write to
                }
                // The camera app gets a content URI for the file rather than a file path; the
                // authority is the package name plus a fixed suffix, which must match the provider
                // declared for the app.
                mImageUri = FileProvider.getUriForFile(getApplicationContext(), AppController.getAppController().getPackageName() + ".my.package.name.provider", filephoto);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                startActivityForResult(takePictureIntent, REQUEST_PICTURE_CAPTURE);
            }
        }
    }

    //create a bitmap for the captured image
    public void grabImage(ImageView imageView) {
        ContentResolver cr = this.getContentResolver();
        try {
            // The full-size photo is read through the content URI, while the orientation comes
            // from the EXIF tags of the same file by path; a missing tag gives
            // ORIENTATION_UNDEFINED, which leaves the bitmap unturned.
            bitmap = MediaStore.Images.Media.getBitmap(cr, mImageUri);
            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
            int orientation = new ExifInterface(filephoto.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            imageRotate = rotateBitmap(bitmap, orientation);//to upright the image
            // Scaling ignores the aspect ratio, so a 200 by 100 photo becomes 256 by 256,
            // stretched vertically. Only this copy is uploaded, as a JPEG at quality 100.
            scaled = Bitmap.createScaledBitmap(imageRotate, 256, 256, true);
            scaled.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
            // Base64.DEFAULT breaks the text into lines, which postData strips before sending.
            encodedBytes = Base64.encodeToString(byteArrayBitmapStream.toByteArray(), Base64.DEFAULT);
            // The screen shows the upright full-size bitmap, not the scaled copy.
            imageView.setImageBitmap(imageRotate);
            filephoto.delete();//the photo is encoded, so the full-size file is not kept
            // Submit becomes enabled and styled only after the photo is encoded; any failure above
            // skips this and shows the toast instead.
            submit.setEnabled(true);
            submit.setTextColor(Color.parseColor("#ffffff"));
            submit.setBackgroundResource(R.drawable.color_accent_rounded_rectangle);
        } catch (Exception e) {
            Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns the bitmap upright for an EXIF orientation. Normal, undefined and unknown values give
     * the bitmap itself.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        // Each case builds the matrix that undoes the tag. ROTATE_90 turns the bitmap clockwise by
        // 90 degrees, so a 2 by 1 bitmap comes back 1 by 2. The flip cases mirror with a negative
        // scale, combined with a rotation where the tag needs both.
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            default:
                return bitmap;
        }
        // createBitmap applies the matrix to the whole bitmap with filtering and returns a new
        // bitmap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed capture closes this screen, since there is nothing to upload.
        if (requestCode == REQUEST_PICTURE_CAPTURE && resultCode == RESULT_OK) {
            grabImage(image);
        } else {
            finish();
        }
    }

    //asynctask to upload the labelled photo
    private class MyAsyncTask extends AsyncTask<String, Integer, String> {
        int retries = 0;//502 retries made before this task

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The label is read here on the UI thread into the outer field name, so that
            // doInBackground does not touch views; each retry reads it again.
            name = label.getText().toString().trim();
            loadingDialog.setMessage("Processing...");
            // Starting a retry does not dismiss the dialog, so it stays up across retries; only
            // the success path and the final failure dismiss it.
            loadingDialog.show();
        }

        /**
         * Runs on a worker thread; its result, which is null when the connection failed, goes to
         * onPostExecute.
         */
        protected String doInBackground(String... arg0) {
            return postData(name);
        }

        protected void onPostExecute(String response) {
            try {
                // The reply must be JSON with an "error" key. A JSON null error turns into the
                // text "null" and means success, so "output" is shown; otherwise the error text is
                // shown. A null reply, a non-JSON body or a missing key throws and lands in the
                // catch.
                JSONObject res = new JSONObject(response);
                String error = String.valueOf(res.get("error"));
                if (error.contentEquals("null")) {
                    result.setText(String.valueOf(res.get("output")));
                } else {
                    result.setText(error);
                }
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();
            } catch (Exception e) {
                // Only a 502 status triggers a retry, through a new task carrying retries + 1, so
                // there are at most 1 + MAX_RETRIES requests. Any other failure, including a
                // dropped connection with status 0, closes the dialog and calls handleOnFailure.
                if (statusLine == HttpStatus.SC_BAD_GATEWAY && retries < AppController.MAX_RETRIES) {//if 502 bad gateway checking
                    MyAsyncTask runner = new MyAsyncTask();
                    runner.retries = retries + 1;
                    runner.execute();
                } else {
                    loadingDialog.dismiss();
                    AppController.handleOnFailure();
                }
            }
        }

        public String postData(String name) {
            HttpClient httpclient = new DefaultHttpClient();
            // Uri.encode escapes reserved characters in the group ID, so "team50%" goes into the
            // path as "team50%25".
            HttpPost httppost = new HttpPost(AppController.getDataCollectionAPIURL() + Uri.encode(portNumber));
            String responseText = null;
            statusLine = 0;//no response yet
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                // The Base64 image is sent under "hashkey" with its line breaks removed, and the
                // whole form body is URL-encoded.
                nameValuePairs.add(new BasicNameValuePair("hashkey", encodedBytes.replace("\n", "")));
                nameValuePairs.add(new BasicNameValuePair("user_id", portNumber));
                nameValuePairs.add(new BasicNameValuePair("type", type));
                nameValuePairs.add(new BasicNameValuePair("label", name));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity rp = response.getEntity();
                // The body is read before the status is stored; when the request throws,
                // responseText stays null and statusLine stays 0.
                responseText = EntityUtils.toString(rp);
                statusLine = response.getStatusLine().getStatusCode();
            } catch (IOException e) {
            }
            // The connection manager is shut down after both a success and an IOException.
            httpclient.getConnectionManager().shutdown();
            return responseText;
        }
    }
}
