/*
 * Exercises two image helpers: Glide's header sniffing through ImageHeaderParserUtils with one
 * DefaultImageHeaderParser and a shared LruArrayPool, and CornerDetector run on a filled rectangle
 * in a ZXing BitMatrix.
 */
package com.dj.djmhome.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderParserUtils;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;

import app.scan.detector.CornerDetector;

/** Image helpers: Glide's header parsing through ImageHeaderParserUtils, and the corner detector. */
@RunWith(RobolectricTestRunner.class)
public class ImagePartsTest {

    @Test
    public void headerTypes() throws Exception {
        // A single-parser list is enough, since getType only needs one parser to recognise each
        // header.
        List<ImageHeaderParser> parsers = Collections.<ImageHeaderParser>singletonList(new DefaultImageHeaderParser());
        LruArrayPool pool = new LruArrayPool();
        // Only the start of a PNG is given, with no image data, which shows that the type is
        // judged from the leading bytes alone.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0};
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0};
        assertEquals(ImageHeaderParser.ImageType.PNG_A, ImageHeaderParserUtils.getType(parsers, new ByteArrayInputStream(png), pool));
        assertEquals(ImageHeaderParser.ImageType.JPEG, ImageHeaderParserUtils.getType(parsers, new ByteArrayInputStream(jpeg), pool));
        // A null stream must yield UNKNOWN and not throw; the cast chooses the InputStream
        // overload of getType.
        assertEquals(ImageHeaderParser.ImageType.UNKNOWN, ImageHeaderParserUtils.getType(parsers, (java.io.InputStream) null, pool));
    }

    @Test
    public void cornersOfASquare() throws Exception {
        BitMatrix m = new BitMatrix(100, 100);
        // setRegion takes left, top, width and height, so the filled block covers x 30 to 59 and y
        // 40 to 59.
        m.setRegion(30, 40, 30, 20);
        ResultPoint[] p = new CornerDetector(m).detect();
        assertEquals(4, p.length);
        for (ResultPoint r : p) {
            // Each corner may lie up to two pixels outside the filled block on any side, and the
            // point's text becomes the failure message.
            assertTrue(r.toString(), r.getX() >= 28 && r.getX() <= 61 && r.getY() >= 38 && r.getY() <= 61);
        }
        // Comparing the first two points with the last two relies on the detector returning two
        // left-hand corners and then two right-hand ones; the block is 30 wide, so a spread above
        // 20 shows they lie on opposite sides.
        float minX = Math.min(p[0].getX(), p[1].getX()), maxX = Math.max(p[2].getX(), p[3].getX());
        assertTrue(maxX - minX > 20);
    }
}
