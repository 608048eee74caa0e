/*
 * Value type for an outcome: a success flag plus an optional message and code. equals and hashCode
 * use the same three fields, so equal instances hash alike.
 */
package app.trigger.state;

import app.util.Optional;

public class ErrorInfo {
    public final boolean success;
    public final Optional<String> message;
    public final Optional<String> code;

    public ErrorInfo(boolean success, Optional<String> message, Optional<String> code) {
        this.success = success;
        this.message = message;
        this.code = code;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact-class check means a subclass instance never equals an ErrorInfo.
        if (obj == null || ErrorInfo.class != obj.getClass()) {
            return false;
        }
        ErrorInfo errorInfo = (ErrorInfo)obj;
        if (this.success != errorInfo.success) {
            return false;
        }
        // Null-safe: two null codes match, one null does not; otherwise Optional's own equals
        // decides.
        if(this.code != null ? !this.code.equals(errorInfo.code) : errorInfo.code != null)
        {
            return false;
        }
        if(this.message != null ? !this.message.equals(errorInfo.message) : errorInfo.message != null)
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Example: success with both optionals null gives 1, then 31*1+0 = 31, then 31*31+0 = 961.
        int result = this.success ? 1 : 0;
        // With success false and both optionals null the result stays 0.
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        return result;
    }
}
