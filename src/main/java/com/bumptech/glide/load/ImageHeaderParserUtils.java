/*
 * Asks an ordered list of header parsers for an image's orientation or type and returns the first
 * definite answer, where -1 means no orientation and UNKNOWN means no type. Each public overload
 * wraps its source in a small operation object that hands one parser the data and then puts the
 * source back at its start in a finally block. The source can be a file descriptor rewinder, an
 * InputStream or a ByteBuffer. It then passes that object to one of two private loops, which know
 * nothing about the source. A null stream or buffer yields the no-answer value at once, without
 * calling any parser.
 */
package com.bumptech.glide.load;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import com.bumptech.glide.util.ByteBufferUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Utility class for dealing with {@link com.bumptech.glide.load.ImageHeaderParser}s.
 */
public final class ImageHeaderParserUtils {
    /**
     * Each parser gets its own stream built on the descriptor from rewinder.rewindAndGet(), so a parser never
     * sees bytes that an earlier parser already consumed.
     */
    @RequiresApi(21)
    public static int getOrientation(
            @NonNull List<ImageHeaderParser> parsers,
            @NonNull final ParcelFileDescriptorRewinder rewinder,
            @NonNull final ArrayPool byteArrayPool)
            throws IOException {
        return getOrientationFrom(
                parsers,
                new OrientationOperation() {
                    @Override
                    public int parse(ImageHeaderParser parser) throws IOException {
                        RecyclableBufferedInputStream is = null;
                        try {
                            is =
                                    new RecyclableBufferedInputStream(
                                            new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                            // The buffered wrapper takes its read buffer from byteArrayPool, and
                            // release() in the finally block hands that buffer back.
                            return parser.getOrientation(is, byteArrayPool);
                        } finally {
                            // is stays null when building the stream throws, so release() runs only on a
                            // stream that was created.
                            if (is != null) {
                                is.release();
                            }
                            // rewindAndGet() runs again in finally, whether the parser returned a value or
                            // threw.
                            rewinder.rewindAndGet();
                        }
                    }
                });
    }

    /**
     * A null stream returns -1 without consulting any parser, the same value as when every parser
     * fails to find an orientation.
     */
    public static int getOrientation(
            @NonNull List<ImageHeaderParser> parsers,
            @Nullable final InputStream is,
            @NonNull final ArrayPool byteArrayPool)
            throws IOException {
        if (is == null) {
            return -1;
        }

        // mark/reset is what lets each parser start from byte zero, so a stream without mark
        // support is wrapped in a buffered stream that provides it.
        final InputStream wrapped = is.markSupported() ? is : new RecyclableBufferedInputStream(is, byteArrayPool);
        // 5 MB mark limit so every parser can reset the stream to the start
        wrapped.mark(5242880);
        return getOrientationFrom(
                parsers,
                new OrientationOperation() {
                    @Override
                    public int parse(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getOrientation(wrapped, byteArrayPool);
                        } finally {
                            // The reset sits in finally, so the next parser starts at the mark
                            // even if this one threw. The exception still propagates, though, and
                            // ends the loop, so later parsers are not tried.
                            wrapped.reset();
                        }
                    }
                });
    }

    /**
     * The buffer's position is the shared cursor here; the caller's position is not saved, and
     * each parser reads from where ByteBufferUtil.rewind leaves it.
     */
    public static int getOrientation(
            @NonNull List<ImageHeaderParser> parsers,
            @Nullable final ByteBuffer byteBuffer,
            @NonNull final ArrayPool byteArrayPool)
            throws IOException {
        if (byteBuffer == null) {
            return -1;
        }

        return getOrientationFrom(
                parsers,
                new OrientationOperation() {
                    @Override
                    public int parse(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getOrientation(byteBuffer, byteArrayPool);
                        } finally {
                            // After every parser, success or failure, the buffer is rewound so the
                            // next parser in the list reads from the start again.
                            ByteBufferUtil.rewind(byteBuffer);
                        }
                    }
                });
    }

    /**
     * Returns the first result other than -1. For parsers [A, B, C] where A gives -1 and B gives
     * 6, C is never called and 6 is returned. An empty list returns -1.
     */
    private static int getOrientationFrom(
            @NonNull List<ImageHeaderParser> parsers, OrientationOperation operation) throws IOException {
        // The size is read once before the loop, and the list is walked by index in order, so list
        // order sets parser priority.
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            int result = operation.parse(parser);
            if (result != -1) {
                return result;
            }
        }
        return -1;
    }

    /**
     * This mirrors the rewinder orientation overload. A fresh stream over the rewound descriptor
     * is built for each parser, and the descriptor is rewound again in finally.
     */
    @NonNull
    @RequiresApi(21)
    public static ImageHeaderParser.ImageType getType(
            @NonNull List<ImageHeaderParser> parsers,
            @NonNull final ParcelFileDescriptorRewinder rewinder,
            @NonNull final ArrayPool byteArrayPool)
            throws IOException {
        return getTypeFrom(
                parsers,
                new TypeOperation() {
                    @Override
                    public ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException {
                        RecyclableBufferedInputStream is = null;
                        try {
                            is =
                                    new RecyclableBufferedInputStream(
                                            new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                            return parser.getType(is);
                        } finally {
                            if (is != null) {
                                is.release();
                            }
                            // The descriptor is rewound whether getType returned or threw, so the
                            // next parser's fresh FileInputStream starts at offset zero.
                            rewinder.rewindAndGet();
                        }
                    }
                });
    }

    @NonNull
    public static ImageHeaderParser.ImageType getType(
            @NonNull List<ImageHeaderParser> parsers,
            @Nullable final InputStream is,
            @NonNull final ArrayPool byteArrayPool)
            throws IOException {
        // A null stream gives UNKNOWN without touching the parsers or the pool.
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        final InputStream wrapped = is.markSupported() ? is : new RecyclableBufferedInputStream(is, byteArrayPool);
        // 5 MB mark limit so every parser can reset the stream to the start
        wrapped.mark(5242880);

        return getTypeFrom(
                parsers,
                new TypeOperation() {
                    @Override
                    public ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getType(wrapped);
                        } finally {
                            wrapped.reset();
                        }
                    }
                });
    }

    /**
     * This overload takes no ArrayPool, since getType on a ByteBuffer is not given one.
     */
    @NonNull
    public static ImageHeaderParser.ImageType getType(
            @NonNull List<ImageHeaderParser> parsers, @Nullable final ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return getTypeFrom(
                parsers,
                new TypeOperation() {
                    @Override
                    public ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getType(buffer);
                        } finally {
                            ByteBufferUtil.rewind(buffer);
                        }
                    }
                });
    }

    /**
     * Returns the first result other than UNKNOWN in list order. An empty list, or a list where
     * every parser says UNKNOWN, returns UNKNOWN.
     */
    @NonNull
    private static ImageHeaderParser.ImageType getTypeFrom(
            @NonNull List<ImageHeaderParser> parsers, TypeOperation operation) throws IOException {
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            ImageHeaderParser.ImageType result = operation.parse(parser);
            if (result != ImageHeaderParser.ImageType.UNKNOWN) {
                return result;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * The two one-method interfaces let a single first-match loop serve all three source kinds,
     * each supplying its own read-and-reset step.
     */
    private interface OrientationOperation {
        int parse(ImageHeaderParser parser) throws IOException;
    }

    private interface TypeOperation {
        ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException;
    }
}
