package dfs;

import grading.service.GradingConnector;
import grading.test.AbstractTest;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

public class Test {

	private static final String GRADING_SERVICE_HOSTNAME = "grading.example";
	private static final int GRADING_SERVICE_PORT = 5555;
	private static final String GRADING_SERVICE_NAME = "GradingService";
	private static final String TEST_PATH = "test";
	private static final String TEST_JAR_FILENAME = "dfstest-0.1.jar";

	public static void main(String[] args) throws Exception {

		try {

			// The single argument is the fully qualified test class name. It is used both for the
			// version query and for loading the class from the jar.
			if (args.length == 1) {

				// pripojenie k servru hodnotenia GradingService na porte 5555
				GradingConnector gradingServer = null;
				String testVersion = null;
				// If the grading service cannot be reached, gradingServer and testVersion stay
				// null. The local jar is then used without a version check.
				try {
					gradingServer = (GradingConnector) (LocateRegistry.getRegistry(GRADING_SERVICE_HOSTNAME, GRADING_SERVICE_PORT))
							.lookup(GRADING_SERVICE_NAME);
					// poziadavka servera o aktualnu verziu testovacej sady
					// - vid class GradingServer.java
					testVersion = gradingServer.getVersion(TEST_JAR_FILENAME, args[0]);
					}
				catch (NotBoundException | RemoteException e) {
					// chyba mena nemena vzdialeneho objektu alebo pri komunikacii 
					System.out.println("Warning: Grading service is unavailable, cannot check current version of the test, the old version of the test (if available) is used. Check your internet connection and/or inform your teacher.");
					}

				// potrebné overit akuálnu verziu nanačítaného testu
				try {
					URL[] classLoaderUrls = new URL[] { new URL("file:" + TEST_PATH + "/" + TEST_JAR_FILENAME) };
					URLClassLoader urlClassLoader = new URLClassLoader(classLoaderUrls);
					Class<?> testClass = urlClassLoader.loadClass(args[0]);
					AbstractTest test = (AbstractTest) testClass.newInstance();
					String currentVersion = test.getVersion();
					// Closing the loader releases the jar file before it may be rewritten below.
					urlClassLoader.close();
					// A version mismatch is turned into an exception, so an outdated jar and a
					// missing or unloadable jar share one download path. A null testVersion skips
					// the comparison.
					if (testVersion != null && !testVersion.equals(currentVersion))
						throw new Exception();
					}

				catch (Exception e) {
					
					// Ak sa nenanačíta z TEST_PATH alebo má nesprávnu verziu
					// poziadat server o prevzatie testovacej sady do súboru
					// data
					byte[] data = null;
					try {
						// prevzatie do suboru - vid class GradingServer.java
						if (gradingServer != null)
							data = gradingServer.getJAR(TEST_JAR_FILENAME);
						}
					catch (RemoteException e1) {
						// chyba komunikacie s komunikacnym serverom
						System.out.println("Warning: Grading service is unavailable, cannot retrieve current version of the test, the old version of the test (if available) is used. Check your internet connection and/or inform your teacher.");
						}

					try {
						// data stays null when the service is unreachable or the download failed.
						// In that case the existing file is left as it is.
						if (data != null) {
							// vytvorenie noveho suboru s testom
							Files.createDirectories(Paths.get(TEST_PATH));
							// TRUNCATE_EXISTING keeps a shorter new jar from leaving trailing
							// bytes of the old one.
							Files.write(Paths.get(TEST_PATH + "/" + TEST_JAR_FILENAME), data, StandardOpenOption.CREATE,
									StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
							}
						}
					catch (InvalidPathException | IOException e1) {
						// chyba ukladania do suboru
						System.out.println("Warning: Current version of the test cannot be stored localy, the old version of the test (if available) is used. Check the test/ directory and/or inform your teacher.");
						}
					}

				// A new loader reads the jar from disk again, so a freshly downloaded version is
				// the one executed.
				URLClassLoader urlClassLoader = null;
				try {
					// načítať test zo súboru
					URL[] classLoaderUrls = new URL[] { new URL("file:" + TEST_PATH + "/" + TEST_JAR_FILENAME) };
					urlClassLoader = new URLClassLoader(classLoaderUrls);
					Class<?> testClass = urlClassLoader.loadClass(args[0]);
					AbstractTest test = (AbstractTest) testClass.newInstance();

					System.out.println("The test is running. Please wait...");

					// spustenie testu a odoslanie reportu na server
					test.execute();
					// The report is sent only if execute returned without throwing.
					test.sendReport(GRADING_SERVICE_HOSTNAME, GRADING_SERVICE_PORT);

					urlClassLoader.close();
					}
				catch (Exception e) {
					// test sa nepodarilo nacitat alebo spustit
					System.out.println("Warning: The test is not available. Inform your teacher.");
					if (urlClassLoader != null)
						urlClassLoader.close();
					}

				}

			else {
				System.out.println("Error: Wrong arguments!");
				}
			}

		catch (NumberFormatException e) {
			// chyba formatu parametra
			System.out.println("Error: Wrong argument format!");
			}
	}
}
