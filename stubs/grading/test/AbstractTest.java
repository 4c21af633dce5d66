/*
 * Stand-in for the course's grading library (not to be had here): the base of a test that
 * dfs.Test loads from the test jar, runs and whose report it sends to the grading service.
 */
package grading.test;

import grading.service.GradingConnector;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

public abstract class AbstractTest {

	private final StringBuilder report = new StringBuilder();

	public abstract String getVersion();

	public abstract void execute();

	// zapise vysledok jednej kontroly do reportu
	protected void check(String name, boolean passed) {
		report.append(name).append(passed ? " ... PASSED\n" : " ... FAILED\n");
	}

	public void sendReport(String host, int port) throws RemoteException, NotBoundException {
		((GradingConnector) LocateRegistry.getRegistry(host, port).lookup("GradingService"))
				.sendReport(getClass().getName() + " " + getVersion(), report.toString());
	}
}
