package app.trigger.state;

import app.util.Optional;

/**
 * equals and hashCode use the same three fields, so equal objects always hash equally. The exact
 * class check makes subclasses never equal to this class.
 */
public class ErrorInfo {
    public final boolean enabled;
    public final Optional<String> first;
    public final Optional<String> second;

    public ErrorInfo(boolean enabled, Optional<String> first, Optional<String> second) {
        this.enabled = enabled;
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || ErrorInfo.class != obj.getClass()) {
            return false;
        }
        ErrorInfo errorInfo = (ErrorInfo)obj;
        if (this.enabled != errorInfo.enabled) {
            return false;
        }
        if(this.second != null ? !this.second.equals(errorInfo.second) : errorInfo.second != null)
        {
            return false;
        }
        if(this.first != null ? !this.first.equals(errorInfo.first) : errorInfo.first != null)
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: enabled with both optionals null gives 1, then 31*1+0 = 31, then 31*31+0 = 961.
        int result = this.enabled ? 1 : 0;
        result = 31 * result + (first != null ? first.hashCode() : 0);
        result = 31 * result + (second != null ? second.hashCode() : 0);
        return result;
    }
}
