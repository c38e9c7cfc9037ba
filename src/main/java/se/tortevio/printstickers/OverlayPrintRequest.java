/*
 * Wraps a stored print overlay request together with the target host name, printer ID and start
 * position, and exposes its item and model as API types. Lombok @Data supplies getters, equals,
 * hashCode and toString over the four final fields, and the constructor is written out with
 * @ConstructorProperties naming them.
 */
package se.tortevio.printstickers;

import java.beans.ConstructorProperties;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.jpa.entity.PrintOverlayRequest;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.errors.EslModelDoesNotExistException;
import se.tortevio.serverapi.print.IPrintRequest;

@Data
public class OverlayPrintRequest implements IPrintRequest {

    private static final Logger log = LogManager.getLogger(OverlayPrintRequest.class);

    private final String hostname;
    private final String printerId;
    private final int startPosition;
    private final PrintOverlayRequest dbPrintRequest;

    public ESLModel getModel() {
        // The configuration service is fetched from the application context on every call. A
        // missing model is logged and yields null instead of an exception.
        ESLConfigurationServiceInternal configService = PricerApplicationContextHolder
                .getBean(ESLConfigurationServiceInternal.class);
        try {
            return configService.getModel(new ConfigId(dbPrintRequest.getModelID().intValue()));
        } catch (EslModelDoesNotExistException e) {
            log.error("E90067 : Model could not be found, returning null instead");
            return null;
        }
    }

    public ValidItemId getItemId() {
        return new ValidItemId(dbPrintRequest.getItemID());
    }

    @Override
    public ConfigId getModelId() {
        // A fresh ConfigId is built from the stored numeric model ID on each call; it is the same
        // ID that getModel resolves.
        return new ConfigId(dbPrintRequest.getModelID().intValue());
    }

    @ConstructorProperties({"hostname", "printerId", "startPosition", "dbPrintRequest"})
    public OverlayPrintRequest(String hostname, String printerId, int startPosition, PrintOverlayRequest dbPrintRequest) {
        this.hostname = hostname;
        this.printerId = printerId;
        this.startPosition = startPosition;
        this.dbPrintRequest = dbPrintRequest;
    }
}
