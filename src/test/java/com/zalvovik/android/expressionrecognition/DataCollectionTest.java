/*
 * Drives DataCollectionActivity end to end through the shared helpers. Each upload launches the
 * screen, plays the camera with a drawn photo, types the label and waits for the reply text, while
 * other tests check the empty-label dialog and call rotateBitmap directly.
 */
package com.zalvovik.android.expressionrecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class DataCollectionTest extends AppTestSupport {

    @Test
    public void faceSamplesOfTwoPeopleAreUploaded() throws Exception {
        assertEquals("Saved alice: 1 sample", collect("face", "alice", photo(ALICE, -1)));
        // Counts are kept per label within a test, so a second photo of alice gives 2 samples.
        assertEquals("Saved alice: 2 samples", collect("face", "alice", photo(ALICE, 4)));
        assertEquals("Saved bob: 1 sample", collect("face", "bob", photo(BOB, -1)));
    }

    @Test
    public void expressionSamplesAreUploaded() throws Exception {
        assertEquals("Saved HAPPINESS: 1 sample", collect("expression", "HAPPINESS", photo(ALICE, 3)));
        assertEquals("Saved SADNESS: 1 sample", collect("expression", "SADNESS", photo(BOB, 5)));
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        DataCollectionActivity activity = launch(DataCollectionActivity.class, new Intent().putExtra("type", "face"));
        shoot(activity, photo(ALICE, -1));
        // Submitting with no label shows a dialog, and the result view stays empty because no
        // request is sent.
        activity.findViewById(R.id.submit).performClick();
        assertEquals("Please enter a name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("", ((TextView) activity.findViewById(R.id.result)).getText().toString());
    }

    @Test
    public void rotateBitmapTurnsPhotosUpright() {
        Bitmap wide = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        // A 2 by 1 bitmap turned by 90 degrees comes back 1 by 2, and a normal orientation returns
        // the very same object.
        Bitmap turned = DataCollectionActivity.rotateBitmap(wide, ExifInterface.ORIENTATION_ROTATE_90);
        assertEquals(1, turned.getWidth());
        assertEquals(2, turned.getHeight());
        assertSame(wide, DataCollectionActivity.rotateBitmap(wide, ExifInterface.ORIENTATION_NORMAL));
    }
}
