/*
 * Remote callbacks over Java RMI keyed by filename; retry also carries a sequence number.
 */
package dfs.dfsservice;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface LockCacheConnector extends Remote {
    void revoke(String filename) throws RemoteException;
    void retry(String filename, long sequence) throws RemoteException;
}
