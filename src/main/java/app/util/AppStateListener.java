package app.util;

public interface AppStateListener {
    boolean hasResumedActivity();
}
