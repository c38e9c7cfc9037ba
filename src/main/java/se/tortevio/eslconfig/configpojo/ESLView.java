/*
 * Holds one label view: its type, inversion, IR key button, optional configured register, scroll
 * page registers and ordered fields. The register to write comes from a RegisterSource strategy;
 * CONFIG_REGISTRY_SOURCE reads configRegister. Queries over the fields report scrolling, flashing,
 * LED use and link positions. withoutLedFields builds a filtered copy. getAllRemoteCompoundFields
 * turns each field and its per-page presentations, rules and conversions into remote entries.
 */
package se.tortevio.eslconfig.configpojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import lombok.Getter;
import lombok.Setter;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.ec.ECEslConversionEntry;
import se.tortevio.serverapi.ec.ECEslFieldEntry;
import se.tortevio.serverapi.ec.ECEslFieldPresEmptySegmentEntry;
import se.tortevio.serverapi.ec.ECEslFieldPresLedEntry;
import se.tortevio.serverapi.ec.ECEslFieldPresSegmentEntry;
import se.tortevio.serverapi.ec.ECEslRuleEntry;
import se.tortevio.serverapi.ec.ECEslViewEntry;
import se.tortevio.serverapi.ec.Idable;
import se.tortevio.serverapi.enums.FieldPresentationType;
import se.tortevio.serverapi.enums.ViewType;

/**
 * A view of a label model: a price, info, off or overlay page with its fields. A view may scroll:
 * actualPages then lists the register of each scroll page; configRegister is the register an info
 * view is written to.
 */
@Getter
@Setter
@JsonIdentityInfo(
        generator = ObjectIdGenerators.UUIDGenerator.class,
        scope = ESLView.class)
public class ESLView implements Idable, Remotable<ECEslViewEntry>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Tells which register a view is written to.
     */
    public interface RegisterSource {

        /** True when the register configured on the view is used as it is. */
        boolean useUserSpecified();

        /**
         * Gives the register for the given view; each implementation decides where it comes from.
         */
        byte getESLRegister(ESLView view);
    }

    /**
     * Uses the register configured on the view (0 when none is configured).
     */
    public static final RegisterSource CONFIG_REGISTRY_SOURCE = new ConfigRegisterSource();

    /**
     * Holds no state, so the single shared instance serves every view.
     */
    private static final class ConfigRegisterSource implements RegisterSource, Serializable {

        private static final long serialVersionUID = 1L;

        @Override
        public boolean useUserSpecified() {
            return true;
        }

        @Override
        public byte getESLRegister(ESLView view) {
            // A null configRegister gives 0; byteValue keeps only the low eight bits, so 300
            // becomes 44.
            return view.getConfigRegister() == null ? 0 : view.getConfigRegister().byteValue();
        }
    }

    /**
     * A field together with its remote entry (presentations, rules and conversions).
     */
    @Getter
    public static class CompoundFieldData implements Serializable {

        private static final long serialVersionUID = 1L;

        private final ESLField field;
        /**
         * Built by getAllRemoteCompoundFields, so it already lists the field's presentation, rule
         * and conversion entries.
         */
        private final ECEslFieldEntry entry;

        public CompoundFieldData(ESLField field, ECEslFieldEntry entry) {
            this.field = field;
            this.entry = entry;
        }
    }

    private ConfigId id;
    private String name;
    private ViewType type;
    private boolean inverted;
    /**
     * Nullable; passed unchanged into the remote view entry.
     */
    private Integer irKeyButton;
    /**
     * Nullable; read by CONFIG_REGISTRY_SOURCE and by ESLModel when it collects used registers.
     */
    private Integer configRegister;
    /**
     * Empty for a view that does not scroll; getNumOfScrollPages still reports 1 then.
     */
    private List<Byte> actualPages = new ArrayList<>();
    private List<ESLField> fields = new ArrayList<>();

    @JsonCreator
    public ESLView(@JsonProperty("id") ConfigId id, @JsonProperty("name") String name, @JsonProperty("type") ViewType type,
            @JsonProperty("inverted") boolean inverted) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.inverted = inverted;
    }

    public void addField(ESLField field) {
        fields.add(field);
    }

    @JsonIgnore
    public List<ESLField> getAllFieldsImmutable() {
        return Collections.unmodifiableList(new ArrayList<>(fields));
    }

    public byte getESLRegister(RegisterSource source) {
        return source.getESLRegister(this);
    }

    /**
     * One page, or one per scroll register when the view scrolls.
     */
    @JsonIgnore
    public int getNumOfScrollPages() {
        // Zero or one page register both count as one page, so hasScroll needs at least two: e.g.
        // pages [3, 4] give 2 and hasScroll is true.
        return Math.max(1, actualPages.size());
    }

    public boolean hasScroll() {
        return getNumOfScrollPages() > 1;
    }

    /**
     * True when a segment field of the view flashes.
     */
    public boolean hasFlash() {
        for (ESLField field : fields) {
            // Only segment fields count; a flashing LED field does not make this true.
            if (field.getType() == FieldPresentationType.Segment && field.isFlashing()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasLedFlashField() {
        for (ESLField field : fields) {
            // Any LED field counts, whether or not it flashes.
            if (field.getType() == FieldPresentationType.LED) {
                return true;
            }
        }
        return false;
    }

    @JsonIgnore
    public boolean isPriceView() {
        return type == ViewType.PRICE;
    }

    @JsonIgnore
    public boolean isInfoView() {
        return type == ViewType.INFO;
    }

    @JsonIgnore
    public boolean isOffView() {
        return type == ViewType.OFF;
    }

    /**
     * The link positions (item positions) that the fields of the view show.
     */
    @JsonIgnore
    public Set<Integer> getLinkPosistions() {
        Set<Integer> positions = new TreeSet<>();
        for (ESLField field : fields) {
            // Negative link orders are skipped, so a field without a link position adds nothing;
            // the TreeSet yields distinct positions in ascending order.
            if (field.getLinkOrder() >= 0) {
                positions.add(field.getLinkOrder());
            }
        }
        return positions;
    }

    /**
     * A copy of this view without its LED fields.
     */
    public ESLView withoutLedFields() {
        // The copy keeps id, name, type and inversion, so its toString and getRemoteObject match
        // the original.
        ESLView copy = new ESLView(id, name, type, inverted);
        copy.setIrKeyButton(irKeyButton);
        copy.setConfigRegister(configRegister);
        // The page list is shared, not copied, so changing the copy's pages in place also changes
        // the original's.
        copy.setActualPages(actualPages);
        for (ESLField field : fields) {
            if (field.getType() != FieldPresentationType.LED) {
                // The field objects are shared with this view; only the list that holds them is
                // new.
                copy.addField(field);
            }
        }
        return copy;
    }

    /**
     * Every field with its remote entry: one presentation entry per scroll page, and the rules and
     * conversions of each.
     */
    @JsonIgnore
    public List<CompoundFieldData> getAllRemoteCompoundFields() {
        List<CompoundFieldData> result = new ArrayList<>();
        for (ESLField field : fields) {
            // One entry per field collects all its scroll pages; seq below is the page index
            // within the field's presentations.
            ECEslFieldEntry entry = new ECEslFieldEntry(field.getId(), id, field.getType(), field.getLinkOrder());
            for (int seq = 0; seq < field.getPresentations().size(); seq++) {
                ESLFieldPresentation pres = field.getPresentation(seq);
                // Graphics presentations have no remote entry builder here; only their rules and
                // conversions are listed.
                if (pres instanceof ESLSegmentFieldPresentation) {
                    ESLSegmentFieldPresentation seg = (ESLSegmentFieldPresentation) pres;
                    // A null driver field name is passed on as null rather than dereferenced.
                    entry.getPres().add(new ECEslFieldPresSegmentEntry(field.getId(), seq, seg.getHardValue(), seg.getMultiProp(),
                            seg.getDriverFieldName() == null ? null : seg.getDriverFieldName().getName(), seg.isFlashing(),
                            seg.getRuleAggregationItemData(), seg.getRuleAggregationConvResult()));
                } else if (pres instanceof ESLSegmentFieldEmptyPresentation) {
                    // Empty presentations take the driver field name from the field, not from the
                    // presentation.
                    entry.getPres().add(new ECEslFieldPresEmptySegmentEntry(field.getId(), seq,
                            field.getDriverFieldName() == null ? null : field.getDriverFieldName().getName()));
                } else if (field.getType() == FieldPresentationType.LED && pres instanceof MultiItemPropertyHardCodedPresentationData) {
                    MultiItemPropertyHardCodedPresentationData led = (MultiItemPropertyHardCodedPresentationData) pres;
                    entry.getPres().add(new ECEslFieldPresLedEntry(field.getId(), led.getHardValue(), led.getMultiProp(),
                            pres.getRuleAggregationItemData(), pres.getRuleAggregationConvResult()));
                }
                // Item-data rules and converted-result rules share one counter per page: 2 item
                // rules and 1 result rule get ordinals 0, 1 and 2.
                int ordinal = 0;
                for (ESLRule rule : pres.getRulesItemData()) {
                    entry.getRules().add(new ECEslRuleEntry(field.getId(), rule.getClazz(), rule.getMultiProp(), rule.getArgument(), ordinal++, seq));
                }
                for (ESLRule rule : pres.getRulesConvResult()) {
                    entry.getRules().add(new ECEslRuleEntry(field.getId(), rule.getClazz(), rule.getMultiProp(), rule.getArgument(), ordinal++, seq));
                }
                // Conversions restart at 0 on each page and are numbered apart from the rules.
                ordinal = 0;
                for (ESLConversion conv : pres.getConversions()) {
                    entry.getConvs().add(new ECEslConversionEntry(field.getId(), ordinal++, conv.getClazz(), seq));
                }
            }
            result.add(new CompoundFieldData(field, entry));
        }
        return result;
    }

    @Override
    @JsonIgnore
    public ECEslViewEntry getRemoteObject() {
        // Fields, scroll pages and configRegister are not part of the remote view entry.
        return new ECEslViewEntry(id, name, type, irKeyButton, inverted);
    }

    @Override
    public String toString() {
        return "ESLView(id=" + id + ", name=" + name + ", type=" + type + ")";
    }
}
