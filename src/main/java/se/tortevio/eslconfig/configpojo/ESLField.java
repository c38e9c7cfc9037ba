/*
 * Holds one view field's configuration: its type, link order, server-side z-order and its
 * presentations, one per scroll page. Readers pick a page's presentation through
 * getPresentationWithScrollAdjustment, which keeps the last one on later pages, and the segment
 * helpers scan presentations in order. verifyRulesAndConversions obtains every rule and conversion
 * class through the factories and turns the first failure into RuleConversionSetupViolation.
 * Jackson gives each field a UUID object id, so a field met twice in one graph is written in full
 * once and then by reference.
 */
package se.tortevio.eslconfig.configpojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;

import lombok.Getter;
import lombok.Setter;
import se.tortevio.eslconfig.factories.ConversionFactory;
import se.tortevio.eslconfig.factories.RulesFactory;
import se.tortevio.pricerlabel.driver.SegmentFieldName;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.ec.Idable;
import se.tortevio.serverapi.enums.FieldPresentationType;
import se.tortevio.serverapi.exception.RuleConversionSetupViolation;

/**
 * A field of a view: its type (graphics, segment or LED), the link position of the item it shows
 * (negative for none) and one presentation per scroll page.
 */
@Getter
@Setter
@JsonIdentityInfo(
        generator = ObjectIdGenerators.UUIDGenerator.class,
        scope = ESLField.class)
public class ESLField implements Idable, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not final, unlike type and linkOrder, so the Lombok setter can replace it after creation.
     */
    private ConfigId id;
    private final FieldPresentationType type;
    private final int linkOrder;
    private int serverSideZorder;
    /**
     * Index i is scroll page i, so the order of addPresentation calls decides the pages.
     */
    private List<ESLFieldPresentation> presentations = new ArrayList<>();

    @JsonCreator
    public ESLField(@JsonProperty("id") ConfigId id, @JsonProperty("type") FieldPresentationType type,
            @JsonProperty("linkOrder") int linkOrder) {
        this.id = id;
        this.type = type;
        this.linkOrder = linkOrder;
    }

    public void addPresentation(ESLFieldPresentation presentation) {
        presentations.add(presentation);
    }

    public ESLFieldPresentation getPresentation(int i) {
        // No adjustment: an index past the end throws IndexOutOfBoundsException.
        return presentations.get(i);
    }

    /**
     * The presentation of scroll page i. A field with fewer presentations than the view has
     * pages keeps showing its last one; a field without presentations gives null.
     */
    public ESLFieldPresentation getPresentationWithScrollAdjustment(int i) {
        if (presentations.isEmpty()) {
            return null;
        }
        // With three presentations, page 5 gives index min(5, 2) = 2 and page 1 gives 1; a
        // negative page makes get throw.
        return presentations.get(Math.min(i, presentations.size() - 1));
    }

    @JsonIgnore
    public boolean isPresentationsEmpty() {
        return presentations.isEmpty();
    }

    /**
     * The driver field of a segment field, from its first segment presentation.
     */
    @JsonIgnore
    public SegmentFieldName getDriverFieldName() {
        // Gives null when no presentation is a segment one.
        for (ESLFieldPresentation pres : presentations) {
            if (pres instanceof ESLSegmentFieldPresentation) {
                return ((ESLSegmentFieldPresentation) pres).getDriverFieldName();
            }
        }
        return null;
    }

    /**
     * A segment field flashes when one of its presentations is marked flashing.
     */
    @JsonIgnore
    public boolean isFlashing() {
        for (ESLFieldPresentation pres : presentations) {
            if (pres instanceof ESLSegmentFieldPresentation && ((ESLSegmentFieldPresentation) pres).isFlashing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that every rule and conversion class of the field can be loaded.
     */
    public void verifyRulesAndConversions(RulesFactory rulesFactory, ConversionFactory convsFactory) throws RuleConversionSetupViolation {
        for (ESLFieldPresentation pres : presentations) {
            // Copied into a new list so that addAll leaves the presentation's own rule list
            // unchanged.
            List<ESLRule> rules = new ArrayList<>(pres.getRulesItemData());
            rules.addAll(pres.getRulesConvResult());
            for (ESLRule rule : rules) {
                try {
                    // The returned rule is discarded; the call only proves that the class can be
                    // obtained.
                    rulesFactory.getRule(rule.getClazz());
                } catch (RuntimeException e) {
                    // Stops at the first failing rule or conversion, naming it and the field id.
                    throw new RuleConversionSetupViolation("Rule " + rule.getClazz() + " of field " + id + " can not be used: " + e.getMessage());
                }
            }
            for (ESLConversion conv : pres.getConversions()) {
                try {
                    convsFactory.getConversion(conv.getClazz());
                } catch (RuntimeException e) {
                    throw new RuleConversionSetupViolation("Conversion " + conv.getClazz() + " of field " + id + " can not be used: " + e.getMessage());
                }
            }
        }
    }

    @Override
    public String toString() {
        // Leaves out the presentations and serverSideZorder.
        return "ESLField(id=" + id + ", type=" + type + ", linkOrder=" + linkOrder + ")";
    }
}
