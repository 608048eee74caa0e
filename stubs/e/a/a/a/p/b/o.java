// Stand-in for Fabric's obfuscated thread factory e.a.a.a.p.b.o (Fabric is not served by the Maven
// registry), written from PushUtils.newThreadFactory: threads named by the template and a counter.
package e.a.a.a.p.b;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public final class o implements ThreadFactory {

    private final String name;
    private final AtomicLong count;

    public o(String name, AtomicLong count) {
        this.name = name;
        this.count = count;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, name + count.getAndIncrement());
    }
}
