/*
 * Checks the paths between screens: the launcher's group-ID entry, how a group ID is checked,
 * stored and retried, the dashboard entries with the extras each one sends, and the ways back from
 * the result and error screens. Started activities are not run; they are read back with
 * awaitStarted and, where needed, launched again from that intent through home.
 */
package com.zalvovik.android.expressionrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import recognitionapi.RecognitionServer;

public class NavigationTest extends AppTestSupport {

    /**
     * Launches HomeActivity with the given extras and runs it through setup.
     */
    private HomeActivity home(Intent intent) {
        return launch(HomeActivity.class, intent);
    }

    /**
     * Extras that make HomeActivity show the dashboard for a type; a null type is passed on as
     * null.
     */
    private static Intent dashboard(String type) {
        return new Intent().putExtra("fragment", "dashboard").putExtra("type", type);
    }

    @Test
    public void launcherShowsGroupIdEntry() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
        HomeActivity activity = home(launcher);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PortFragment);
    }

    @Test
    public void groupIdIsCheckedStoredAndOpensDashboard() throws Exception {
        HomeActivity activity = home(new Intent());
        EditText groupId = activity.findViewById(R.id.portNumber);
        // The preferences are cleared so that the stored ID checked below can only come from this
        // submit.
        app.getSharedPreferences("AIML", Context.MODE_PRIVATE).edit().clear().commit();

        // An empty field is refused at once, without a request.
        activity.findViewById(R.id.submit).performClick();
        assertEquals("Please enter Group ID", latestMessage());

        groupId.setText("Other Group");
        activity.findViewById(R.id.submit).performClick();
        // An unknown group is refused only after the server answers, so the test waits for the
        // dialog.
        await(() -> "Please enter valid Group ID".equals(latestMessage()));

        groupId.setText("My Group");
        activity.findViewById(R.id.submit).performClick();
        Intent next = awaitStarted(HomeActivity.class);
        assertEquals("dashboard", next.getStringExtra("fragment"));
        // The stored ID is the typed one in lower case without spaces, so "My Group" becomes
        // "mygroup".
        assertEquals("mygroup", app.getSharedPreferences("AIML", Context.MODE_PRIVATE).getString("portNumber", null));
        assertTrue(home(next).getSupportFragmentManager().findFragmentById(R.id.container) instanceof DashboardFragment);
    }

    @Test
    public void groupIdWithReservedCharactersIsSentWhole() throws Exception {
        // The server is restarted with a group whose name holds a space and a percent sign.
        server.stop();
        server = new RecognitionServer(port, "Team 50%");
        HomeActivity activity = home(new Intent());
        ((EditText) activity.findViewById(R.id.portNumber)).setText("Team 50%");
        activity.findViewById(R.id.submit).performClick();
        assertEquals("dashboard", awaitStarted(HomeActivity.class).getStringExtra("fragment"));
        // The ID is stored as "team50%", and the later recognition answer shows that it still
        // reaches the server whole inside a URL.
        assertEquals("team50%", app.getSharedPreferences("AIML", Context.MODE_PRIVATE).getString("portNumber", null));
        assertEquals("Please upload files", recognise("face", photo(ALICE, -1)));
    }

    @Test
    public void groupIdCheckRetriesABadGatewayAFewTimes() throws Exception {
        // One 502 and then "Success": the single retry succeeds and the dashboard opens.
        gateway("port", 1, "Success");
        submitGroupId();
        assertEquals("dashboard", awaitStarted(HomeActivity.class).getStringExtra("fragment"));

        // One 502 and then a dropped connection: the retry gets no 502 status, so the error screen
        // opens after exactly two requests.
        AtomicInteger requests = gateway("port", 1, null);
        submitGroupId();
        awaitStarted(ErrorScreen.class);
        assertEquals(2, requests.get());

        // Every request gets a 502, so the first try plus MAX_RETRIES retries are made; then the
        // error screen opens and the loading dialog is closed.
        requests = gateway("port", 100, null);
        submitGroupId();
        awaitStarted(ErrorScreen.class);
        assertEquals(1 + AppController.MAX_RETRIES, requests.get());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Opens the group-ID entry and submits the group that the server knows.
     */
    private void submitGroupId() {
        HomeActivity activity = home(new Intent());
        ((EditText) activity.findViewById(R.id.portNumber)).setText("My Group");
        activity.findViewById(R.id.submit).performClick();
    }

    /**
     * Message of the newest alert dialog, or null when none has been shown yet; await polls it.
     */
    private static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void dashboardShowsEntriesOfItsTypeAndOpensThem() throws Exception {
        HomeActivity face = home(dashboard("face"));
        assertEquals(View.VISIBLE, face.findViewById(R.id.face_layout).getVisibility());
        assertEquals(View.GONE, face.findViewById(R.id.expression_layout).getVisibility());
        HomeActivity expression = home(dashboard("expression"));
        assertEquals(View.GONE, expression.findViewById(R.id.face_layout).getVisibility());
        assertEquals(View.VISIBLE, expression.findViewById(R.id.expression_layout).getVisibility());

        // Each row holds the entry's view ID, the activity it must start, the type extra it must
        // send and whether it sets clearPreferences.
        Object[][] entries = {
                {R.id.face_recog, CaptureActivity.class, "face", false},
                {R.id.expression_recog, CaptureActivity.class, "expression", false},
                {R.id.similar_expression, SimilarFaceActivity.class, null, true},
                {R.id.live_face_recognition, LiveFaceRecognitionActivity.class, "face", false},
                {R.id.sequence_expression, SequenceExpressionActivity.class, null, true},
                {R.id.face_data_collection, DataCollectionActivity.class, "face", true},
                {R.id.expression_data_collection, DataCollectionActivity.class, "expression", true}};
        // All entries are clicked on one dashboard opened with a null type, and each start is
        // taken from the started-activity queue in turn.
        HomeActivity all = home(dashboard(null));
        for (Object[] entry : entries) {
            all.findViewById((Integer) entry[0]).performClick();
            Intent started = awaitStarted((Class<?>) entry[1]);
            assertEquals(entry[2], started.getStringExtra("type"));
            assertEquals(entry[3], started.getBooleanExtra("clearPreferences", false));
        }
    }

    @Test
    public void resultBackReturnsToDashboardWithItsType() throws Exception {
        // Back on the result screen must keep the type, so the dashboard shows only the expression
        // entries.
        Intent result = new Intent().putExtra("type", "expression").putExtra("flag", true).putExtra("msg", "Congratulations !!");
        launch(ResultActivity.class, result).findViewById(R.id.back).performClick();
        Intent back = awaitStarted(HomeActivity.class);
        assertEquals("expression", back.getStringExtra("type"));
        HomeActivity activity = home(back);
        assertEquals(View.GONE, activity.findViewById(R.id.face_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.expression_layout).getVisibility());
    }

    @Test
    public void failedRequestOpensErrorScreenWhichLeadsToDashboard() throws Exception {
        // With the server stopped, the group check gets no reply, which leads to the error screen
        // with the loading dialog closed.
        server.stop();
        submitGroupId();
        Intent error = awaitStarted(ErrorScreen.class);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The error screen's back intent, launched again, shows the dashboard.
        launch(ErrorScreen.class, error).findViewById(R.id.back).performClick();
        Intent back = awaitStarted(HomeActivity.class);
        assertTrue(home(back).getSupportFragmentManager().findFragmentById(R.id.container) instanceof DashboardFragment);
    }
}
