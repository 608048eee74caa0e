package plot.location;

/**
 * Keeps the push topic subscription in step with the public key and hands push payloads to the
 * receiver.
 */
public interface PushHandler {

    void setReceiver(PushReceiver receiver);

    /**
     * Call this again whenever the public key changes, so the subscription keeps matching it.
     */
    void refreshToken(String publicKey);
}
