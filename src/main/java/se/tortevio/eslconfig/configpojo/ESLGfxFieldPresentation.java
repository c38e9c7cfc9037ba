/*
 * Base for graphical field presentations drawn as shapes. Subclasses supply the shape type,
 * required data fields and colour fields. validateEntry turns a map of string-encoded graphics
 * data into a server-side gfx entry. getInt, getColor and getBoolean decode values from that map,
 * and serializeColor encodes colours back into it. validateEntry checks the subclass field list,
 * then the data, then stamps the reserved GFX_TYPE key with the shape id. It builds the entry with
 * the two aggregation rules held by the superclass.
 */
package se.tortevio.eslconfig.configpojo;

import java.awt.Color;
import java.io.Serializable;
import java.util.Map;

import lombok.EqualsAndHashCode;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.esl.image.shapes.DrawShape;
import se.tortevio.esl.image.shapes.ESLShapeType;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.ec.ECEslFieldPresGfxEntry;
import se.tortevio.serverapi.ec.EslMultiItemProperty;
import se.tortevio.serverapi.enums.RuleAggregation;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;

@EqualsAndHashCode(callSuper = false)
public abstract class ESLGfxFieldPresentation extends ESLFieldPresentation implements DrawShape, HasDataSource, Serializable {

    private static final Logger log = LogManager.getLogger(ESLGfxFieldPresentation.class);
    private static final long serialVersionUID = 1L;

    /**
     * Don't include GFX_TYPE. 
     */
    protected abstract String[] getRequiredFields();

    public abstract ESLShapeType getShapeType();

    public abstract String[] getColorFields();

    public ESLGfxFieldPresentation(final RuleAggregation ruleAggregationItemData, final RuleAggregation ruleAggregationConvResult) {
        super(ruleAggregationItemData, ruleAggregationConvResult);
    }

    /**
     * A missing key yields null, which Integer.parseInt rejects with NumberFormatException, so
     * absent and non-numeric values both end in PricerRuntimeException. For example, "12" gives 12
     * and "12px" throws.
     */
    protected int getInt(final Map<String, String> gfxData, final String key) {
        final String val = gfxData.get(key);
        try {
            return Integer.parseInt(val);
        } catch (final NumberFormatException ex) {
            log.debug("L65118 : Internal error. Corrupt GFX data, expected clean integer got: " + val);
            throw new PricerRuntimeException("Internal error. Corrupt GFX data, expected clean integer got: " + val, ex);
        }
    }

    /**
     * The integer is read as packed RGB and new Color(int) makes it opaque. For example,
     * "-16777216" gives black.
     */
    protected Color getColor(final Map<String, String> gfxData, final String key) {
        return new Color(getInt(gfxData, key));
    }

    /**
     * A missing key, or any text other than "true" in any letter case, gives false.
     */
    protected boolean getBoolean(final Map<String, String> gfxData, final String key) {
        final String val = gfxData.get(key);
        return Boolean.parseBoolean(val);
    }

    /**
     * getRGB packs alpha into the top byte, so opaque red is written as "-65536".
     */
    protected String serializeColor(final Color c) {
        return Integer.toString(c.getRGB());
    }

    public abstract void validate() throws ApiConstraintViolationException;

    protected ECEslFieldPresGfxEntry validateEntry(final ConfigId fieldId, final Map<String, String> gfxData,
        final int fieldOrderWithinView, final int serverSideZorder, final EslMultiItemProperty multiProp) throws ApiConstraintViolationException {
        // The subclass list is checked before the data. GFX_TYPE is written only after both
        // checks, so the reserved key is never treated as caller data. gfxData is changed in place
        // and that same map goes into the entry.
        validateRequiredFields();

        validateGfxData(gfxData);

        // Overwrites any GFX_TYPE value already present in the map.
        gfxData.put("GFX_TYPE", Integer.toString(getShapeType().getId()));

        return new ECEslFieldPresGfxEntry(fieldId, gfxData, fieldOrderWithinView, serverSideZorder, multiProp, getRuleAggregationItemData(),
            getRuleAggregationConvResult());

    }

    /**
     * A required list that names GFX_TYPE in any letter case is a programming error. It throws an
     * unchecked exception rather than the API constraint exception.
     */
    private void validateRequiredFields() {
        for (final String required : getRequiredFields()) {
            if (required.equalsIgnoreCase("GFX_TYPE")) {
                log.debug("L65117 : Internal error. Reserved field GFX_TYPE illegally used.");
                throw new PricerRuntimeException("Internal error. Reserved field GFX_TYPE illegally used.");
            }
        }
    }

    protected void validateGfxData(final Map<String, String> gfxData) throws ApiConstraintViolationException {
        // A missing required field is only logged at debug level, and nothing here throws for it.
        // The two names tested below are skipped without a log line.
        for (final String required : getRequiredFields()) {
            if (gfxData.get(required) == null) {
                if (required.equals("HARDCODEDARG")) {
                    // Don't care.
                } else if (required.equals("ITEMPROPNAME)")) {
                    // Don't care.
                } else {
                    log.debug("L65126 : Required GFX data field not found: " + required);
                }
            }
        }
        if (gfxData.keySet().size() != gfxData.size()) {
            log.debug("L65119 : Internal error. GFX data contains extra field.");
            throw new PricerRuntimeException("Internal error. GFX data contains extra field.");
        }
    }
}
