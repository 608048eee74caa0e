package com.calravik.retail.android;

/**
 * Receives the answer to a contextual page request.
 */
public interface RequestContextualPageCallback {
    void handleContextualPageResponse(String page);

    void handleContextualPageNotFound();
}
