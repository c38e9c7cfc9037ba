/*
 * Describes one ESL hardware type: its screen, timing, paging, protocol and feature data. Jackson
 * builds JsonEslDriverType instances when deserialising this interface. DeviceCapabilities holds
 * one value of this type and bases its equals and hashCode on it.
 */
package se.tortevio.esl.type;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.awt.Color;
import java.awt.Dimension;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.ESLProtocolId;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.esltype.EslBorderLayout;
import se.tortevio.esl.esltype.EslLedLayout;
import se.tortevio.esl.esltype.JsonEslDriverType;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.serverapi.enums.ESLOrientation;

/**
 * Definition of the ESL driver capabilities.
 */
@JsonDeserialize(as = JsonEslDriverType.class)
public interface EslDriverType {

    String getArticle();

    Dimension getDMScreenSize();

    /**
     * Maps each feature to a set of Revision values rather than to a plain flag.
     */
    Map<EslFeature, EnumSet<Revision>> getFeatures();

    /**
     * Returns the name of the device file for this driver type.
     *
     * @return name of the corresponding device file
     */
    String getDeviceFileName();

    EslDisplayType getDisplayType();

    String getName();

    int getNoOfPages();

    Dimension getOverlaySize();

    int getProcessingTime();

    ESLProtocolId getProtocolId();

    int getRechargeTime();

    int getScreenRefreshTime();

    int getSecondaryPricePage();

    int getType();

    /**
     * NotSupported carries a null times array, so getTimes() must be checked before it is indexed.
     */
    ESLFlashTimes getValidFlashTimes();

    /**
     * The same null times array applies to ESLScrollTimes.NotSupported.
     */
    ESLScrollTimes getValidScrollTimes();

    int getXResolution();

    int getYResolution();

    boolean isFreezer();

    boolean isHideInClient();

    ESLOrientation getOrientation();

    List<Integer> getCompatibleTypes();

    List<Color> getColorPalette();

    /**
     * Takes the barcode as well as the type, so frame length is asked per label rather than per
     * type alone.
     */
    int getSupportedFrameLength(ValidESLBarcode barcode);

    /**
     * Takes the barcode as well as the feature, so callers ask per label rather than reading
     * getFeatures directly.
     */
    boolean hasFeature(EslFeature feature, ValidESLBarcode barcode);

    EslBorderLayout getBorderLayout();

    EslLedLayout getLedLayout();

    ProtocolSpecification getProtocol();
}
