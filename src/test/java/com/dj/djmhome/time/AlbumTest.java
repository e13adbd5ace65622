/*
 * Drives the scanner's album button under Robolectric: each test clicks it, answers the captured
 * ACTION_PICK intent with a content URI and feeds that URI's bytes through a shadowed
 * MediaStore.Images.Media.getBitmap. A QR picture of a known consumable should finish the scanner
 * with result code 17 and store the number, while a blank or unreadable picture should only show a
 * toast and leave the verification endpoint uncalled.
 */
package com.dj.djmhome.time;

import static com.dj.djmhome.TestSupport.waitFor;
import static com.dj.djmhome.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.graphics.Color;
import android.net.Uri;

import com.dj.djmhome.R;
import com.dj.djmhome.zxing.activity.WeChatCaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import util.SharedPrefs;

/** The scanner's album button: a picked picture is decoded (QrDecoder) and verified like a camera scan. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AlbumTest.PictureStore.class)
public class AlbumTest extends Ls02Session {

    /** The picture store reads the picked picture's bytes, as MediaStore.Images.Media.getBitmap does on a device. */
    @Implements(MediaStore.Images.Media.class)
    public static class PictureStore {
        /**
         * Replaces the platform getBitmap so the picture comes from whatever stream the test
         * registered for the URI.
         */
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** A PNG of a QR code of this text, or a blank one for null. */
    private static byte[] picture(String text) throws Exception {
        // Native graphics mode allows a real 400 by 400 bitmap to be drawn and compressed to PNG.
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (text != null) {
            // Each set module of the ZXing matrix becomes one black pixel on the white background.
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
            for (int y = 0; y < 400; y++) {
                for (int x = 0; x < 400; x++) {
                    if (qr.get(x, y)) bitmap.setPixel(x, y, Color.BLACK);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Clicks the album button and answers the picker with this picture (null: one that cannot be read). */
    private static void pick(WeChatCaptureActivity scan, String name, byte[] png) {
        scan.findViewById(R.id.capture_imgBtn).performClick();
        // The album button must have started an activity for result, and it must be an ACTION_PICK
        // intent.
        ShadowActivity.IntentForResult picker = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/" + name);
        if (png != null) {
            // A stream is registered only when bytes are given, so the null case reaches the
            // picture store with nothing behind the URI.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png));
        }
        // The picker's reply carries the URI as the result intent's data, as a gallery would
        // return it.
        shadowOf(scan).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void albumPictureOfTheConsumableIsVerified() throws Exception {
        // The device and the server are set up so that this consumable number passes verification.
        server.device(id).consumablevalidation = "1";
        server.addConsumable("CON-9", "T9", "8");
        checks("0", "0", "1");
        WeChatCaptureActivity scan = openScanner();
        pick(scan, "1", picture("CON-9"));
        // Decoding and verification finish off the main thread, so the test waits until the
        // scanner is finishing.
        waitFor(scan::isFinishing);
        assertEquals(17, shadowOf(scan).getResultCode());
        assertEquals("CON-9", SharedPrefs.get("consumable_number"));
    }

    @Test
    public void albumPictureWithoutACodeOrUnreadable() throws Exception {
        checks("0", "0", "1");
        WeChatCaptureActivity scan = openScanner();
        pick(scan, "2", picture(null));
        waitForToast(scan.getString(R.string.QR_code_not_recognized));
        // This pick has no stream behind its URI, and the expected outcome is the access-denied
        // toast.
        pick(scan, "3", null);
        waitForToast(scan.getString(R.string.album_access_denied));
        assertFalse(scan.isFinishing());
        // Neither failed pick may reach the server's phone-verification endpoint.
        assertFalse(server.calls.contains("/Facility/newPhoneVerification"));
    }
}
