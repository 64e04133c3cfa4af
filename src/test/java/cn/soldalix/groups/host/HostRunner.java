package cn.soldalix.groups.host;

import cn.soldalix.stubserver.StubServer;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Robolectric's runner with the backend stand-in in front of it. Once per JVM, before any app
 * class is loaded into a sandbox, it starts StubServer on a free loopback port and sets the app's
 * host setting (the system property app.server.url, which ApiUrls reads when it loads) to it.
 * The server answers from a live reply folder (system property host.stub.replies) that
 * {@link Host#useReplies} fills for each run or test; its journal goes to
 * HOST_OUT/stub-journal.jsonl (host.out, else target/) and is read back over its /__stub/journal.
 */
public class HostRunner extends RobolectricTestRunner {

    static final String LIVE_REPLIES = "host.stub.replies";

    private static StubServer server;

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        startServer();
    }

    private static synchronized void startServer() throws InitializationError {
        if (server != null) {
            return;
        }
        try {
            File live = Files.createTempDirectory("host-replies").toFile();
            File journal = new File(System.getProperty("host.out", "target"), "stub-journal.jsonl");
            server = new StubServer(0, live, journal);
            server.start();
            System.setProperty(LIVE_REPLIES, live.getAbsolutePath());
            System.setProperty("app.server.url", server.baseUrl());
            System.out.println("host: StubServer on " + server.baseUrl() + ", journal " + journal.getAbsolutePath());
            final StubServer started = server;
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                @Override
                public void run() {
                    started.stop();
                }
            }));
        } catch (IOException e) {
            throw new InitializationError(e);
        }
    }
}
