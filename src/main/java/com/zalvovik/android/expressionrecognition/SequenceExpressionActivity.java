/*
 * Runs one step of a three-step expression check: the user photographs a face, picks one of seven
 * expression chips and submits, and the server's verdict decides the next screen. A camera capture
 * is written to a temporary file through a FileProvider URI. grabImage rotates that photo by its
 * EXIF tag and stores two Base64 JPEGs, full size and 256 by 256, in the "AIML" preferences, next
 * to the chosen chip index. MyAsyncTask posts the small copy with the stored port number. On a
 * match it restarts this activity with the next step count, or opens ResultActivity after step 3.
 * On a mismatch it restarts the same step, which reloads the saved photo and chip from preferences
 * so the user can resubmit.
 */
package com.zalvovik.android.expressionrecognition;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adroitandroid.chipcloud.ChipCloud;
import com.adroitandroid.chipcloud.ChipListener;
import com.adroitandroid.chipcloud.FlowLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.json.JSONObject;

/**
 * Each step is a fresh instance: the step count, last verdict and button mode travel as intent
 * extras, while the photo and chosen chip persist in shared preferences between instances.
 */
public class SequenceExpressionActivity extends Activity {

    private TextView btnSubmit;
    private Uri mImageUri;
    private ImageView image;
    private ImageView camIcon;
    private ImageView circle;
    private TextView stepText;
    private TextView result;
    private TextView back;
    private TextView retryMsg;
    private View centerView;
    /**
     * Matched in onActivityResult to tell the camera's result apart from any other.
     */
    static final int REQUEST_PICTURE_CAPTURE = 1;
    private RelativeLayout sequenceLayout;
    private ProgressDialog loadingDialog;
    public Bitmap imageRotate;
    public Bitmap bitmap;
    public Bitmap scaled;
    public String portNumber = null;
    public String expression;
    /**
     * Step number appended to stepText. A match at step 3 ends the sequence.
     */
    public int stepCount = 1;
    /**
     * -1 means no chip is chosen. Otherwise it is an index into labels, also saved under
     * "expressionPosition".
     */
    public int expressionPosition = -1;
    public boolean expressionValidated = false;
    public boolean btnDisplay = false;
    public boolean firstTime = true;
    public boolean clearPreferences = false;
    public String expressionResult;
    /**
     * Base64 of the 256 by 256 JPEG. This is the copy that gets posted, and whether it is non-null
     * decides if submit can be enabled.
     */
    public String encodedBytes = null;
    /**
     * Base64 of the full-size rotated JPEG, read back from preferences only to redraw the photo.
     */
    public String encodedBytesWithoutScaling = null;
    public String expressionSelected;
    String faceRes;
    ChipCloud chipCloud;
    /**
     * HTTP status of the last response, written by postData on the worker thread and read by
     * onPostExecute to decide on a retry. 0 means no status was received.
     */
    int statusLine = 0;
    /**
     * Chip labels in chip order, so a chip index maps straight to the name that the server's
     * output is compared with.
     */
    String[] labels = null;
    int ALL_PERMISSIONS = 101;
    final String[] permissions = new String[]{android.Manifest.permission.CAMERA,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Temporary photo file the camera app writes to. grabImage deletes it once both encodings are
     * stored.
     */
    File filephoto = null;
    SharedPreferences preferences;
    SharedPreferences sharedpreferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sequence_expression);

        sharedpreferences = getApplicationContext().getSharedPreferences("AIML", MODE_PRIVATE);

        //Initializing widgets
        btnSubmit = findViewById(R.id.btnSubmit);
        image = findViewById(R.id.picture);
        camIcon = findViewById(R.id.ic_cam_icon);
        circle = findViewById(R.id.circle);
        stepText = findViewById(R.id.stepText);
        result = findViewById(R.id.result);
        retryMsg = findViewById(R.id.retry_msg);
        chipCloud = findViewById(R.id.chip_cloud);
        sequenceLayout = findViewById(R.id.sequence_layout);
        back = findViewById(R.id.back);
        centerView = findViewById(R.id.centerView);

        //Getting data from intent
        expressionValidated = getIntent().getBooleanExtra("expressionValidated", false);
        btnDisplay = getIntent().getBooleanExtra("btnDisplay", false);
        firstTime = getIntent().getBooleanExtra("firstTime", true);
        faceRes = getIntent().getStringExtra("faceRes");
        expression = getIntent().getStringExtra("selectedExpression");
        clearPreferences = getIntent().getBooleanExtra("clearPreferences", false);
        stepCount = getIntent().getIntExtra("stepCount", 0);
        // A missing or zero step count becomes 1, so a first launch shows step 1. Any other value
        // is kept as passed.
        stepCount = (stepCount == 0) ? 1 : getIntent().getIntExtra("stepCount", 0);

        // Opens the same "AIML" file as sharedpreferences. Only the port number is read through
        // this handle.
        preferences = getApplicationContext().getSharedPreferences("AIML", MODE_PRIVATE);
        portNumber = preferences.getString("portNumber", portNumber);

        loadingDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);

        // The camera app may outlive this activity, so the photo's file and URI come back here.
        if (savedInstanceState != null) {
            filephoto = (File) savedInstanceState.getSerializable("filephoto");
            mImageUri = savedInstanceState.getParcelable("mImageUri");
        }

        labels = new String[]{"ANGER", "DISGUST", "FEAR", "HAPPINESS", "NEUTRAL", "SADNESS", "SURPRISE"};

        new ChipCloud.Configure()
                .chipCloud(chipCloud)
                .selectedColor(Color.parseColor("#2abf88"))
                .selectedFontColor(Color.parseColor("#ffffff"))
                .deselectedColor(Color.parseColor("#e1e1e1"))
                .deselectedFontColor(Color.parseColor("#333333"))
                .selectTransitionMS(500)
                .deselectTransitionMS(250)
                .labels(labels)
                .mode(ChipCloud.Mode.SINGLE)
                .allCaps(false)
                .gravity(FlowLayout.Gravity.STAGGERED)
                .textSize(getResources().getDimensionPixelSize(R.dimen.default_textsize))
                .verticalSpacing(getResources().getDimensionPixelSize(R.dimen.vertical_spacing))
                .minHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.min_horizontal_spacing))
                .chipListener(new ChipListener() {
                    @Override
                    public void chipSelected(int index) {
                        // Keeps the label, which is compared later with the server's output, and
                        // persists the index so a retry screen can reselect the same chip.
                        expressionSelected = labels[index];
                        expressionPosition = index;
                        editor = sharedpreferences.edit();
                        editor.putInt("expressionPosition", index);
                        editor.commit();
                        // Submit turns on only once a photo has also been encoded. Without one,
                        // onActivityResult enables it when the picture arrives.
                        if (encodedBytes != null) {
                            btnSubmit.setEnabled(true);
                            btnSubmit.setTextColor(Color.parseColor("#ffffff"));
                            btnSubmit.setBackgroundResource(R.drawable.color_accent_rounded_rectangle);
                        }

                    }

                    @Override
                    public void chipDeselected(int index) {
                        // Deselecting always disables submit, even when a photo is present.
                        btnSubmit.setEnabled(false);
                        btnSubmit.setTextColor(Color.parseColor("#000000"));
                        btnSubmit.setBackgroundResource(R.drawable.color_accent_rounded_rectangle_med);
                    }
                })
                .build();

        //Check flag to clear preference
        if (!clearPreferences && !expressionValidated) {
            encodedBytes = sharedpreferences.getString("encodedBytes", null);
            expressionPosition = sharedpreferences.getInt("expressionPosition", -1);
            encodedBytesWithoutScaling = sharedpreferences.getString("encodedBytesWithoutScaling", null);

            //setting encoded image on image view
            if (encodedBytes != null) {
                // The full-size copy is displayed. encodedBytes serves only as the check because
                // grabImage stores the two together.
                byte[] array = Base64.decode(encodedBytesWithoutScaling, Base64.DEFAULT);
                Bitmap bmp = BitmapFactory.decodeByteArray(array, 0, array.length);

                image.setImageBitmap(bmp);
                camIcon.setVisibility(View.GONE);
                circle.setVisibility(View.GONE);
            }

            //showing result of last transaction
            if (faceRes != null) {
                result.setText(faceRes);
            }

            if (!expressionValidated) {
                result.setVisibility(View.VISIBLE);
                retryMsg.setVisibility(View.VISIBLE);

            } else {
                result.setVisibility(View.GONE);
            }

            //marking the selected expression if its the same expression
            if (expressionPosition > -1) {
                chipCloud.setSelectedChip(expressionPosition);
            }

            //Display back button
            if (btnDisplay) {
                back.setVisibility(View.VISIBLE);
                btnSubmit.setVisibility(View.GONE);
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("fragment", "dashboard");
                        intent.putExtra("type", "expression");
                        startActivity(intent);
                        finish();
                    }
                });

            } else {
                // With no stored photo, submit stays disabled until a capture succeeds.
                btnSubmit.setEnabled(encodedBytes != null);
                back.setVisibility(View.GONE);
                btnSubmit.setVisibility(View.VISIBLE);
            }
        }

        // Appended to whatever text stepText already holds in the layout, e.g. stepCount 2 adds
        // "2".
        stepText.append("" + stepCount);

        //It shows the api response when the transaction is submitted
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAsyncTask runner = new MyAsyncTask();
                runner.execute();
            }
        });

        camIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The placeholder icon and circle are hidden before the camera check, so they stay
                // hidden even on a device without a camera.
                circle.setVisibility(View.GONE);
                camIcon.setVisibility(View.GONE);
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    sendTakePictureIntent();
                }
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    sendTakePictureIntent();
                }
            }
        });

    }

    public void requestPermissions() {
        ActivityCompat.requestPermissions(this, permissions, ALL_PERMISSIONS);
    }


    //It checks for the permission before opening the camera
    public boolean isCameraOpenAllowed() {

        int result = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA);
        int storageResult = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED && storageResult == PackageManager.PERMISSION_GRANTED;

    }

    private void sendTakePictureIntent() {

        // Without both camera and storage permission, this tap only asks for them, and the user
        // has to tap again to open the camera.
        if (!isCameraOpenAllowed()) {
            requestPermissions();
        } else {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            cameraIntent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    // createTempFile reserves a unique name in the .temp folder. The empty file is
                    // then deleted so the camera app writes a new file at that path, and
                    // grabImage's exists() check passes only if it did.
                    filephoto = createTemporaryFile("picture", ".jpg");
                    filephoto.delete();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Please check SD card! Image shot is impossible!", Toast.LENGTH_LONG).show();
                    return;
                }
                // The authority is the application's package name plus a fixed suffix, which must
                // match a provider declared for this app, or getUriForFile fails.
                mImageUri = FileProvider.getUriForFile(getApplicationContext(), AppController.getAppController().getPackageName() + ".my.package.name.provider", filephoto);

                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

                // The outcome arrives in onActivityResult with this request code. The picture
                // itself is in filephoto, not in the returned intent.
                startActivityForResult(cameraIntent, REQUEST_PICTURE_CAPTURE);
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so grabImage can still find the photo if this activity was
        // recreated while the camera was open.
        outState.putSerializable("filephoto", filephoto);
        outState.putParcelable("mImageUri", mImageUri);
    }

    private File createTemporaryFile(String part, String ext) throws Exception {
        File externalDir = Environment.getExternalStorageDirectory();
        // Photos go to a hidden ".temp" folder at the root of external storage. If that folder
        // cannot be created, createTempFile throws and the caller shows the SD card toast.
        File appTempDir = new File(externalDir.getAbsolutePath()
                + "/.temp/");
        if (!appTempDir.exists()) {
            appTempDir.mkdirs();
        }
        return File.createTempFile(part, ext, appTempDir);

    }

    //It encodes the selected/captured image into byte array and also rotating the image for some devices
    public void grabImage(ImageView imageView) {
        this.getContentResolver().notifyChange(mImageUri, null);
        ContentResolver cr = this.getContentResolver();

        try {
            // Decoded through the content URI, so it arrives unrotated. The EXIF tag of the file
            // itself supplies the rotation below.
            bitmap = MediaStore.Images.Media.getBitmap(cr, mImageUri);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();


            // Nothing is encoded unless the camera wrote the file, so a missing file leaves
            // encodedBytes and the preferences as they were.
            if (filephoto.exists()) {
                ExifInterface exifObject = null;
                try {
                    exifObject = new ExifInterface(filephoto.getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // ORIENTATION_UNDEFINED is the default when the photo has no orientation tag.
                int orientation = exifObject.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                imageRotate = DataCollectionActivity.rotateBitmap(bitmap, orientation);
                // Quality 100 keeps the full-size copy as close as JPEG allows to the rotated
                // bitmap shown on screen.
                imageRotate.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                imageView.setImageBitmap(imageRotate);
                String encodedBytesWithoutScaling = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);

                ByteArrayOutputStream scaledStream = new ByteArrayOutputStream();
                // The photo is forced to exactly 256 by 256, without keeping the aspect ratio. For
                // example, a 3000 by 4000 portrait has its height divided by 4000/256 but its
                // width only by 3000/256.
                scaled = Bitmap.createScaledBitmap(imageRotate, 256, 256, true);

                scaled.compress(Bitmap.CompressFormat.JPEG, 100, scaledStream);
                encodedBytes = Base64.encodeToString(scaledStream.toByteArray(), Base64.DEFAULT);

                // Both strings are persisted so a later instance of this activity for a retry can
                // redraw the photo and resubmit it without a new capture.
                editor = sharedpreferences.edit();
                editor.putString("encodedBytes", encodedBytes);
                editor.putString("encodedBytesWithoutScaling", encodedBytesWithoutScaling);

                editor.commit();
                filephoto.delete();//both copies are stored, so the photo file is not kept
            }

        } catch (Exception e) {
            // Any failure while decoding, reading EXIF, compressing or storing ends here. The
            // screen then keeps whatever photo and encoding it had before.
            Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other outcome, including the user cancelling the camera, closes this step's screen.
        if (requestCode == REQUEST_PICTURE_CAPTURE && resultCode == RESULT_OK) {
            result.setVisibility(View.GONE);
            retryMsg.setVisibility(View.GONE);
            circle.setVisibility(View.GONE);
            camIcon.setVisibility(View.GONE);
            // Submit is enabled before grabImage runs, provided a chip was already chosen.
            if (expressionPosition >= 0) {
                btnSubmit.setEnabled(true);
                btnSubmit.setTextColor(Color.parseColor("#ffffff"));
                btnSubmit.setBackgroundResource(R.drawable.color_accent_rounded_rectangle);
            }
            grabImage(image);
        } else {
            finish();
        }
    }

    //Api call for sending encoded picture to the server
    private class MyAsyncTask extends AsyncTask<String, Integer, String> {
        int retries = 0;//502 retries made before this task

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog stays up across retries. It is dismissed only after a relaunch or a final
            // failure.
            loadingDialog.setMessage("Processing...");
            loadingDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Posts the scaled copy. The response body, or null when the request threw, is passed
            // to onPostExecute.
            return postData(encodedBytes);
        }

        @Override
        protected void onPostExecute(String resultObj) {
            try {
                // A null or non-JSON body throws here and falls into the retry logic below.
                // res.get also throws when "error" or "output" is absent.
                JSONObject res = new JSONObject(resultObj);
                String error = String.valueOf(res.get("error"));
                // A JSON null in "error" prints as "null", so that string means no error, and the
                // verdict is read from "output".
                if (!error.contentEquals("null")) {
                    expressionResult = String.valueOf(res.get("error"));
                } else {
                    expressionResult = String.valueOf(res.get("output"));
                }

                // Every outcome restarts this activity except a match at step 3. firstTime and
                // portNumber ride along on this intent.
                Intent intent = new Intent(getApplicationContext(), SequenceExpressionActivity.class);
                intent.putExtra("firstTime", false);
                intent.putExtra("portNumber", portNumber);

                //Success
                if (expressionResult != null && expressionResult.contentEquals(expressionSelected)) {

                    // Worked example: matches at steps 1 and 2 relaunch with stepCount 2 and then
                    // 3. A match at step 3 opens ResultActivity.
                    if (stepCount == 3) {
                        Intent resultIntent = new Intent(getApplicationContext(), ResultActivity.class);
                        resultIntent.putExtra("type", "expression");
                        resultIntent.putExtra("msg", "Congratulations !!");
                        resultIntent.putExtra("msg1", "All Expressions matched");
                        resultIntent.putExtra("flag", true);
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(resultIntent);
                        finish();
                    } else {
                        stepCount += 1;
                        intent.putExtra("expressionValidated", true);
                        intent.putExtra("stepCount", stepCount);
                        intent.putExtra("faceRes", expressionResult);
                        intent.putExtra("btnDisplay", true);
                        startActivity(intent);
                        finish();
                    }
                } else {

                    // Another expression label means a face was read but did not match, so the
                    // user retries with submit. "No Face Found" leaves btnDisplay unset, which
                    // onCreate reads as false. Any other text gets the back button.
                    if (Arrays.asList(labels).contains(expressionResult)) {
                        expressionResult = "Expressions not matched";
                        intent.putExtra("btnDisplay", false);
                    } else if (!expressionResult.contentEquals("No Face Found")) {
                        intent.putExtra("btnDisplay", true);
                    }
                    // When there was no error and the output is the R.string.yet_to_be_coded text,
                    // that text is shown as the verdict.
                    if (error.contentEquals("null")) {
                        String output = String.valueOf(res.get("output"));
                        if (output.contentEquals(getResources().getString(R.string.yet_to_be_coded))) {
                            expressionResult = output;
                        }
                    }

                    intent.putExtra("imgArray", encodedBytes);
                    // The same stepCount with expressionValidated false makes the new instance
                    // reload the saved photo and chip and show faceRes with the retry message.
                    intent.putExtra("expressionValidated", false);
                    intent.putExtra("faceRes", expressionResult);
                    intent.putExtra("stepCount", stepCount);
                    startActivity(intent);
                    finish();
                }

                // Runs only after the relaunch has been started, so the dialog is up until the
                // next screen is on its way.
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();

            } catch (Exception e) {

                //Retry on a bad gateway response, a few times
                if (statusLine != 0 && statusLine == HttpStatus.SC_BAD_GATEWAY && retries < AppController.MAX_RETRIES) {
                    MyAsyncTask runner = new MyAsyncTask();
                    runner.retries = retries + 1;
                    runner.execute();
                } else {
                    if (loadingDialog != null && loadingDialog.isShowing())
                        loadingDialog.dismiss();
                    // A final failure leaves this screen as it is, with the photo and chip still
                    // set.
                    AppController.handleOnFailure();
                }
            }
        }

        /**
         * Runs on the worker thread, and each call builds and shuts down its own client. It
         * returns the body whatever the status code, or null when the request threw one of the two
         * caught exception types.
         */
        public String postData(String encodedString) {
            // Create a new HttpClient and Post Header
            HttpClient httpclient = new DefaultHttpClient();
            // portNumber is appended, percent-encoded, to the API URL and also sent as user_id. It
            // is null when "portNumber" was never stored.
            HttpPost httppost = new HttpPost(AppController.getExpressionAPIURL() + Uri.encode(portNumber));

            String responseText = null;
            // Reset for each attempt so a status left by an earlier task cannot trigger a retry.
            statusLine = 0;

            try {
                // Add your data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                // Base64.DEFAULT puts a line break every 76 characters, so they are
                // stripped before the string goes into the form field.
                nameValuePairs.add(new BasicNameValuePair("hashkey", encodedString.replace("\n", "")));
                nameValuePairs.add(new BasicNameValuePair("user_id", portNumber));
                // Form encoding percent-escapes Base64's '+', '/' and '=' characters, so they
                // arrive intact after the server decodes the form.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                // Execute HTTP Post Request
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                responseText = EntityUtils.toString(entity);
                // This is set only when a response arrives. After an IOException it stays 0.
                statusLine = response.getStatusLine().getStatusCode();

            } catch (ClientProtocolException e) {

            } catch (IOException e) {

            }
            // Shutting down closes this client's connections, because every call creates a new
            // client.
            httpclient.getConnectionManager().shutdown();
            return responseText;
        }
    }


}
