/*
 * Keeps a single Context in a final field for later use.
 */
package app.system;

import android.content.Context;

public final class ContextProvider {
    public final Context context;

    public ContextProvider(Context context) {
        this.context = context;
    }
}
