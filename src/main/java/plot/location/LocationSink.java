package plot.location;

/**
 * Receives location output, or a failure message.
 */
public interface LocationSink {

    void accept(Payload payload);

    void fail(String s);
}
