/*
 * Caches locks from the lock service for the threads of one DFS server. Once granted, a lock stays
 * here and passes between local threads without a remote call until the lock service revokes it.
 * The last release after a revoke then gives it back. A Lock record per name holds its state under
 * this object's monitor, and threads wait on it with wait and notifyAll. Calls to the lock service
 * are made outside the monitor, so revoke and retry callbacks can get in meanwhile.
 */
package dfs.dfsservice;

import dfs.lockservice.LockConnector;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LockCacheServer implements LockCacheConnector {

	public static final String SERVICE_NAME = "LockCacheService";

	/**
	 * ACQUIRING while the lock service is being asked, LOCKED while a local thread uses it, FREE
	 * while it is cached and idle, RELEASING while it is being given back.
	 */
	private enum State { ACQUIRING, LOCKED, FREE, RELEASING }

	private static class Lock {
		private State state = State.ACQUIRING;
		// LockService chce zamok spat
		private boolean revoked;
		// sekvencia poslednej poziadavky acquire a ci na nu prisiel retry
		private long sequence;
		private boolean retry;
	}

	private final LockConnector lockServer;
	private final String clientId;
	private final Map<String, Lock> locks = new HashMap<>();
	private long sequence;

	public LockCacheServer(LockConnector lockServer, Registry registry, int port) throws RemoteException {
		this.lockServer = lockServer;
		// LockService najde cache podla clientId: adresa registra, v ktorom je cache zaregistrovana
		String host = System.getProperty("java.rmi.server.hostname");
		try {
			if (host == null)
				host = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			throw new RemoteException("Unknown local host", e);
		}
		// The id is an RMI URL, which the lock service passes to Naming.lookup to call back this
		// cache.
		clientId = "//" + host + ":" + port + "/" + SERVICE_NAME;
		registry.rebind(SERVICE_NAME, UnicastRemoteObject.exportObject(this, 0));
	}

	public void acquire(String name) throws RemoteException {
		Lock lock;
		synchronized (this) {
			// Waits while another thread uses, acquires or returns the lock. When giveBack removes
			// the entry, the loop ends with null and this thread asks the lock service itself.
			while ((lock = locks.get(name)) != null && lock.state != State.FREE)
				await();
			if (lock != null) {
				lock.state = State.LOCKED;
				return;
			}
			lock = new Lock();
			locks.put(name, lock);
		}
		boolean granted = false;
		try {
			while (!granted) {
				// Each attempt takes a fresh sequence, so a retry meant for an earlier attempt
				// does not wake this one.
				granted = lockServer.acquire(clientId, name, request(lock));
				synchronized (this) {
					// After a refusal the thread waits for the retry. By then the lock service has
					// made this cache the holder, so the next acquire returns true.
					while (!granted && !lock.retry)
						await();
				}
			}
		} finally {
			synchronized (this) {
				// If the request failed with an exception, the entry is dropped so that waiting
				// threads start their own request. notifyAll wakes them either way.
				if (granted)
					lock.state = State.LOCKED;
				else
					locks.remove(name);
				notifyAll();
			}
		}
	}

	public void release(String name) throws RemoteException {
		synchronized (this) {
			Lock lock = locks.get(name);
			// A revoked lock is not kept FREE. The releasing thread gives it back.
			lock.state = lock.revoked ? State.RELEASING : State.FREE;
			notifyAll();
			if (!lock.revoked)
				return;
		}
		giveBack(name);
	}

	@Override
	public void revoke(String name) throws RemoteException {
		synchronized (this) {
			Lock lock = locks.get(name);
			// A lock that is already being returned is not returned twice.
			if (lock == null || lock.state == State.RELEASING)
				return;
			lock.revoked = true;
			// zamok sa prave pouziva, vrati ho release
			if (lock.state != State.FREE)
				return;
			lock.state = State.RELEASING;
		}
		giveBack(name);
	}

	@Override
	public synchronized void retry(String name, long sequence) {
		Lock lock = locks.get(name);
		if (lock != null && lock.sequence == sequence) {
			lock.retry = true;
			notifyAll();
		}
	}

	// vrati vsetky zamky a ukonci cache
	public void stop() throws RemoteException {
		List<String> names;
		synchronized (this) {
			names = new ArrayList<>(locks.keySet());
		}
		for (String name : names)
			revoke(name);
		UnicastRemoteObject.unexportObject(this, true);
	}

	private synchronized long request(Lock lock) {
		lock.retry = false;
		// The counter is shared by all names, so sequences never repeat within this cache.
		return lock.sequence = ++sequence;
	}

	private void giveBack(String name) throws RemoteException {
		try {
			lockServer.release(clientId, name);
		} finally {
			synchronized (this) {
				// The entry is removed even if the remote release fails, so waiting threads are
				// not left blocked.
				locks.remove(name);
				notifyAll();
			}
		}
	}

	private void await() throws RemoteException {
		try {
			wait();
		} catch (InterruptedException e) {
			throw new RemoteException("Interrupted while waiting for a lock", e);
		}
	}
}
