package de.talnolor.main;

import de.talnolor.server.TimetableServer;

import org.junit.rules.ExternalResource;

/** The timetable server's stand-in on the port config.properties names, running for each test. */
public class ServerRule extends ExternalResource {

    private TimetableServer server;

    @Override
    protected void before() {
        server = TimetableServer.start(18380);
    }

    @Override
    protected void after() {
        server.stop();
    }

    public TimetableServer get() {
        return server;
    }
}
