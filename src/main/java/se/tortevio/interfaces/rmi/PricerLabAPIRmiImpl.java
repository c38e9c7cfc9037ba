/*
 * Exports an object for the lab API over RMI. Because it extends UnicastRemoteObject, the super()
 * call exports it during construction, which is why the constructor throws RemoteException.
 */
package se.tortevio.interfaces.rmi;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.interfaces.lab.PricerLabAPI;

/**
 * RMI endpoint of the lab API, served by the shared internal services.
 */
public class PricerLabAPIRmiImpl extends UnicastRemoteObject implements PricerLabAPI {

    private static final long serialVersionUID = 1L;

    /**
     * transient because UnicastRemoteObject is Serializable; this keeps the services object out of
     * any serialized form.
     */
    private final transient CommonServices commonServices;

    public PricerLabAPIRmiImpl(CommonServices commonServices) throws RemoteException {
        super();
        this.commonServices = commonServices;
    }
}
