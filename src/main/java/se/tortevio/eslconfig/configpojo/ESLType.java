/*
 * Describes one ESL type: a type id in 0..9999, an optional preloading override, and a driver
 * type. The driver type supplies the palette and page layout. The constructors normalise the id
 * and build two reverse maps from palette colour to palette index, one keyed by Color and one by
 * packed RGB int. getESLColorRef uses the int map to translate image colours. Page methods branch
 * on the driver's display type to report info pages, the first info page and locked pages.
 */
package se.tortevio.eslconfig.configpojo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.awt.Color;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.commons.image.ImageUtil;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.serialization.deserializers.ColorKeyDeserializer;
import se.tortevio.serialization.serializers.ColorKeySerializer;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.ec.ECEslTypeEntry;
import se.tortevio.serverapi.ec.Idable;

/**
 * Represents one type of ESL. Each ESLProduct can be connected to multiple
 * ESL types.
 *
 */
public class ESLType implements Remotable<ECEslTypeEntry>, Idable, Serializable {

    private static final Logger log = LogManager.getLogger(ESLType.class);
    private static final long serialVersionUID = 1L;

    private ConfigId id;

    /**
     * After construction this is always within 0..9999.
     */
    private final int eslTypeId;

    /**
     * Set by ESLProduct.addEslType and cleared by removeEslType.
     */
    private ESLProduct product;
    /**
     * Null means no explicit setting, and isSupportsPreloading then asks the driver type.
     */
    private Boolean supportsPreloading;
    private EslDriverType driverType;

    /**
     * Color keys need the custom key serializer and deserializer to round-trip as JSON object
     * keys.
     */
    @JsonSerialize(keyUsing = ColorKeySerializer.class)
    @JsonDeserialize(keyUsing = ColorKeyDeserializer.class)
    private Map<Color, Integer> colorESLRepresentationColor;
    private final int DEFAULT_UNKNOWN_COLOR_REF = 0;
    /**
     * Palette index keyed by Color.getRGB(), that is, ARGB packed into an int.
     */
    private Map<Integer, Integer> colorESLRepresentationInteger;

    // These are registers, not pages.
    public static byte FLASH_MASK_REGISTER = 29;
    public static byte LED_CMD_REGISTER = 30;

    /**
     * Builds the palette maps, then replaces them with the deserialized ones when those are
     * present in the JSON.
     */
    @JsonCreator
    public ESLType(
        @JsonProperty("id") ConfigId id,
        @JsonProperty("supportsPreloading") Boolean supportsPreloading,
        @JsonProperty("eslTypeId") int eslTypeId,
        @JsonProperty("driverType") EslDriverType driverType,
        @JsonProperty("colorESLRepresentationColor") Map<Color, Integer> colorESLRepresentationColor,
        @JsonProperty("colorESLRepresentationInteger") Map<Integer, Integer> colorESLRepresentationInteger
        ) {
        // The range check and folding run for JSON input too, so a stored 10005 loads as 5.
        this(id, eslTypeId, supportsPreloading, driverType);
        if (colorESLRepresentationColor != null) {
            this.colorESLRepresentationColor = colorESLRepresentationColor;
        }
        if (colorESLRepresentationInteger != null) {
            this.colorESLRepresentationInteger = colorESLRepresentationInteger;
        }
    }

    public ESLType(int eslTypeId, Boolean supportsPreloading, EslDriverType driverType) {
        this(new ConfigId(0), eslTypeId, supportsPreloading, driverType);
    }

    public ESLType(ConfigId id, int eslTypeId, Boolean supportsPreloading, EslDriverType driverType) {
        // Ids 10000..19999 are folded down with a warning; for example, 10042 becomes 42. Anything
        // else outside 0..9999, such as -1 or 20000, throws.
        if (eslTypeId >= 10000 && eslTypeId <= 19999) {
            log.warn("L65014 : ESL type ids are in the range of 0 to 9999, your provided: " + eslTypeId + ", decreasing by 10000.");
            eslTypeId -= 10000;
        } else if (eslTypeId < 0 || eslTypeId > 9999) {
            log.error("L52209 : ESL type ids are in the range of 0 to 9999, your provided: " + eslTypeId);
            throw new IllegalArgumentException("Illeagal ESL Type id: " + eslTypeId);
        }
        this.id = id;
        this.eslTypeId = eslTypeId;
        this.supportsPreloading = supportsPreloading;
        this.driverType = driverType;

        colorESLRepresentationColor = new HashMap<>();
        colorESLRepresentationInteger = new HashMap<>();

        // Without a driver type both maps stay empty.
        if (driverType != null) {
            // Reverse lookup from palette color to palette index
            for (int i = 0; i < driverType.getColorPalette().size(); i++) {
                Color clr = driverType.getColorPalette().get(i);
                // If the palette repeats a colour, the later index wins in both maps.
                colorESLRepresentationColor.put(clr, i);
                colorESLRepresentationInteger.put(clr.getRGB(), i);
            }
        }
    }

    @Override
    @JsonIgnore
    public ECEslTypeEntry getRemoteObject() {
        // product is null for a type not yet added to a product.
        return new ECEslTypeEntry(id, eslTypeId, RemotableHelper.getConfigId(product), supportsPreloading);
    }

    @JsonIgnore
    public int getNoOfInfoPages() {
        // On DM, one page is subtracted, plus one more when preloading is supported, checked with
        // a null barcode. For example, 8 driver pages give 7 info pages, or 6 with preloading. On
        // SEGMENT four are subtracted, so 32 pages give 28. Other display types throw.
        if (driverType.getDisplayType() == EslDisplayType.DM) {
            return driverType.getNoOfPages() - 1 - (isSupportsPreloading(null) ? 1 : 0);
        } else if (driverType.getDisplayType() == EslDisplayType.SEGMENT) {
            return driverType.getNoOfPages() - 2 - 1 - 1;
        } else {
            throw new PricerRuntimeException("Trying to get number of pages for non page based ESL.");
        }
    }

    @JsonIgnore
    public int getFirstInfoPage() {
        // Both page-based display types start info pages at 1; POSTER and the rest throw.
        if (driverType.getDisplayType() == EslDisplayType.DM) {
            return 1;
        } else if (driverType.getDisplayType() == EslDisplayType.SEGMENT) {
            return 1;
        } else {
            throw new PricerRuntimeException("Trying to get number of pages for non page based ESL.");
        }
    }

    @JsonIgnore
    public byte[] getLockedPages() {
        // POSTER locks only page 0 and is accepted here, unlike in the two methods above. DM with
        // preloading also locks the driver's secondary price page, cast to byte.
        if (driverType.getDisplayType() == EslDisplayType.SEGMENT) {
            return getSegmentLockedPages();
        } else if (driverType.getDisplayType() == EslDisplayType.DM) {
            if (isSupportsPreloading(null)) {
                return new byte[] {0, (byte) driverType.getSecondaryPricePage()};
            } else {
                return new byte[] {0};
            }
        } else if (driverType.getDisplayType() == EslDisplayType.POSTER) {
            return new byte[] {0};
        } else {
            throw new PricerRuntimeException("Trying to get number of pages for non page based ESL.");
        }
    }

    @JsonIgnore
    public static byte[] getSegmentLockedPages() {
        // 0 first, then 29 30 31 for flash and additional commands.
        return new byte[] {0, 29, 30, 31};
    }

    @JsonIgnore
    public static byte[] getSegmentLockedPagesPriceNotIncluded() {
        // 29 30 31 for flash and additional commands. Not 0.
        return new byte[] {29, 30, 31};
    }

    /**
     * barcode reaches the driver feature check only when supportsPreloading is null. The page
     * methods pass null.
     */
    @JsonIgnore
    public boolean isSupportsPreloading(ValidESLBarcode barcode) {
        // Without an explicit setting, the driver type decides.
        return supportsPreloading == null ? driverType.hasFeature(EslFeature.PRELOAD, barcode) : supportsPreloading;
    }

    @JsonIgnore
    public int getESLColorRef(int clr) {
        // clr is a packed ARGB int, as from Color.getRGB(), and an exact palette match returns its
        // index directly.
        Integer ref = colorESLRepresentationInteger.get(clr);
        if (ref == null) {
            // Fall back to the nearest palette color.
            ref = colorESLRepresentationInteger.get(ImageUtil.findNearestColor(new Color(clr), driverType.getColorPalette()).getRGB());
        }
        // The nearest colour comes from the same palette the maps were built from, so its key is
        // normally present. If the map was replaced and lacks it, unboxing null throws
        // NullPointerException.
        return ref;
    }

    @Override
    public String toString() {
        // product is not printed; printing it would recurse, since ESLProduct's generated toString
        // prints its connected types.
        return "ESLType(id=" + this.getId() + ", eslTypeId=" + this.getEslTypeId() + ", supportsPreloading=" + this.getSupportsPreloading()
            + ", driverType=" + this.getDriverType() + ", colorESLRepresentationColor=" + this.getColorESLRepresentationColor() + ", DEFAULT_UNKNOWN_COLOR_REF=" + DEFAULT_UNKNOWN_COLOR_REF + ", colorESLRepresentationInteger="
            + this.getColorESLRepresentationInteger() + ")";
    }

    @Override
    public ConfigId getId() {
        return id;
    }

    @Override
    public void setId(ConfigId id) {
        this.id = id;
    }

    public int getEslTypeId() {
        return eslTypeId;
    }

    /**
     * This setter alone leaves the product's list unchanged, while ESLProduct.addEslType and
     * removeEslType update both sides.
     */
    public void setProduct(ESLProduct product) {
        this.product = product;
    }

    public ESLProduct getProduct() {
        return product;
    }

    public Boolean getSupportsPreloading() {
        return supportsPreloading;
    }

    public void setSupportsPreloading(Boolean supportsPreloading) {
        this.supportsPreloading = supportsPreloading;
    }

    public EslDriverType getDriverType() {
        return driverType;
    }

    /**
     * The colour maps are not rebuilt and still reflect the palette the type was constructed with.
     */
    public void setDriverType(EslDriverType driverType) {
        this.driverType = driverType;
    }

    public Map<Color, Integer> getColorESLRepresentationColor() {
        return colorESLRepresentationColor;
    }

    /**
     * getESLColorRef reads only the integer-keyed map, so replacing this one does not change
     * colour translation.
     */
    public void setColorESLRepresentationColor(Map<Color, Integer> colorESLRepresentationColor) {
        this.colorESLRepresentationColor = colorESLRepresentationColor;
    }

    public Map<Integer, Integer> getColorESLRepresentationInteger() {
        return colorESLRepresentationInteger;
    }

    /**
     * The map is used as given; getESLColorRef depends on it holding every palette colour's getRGB
     * key.
     */
    public void setColorESLRepresentationInteger(Map<Integer, Integer> colorESLRepresentationInteger) {
        this.colorESLRepresentationInteger = colorESLRepresentationInteger;
    }

}
