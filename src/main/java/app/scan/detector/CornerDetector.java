package app.scan.detector;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.detector.MathUtils;

/**
 * <p>
 * Grows a square around a start point in a bit image until all of its
 * borders are free of black points, then locates the corners of the
 * black region inside it.
 *
 */
public final class CornerDetector {

    private final BitMatrix image;
    private final int imageWidth;
    private final int imageHeight;
    private final int leftBound;
    private final int rightBound;
    private final int topBound;
    private final int bottomBound;

    /**
     * Creates a CornerDetector that starts from a square of side 10
     * in the middle of the image.
     *
     * @param image image to search
     * @throws NotFoundException if the start square does not fit in the image
     */
    public CornerDetector(BitMatrix image) throws NotFoundException {
        // With side 10, the square spans 5 pixels either side of the center. A 10-pixel-wide image
        // therefore fails, because right = 5 + 5 = 10 is not below the width.
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    /**
     * Creates a CornerDetector that starts from a square of side
     * initSize centered at the given x,y location.
     *
     * @param image image to search
     * @param initSize side length of the start square
     * @param x x location of the center of the start square
     * @param y y location of the center of the start square
     * @throws NotFoundException if the start square does not fit in the image
     */
    public CornerDetector(BitMatrix image, int initSize, int x, int y)
            throws NotFoundException {

        this.image = image;
        imageHeight = image.getHeight();
        imageWidth = image.getWidth();

        // Integer halving: side 10 gives halfsize 5, a square 11 pixels wide, and an odd side
        // loses a pixel.
        int halfsize = initSize / 2;
        leftBound = x - halfsize;
        rightBound = x + halfsize;
        topBound = y - halfsize;
        bottomBound = y + halfsize;

        // All four bounds are inclusive pixel indices and must lie inside the image.
        if (topBound < 0 || leftBound < 0 ||
            bottomBound >= imageHeight || rightBound >= imageWidth) {
            throw NotFoundException.getNotFoundInstance();
        }
    }

    /**
     * Both branches return topLeft, bottomLeft, topRight, bottomRight in that order. Only the
     * one-pixel offsets differ, chosen by which half of the image holds bottomRight's x.
     */
    private ResultPoint[] expandCorners(ResultPoint bottomRight,
                                          ResultPoint bottomLeft,
                                          ResultPoint topRight,
                                          ResultPoint topLeft) {
        float brX = bottomRight.getX();
        float brY = bottomRight.getY();
        float blX = bottomLeft.getX();
        float blY = bottomLeft.getY();
        float trX = topRight.getX();
        float trY = topRight.getY();
        float tlX = topLeft.getX();
        float tlY = topLeft.getY();

        if (brX < imageWidth / 2.0f) {
            return new ResultPoint[]{
              new ResultPoint(tlX - 1, tlY + 1),
              new ResultPoint(blX + 1, blY + 1),
              new ResultPoint(trX - 1, trY - 1),
              new ResultPoint(brX + 1, brY - 1)
            };
        } else {
            return new ResultPoint[]{
              new ResultPoint(tlX + 1, tlY + 1),
              new ResultPoint(blX + 1, blY - 1),
              new ResultPoint(trX - 1, trY + 1),
              new ResultPoint(brX - 1, brY - 1)
            };
        }
    }

    /**
     * Both ends of the range are checked. fixed is the row when horizontal and the column
     * otherwise. Callers keep every index inside the image.
     */
    private boolean hasBlackInRange(int start, int end, int fixed, boolean horizontal) {
        if (horizontal) {
            for (int x = start; x <= end; x++) {
                if (image.get(x, fixed)) {
                    return true;
                }
            }
        } else {
            for (int y = start; y <= end; y++) {
                if (image.get(fixed, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    private ResultPoint findBlackPointOnLine(float startX,
                                                    float startY,
                                                    float endX,
                                                    float endY) {
        // Samples dist points, start included and end excluded. For (0,10) to (3,13), the distance
        // 4.24 rounds to 4 with steps of 0.75. A distance of 0 leaves the steps as NaN or
        // Infinity, but the loop never runs and null is returned.
        int dist = MathUtils.round(MathUtils.distance(startX, startY, endX, endY));
        float xStep = (endX - startX) / dist;
        float yStep = (endY - startY) / dist;
        for (int i = 0; i < dist; i++) {
            int x = MathUtils.round(startX + i * xStep);
            int y = MathUtils.round(startY + i * yStep);
            if (image.get(x, y)) {
                return new ResultPoint(x, y);
            }
        }
        return null;
    }

    /**
     * <p>Expands the start square until its borders hold no black points and
     * finds the four corners of the region inside it.</p>
     *
     * @return 4 ResultPoint corners, each moved by one pixel
     * @throws NotFoundException if a border leaves the image or a corner cannot be found
     */
    public ResultPoint[] detect() throws NotFoundException {
        int left = leftBound;
        int right = rightBound;
        int top = topBound;
        int bottom = bottomBound;
        boolean errorState = false;
        boolean leftGrewOnBlack = true;
        boolean rightGrewOnBlack = true;
        boolean topGrewOnBlack = true;
        boolean bottomGrewOnBlack = true;
        // These stay set across passes once a side has met a black point
        boolean atLeastOneBlackPointFoundOnRight = false;
        boolean atLeastOneBlackPointFoundOnBottom = false;
        boolean atLeastOneBlackPointFoundOnLeft = false;
        boolean atLeastOneBlackPointFoundOnTop = false;
        // Repeats while any side moved on the last pass because its border held black, since
        // widening one side can put black on another.
        while (leftGrewOnBlack || rightGrewOnBlack || topGrewOnBlack || bottomGrewOnBlack) {
            leftGrewOnBlack = false;
            rightGrewOnBlack = false;
            topGrewOnBlack = false;
            bottomGrewOnBlack = false;

            // Right
            boolean atLeastOneBlackPointFoundOnBorder = true;
            // Before a side has met black, it moves outward past clean borders. After that, it
            // moves only while its border holds black and stops at the first clean one.
            // rightGrewOnBlack becomes true only when the side moved because of black.
            while ((atLeastOneBlackPointFoundOnBorder || !atLeastOneBlackPointFoundOnRight) &&
                    right < imageWidth) {
                atLeastOneBlackPointFoundOnBorder = hasBlackInRange(top, bottom, right, false);
                if (atLeastOneBlackPointFoundOnBorder) {
                    atLeastOneBlackPointFoundOnRight = true;
                    right++;
                    rightGrewOnBlack = true;
                } else if (!atLeastOneBlackPointFoundOnRight) {
                    right++;
                }
            }

            // Reaching any image edge aborts the whole search, which ends in NotFoundException.
            if (right >= imageWidth) {
                errorState = true;
                break;
            }

            // Bottom
            atLeastOneBlackPointFoundOnBorder = true;
            while ((atLeastOneBlackPointFoundOnBorder || !atLeastOneBlackPointFoundOnBottom) &&
                    bottom < imageHeight) {
                atLeastOneBlackPointFoundOnBorder = hasBlackInRange(left, right, bottom, true);
                if (atLeastOneBlackPointFoundOnBorder) {
                    atLeastOneBlackPointFoundOnBottom = true;
                    bottom++;
                    bottomGrewOnBlack = true;
                } else if (!atLeastOneBlackPointFoundOnBottom) {
                    bottom++;
                }
            }

            if (bottom >= imageHeight) {
                errorState = true;
                break;
            }

            // Left
            atLeastOneBlackPointFoundOnBorder = true;
            while ((atLeastOneBlackPointFoundOnBorder || !atLeastOneBlackPointFoundOnLeft) &&
                    left >= 0) {
                atLeastOneBlackPointFoundOnBorder = hasBlackInRange(top, bottom, left, false);
                if (atLeastOneBlackPointFoundOnBorder) {
                    atLeastOneBlackPointFoundOnLeft = true;
                    left--;
                    leftGrewOnBlack = true;
                } else if (!atLeastOneBlackPointFoundOnLeft) {
                    left--;
                }
            }

            if (left < 0) {
                errorState = true;
                break;
            }

            // Top
            atLeastOneBlackPointFoundOnBorder = true;
            while ((atLeastOneBlackPointFoundOnBorder || !atLeastOneBlackPointFoundOnTop) &&
                    top >= 0) {
                atLeastOneBlackPointFoundOnBorder = hasBlackInRange(left, right, top, true);
                if (atLeastOneBlackPointFoundOnBorder) {
                    atLeastOneBlackPointFoundOnTop = true;
                    top--;
                    topGrewOnBlack = true;
                } else if (!atLeastOneBlackPointFoundOnTop) {
                    top--;
                }
            }

            if (top < 0) {
                errorState = true;
                break;
            }
        }

        if (!errorState) {
            // The width bounds the diagonal search at all four corners; the height is not used.
            int maxSize = right - left;

            ResultPoint bottomLeft = null;
            for (int i = 1; i < maxSize; i++) {
                // Diagonals of growing length are cut across the bottom-left corner. The first
                // black hit is the point nearest that corner.
                bottomLeft = findBlackPointOnLine(left, bottom - i, left + i, bottom);
                if (bottomLeft != null) {
                    break;
                }
            }

            if (bottomLeft == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            ResultPoint topLeft = null;
            for (int i = 1; i < maxSize; i++) {
                topLeft = findBlackPointOnLine(left, top + i, left + i, top);
                if (topLeft != null) {
                    break;
                }
            }

            if (topLeft == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            ResultPoint topRight = null;
            for (int i = 1; i < maxSize; i++) {
                topRight = findBlackPointOnLine(right, top + i, right - i, top);
                if (topRight != null) {
                    break;
                }
            }

            if (topRight == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            ResultPoint bottomRight = null;
            for (int i = 1; i < maxSize; i++) {
                bottomRight = findBlackPointOnLine(right, bottom - i, right - i, bottom);
                if (bottomRight != null) {
                    break;
                }
            }

            if (bottomRight == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            return expandCorners(bottomRight, bottomLeft, topRight, topLeft);
        } else {
            throw NotFoundException.getNotFoundInstance();
        }
    }

}
