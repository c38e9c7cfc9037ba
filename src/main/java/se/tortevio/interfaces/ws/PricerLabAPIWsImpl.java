/*
 * Exposes the lab API as a document/literal, wrapped SOAP endpoint through JAX-WS annotations,
 * holding the PricerLabAPI it was built with in a private field that nothing outside the class can
 * set.
 */
package se.tortevio.interfaces.ws;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import se.tortevio.interfaces.lab.PricerLabAPI;

/**
 * Web service of the lab API that delegates every call to a {@link PricerLabAPI} implementation.
 */
@WebService(name = "PricerLabAPI",
serviceName = "PricerLabAPI",
targetNamespace = "http://lab.interface.tortevio.se/")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public class PricerLabAPIWsImpl implements PricerLabAPI {

    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it null.
     */
    private PricerLabAPI api;

    /**
     * JAX-WS requires a public no-argument constructor so the runtime can create the endpoint
     * itself.
     */
    public PricerLabAPIWsImpl() {
    }

    public PricerLabAPIWsImpl(PricerLabAPI api) {
        this.api = api;
    }
}
