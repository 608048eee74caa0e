// Stand-in for Fabric's obfuscated executor shutdown hook e.a.a.a.p.b.p (Fabric is not served by the
// Maven registry), written from PushUtils.addShutdownHook: stops the service, waiting up to the timeout.
package e.a.a.a.p.b;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public final class p implements Runnable {

    private final ExecutorService service;
    private final long timeout;
    private final TimeUnit unit;

    public p(String serviceName, ExecutorService service, long timeout, TimeUnit unit) {
        this.service = service;
        this.timeout = timeout;
        this.unit = unit;
    }

    @Override
    public void run() {
        try {
            service.shutdown();
            if (!service.awaitTermination(timeout, unit)) {
                service.shutdownNow();
            }
        } catch (InterruptedException e) {
            service.shutdownNow();
        }
    }
}
