package com.zalvovik.android.expressionrecognition;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Takes a photo through the camera app, posts it to the face or expression API chosen by the
 * "type" extra, and shows the returned text.
 */
public class CaptureActivity extends AppCompatActivity {

    static final int REQUEST_PICTURE_CAPTURE = 1;//request code for camera
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 3;//checkPermission Result for Camera
    private Uri mImageUri;//Variable to get the image URI
    public Bitmap bitmap;//bitmap to store the captured image temporarily
    private TextView back;//back button in the camera screen
    private TextView captureButton;//capture Button in the camera screen
    private ImageView image;//variable to display the captured image from the camera
    private ProgressDialog loadingDialog;//To display the processing dialog
    private TextView expression;//to set the prediction of the captured image
    View centerView;//To hide the centerView in the camera screen
    String portNumber = null;//port number of the user entered in preferences
    String type = null;//variable to get the screen type
    SharedPreferences preferences;//shared preferences - portnumber
    public Bitmap imageRotate;//bitmap - to upright the image
    public Bitmap scaled;//bitmap - to scale the image 256
    int statusLine = 0;//status code of the http connection
    String encodedBytes = null;//encodedString of the image bitmap
    private String deviceIdentifier; //installation id
    int ALL_PERMISSIONS = 101;// requestCode for PermissionResult
    File filephoto = null;// variable to take the photo
    final String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};//permission for the camera

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);//set the content view
        // The port number stays null when it was never saved under "AIML".
        preferences = getApplicationContext().getSharedPreferences("AIML", Context.MODE_PRIVATE);
        portNumber = preferences.getString("portNumber", portNumber);//get the port number of the user
        Intent intent = getIntent();
        type = intent.getStringExtra("type");//get the type of the screen from the dashboard
        image = findViewById(R.id.picture);//image view of the captured image
        back = findViewById(R.id.back);//back button
        captureButton = findViewById(R.id.capture);//capture button
        expression = findViewById(R.id.expression);//prediction of the image
        loadingDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);// to display the processing dialog
        centerView = findViewById(R.id.centerView);//view in the camera screen
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {//check for camera feature for the app
            sendTakePictureIntent();//to take the picture
        }
        // Without a camera no picture is requested, and capturing again is blocked.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            captureButton.setEnabled(false);//disable the button
        }
        getInstallationIdentifier();//call the method to get the installation id

        // Each new capture starts a fresh CaptureActivity with the same type, so it gets its own
        // temp file and result view.
        captureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(getApplicationContext(), CaptureActivity.class);
                intent1.putExtra("type", type);//type of the screen
                startActivity(intent1);//call CaptureActivity
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                // CLEAR_TOP drops activities above an existing HomeActivity, so stacked capture
                // screens are removed when going back.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("fragment", "dashboard");//passing to Dashboardfragment
                intent.putExtra("type", type);//type of the screen
                startActivity(intent);//call HomeActivity
                finish();
            }
        });


    }

    public void requestPermissions() {
        ActivityCompat.requestPermissions(this, permissions, ALL_PERMISSIONS);
    }//to request permissions

    /**
     * Both permissions are needed because the photo is written to a file on external storage.
     */
    public boolean isCameraOpenAllowed() {
        int result = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA);

        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return result == PackageManager.PERMISSION_GRANTED &&
                result1 == PackageManager.PERMISSION_GRANTED;
    }//to check permissions

    //to take the picture for prediction
    private void sendTakePictureIntent() {
        // If either permission is missing, this call only asks for permissions and takes no
        // picture.
        if (!isCameraOpenAllowed()) {
            requestPermissions();
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Asks the camera app to return after a single shot.
            takePictureIntent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    // Only reserves a unique file name. The empty file is deleted so the camera
                    // app writes the photo to that path itself.
                    filephoto = createTemporaryFile("picture", ".jpg");
                    filephoto.delete();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG).show();
                    return;//there is no file for the camera to write to
                }
                // The authority must match the FileProvider declared for this package.
                mImageUri = FileProvider.getUriForFile(getApplicationContext(), AppController.getAppController().getPackageName() + ".my.package.name.provider", filephoto);
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                startActivityForResult(takePictureIntent, REQUEST_PICTURE_CAPTURE);

            }
        }//to check for respective permissions
    }

    //create a temporary file to store the captured image
    private File createTemporaryFile(String part, String ext) throws Exception {
        File directory;
        directory = Environment.getExternalStorageDirectory();
        // Photos go to a hidden ".temp" folder at the root of external storage. It is created only
        // when absent.
        File tempDir = new File(directory.getAbsolutePath() + "/.temp/");
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }
        return File.createTempFile(part, ext, tempDir);
    }

    //create a bitmap for the captured image
    public void grabImage(ImageView imageView) {

        this.getContentResolver().notifyChange(mImageUri, null);//notify when the captured image is saved
        ContentResolver cr = this.getContentResolver();
        try {
            //get the captured image from the photo url
            bitmap = MediaStore.Images.Media
                    .getBitmap(cr, mImageUri);
            ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
            ExifInterface exifObject = null;
            try {
                exifObject = new ExifInterface(filephoto.getPath());//To get the angle of the captured image
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Defaults to ORIENTATION_UNDEFINED when the tag is absent. The value is passed to
            // rotateBitmap to turn the photo upright.
            int orientation = exifObject.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            imageRotate = DataCollectionActivity.rotateBitmap(bitmap, orientation);//to upright the image
            // The upload uses a 256x256 copy, which does not keep the aspect ratio. The view shows
            // the full rotated image.
            scaled = Bitmap.createScaledBitmap(imageRotate, 256, 256, true);//scale the bitmap
            scaled.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayBitmapStream);
            byte[] b = byteArrayBitmapStream.toByteArray();
            // Base64.DEFAULT inserts a line break every 76 characters. postData strips these
            // before sending.
            encodedBytes = Base64.encodeToString(b, Base64.DEFAULT);//encoded string of the image
            imageView.setImageBitmap(imageRotate);//set the bitmap to image view
            filephoto.delete();//the photo is encoded, so the full-size file is not kept

        } catch (Exception e) {
            Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed capture closes this screen, since there is nothing to show.
        if (requestCode == REQUEST_PICTURE_CAPTURE && resultCode == RESULT_OK) {
            this.expression.setVisibility(View.GONE);
            // Must finish before the task starts, because doInBackground reads encodedBytes.
            grabImage(this.image);//set the image
            if (encodedBytes == null) {
                return;//no photo could be loaded, so nothing is sent
            }
            MyAsyncTask runner = new MyAsyncTask();//asynctask for prediction of the captured image
            runner.execute();
        } else {
            finish();
        }
    }

    //asynctask for prediction of the captured image
    private class MyAsyncTask extends AsyncTask<String, Integer, String> {
        int retries = 0;//502 retries made before this task

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Showing progress dialog.
            loadingDialog.setMessage("Processing...");
            loadingDialog.show();

        }

        protected String doInBackground(String... arg0) {

            // Runs off the UI thread. The result is null when the request throws.
            return postData(type, encodedBytes);//to run in background by posting the data of the image
        }

        //to display the prediction results or the error results from the api response
        protected void onPostExecute(String result) {
            try {
                expression.setVisibility(View.VISIBLE);
                // Any parse or lookup failure, including a missing "error" or "output" key, goes
                // to the catch below.
                JSONObject res = new JSONObject(result);
                String error = String.valueOf(res.get("error"));
                // Success is a JSON null "error", and String.valueOf(JSONObject.NULL) gives
                // "null".
                if (error.contentEquals("null")) {//checking for no error in the response
                    String output = String.valueOf(res.get("output"));
                    expression.setText(output);//Display the predicted expression output
                    // When the output equals this resource text, no further captures are offered.
                    if (output.contentEquals(getResources().getString(R.string.yet_to_be_coded))) {//checking if the output is yet to be coded
                        captureButton.setVisibility(View.GONE);//hiding the capture button
                        centerView.setVisibility(View.GONE);// hiding the centerView
                    }
                } else {
                    expression.setText(error);//Display the error output
                    // When the error equals this resource text, capturing again is hidden as well.
                    if (error.contentEquals(getResources().getString(R.string.upload_files))) {//checking if the output is upload files
                        captureButton.setVisibility(View.GONE);//hiding the capture button
                        centerView.setVisibility(View.GONE);// hiding the centerView
                    }
                }
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();//not to show the dialog
            } catch (Exception e) {
                // A 502 from the last request retries, a few times, with a new task, because an
                // AsyncTask instance can run only once. Any other failure opens the error screen.
                // statusLine is 0 if the last request got no response.
                if (statusLine != 0 && statusLine == HttpStatus.SC_BAD_GATEWAY && retries < AppController.MAX_RETRIES) {//if 502 bad gateway checking
                    MyAsyncTask runner = new MyAsyncTask();//recursive asynctask
                    runner.retries = retries + 1;
                    runner.execute();
                } else {
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();//not to show the dialog
                    AppController.handleOnFailure();
                }
            }
        }

        public String postData(String type, String encodedString) {
            HttpClient httpclient = new DefaultHttpClient();

            // Creating HTTP Post
            HttpPost httppost;
            // type must be non-null. Any value other than "face", including "expression", uses the
            // expression API.
            if (type.contentEquals("face")) {//checking for face api url
                // The port number is appended, percent-encoded, to the resource base URL.
                httppost = new HttpPost(AppController.getFaceAPIURL() + Uri.encode(portNumber));
            } else {
                httppost = new HttpPost(AppController.getExpressionAPIURL() + Uri.encode(portNumber));
            }//checking for expression api url

            String responseText = null;
            statusLine = 0;//no response yet
            // Building post parameters
            // key and value pair
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // Newlines from Base64.DEFAULT are removed so the value is one line.
                // UrlEncodedFormEntity then percent-encodes '+', '/' and '='.
                nameValuePairs.add(new BasicNameValuePair("hashkey", encodedString.replace("\n", "")));
                nameValuePairs.add(new BasicNameValuePair("user_id", portNumber));


                // Url Encoding the POST parameters
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));


                // Making HTTP Request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity rp = response.getEntity();
                responseText = EntityUtils.toString(rp);
                // Read only after the body. If execute throws, statusLine stays 0.
                statusLine = response.getStatusLine().getStatusCode();// to get the status code of the http

            } catch (Exception e) {

            }
            httpclient.getConnectionManager().shutdown();

            return responseText;

        }
    }

    /**
     * Returns a UUID created once per install, stored under "DEVICE_ID" and then cached in the
     * field. synchronized so concurrent first calls on one instance create only one ID.
     */
    protected synchronized String getInstallationIdentifier(){
        if (deviceIdentifier == null) {
            SharedPreferences sharedPrefs =
                    getSharedPreferences("DEVICE_ID", Context.MODE_PRIVATE);
            deviceIdentifier = sharedPrefs.getString("DEVICE_ID", null);
            if (deviceIdentifier == null) {
                deviceIdentifier = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("DEVICE_ID", deviceIdentifier);
                // commit writes synchronously, so the ID is saved before it is returned.
                editor.commit();
            }
        }

        return deviceIdentifier;
    }
}
