/*
 * Carries a mutable status string that every new instance starts as "OK".
 */
package app.datasync;

public class OkStatus {
   public String status;

    public OkStatus() {
        this.status = "OK";
    }
}
