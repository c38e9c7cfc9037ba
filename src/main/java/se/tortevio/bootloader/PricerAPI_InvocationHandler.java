/*
 * Routes each proxied API call reflectively to a fixed delegate object and logs entry and exit at
 * trace level. After every call, whether it succeeded or threw, it asks the entity manager handler
 * to force cleanup and warns when cleanup was still needed.
 */
package se.tortevio.bootloader;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.jpa.EntitiyManagerHandlerImpl;

public class PricerAPI_InvocationHandler implements InvocationHandler, Serializable {

    private final static Logger log = LogManager.getLogger(PricerAPI_InvocationHandler.class);
    private final Object delegate;

    private static long serialVersionUID = 2L;

    public PricerAPI_InvocationHandler(Object delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {

        if (log.isTraceEnabled()){
            log.trace("L45404 : Pricer API called with Method '{}' params {}", method.getName(), args);
        }

        try {
            return method.invoke(delegate, args);
        }
        catch (InvocationTargetException ite){
            // Unwrapping rethrows the delegate's own exception, so the proxy's caller sees the
            // declared exception instead of the reflection wrapper.
            throw ite.getTargetException();
        }
        finally {
            if (log.isTraceEnabled()){
                log.trace("L45403 : Method '" + method.getName() + "' exited in Pricer API.");
            }
            // Runs in finally so leftover resources are checked even when the call threw. A true
            // result means cleanup still had work to do.
            if (EntitiyManagerHandlerImpl.forceCleanup()){
                log.warn("L45405 : Method '" + method.getName() + "' in Pricer API did not clean up all its resources.");
            }
        }
    }

}
