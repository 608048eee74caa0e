package app.analytics.upload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringParser implements ResponseParser<String> {
    public static final ResponseParser<String> INSTANCE = new StringParser();

    @Override
    public String parse(InputStream inputStream) throws IOException {
        // A null stream gives an empty string, not an error.
        if (inputStream != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Transferring bytes from inputStream to outputStream
            byte[] buffer = new byte[1024];
            int length;
            try {
                // This reads until end of stream (read returns -1); a zero-length read just loops
                // again.
                while ((length = inputStream.read(buffer)) >= 0) {
                    outputStream.write(buffer, 0, length);
                }
            } finally {
                // Closed also when a read throws.
                inputStream.close();
            }

            // The body is always decoded as UTF-8 whatever charset the response declares.
            String text = outputStream.toString("UTF-8");
            return text;
        }
        return "";
    }
}
