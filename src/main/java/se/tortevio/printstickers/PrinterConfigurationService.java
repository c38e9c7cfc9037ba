/*
 * Declares printer setup operations: saving and reading host print configurations, listing printer
 * names and sticker sizes, and supplying the default print model and its ESL model.
 */
package se.tortevio.printstickers;

import java.util.List;

import se.tortevio.commons.web.PrintHostConfiguration;
import se.tortevio.commons.web.PrintModelConfiguration;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.jpa.entity.StickerSize;

/**
 * The StickerSize here is the JPA entity, not the se.tortevio.commons.web.StickerSize type that
 * PrintDispatcher uses.
 */
public interface PrinterConfigurationService {

    public void savePrinterConfiguration(List<? extends PrintHostConfiguration> listSettings);

    public List<String> getPrinterNames();

    public List<StickerSize> getAllStickerSizes();

    public ESLModel getDefaultPrintEslModel();

    public PrintModelConfiguration getDefaultPrintModel();

    /**
     * Returns the same wildcard element type that savePrinterConfiguration accepts.
     */
    public List<? extends PrintHostConfiguration> getPrinterConfiguration();

    public List<PrintModelConfiguration> getDefaultHostConfiguration();
}
