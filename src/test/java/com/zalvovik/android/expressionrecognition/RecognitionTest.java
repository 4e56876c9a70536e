package com.zalvovik.android.expressionrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.adroitandroid.chipcloud.ChipCloud;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class RecognitionTest extends AppTestSupport {

    @Test
    public void faceRecognitionNamesThePerson() throws Exception {
        CaptureActivity first = launch(CaptureActivity.class, new Intent().putExtra("type", "face"));
        shoot(first, photo(ALICE, -1));
        assertEquals("Please upload files", awaitText(first, R.id.expression));
        assertEquals(View.GONE, first.findViewById(R.id.capture).getVisibility());

        collect("face", "alice", photo(ALICE, -1));
        collect("face", "bob", photo(BOB, -1));
        assertEquals("alice", recognise("face", photo(ALICE, 2)));
        assertEquals("bob", recognise("face", photo(BOB, -1)));
        assertEquals("No Match", recognise("face", photo(STRANGER, -1)));
        assertEquals("No Face Found", recognise("face", photo(NOBODY, -1)));
    }

    @Test
    public void expressionRecognitionNamesTheExpression() throws Exception {
        collect("expression", "HAPPINESS", photo(ALICE, 3));
        collect("expression", "SADNESS", photo(ALICE, 5));
        assertEquals("SADNESS", recognise("expression", photo(ALICE, 5)));
    }

    @Test
    public void similarFaceComparesWithTheFirstPhoto() throws Exception {
        SimilarFaceActivity reference = launch(SimilarFaceActivity.class, new Intent().putExtra("clearPreferences", true));
        shoot(reference, photo(ALICE, -1));
        reference.findViewById(R.id.capture).performClick();

        SimilarFaceActivity compared = launch(SimilarFaceActivity.class, awaitStarted(SimilarFaceActivity.class));
        shoot(compared, photo(ALICE, 1));
        String similarity = awaitText(compared, R.id.expression);
        assertTrue(similarity, similarity.matches("Similarity : 0\\.9\\d*"));
        assertEquals(compared.getString(R.string.try_again), ((TextView) compared.findViewById(R.id.capture)).getText().toString());
    }

    @Test
    public void liveCheckWantsTheSameFaceShowingTheAskedExpression() throws Exception {
        collect("face", "alice", photo(ALICE, -1));
        collect("face", "bob", photo(BOB, -1));
        for (int i = 0; i < LABELS.length; i++) {
            collect("expression", LABELS[i], photo(ALICE, i));
        }
        LiveFaceRecognitionActivity identify = launch(LiveFaceRecognitionActivity.class, new Intent().putExtra("type", "face"));
        shoot(identify, photo(ALICE, -1));
        TextView next = identify.findViewById(R.id.capture);
        await(() -> next.getText().toString().equals("Next"));
        assertEquals("alice", ((TextView) identify.findViewById(R.id.expression)).getText().toString());
        next.performClick();
        Intent secondStep = awaitStarted(LiveFaceRecognitionActivity.class);

        assertEquals("Congratulations!!!", liveResult(secondStep, ALICE).getStringExtra("msg").trim());
        assertEquals("Faces not matched", liveResult(secondStep, BOB).getStringExtra("msg"));
    }

    @Test
    public void liveCheckShowsAnExpressionErrorWithoutTheDialog() throws Exception {
        collect("face", "alice", photo(ALICE, -1));
        LiveFaceRecognitionActivity activity = launch(LiveFaceRecognitionActivity.class, new Intent().putExtra("face1", "alice"));
        activity.findViewById(R.id.ic_cam_icon).performClick();
        shoot(activity, photo(ALICE, 3));
        assertEquals("Please upload files", awaitText(activity, R.id.expression));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private Intent liveResult(Intent secondStep, int person) throws Exception {
        LiveFaceRecognitionActivity activity = launch(LiveFaceRecognitionActivity.class, secondStep);
        String asked = ((TextView) activity.findViewById(R.id.random_exp)).getText().toString();
        int expression = Arrays.asList(LABELS).indexOf(activity.exp1);
        assertTrue(asked, asked.endsWith(activity.exp1));
        activity.findViewById(R.id.ic_cam_icon).performClick();
        shoot(activity, photo(person, expression));
        return awaitStarted(ResultActivity.class);
    }

    @Test
    public void sequenceOfThreeExpressions() throws Exception {
        collect("expression", "HAPPINESS", photo(ALICE, 3));
        collect("expression", "SADNESS", photo(ALICE, 5));
        collect("expression", "SURPRISE", photo(ALICE, 6));
        SequenceExpressionActivity step1 = launch(SequenceExpressionActivity.class, new Intent().putExtra("clearPreferences", true));
        Intent retry = submit(step1, 3, 5, SequenceExpressionActivity.class);
        assertEquals("Expressions not matched", retry.getStringExtra("faceRes"));

        SequenceExpressionActivity again = launch(SequenceExpressionActivity.class, retry);
        assertEquals("Step 1", ((TextView) again.findViewById(R.id.stepText)).getText().toString());
        assertEquals("Expressions not matched", ((TextView) again.findViewById(R.id.result)).getText().toString());
        assertNotNull(((ImageView) again.findViewById(R.id.picture)).getDrawable());
        assertEquals("SADNESS", again.expressionSelected);
        assertTrue(again.findViewById(R.id.btnSubmit).isEnabled());
        Intent step2 = submit(again, -1, 3, SequenceExpressionActivity.class);

        SequenceExpressionActivity second = launch(SequenceExpressionActivity.class, step2);
        assertEquals("Step 2", ((TextView) second.findViewById(R.id.stepText)).getText().toString());
        Intent step3 = submit(second, 5, 5, SequenceExpressionActivity.class);
        Intent result = submit(launch(SequenceExpressionActivity.class, step3), 6, 6, ResultActivity.class);
        assertEquals("All Expressions matched", result.getStringExtra("msg1"));
    }

    /** Takes a photo (none when expression is -1), picks a chip, submits; returns what starts. */
    private Intent submit(SequenceExpressionActivity activity, int expression, int chip, Class<?> next) throws Exception {
        if (expression >= 0) {
            activity.findViewById(R.id.ic_cam_icon).performClick();
            shoot(activity, photo(ALICE, expression));
        }
        ((ChipCloud) activity.findViewById(R.id.chip_cloud)).getChildAt(chip).performClick();
        assertTrue(activity.findViewById(R.id.btnSubmit).isEnabled());
        activity.findViewById(R.id.btnSubmit).performClick();
        return awaitStarted(next);
    }
}
