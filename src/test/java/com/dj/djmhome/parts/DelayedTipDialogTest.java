/*
 * Checks that the delayed-continuation dialog first shows its offer with a connect button, then
 * switches to a countdown with only the second cancel button once onCancelTip runs, and that the
 * button clicks reach the static listener in order.
 */
package com.dj.djmhome.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.ui.delayedtip.DelayedTipDialog;

/** The delayed-continuation dialog: the offer, then the countdown state. */
@RunWith(RobolectricTestRunner.class)
public class DelayedTipDialogTest {

    @Test
    public void offerThenCountdown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        // The listener is registered statically before the instance exists, and each callback
        // appends to one list, so the final assertion checks both which callbacks fired and their
        // order.
        DelayedTipDialog.setOnDelayedListener(new DelayedTipDialog.DelayedTipListener() {
            @Override
            public void onConnect() {
                calls.add("connect");
            }

            @Override
            public void onCancelClicked() {
                calls.add("cancel");
            }
        });
        // The assertion after dismiss expects getInstance to hand out a new dialog, so the cached
        // instance lives only until dismissal.
        DelayedTipDialog d = DelayedTipDialog.getInstance(activity);
        d.setContent("offer");
        d.show();
        assertEquals(View.VISIBLE, d.connectButton.getVisibility());
        assertEquals(View.GONE, d.cancelButton2.getVisibility());
        d.connectButton.performClick();

        // onCancelTip puts the dialog in countdown mode before setContent, so the text "04:59"
        // appears as the countdown rather than as a new offer.
        d.onCancelTip();
        d.setContent("04:59");
        assertEquals(View.GONE, d.connectButton.getVisibility());
        assertEquals(View.GONE, d.cancelButton.getVisibility());
        assertEquals(View.VISIBLE, d.cancelButton2.getVisibility());
        assertEquals(View.VISIBLE, d.tipTextOne.getVisibility());
        assertEquals("04:59", d.contentText.getText().toString());
        d.cancelButton2.performClick();
        // The expected "[connect, cancel]" comes from the connect click on the offer, then the
        // click on the countdown's second cancel button.
        assertEquals("[connect, cancel]", calls.toString());
        d.dismiss();
        assertTrue(DelayedTipDialog.getInstance(activity) != d);
    }
}
