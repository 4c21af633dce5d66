/*
 * Remote lock calls over Java RMI, each naming a client and a filename; acquire also passes a
 * sequence.
 */
package dfs.lockservice;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface LockConnector extends Remote {
  boolean acquire(String clientId, String filename, long sequence) throws RemoteException;
  void release(String clientId, String filename) throws RemoteException;
  void stop() throws RemoteException;
}
