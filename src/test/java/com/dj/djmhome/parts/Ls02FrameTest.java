/*
 * Pins the LS02 command frames to fixed hex strings and checks that FrameChecker accepts a whole
 * frame only when its length byte and CRC agree with its contents.
 */
package com.dj.djmhome.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ls02.protocol.Ls02Commands;
import util.FrameChecker;

/** The LS02 frames: CRC-16/MODBUS over LEN..body, high byte first. */
public class Ls02FrameTest {

    /**
     * The command constants hold space-separated hex bytes, so spaces are stripped before
     * comparing with the compact expected strings.
     */
    private static String hex(String frame) {
        return frame.replace(" ", "");
    }

    @Test
    public void commandsCarryTheDeviceCrc() {
        assertEquals("55AA060011310201016FEE", hex(Ls02Commands.modeSetAltOn));
        assertEquals("55AA06001131010100AFDF", hex(Ls02Commands.modeSetOff));
        assertEquals("55AA05001133021817F4", hex(Ls02Commands.queryVersion));
        assertEquals("55AA0600113102AA015F91", hex(Ls02Commands.acknowledgeAA));
    }

    @Test
    public void wholeFramesAreCheckedForLengthAndCrc() {
        assertTrue(FrameChecker.isComplete("55AA060011310101016F1E"));
        // The same frame with only its last CRC byte changed must be rejected.
        assertFalse(FrameChecker.isComplete("55AA060011310101016F1F"));
        // A frame cut short after a few bytes is incomplete, even though its header is valid.
        assertFalse(FrameChecker.isComplete("55AA0600113101"));
        // Raising the length byte from 06 to 07 with the rest unchanged fails the length check.
        assertFalse(FrameChecker.isComplete("55AA070011310101016F1E"));
    }
}
