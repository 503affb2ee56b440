/*
 * Tests the avatar upload that the game's uploadHeadIcon action starts. MainActivity starts
 * UploadActivity, which asks for an image with REQUEST_UPLOAD_HEAD_IMAGE. The test answers that
 * pick through Robolectric and checks the server's stored avatars, its upload request count,
 * NativeSide.CALLS and MainActivity.uploadStatus.
 */
package com.zenneno.club;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;

import org.cocos2dx.lib.NativeSide;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class UploadTest extends AppHarness {

    /** Starts the upload from the game, and answers the image pick with `picked` (null: cancelled). */
    private UploadActivity upload(ActivityController<MainActivity> main, byte[] picked) {
        main.get().doActionByData("uploadHeadIcon", "u1");
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_UPLOAD_HEAD_IMAGE, pick.requestCode);
        // MainActivity stays paused while the pick result is handled and resumes only after
        // UploadActivity finishes, as it would behind a real picker.
        main.pause();
        if (picked == null) {
            shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        } else {
            Uri image = Uri.parse("content://media/external/images/1");
            // The picked bytes are served for a content URI registered with the shadow
            // ContentResolver, so UploadActivity reads them from there.
            shadowOf(app.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(picked));
            shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        }
        idleUntil(upload::isFinishing);
        main.resume();
        return upload;
    }

    @Test
    public void uploadedAvatarIsStoredAndTheGameCalledBack() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The bytes must reach the server unchanged under u1, with exactly one native call and
        // uploadStatus 0.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, 3};
        upload(main, png);
        assertArrayEquals(png, server.avatars.get("u1"));
        assertEquals(1, NativeSide.CALLS.size());
        assertEquals(0, MainActivity.uploadStatus);
    }

    @Test
    public void cancelledPickUploadsNothing() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A cancelled pick must send no upload request and make no native call.
        long uploads = requests("/club_server/IGUploadHeadIcon");
        upload(main, null);
        assertTrue(NativeSide.CALLS.isEmpty());
        assertEquals(uploads, requests("/club_server/IGUploadHeadIcon"));
    }
}
