/*
 * Converts a response body stream into a value of type T; STRING_PARSER reads it as text.
 */
package app.analytics.upload;

import java.io.IOException;
import java.io.InputStream;

public interface ResponseParser<T> {
    ResponseParser<String> STRING_PARSER = StringParser.INSTANCE;

    T parse(InputStream inputStream) throws IOException;
}
