package se.tortevio.interfaces.lab;

import java.rmi.Remote;

/**
 * The lab API (RMI "pricer_lab", SOAP /pricer_lab). It is offered only while it declares methods;
 * this version declares none, so BootStrap registers neither interface.
 */
public interface PricerLabAPI extends Remote {
}
