/*
 * Grants each name to one client at a time. A client that asks while another holds the name is
 * queued in arrival order with its request sequence, and the holder is sent a revoke once. On
 * release, the first waiter becomes the holder and gets a retry carrying its sequence, so its next
 * acquire succeeds. Callbacks run on their own threads outside the monitor.
 */
package dfs.lockservice;

import dfs.dfsservice.LockCacheConnector;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class LockServer implements LockConnector {

	private static final String SERVICE_NAME = "LockService";

	private final Registry registry;
	// drzitel kazdeho zamku
	private final Map<String, String> holders = new HashMap<>();
	// klienti cakajuci na zamok, so sekvenciou svojej poziadavky
	private final Map<String, LinkedHashMap<String, Long>> waiting = new HashMap<>();
	// zamky, ktorych drzitel uz dostal revoke
	private final Set<String> revoked = new HashSet<>();

	public LockServer(int port) throws RemoteException {
		registry = LocateRegistry.createRegistry(port);
		registry.rebind(SERVICE_NAME, UnicastRemoteObject.exportObject(this, 0));
	}

	@Override
	public boolean acquire(String clientId, String filename, long sequence) {
		boolean granted;
		String holder;
		synchronized (this) {
			// The queue is created even when the lock is granted, so the check below can read it.
			LinkedHashMap<String, Long> queue = waiting.computeIfAbsent(filename, name -> new LinkedHashMap<>());
			holder = holders.putIfAbsent(filename, clientId);
			// A client asking for a name it already holds, as after a retry, is granted.
			granted = holder == null || holder.equals(clientId);
			if (granted) {
				holder = clientId;
				// Drops a queue entry this client may have left from an earlier refused request.
				queue.remove(clientId);
			} else {
				queue.put(clientId, sequence);
			}
			// drzitel, na ktoreho zamok niekto caka, ho ma vratit
			if (queue.isEmpty() || !revoked.add(filename))
				return granted;
		}
		// The revoked set makes only the first waiter send a revoke. When a granted client still
		// has others queued behind it, it is revoked at once and returns the lock after one use.
		send(holder, filename, null);
		return granted;
	}

	@Override
	public void release(String clientId, String filename) {
		String next;
		long sequence;
		synchronized (this) {
			// A release from a client that is not the holder is ignored.
			if (!clientId.equals(holders.get(filename)))
				return;
			revoked.remove(filename);
			LinkedHashMap<String, Long> queue = waiting.get(filename);
			// With nobody waiting, both maps forget the name.
			if (queue.isEmpty()) {
				holders.remove(filename);
				waiting.remove(filename);
				return;
			}
			// zamok dostane prvy cakajuci klient, ked poziada znova
			next = queue.keySet().iterator().next();
			sequence = queue.remove(next);
			// The next waiter becomes holder before it asks again, so clients asking in between
			// queue behind it.
			holders.put(filename, next);
		}
		send(next, filename, sequence);
	}

	@Override
	public void stop() throws RemoteException {
		UnicastRemoteObject.unexportObject(registry, true);
		UnicastRemoteObject.unexportObject(this, true);
	}

	// revoke (bez sekvencie) alebo retry pre cache klienta, vo vlastnom vlakne a mimo monitora
	private void send(String clientId, String filename, Long sequence) {
		new Thread(() -> {
			try {
				LockCacheConnector cache = (LockCacheConnector) Naming.lookup(clientId);
				if (sequence == null)
					cache.revoke(filename);
				else
					cache.retry(filename, sequence);
			} catch (MalformedURLException | NotBoundException | RemoteException e) {
				System.out.println("Error: Cannot connect to lock cache " + clientId + "!");
			}
		}).start();
	}
}
