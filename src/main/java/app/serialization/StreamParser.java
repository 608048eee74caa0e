package app.serialization;

import app.analytics.upload.ResponseParser;
import app.push.PushPayload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a whole response body as a FlatBuffers {@link PushPayload}.
 */
public final class StreamParser implements ResponseParser<PushPayload> {
    public static final ResponseParser<PushPayload> INSTANCE = new StreamParser();

    @Override
    public PushPayload parse(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        try {
            // read returns -1 only at end of stream; a read of 0 bytes just loops again.
            while ((length = inputStream.read(buffer)) >= 0) {
                outputStream.write(buffer, 0, length);
            }
        } finally {
            // The stream is closed even when reading fails, so callers need not close it.
            inputStream.close();
        }
        // The root table's offset is read at once, so a body too short for it fails here.
        return PushPayload.getRootAsPushPayload(ByteBuffer.wrap(outputStream.toByteArray()));
    }
}
