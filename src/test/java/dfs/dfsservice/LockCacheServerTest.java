/*
 * Four threads in two caches each take "/f" twenty times, checking that only one holds it at a
 * time and that it moves between the caches. Each cache needs its own registry and port, because
 * its client id is built from them.
 */
package dfs.dfsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dfs.lockservice.LockConnector;
import dfs.lockservice.LockServer;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class LockCacheServerTest {

	@Test(timeout = 60000)
	public void lockPassesBetweenTwoCachesThroughRevokeAndRetry() throws Exception {
		LockServer lockServer = new LockServer(47011);
		LockConnector lockService = (LockConnector) LocateRegistry.getRegistry("localhost", 47011).lookup("LockService");
		Registry[] registries = { LocateRegistry.createRegistry(47012), LocateRegistry.createRegistry(47013) };
		// Incremented inside the lock, it must read 1 each time, or two holders overlapped.
		AtomicInteger inside = new AtomicInteger();
		List<Integer> holders = Collections.synchronizedList(new ArrayList<>());
		List<LockCacheServer> caches = new ArrayList<>();
		List<Callable<Object>> users = new ArrayList<>();
		for (int c = 0; c < registries.length; c++) {
			LockCacheServer cache = new LockCacheServer(lockService, registries[c], 47012 + c);
			caches.add(cache);
			int holder = c;
			// dve vlakna v kazdej cache: zamok sa strieda aj medzi vlaknami jednej cache
			for (int t = 0; t < 2; t++) {
				users.add(() -> {
					for (int i = 0; i < 20; i++) {
						cache.acquire("/f");
						assertEquals(1, inside.incrementAndGet());
						holders.add(holder);
						Thread.sleep(2);
						inside.decrementAndGet();
						cache.release("/f");
					}
					return null;
				});
			}
		}
		for (Future<Object> user : Executors.newFixedThreadPool(users.size()).invokeAll(users))
			user.get();
		// Two caches times two threads times twenty rounds make 80 entries.
		assertEquals(80, holders.size());
		int switches = 0;
		for (int i = 1; i < holders.size(); i++)
			if (!holders.get(i).equals(holders.get(i - 1)))
				switches++;
		// zamok presiel z jednej cache do druhej a spat
		assertTrue(switches >= 2);
		// The caches stop before their registries go away, since stopping gives their locks back
		// to the lock service.
		for (LockCacheServer cache : caches)
			cache.stop();
		for (Registry registry : registries)
			UnicastRemoteObject.unexportObject(registry, true);
		lockServer.stop();
	}
}
