/*
 * Wraps an input stream as a multipart content body whose bytes are copied to an output stream on
 * demand. The shorter constructors chain down to the five-argument one, leaving filename and
 * charset null and using "application/octet-stream" as the mime type. writeTo reads the stream to
 * its end in 4096-byte chunks, flushes, then closes it, while the getters return values fixed at
 * construction.
 */
package org.apache.http.entity.mime.content;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * {@link org.apache.http.entity.mime.content.ContentBody ContentBody} that supports
 * streaming transfer from {@link java.io.InputStream InputStream}s.
 * </p>
 * <p>
 * The content length is reported as given to the constructor. If no filename is given,
 * one is generated ending in ".bin".
 * </p>
 */

public class StreamedFileBody extends AbstractContentBody {

    private final InputStream inputStream;
    private final String filename;
    private final String charset;
    private final long contentLength;

    public StreamedFileBody(final InputStream inputStream, final String filename, final String mimeType, final String charset, final long contentLength ) {
        super(mimeType);
        if (inputStream == null) {
            throw new IllegalArgumentException("File may not be null");
        }
        this.inputStream = inputStream;

        if ( filename != null ) {
            this.filename = filename;
        } else {
            // The name joins this object's toString() text, a dash and the current time in
            // milliseconds; toString() runs before the remaining fields are set.
            this.filename = toString() + "-" + System.currentTimeMillis() + ".bin";
        }
        this.charset = charset;
        // Stored without range checks and returned unchanged by getContentLength.
        this.contentLength = contentLength;

    }

    public StreamedFileBody(final InputStream inputStream, final String mimeType, final String charset, final long contentLength ) {
        this(inputStream, null, mimeType, charset, contentLength);
    }

    public StreamedFileBody(final InputStream inputStream, final String mimeType, final long contentLength ) {
        this(inputStream, mimeType, null, contentLength);
    }

    public StreamedFileBody(final InputStream inputStream, final long contentLength) {
        this(inputStream, "application/octet-stream", contentLength);
    }

    /**
     * Returns the same stream that writeTo reads, so bytes read here are no longer available to
     * writeTo.
     */
    public InputStream getInputStream() throws IOException {
        return this.inputStream;
    }

    @Override
    public void writeTo(final OutputStream outputStream) throws IOException {
        if (outputStream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        final InputStream instream = inputStream;
        try {
            int l;
            int count = 0;
            final byte[] tmp = new byte[4096];
            // Each read may fill fewer than 4096 bytes, so only the first l bytes of tmp are
            // written; -1 marks end of stream.
            while ((l = instream.read(tmp)) != -1) {
                outputStream.write(tmp, 0, l);
                count += l;
            }
            outputStream.flush();
            // count is the number of bytes actually copied. Nothing compares it with the length
            // given to the constructor.
        } finally {
            // Closed even when reading or writing throws, so a single writeTo call uses up the
            // stream.
            instream.close();
        }
    }

    @Override
    public String getTransferEncoding() {
        // Bytes are written as read, with no content transfer encoding applied.
        return "binary";
    }

    @Override
    public String getCharset() {
        return this.charset;
    }

    @Override
    public long getContentLength() {
        return this.contentLength;
    }

    @Override
    public String getFilename() {
        return filename;
    }

}
