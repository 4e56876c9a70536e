package com.zalvovik.android.expressionrecognition;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import recognitionapi.RecognitionServer;

/**
 * Runs the app against the recognition API stand-in on the port of the string resources, with
 * group "My Group" known and stored, a camera app installed and its permissions granted. The test
 * plays the camera app with photos it draws: a person is a dark shape, an expression a small white
 * square at one of seven places.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    static final String[] LABELS = {"ANGER", "DISGUST", "FEAR", "HAPPINESS", "NEUTRAL", "SADNESS", "SURPRISE"};
    static final int ALICE = 0, BOB = 1, STRANGER = 2, NOBODY = -1;
    private static final Rect[] PEOPLE = {new Rect(0, 0, 100, 200), new Rect(0, 0, 200, 100), new Rect(100, 0, 200, 200)};

    Application app;
    int port;
    RecognitionServer server;
    HttpServer gateway;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        port = Uri.parse(app.getString(R.string.FACE_API)).getPort();
        server = new RecognitionServer(port, "My Group");
        app.getSharedPreferences("AIML", Context.MODE_PRIVATE).edit().putString("portNumber", "mygroup").commit();
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        packageManager.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(camera, filter);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // FileProvider caches its roots statically, while each test gets a new storage folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
        if (gateway != null) {
            gateway.stop(0);
        }
    }

    /**
     * Puts a failing gateway in the API's place: the first `bad` requests to that API get a 502
     * page, any other request gets `answer`, or a dropped connection when it is null. Returns the
     * count of requests to that API.
     */
    AtomicInteger gateway(String api, int bad, String answer) throws IOException {
        stopServer();
        AtomicInteger requests = new AtomicInteger();
        gateway = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        gateway.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            boolean failing = exchange.getRequestURI().getPath().startsWith("/" + api + "/") && requests.incrementAndGet() <= bad;
            if (failing || answer != null) {
                byte[] body = (failing ? "<html>502 Bad Gateway</html>" : answer).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(failing ? 502 : 200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        gateway.start();
        return requests;
    }

    /** Photos left in the camera's temporary folder. */
    static int keptPhotos() {
        String[] files = new File(Environment.getExternalStorageDirectory(), ".temp").list();
        return files == null ? 0 : files.length;
    }

    static Bitmap photo(int person, int expression) {
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.GRAY);
        Paint paint = new Paint();
        if (person != NOBODY) {
            canvas.drawRect(PEOPLE[person], paint);
        }
        if (expression >= 0) {
            paint.setColor(Color.WHITE);
            int x = expression % 4 * 50 + 5, y = 105 + expression / 4 * 50;
            canvas.drawRect(x, y, x + 40, y + 40, paint);
        }
        return photo;
    }

    <T extends Activity> T launch(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** Plays the camera app: writes the photo where the activity asked, then returns RESULT_OK. */
    void shoot(Activity activity, Bitmap photo) throws Exception {
        shadowOf(activity).receiveResult(develop(activity, photo), Activity.RESULT_OK, new Intent());
    }

    /** Writes the photo (none when null) where the activity asked the camera; returns the request. */
    static Intent develop(Activity activity, Bitmap photo) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (photo != null) {
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
        return request.intent;
    }

    /** Lets the main looper run (AsyncTask results) until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** The latest start of that activity, waited for. */
    Intent awaitStarted(Class<?> activity) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(() -> {
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Text of a view once the request behind it has answered. */
    static String awaitText(Activity activity, int id) throws InterruptedException {
        TextView view = activity.findViewById(id);
        await(() -> view.getText().length() > 0);
        return view.getText().toString();
    }

    /** Uploads a labelled sample through the data collection screen; returns what it shows. */
    String collect(String type, String label, Bitmap photo) throws Exception {
        DataCollectionActivity activity = launch(DataCollectionActivity.class, new Intent().putExtra("type", type));
        shoot(activity, photo);
        ((EditText) activity.findViewById(R.id.label)).setText(label);
        activity.findViewById(R.id.submit).performClick();
        return awaitText(activity, R.id.result);
    }

    /** Photographs on the face or expression recognition screen; returns the recognised text. */
    String recognise(String type, Bitmap photo) throws Exception {
        CaptureActivity activity = launch(CaptureActivity.class, new Intent().putExtra("type", type));
        shoot(activity, photo);
        return awaitText(activity, R.id.expression);
    }
}
