/*
 * Stand-in for the course's grading service (not to be had here): registered as GradingService
 * on port 5555, it serves the one test jar named by its argument, whatever jar name is asked for,
 * and prints the reports sent to it.
 */
package grading.service;

import grading.test.AbstractTest;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;

public class GradingServer implements GradingConnector {

	private static final String SERVICE_NAME = "GradingService";
	private static final int PORT = 5555;

	private final Path jar;

	public GradingServer(Path jar) {
		this.jar = jar;
	}

	public static void main(String[] args) throws RemoteException {
		if (args.length != 1) {
			System.out.println("Error: Wrong arguments!");
			return;
		}
		LocateRegistry.createRegistry(PORT).rebind(SERVICE_NAME, UnicastRemoteObject.exportObject(new GradingServer(Paths.get(args[0])), 0));
		System.out.println("Service " + SERVICE_NAME + " serves " + args[0] + " at port " + PORT + ".");
	}

	// verzia, ktoru udava test v jar, alebo null, ak tam taky test nie je
	@Override
	public String getVersion(String jarName, String testName) {
		try (URLClassLoader loader = new URLClassLoader(new URL[] { jar.toUri().toURL() })) {
			return ((AbstractTest) loader.loadClass(testName).getDeclaredConstructor().newInstance()).getVersion();
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public byte[] getJAR(String jarName) throws RemoteException {
		try {
			return Files.readAllBytes(jar);
		} catch (IOException e) {
			throw new RemoteException("Cannot read " + jar, e);
		}
	}

	@Override
	public void sendReport(String testName, String report) {
		System.out.println("Report of " + testName + ":\n" + report);
	}
}
