/*
 * Declares the DFS service's remote operations for Java RMI; every call may throw RemoteException
 * when the remote call fails.
 */
package dfs.dfsservice;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/*
 * This represents a connector specific to the DFS service.
 */
public interface DFSConnector extends Remote {

    List<String> dir(String path) throws RemoteException;

    boolean mkdir(String name) throws RemoteException;

    boolean rmdir(String name) throws RemoteException;

    byte[] get(String name) throws RemoteException;

    /**
     * Sends the whole contents as one byte array and returns a boolean result.
     */
    boolean put(String name, byte[] buf) throws RemoteException;

    boolean delete(String name) throws RemoteException;

    void stop() throws RemoteException;
}
