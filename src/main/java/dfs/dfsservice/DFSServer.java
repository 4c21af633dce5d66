/*
 * Serves a file system over RMI by keeping every file and directory as an extent in the extent
 * service and taking locks from the lock cache around each change. Each public call names the
 * paths it reads or changes, `locked` takes those locks parent first, runs the body and releases
 * them in reverse order. A body reads the parent listing, checks it, then writes the child extent
 * before it stores the changed listing. The constructor creates the registry, then the lock cache
 * on the same port, makes sure the root exists and only then exports this object.
 */
package dfs.dfsservice;

import dfs.extentservice.ExtentConnector;
import dfs.lockservice.LockConnector;

import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Files and directories are extents: a directory's extent lists its entries, one a line,
 * subdirectories with a trailing "/". Directory paths end in "/", file paths do not.
 */
public class DFSServer implements DFSConnector {

	private static final String SERVICE_NAME = "DFSService";

	/**
	 * Lets `locked` run a body that throws RemoteException, which a plain Supplier cannot.
	 */
	private interface Operation<T> {
		T run() throws RemoteException;
	}

	private final Registry registry;
	private final ExtentConnector extentServer;
	private final LockCacheServer lockCache;

	public DFSServer(int port, ExtentConnector extentServer, LockConnector lockServer) throws RemoteException {
		this.extentServer = extentServer;
		registry = LocateRegistry.createRegistry(port);
		// The cache goes into the same registry, so its client id, built from this host and port,
		// points the lock service back to it.
		lockCache = new LockCacheServer(lockServer, registry, port);
		// vytvorenie korenoveho adresara, ak chyba
		locked(() -> extentServer.get("/") != null || extentServer.put("/", new byte[0]), "/");
		// Exported last, so no client call can arrive before the root directory extent exists.
		registry.rebind(SERVICE_NAME, UnicastRemoteObject.exportObject(this, 0));
	}

	@Override
	public List<String> dir(String path) throws RemoteException {
		return locked(() -> list(path), path);
	}

	@Override
	public boolean mkdir(String name) throws RemoteException {
		// For "/a/b/" the parent is "/a/" and the entry is "b/".
		String parent = parent(name);
		String entry = name.substring(parent.length());
		// The root is refused before any lock is taken. Locks go on the parent, then the new
		// directory.
		return !name.equals("/") && locked(() -> {
			List<String> listing = list(parent);
			// Both "b/" and "b" are checked, so a directory cannot share its name with a file in
			// the same parent.
			if (listing == null || listing.contains(entry) || listing.contains(entry.substring(0, entry.length() - 1)))
				return false;
			listing.add(entry);
			// The child extent is written first. If that put fails, the parent listing is left as
			// it was.
			return extentServer.put(name, new byte[0]) && store(parent, listing);
		}, parent, name);
	}

	@Override
	public boolean rmdir(String name) throws RemoteException {
		String parent = parent(name);
		return !name.equals("/") && locked(() -> {
			// A missing directory extent gives null and a non-empty one holds entries; either way
			// nothing is removed.
			List<String> listing = list(name);
			List<String> parentListing = list(parent);
			if (listing == null || !listing.isEmpty())
				return false;
			parentListing.remove(name.substring(parent.length()));
			// A null buffer makes the extent service delete the directory's extent.
			return extentServer.put(name, null) && store(parent, parentListing);
		}, parent, name);
	}

	@Override
	public byte[] get(String name) throws RemoteException {
		return locked(() -> extentServer.get(name), name);
	}

	@Override
	public boolean put(String name, byte[] buf) throws RemoteException {
		String parent = parent(name);
		String entry = name.substring(parent.length());
		return locked(() -> {
			List<String> listing = list(parent);
			// A directory with the same name, listed as "entry/", blocks the write.
			if (listing == null || listing.contains(entry + "/"))
				return false;
			boolean listed = listing.contains(entry);
			if (!listed)
				listing.add(entry);
			// Overwriting a file that is already listed leaves the parent listing untouched.
			return extentServer.put(name, buf) && (listed || store(parent, listing));
		}, parent, name);
	}

	@Override
	public boolean delete(String name) throws RemoteException {
		String parent = parent(name);
		return locked(() -> {
			List<String> listing = list(parent);
			// A directory is listed as "d/", so deleting "/d" finds nothing to remove and fails.
			if (listing == null || !listing.remove(name.substring(parent.length())))
				return false;
			return extentServer.put(name, null) && store(parent, listing);
		}, parent, name);
	}

	@Override
	public void stop() throws RemoteException {
		// The lock cache stops first, so the locks it holds go back to the lock service while the
		// registry is still up.
		lockCache.stop();
		UnicastRemoteObject.unexportObject(registry, true);
		UnicastRemoteObject.unexportObject(this, true);
	}

	// operacia drzi zamky na menach, ktore cita a meni, v poradi rodic pred potomkom
	private <T> T locked(Operation<T> operation, String... names) throws RemoteException {
		// `held` counts only the locks actually taken, so if an acquire throws, the finally block
		// releases just those, newest first.
		int held = 0;
		try {
			for (String name : names) {
				lockCache.acquire(name);
				held++;
			}
			return operation.run();
		} finally {
			while (held > 0)
				lockCache.release(names[--held]);
		}
	}

	private List<String> list(String path) throws RemoteException {
		byte[] data = extentServer.get(path);
		if (data == null)
			return null;
		// An empty extent gives an empty list, not [""]. The copy into an ArrayList is needed
		// because Arrays.asList has a fixed size and callers add and remove entries.
		return data.length == 0 ? new ArrayList<>() : new ArrayList<>(Arrays.asList(new String(data, StandardCharsets.UTF_8).split("\n")));
	}

	private boolean store(String path, List<String> listing) throws RemoteException {
		return extentServer.put(path, String.join("\n", listing).getBytes(StandardCharsets.UTF_8));
	}

	private static String parent(String name) {
		// The search starts before the last character, skipping a directory's trailing slash:
		// "/a/f" gives "/a/", "/a/" gives "/" and "/" gives "".
		return name.substring(0, name.lastIndexOf('/', name.length() - 2) + 1);
	}
}
