/*
 * Describes a label model: its timings, orientation, split layout and a list of (view, IPF) pairs,
 * where a null IPF marks the default. View lookups walk that list in insertion order. getAllViews
 * drops repeats, getViewForIpf prefers an exact IPF match and falls back to the first default-IPF
 * view, and LED fields can be stripped through ESLView.withoutLedFields. The link positions of the
 * price views decide how many items the model shows. The used registers combine register 0, a
 * preload page from the product's ESL types and the registers configured on the info views.
 */
package se.tortevio.eslconfig.configpojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import lombok.Getter;
import lombok.Setter;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.ec.ECEslModelEntry;
import se.tortevio.serverapi.ec.Idable;
import se.tortevio.serverapi.enums.ESLOrientation;
import se.tortevio.serverapi.enums.ViewType;

/**
 * A label model of a product: its timing and layout settings and its views. Each view is
 * connected to the model for an IPF (null for the default IPF).
 */
@Getter
@Setter
@JsonIdentityInfo(
        generator = ObjectIdGenerators.UUIDGenerator.class,
        scope = ESLModel.class)
public class ESLModel implements Idable, Remotable<ECEslModelEntry>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A view of the model and the IPF it is used for.
     */
    @Getter
    @Setter
    public static class ModelView implements Serializable {

        private static final long serialVersionUID = 1L;

        private ESLView view;
        private String ipf;

        public ModelView() {
        }

        public ModelView(ESLView view, String ipf) {
            this.view = view;
            this.ipf = ipf;
        }
    }

    /**
     * The views of a model sorted by use: price views per IPF, info views and the overlay view.
     */
    @Getter
    public static class ModelViewInfo {

        /**
         * LinkedHashMap keeps the order in which price views were added; a later price view for
         * the same IPF replaces the earlier one, and the null key holds the default-IPF view.
         */
        private final Map<String, ESLView> priceViewsPerIpf = new LinkedHashMap<>();
        private final List<ESLView> infoViews = new ArrayList<>();
        /**
         * Written directly by getViewsInfo; when several overlay views exist, the last one in the
         * list wins.
         */
        private ESLView overlayView;
    }

    private ConfigId id;
    private String name;
    private ESLProduct product;
    private boolean isDefault;
    private int flashOnTime;
    private int flashOffTime;
    private int scrollTime;
    private ESLOrientation orientation;
    private int verticalSplits;
    private int horizontalSplits;
    private int splitLineWidth;
    private boolean disabled;
    /**
     * The same view may appear here several times, once for each IPF it serves.
     */
    private List<ModelView> views = new ArrayList<>();

    @JsonCreator
    public ESLModel(@JsonProperty("id") ConfigId id, @JsonProperty("name") String name,
            @JsonProperty("flashOnTime") int flashOnTime, @JsonProperty("flashOffTime") int flashOffTime,
            @JsonProperty("scrollTime") int scrollTime, @JsonProperty("orientation") ESLOrientation orientation,
            @JsonProperty("verticalSplits") int verticalSplits, @JsonProperty("horizontalSplits") int horizontalSplits,
            @JsonProperty("splitLineWidth") int splitLineWidth, @JsonProperty("disabled") boolean disabled) {
        this.id = id;
        this.name = name;
        this.flashOnTime = flashOnTime;
        this.flashOffTime = flashOffTime;
        this.scrollTime = scrollTime;
        this.orientation = orientation;
        this.verticalSplits = verticalSplits;
        this.horizontalSplits = horizontalSplits;
        this.splitLineWidth = splitLineWidth;
        this.disabled = disabled;
    }

    /**
     * The model used to send the off view of an unlinked label: no views, no splits.
     */
    public static ESLModel eslModelForUnlink() {
        // Arguments follow the constructor order: flash and scroll times 0, orientation DEGREES_0,
        // and -1 for both split counts and the split line width; no views are added.
        return new ESLModel(new ConfigId(-1), "Unlink", 0, 0, 0, ESLOrientation.DEGREES_0, -1, -1, -1, false);
    }

    public static Set<Byte> getEmptyUsedRegisters() {
        return Collections.emptySet();
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public void addView(ESLView view, String ipf) {
        views.add(new ModelView(view, ipf));
    }

    @JsonIgnore
    public List<ESLView> getAllViews() {
        List<ESLView> result = new ArrayList<>();
        for (ModelView mv : views) {
            // ESLView does not override equals, so this drops only repeated references to the same
            // view object and keeps its first position.
            if (!result.contains(mv.getView())) {
                result.add(mv.getView());
            }
        }
        return result;
    }

    private List<ESLView> getViews(ViewType type) {
        List<ESLView> result = new ArrayList<>();
        // Goes through getAllViews, so a view registered for several IPFs is listed once.
        for (ESLView view : getAllViews()) {
            if (view.getType() == type) {
                result.add(view);
            }
        }
        return result;
    }

    @JsonIgnore
    public List<ESLView> getPriceViews() {
        return getViews(ViewType.PRICE);
    }

    @JsonIgnore
    public List<ESLView> getInfoViews() {
        return getViews(ViewType.INFO);
    }

    @JsonIgnore
    public ESLView getOverlayView() {
        List<ESLView> overlays = getViews(ViewType.OVERLAY);
        // Takes the first overlay in insertion order, whereas getViewsInfo keeps the last.
        return overlays.isEmpty() ? null : overlays.get(0);
    }

    /**
     * True when the model has a view of the type for the IPF; a null IPF matches any.
     */
    public boolean containsViewForIPF(ViewType type, String ipf) {
        for (ModelView mv : views) {
            // With ipf null any view of the type matches, including default-IPF entries; a
            // non-null IPF does not match an entry whose IPF is null.
            if (mv.getView().getType() == type && (ipf == null || ipf.equals(mv.getIpf()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The view of the type for the IPF, else the one for the default IPF (null), else null. LED
     * fields are left out unless includeLed.
     */
    private ESLView getViewForIpf(ViewType type, String ipf, boolean includeLed) {
        // Only the first default-IPF view of the type is kept as the fallback.
        ESLView fallback = null;
        for (ModelView mv : views) {
            if (mv.getView().getType() != type) {
                continue;
            }
            // An exact match returns at once, even if a default view came earlier; e.g. for
            // entries (PRICE, null) then (PRICE, "A"), ipf "A" gives the second view and ipf "B"
            // gives the first.
            if (ipf != null && ipf.equals(mv.getIpf())) {
                // withoutLedFields builds a new copy on each call, so the stored view itself is
                // never altered.
                return includeLed ? mv.getView() : mv.getView().withoutLedFields();
            }
            if (fallback == null && mv.getIpf() == null) {
                fallback = mv.getView();
            }
        }
        if (fallback == null) {
            return null;
        }
        return includeLed ? fallback : fallback.withoutLedFields();
    }

    public ESLView getPriceView(String ipf, boolean includeLed) {
        return getViewForIpf(ViewType.PRICE, ipf, includeLed);
    }

    /**
     * The views of the type for each IPF in order, or every view of the type when ipfs is null.
     */
    public List<ESLView> getViewsPerIPF(ViewType type, List<String> ipfs, boolean includeLed) {
        List<ESLView> result = new ArrayList<>();
        // Without IPFs the result follows getViews, so each distinct view appears once. With IPFs,
        // an IPF lacking both its own and a default view is skipped, and two IPFs falling back to
        // the same default view list it twice.
        if (ipfs == null) {
            for (ESLView view : getViews(type)) {
                result.add(includeLed ? view : view.withoutLedFields());
            }
        } else {
            for (String ipf : ipfs) {
                ESLView view = getViewForIpf(type, ipf, includeLed);
                if (view != null) {
                    result.add(view);
                }
            }
        }
        return result;
    }

    @JsonIgnore
    public ModelViewInfo getViewsInfo() {
        ModelViewInfo info = new ModelViewInfo();
        for (ModelView mv : views) {
            switch (mv.getView().getType()) {
                case PRICE:
                    // Reads the raw list with no deduplication, so a view registered for several
                    // IPFs is stored under each IPF key.
                    info.getPriceViewsPerIpf().put(mv.getIpf(), mv.getView());
                    break;
                case INFO:
                    // An info view registered for several IPFs is added once per entry here,
                    // unlike getInfoViews.
                    info.getInfoViews().add(mv.getView());
                    break;
                case OVERLAY:
                    info.overlayView = mv.getView();
                    break;
                default:
                    break;
            }
        }
        return info;
    }

    /**
     * The link positions (item positions) that the price views show.
     */
    @JsonIgnore
    public Set<Integer> getLinkPositions() {
        Set<Integer> positions = new TreeSet<>();
        // The TreeSet merges positions across price views, so a position shown in two views counts
        // once, and the positions come out in ascending order.
        for (ESLView view : getPriceViews()) {
            positions.addAll(view.getLinkPosistions());
        }
        return positions;
    }

    @JsonIgnore
    public int getItemPositions() {
        // Never below 1, so a model whose price views show no link position still counts as one
        // item.
        return Math.max(1, getLinkPositions().size());
    }

    @JsonIgnore
    public boolean isMultiItem() {
        // True only for two or more distinct link positions.
        return getLinkPositions().size() > 1;
    }

    @JsonIgnore
    public boolean isMultiItemSupported() {
        return isMultiItem();
    }

    @JsonIgnore
    public ESLType getEslTypeForModel() {
        // Takes the first of the product's connected types; it throws when product is null or the
        // list is empty.
        return product.getConnectedEslTypesImmutable().get(0);
    }

    /**
     * The registers the views of the model use on a label: the price page, the secondary price
     * page of labels that preload, the registers of the info views and, when the LED is kept
     * alive, the LED register.
     */
    public Set<Byte> getUsedRegisters(boolean includeLed, EslDriverType driverType, ValidESLBarcode barcode) {
        Set<Byte> registers = getUsedRegistersNoLed(barcode, driverType);
        if (includeLed) {
            // Added after the no-LED set is built; the TreeSet ignores it if it is already
            // present.
            registers.add(ESLType.LED_CMD_REGISTER);
        }
        return registers;
    }

    public Set<Byte> getUsedRegistersNoLed(ValidESLBarcode barcode, EslDriverType driverType) {
        Set<Byte> registers = new TreeSet<>();
        // Register 0 is always included, even for a model with no views.
        registers.add((byte) 0);
        if (product != null) {
            for (ESLType type : product.getConnectedEslTypesImmutable()) {
                // driverType is dereferenced only when the product has connected types. Several
                // matching types still add the secondary page just once.
                if (type.getEslTypeId() == driverType.getType() && type.isSupportsPreloading(barcode)) {
                    // The cast keeps only the low eight bits of the page number.
                    registers.add((byte) driverType.getSecondaryPricePage());
                }
            }
        }
        for (ESLView view : getInfoViews()) {
            // Info views without a configured register add nothing; byteValue keeps only the low
            // eight bits.
            if (view.getConfigRegister() != null) {
                registers.add(view.getConfigRegister().byteValue());
            }
        }
        return registers;
    }

    @Override
    @JsonIgnore
    public ECEslModelEntry getRemoteObject() {
        // The product is reduced to its config id through RemotableHelper; the views are not part
        // of the remote entry.
        return new ECEslModelEntry(id, name, RemotableHelper.getConfigId(product), isDefault, flashOnTime, flashOffTime, scrollTime,
                orientation, verticalSplits, horizontalSplits, splitLineWidth, disabled);
    }

    @Override
    public String toString() {
        return "ESLModel(id=" + id + ", name=" + name + ")";
    }
}
