package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubs.StandInHttpsServer;

/** The event queue that the application builds, against the stand-in analytics server. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    /** The queue is built once per process; this test wants the one its own application builds. */
    @BeforeClass
    public static void newProcess() {
        EventQueue.instance = null;
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    private static List<String> actions(List<String> lines) {
        return lines.stream().map(line -> line.replaceFirst(".*\"action\":\"([^\"]*)\".*", "$1")).collect(Collectors.toList());
    }

    /** What the server got from this queue; queues of earlier tests in this process may send too. */
    private static List<String> received(StandInHttpsServer server, EventQueue queue) {
        return server.analyticsEvents().stream().filter(line -> line.contains("\"id\":\"" + queue.fallbackId + "\""))
                .collect(Collectors.toList());
    }

    @Test
    public void eventsKeptWhileTheServerIsDownReachItOnRetryAndNewOnesFollow() throws Exception {
        EventQueue queue = EventQueue.getInstance();
        assertEquals(new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "flooflytics/queue.jsonl"), queue.queueFile);
        // The start-up events found no server, so they stay queued with a retry 5 s later.
        await("failed first send", () -> queue.retryScheduled && queue.queueCount == 2);
        assertEquals(5000L, queue.retryDelay);
        assertEquals(List.of("install", "device.started"), actions(Files.readAllLines(queue.queueFile.toPath())));

        StandInHttpsServer server = StandInHttpsServer.start(new File(System.getProperty("stub.keystore")),
                System.getProperty("javax.net.ssl.trustStorePassword").toCharArray(),
                Files.createTempDirectory("updates").toFile());
        try {
            await("retried events", () -> queue.queueCount == 0);
            assertEquals(List.of("install", "device.started"), actions(received(server, queue)));
            assertEquals(0L, queue.retryDelay);

            // A crash is recorded on the crashing thread and sent with the next event.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            queue.trackEvent("screen.presented", "settings");
            await("new events", () -> received(server, queue).size() == 4 && queue.queueCount == 0);
            List<String> sent = received(server, queue);
            assertEquals(List.of("crash", "screen.presented"), actions(sent.subList(2, 4)));
            assertTrue(sent.get(2), sent.get(2).contains("\"data\":\"java.lang.IllegalStateException\""));
            assertTrue(sent.get(3), sent.get(3).matches("\\{\"timestamp\":\"[-0-9T:.]{23}Z\",\"id\":\"anon_[-0-9a-f]{36}\",\"action\":\"screen.presented\",\"data\":\"settings\"}"));
            assertEquals("", new String(Files.readAllBytes(queue.queueFile.toPath())));
        } finally {
            server.stop();
        }
    }
}
