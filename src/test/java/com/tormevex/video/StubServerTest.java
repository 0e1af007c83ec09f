package com.tormevex.video;

import com.tormevex.stub.StubServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Tests against the stand-in server: started before the class, stopped after, cleared before each
 * test.
 */
public abstract class StubServerTest {
	/**
	 * Static: one server serves every test of a class; start() hands back the one already running.
	 */
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = StubServer.start();
	}

	@AfterClass
	public static void stopServer() {
		StubServer.stop();
	}

	@Before
	public void clearServer() {
		// Each test starts with no hits and the default answers.
		server.clear();
	}
}
