/*
 * Drives the app's screens under Robolectric and checks what they show, start or toast for face,
 * expression, similar-face, live and three-step sequence recognition. Most tests first seed
 * samples with collect and then shoot a photo into a launched activity. They then wait for a text
 * or for the intent of the next activity, and launch that intent in turn to carry a flow across
 * screens. The tests pair the second argument of photo with an entry of LABELS, as in LABELS[i]
 * with photo(ALICE, i), and also pass -1 there. Helpers such as launch, shoot, awaitText,
 * awaitStarted and gateway come from AppTestSupport.
 */
package com.zalvovik.android.expressionrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.adroitandroid.chipcloud.ChipCloud;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RecognitionTest extends AppTestSupport {

    @Test
    public void faceRecognitionNamesThePerson() throws Exception {
        CaptureActivity first = launch(CaptureActivity.class, new Intent().putExtra("type", "face"));
        shoot(first, photo(ALICE, -1));
        // No collect call comes before this shot, so the capture screen must report the missing
        // samples and hide its capture button.
        assertEquals("Please upload files", awaitText(first, R.id.expression));
        assertEquals(View.GONE, first.findViewById(R.id.capture).getVisibility());

        collect("face", "alice", photo(ALICE, -1));
        collect("face", "bob", photo(BOB, -1));
        // The second argument differs from the collected photo(ALICE, -1), so the name must be
        // found for a photo that is not the exact collected one.
        assertEquals("alice", recognise("face", photo(ALICE, 2)));
        assertEquals("bob", recognise("face", photo(BOB, -1)));
        // STRANGER was never collected and must give "No Match", while NOBODY must give "No Face
        // Found".
        assertEquals("No Match", recognise("face", photo(STRANGER, -1)));
        assertEquals("No Face Found", recognise("face", photo(NOBODY, -1)));
    }

    @Test
    public void expressionRecognitionNamesTheExpression() throws Exception {
        // Both samples come from ALICE, so only the second argument of photo separates HAPPINESS
        // (3) from SADNESS (5).
        collect("expression", "HAPPINESS", photo(ALICE, 3));
        collect("expression", "SADNESS", photo(ALICE, 5));
        assertEquals("SADNESS", recognise("expression", photo(ALICE, 5)));
    }

    @Test
    public void similarFaceComparesWithTheFirstPhoto() throws Exception {
        SimilarFaceActivity reference = launch(SimilarFaceActivity.class, new Intent().putExtra("clearPreferences", true));
        shoot(reference, photo(ALICE, -1));
        reference.findViewById(R.id.capture).performClick();

        // Clicking capture on the reference screen starts a second SimilarFaceActivity, and the
        // intent it was started with is launched to take the photo to compare.
        SimilarFaceActivity compared = launch(SimilarFaceActivity.class, awaitStarted(SimilarFaceActivity.class));
        shoot(compared, photo(ALICE, 1));
        String similarity = awaitText(compared, R.id.expression);
        // The pattern accepts "Similarity : 0.9" or "Similarity : 0.9734" but not 0.89 or 1.0. The
        // actual text is passed as the failure message.
        assertTrue(similarity, similarity.matches("Similarity : 0\\.9\\d*"));
        assertEquals(compared.getString(R.string.try_again), ((TextView) compared.findViewById(R.id.capture)).getText().toString());
        assertEquals(0, keptPhotos());
    }

    @Test
    public void liveCheckWantsTheSameFaceShowingTheAskedExpression() throws Exception {
        collect("face", "alice", photo(ALICE, -1));
        collect("face", "bob", photo(BOB, -1));
        // Each LABELS entry gets one ALICE sample at the same index, so a sample exists for
        // whichever expression the live check asks for.
        for (int i = 0; i < LABELS.length; i++) {
            collect("expression", LABELS[i], photo(ALICE, i));
        }
        LiveFaceRecognitionActivity identify = launch(LiveFaceRecognitionActivity.class, new Intent().putExtra("type", "face"));
        shoot(identify, photo(ALICE, -1));
        TextView next = identify.findViewById(R.id.capture);
        // The first step is done only once the capture button's text has turned to "Next". The
        // recognised name is read after that.
        await(() -> next.getText().toString().equals("Next"));
        assertEquals("alice", ((TextView) identify.findViewById(R.id.expression)).getText().toString());
        next.performClick();
        Intent secondStep = awaitStarted(LiveFaceRecognitionActivity.class);

        // Both checks launch a fresh activity from the same second-step intent. trim() lets the
        // success message carry surrounding whitespace.
        assertEquals("Congratulations!!!", liveResult(secondStep, ALICE).getStringExtra("msg").trim());
        assertEquals("Faces not matched", liveResult(secondStep, BOB).getStringExtra("msg"));
    }

    @Test
    public void liveCheckShowsAnExpressionErrorWithoutTheDialog() throws Exception {
        collect("face", "alice", photo(ALICE, -1));
        // The "face1" extra names the person directly, so the screen starts at the expression step
        // without a first face step.
        LiveFaceRecognitionActivity activity = launch(LiveFaceRecognitionActivity.class, new Intent().putExtra("face1", "alice"));
        activity.findViewById(R.id.ic_cam_icon).performClick();
        shoot(activity, photo(ALICE, 3));
        // Only a face sample exists, so the expression check must report the missing samples.
        assertEquals("Please upload files", awaitText(activity, R.id.expression));
        // getLatestDialog() must be non-null here, so a dialog was shown during the check, and it
        // must be closed once the error is on screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void liveCheckSaysWhenThePhotoCannotBeLoaded() throws Exception {
        LiveFaceRecognitionActivity activity = launch(LiveFaceRecognitionActivity.class, new Intent().putExtra("face1", "alice"));
        activity.findViewById(R.id.ic_cam_icon).performClick();
        // The request is developed with null instead of a photo and still answered with RESULT_OK,
        // and the screen must toast "Failed to load".
        shadowOf(activity).receiveResult(develop(activity, null), Activity.RESULT_OK, new Intent());
        assertEquals("Failed to load", ShadowToast.getTextOfLatestToast());
    }

    private Intent liveResult(Intent secondStep, int person) throws Exception {
        LiveFaceRecognitionActivity activity = launch(LiveFaceRecognitionActivity.class, secondStep);
        String asked = ((TextView) activity.findViewById(R.id.random_exp)).getText().toString();
        // If exp1 is not among LABELS, indexOf gives -1 and the photo is shot with -1.
        int expression = Arrays.asList(LABELS).indexOf(activity.exp1);
        // The prompt text may carry a prefix, but it must end with the expression the activity
        // picked.
        assertTrue(asked, asked.endsWith(activity.exp1));
        activity.findViewById(R.id.ic_cam_icon).performClick();
        shoot(activity, photo(person, expression));
        // The result screen is reached whether or not the person matches, and the caller reads the
        // outcome from its extras.
        return awaitStarted(ResultActivity.class);
    }

    @Test
    public void sequenceOfThreeExpressions() throws Exception {
        collect("expression", "HAPPINESS", photo(ALICE, 3));
        collect("expression", "SADNESS", photo(ALICE, 5));
        collect("expression", "SURPRISE", photo(ALICE, 6));
        // Launched with an empty intent and with no photo or chip picked, the submit button must
        // start disabled.
        assertFalse(launch(SequenceExpressionActivity.class, new Intent()).findViewById(R.id.btnSubmit).isEnabled());
        SequenceExpressionActivity step1 = launch(SequenceExpressionActivity.class, new Intent().putExtra("clearPreferences", true));
        // Photo index 3 was collected as HAPPINESS but chip 5 is picked. The mismatch must restart
        // the sequence with a "faceRes" message instead of moving on.
        Intent retry = submit(step1, 3, 5, SequenceExpressionActivity.class);
        assertEquals("Expressions not matched", retry.getStringExtra("faceRes"));

        SequenceExpressionActivity again = launch(SequenceExpressionActivity.class, retry);
        assertEquals("Step 1", ((TextView) again.findViewById(R.id.stepText)).getText().toString());
        assertEquals("Expressions not matched", ((TextView) again.findViewById(R.id.result)).getText().toString());
        assertNotNull(((ImageView) again.findViewById(R.id.picture)).getDrawable());
        // The retried screen must restore both the photo and chip 5 as SADNESS, which is why
        // submit is already enabled.
        assertEquals("SADNESS", again.expressionSelected);
        assertTrue(again.findViewById(R.id.btnSubmit).isEnabled());
        // With -1 no new photo is taken, so the restored index-3 photo is reused. Chip 3 now
        // agrees with it, and the sequence moves to step 2.
        Intent step2 = submit(again, -1, 3, SequenceExpressionActivity.class);

        SequenceExpressionActivity second = launch(SequenceExpressionActivity.class, step2);
        assertEquals("Step 2", ((TextView) second.findViewById(R.id.stepText)).getText().toString());
        Intent step3 = submit(second, 5, 5, SequenceExpressionActivity.class);
        // In the third step, photo and chip share index 6, and success starts ResultActivity
        // instead of another step.
        Intent result = submit(launch(SequenceExpressionActivity.class, step3), 6, 6, ResultActivity.class);
        assertEquals("All Expressions matched", result.getStringExtra("msg1"));
    }

    /** Takes a photo (none when expression is -1), picks a chip, submits; returns what starts. */
    private Intent submit(SequenceExpressionActivity activity, int expression, int chip, Class<?> next) throws Exception {
        // A negative index keeps whatever photo the screen already holds.
        if (expression >= 0) {
            activity.findViewById(R.id.ic_cam_icon).performClick();
            shoot(activity, photo(ALICE, expression));
        }
        ((ChipCloud) activity.findViewById(R.id.chip_cloud)).getChildAt(chip).performClick();
        assertTrue(activity.findViewById(R.id.btnSubmit).isEnabled());
        activity.findViewById(R.id.btnSubmit).performClick();
        return awaitStarted(next);
    }

    @Test
    public void screensSayWhenNoPhotoFileCanBeMade() throws Exception {
        // createNewFile must return true, so ".temp" did not exist before. With this plain file in
        // place, no screen may start the camera.
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".temp").createNewFile());
        Intent face = new Intent().putExtra("type", "face");
        Activity[] screens = {launch(CaptureActivity.class, face), launch(SimilarFaceActivity.class, new Intent()),
                launch(LiveFaceRecognitionActivity.class, face), launch(DataCollectionActivity.class, face),
                launch(SequenceExpressionActivity.class, new Intent())};
        // Only the sequence screen gets a camera click, yet one toast per screen is expected. The
        // other four must fail and toast on launch alone.
        screens[4].findViewById(R.id.ic_cam_icon).performClick();
        for (Activity screen : screens) {
            assertNull(shadowOf(screen).getNextStartedActivityForResult());
        }
        assertEquals(screens.length, ShadowToast.shownToastCount());
        assertEquals("Please check SD card! Image shot is impossible!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screensKeepTheAskedPhotoWhenRecreatedDuringCapture() throws Exception {
        ActivityController<SequenceExpressionActivity> sequence = Robolectric.buildActivity(SequenceExpressionActivity.class, new Intent().putExtra("clearPreferences", true)).setup();
        sequence.get().findViewById(R.id.ic_cam_icon).performClick();
        Intent request = develop(sequence.get(), photo(ALICE, 3));
        // The result is delivered to the recreated instance, so the photo file asked for must
        // outlive recreation for the picture to be shown.
        sequence.recreate();
        shadowOf(sequence.get()).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertNotNull(((ImageView) sequence.get().findViewById(R.id.picture)).getDrawable());

        ActivityController<LiveFaceRecognitionActivity> live = Robolectric.buildActivity(LiveFaceRecognitionActivity.class, new Intent().putExtra("face1", "alice")).setup();
        String asked = live.get().exp1;
        live.get().findViewById(R.id.ic_cam_icon).performClick();
        request = develop(live.get(), photo(ALICE, 3));
        live.recreate();
        // The expression the live screen asked for must survive recreation, or the photo would be
        // checked against a new random one.
        assertEquals(asked, live.get().exp1);
        shadowOf(live.get()).receiveResult(request, Activity.RESULT_OK, new Intent());
        // No expression samples were collected, so reaching this error proves the delivered photo
        // was uploaded after recreation.
        assertEquals("Please upload files", awaitText(live.get(), R.id.expression));
    }

    @Test
    public void uploadsRetryABadGatewayAFewTimesThenReportIt() throws Exception {
        AtomicInteger requests = gateway("face", 100, null);
        shoot(launch(CaptureActivity.class, new Intent().putExtra("type", "face")), photo(ALICE, -1));
        // One first upload plus MAX_RETRIES repeats must be made before the error screen is shown.
        assertReported(1 + AppController.MAX_RETRIES, requests);

        requests = gateway("face", 100, null);
        shoot(launch(LiveFaceRecognitionActivity.class, new Intent().putExtra("type", "face")), photo(ALICE, -1));
        assertReported(1 + AppController.MAX_RETRIES, requests);

        requests = gateway("expression", 100, "{\"error\":null,\"output\":\"alice\"}");
        LiveFaceRecognitionActivity live = launch(LiveFaceRecognitionActivity.class, new Intent().putExtra("face1", "alice"));
        live.findViewById(R.id.ic_cam_icon).performClick();
        shoot(live, photo(ALICE, 3));
        // The second step posts its first expression request twice.
        assertReported(2 + AppController.MAX_RETRIES, requests);

        requests = gateway("similarface", 100, null);
        shoot(launch(SimilarFaceActivity.class, new Intent().putExtra("clearPreferences", true)), photo(ALICE, -1));
        shoot(launch(SimilarFaceActivity.class, new Intent()), photo(ALICE, 1));
        assertReported(1 + AppController.MAX_RETRIES, requests);

        requests = gateway("datacollection", 100, null);
        DataCollectionActivity collection = launch(DataCollectionActivity.class, new Intent().putExtra("type", "face"));
        shoot(collection, photo(ALICE, -1));
        ((EditText) collection.findViewById(R.id.label)).setText("alice");
        collection.findViewById(R.id.submit).performClick();
        assertReported(1 + AppController.MAX_RETRIES, requests);

        requests = gateway("expression", 100, null);
        submit(launch(SequenceExpressionActivity.class, new Intent().putExtra("clearPreferences", true)), 3, 3, ErrorScreen.class);
        // submit has already waited for ErrorScreen, so the count is read directly instead of
        // through assertReported.
        assertEquals(1 + AppController.MAX_RETRIES, requests.get());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private void assertReported(int tries, AtomicInteger requests) throws Exception {
        // Waiting for ErrorScreen first means the count is read only after the last retry has been
        // made.
        awaitStarted(ErrorScreen.class);
        assertEquals(tries, requests.get());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
