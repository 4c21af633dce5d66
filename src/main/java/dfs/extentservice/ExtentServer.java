/*
 * Stores byte arrays under string keys, one file per key in a folder. Because the folder is
 * reused, data persists across restarts. get and put are synchronized, so a read never sees a
 * half-written file from this server.
 */
package dfs.extentservice;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

public class ExtentServer implements ExtentConnector {

	private static final String SERVICE_NAME = "ExtentService";

	private final Registry registry;
	private final Path folder;

	public ExtentServer(int port, String folder) throws RemoteException {
		this.folder = Paths.get(folder);
		try {
			Files.createDirectories(this.folder);
		} catch (IOException e) {
			throw new RemoteException("Cannot create folder " + folder, e);
		}
		registry = LocateRegistry.createRegistry(port);
		registry.rebind(SERVICE_NAME, UnicastRemoteObject.exportObject(this, 0));
	}

	@Override
	public synchronized byte[] get(String key) {
		try {
			// Any read error, including a missing file, yields null.
			return Files.readAllBytes(file(key));
		} catch (IOException e) {
			// kluc nema ulozene data
			return null;
		}
	}

	@Override
	public synchronized boolean put(String key, byte[] buf) {
		try {
			// put s null odstrani kluc
			if (buf == null)
				Files.deleteIfExists(file(key));
			else
				Files.write(file(key), buf);
			// Deleting a key that has no file also succeeds.
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void stop() throws RemoteException {
		UnicastRemoteObject.unexportObject(registry, true);
		UnicastRemoteObject.unexportObject(this, true);
	}

	// kazdy kluc ma v adresari vlastny subor, meno suboru je kluc v URL kodovani
	private Path file(String key) {
		// The encoding turns "/" into "%2F", so "/a/" becomes the flat file name "%2Fa%2F".
		return folder.resolve(URLEncoder.encode(key, StandardCharsets.UTF_8));
	}
}
