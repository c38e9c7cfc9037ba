/*
 * Holds the per-scroll-page settings shared by the concrete field presentations: two rule lists, a
 * conversion list and the aggregation used for each rule list. The Jackson property "@class"
 * stores the concrete class name, so this abstract type can be read back. The add methods append
 * to the lists in place. The ...Immutable getters return unmodifiable snapshots that later
 * additions do not change.
 */
package se.tortevio.eslconfig.configpojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import se.tortevio.serverapi.enums.RuleAggregation;

/**
 * How a field is shown on one scroll page: the rules on the item data, the conversions of the
 * text, the rules on the converted text, and how each set of rules is aggregated.
 */
@Getter
@Setter
@EqualsAndHashCode
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public abstract class ESLFieldPresentation implements Serializable {

    private static final long serialVersionUID = 1L;

    private RuleAggregation ruleAggregationItemData;
    private RuleAggregation ruleAggregationConvResult;
    /**
     * Order matters: ESLView numbers these rules first when it builds remote entries, then
     * continues the same count with the converted-result rules.
     */
    private List<ESLRule> rulesItemData = new ArrayList<>();
    private List<ESLRule> rulesConvResult = new ArrayList<>();
    private List<ESLConversion> conversions = new ArrayList<>();

    public ESLFieldPresentation(final RuleAggregation ruleAggregationItemData, final RuleAggregation ruleAggregationConvResult) {
        this.ruleAggregationItemData = ruleAggregationItemData;
        this.ruleAggregationConvResult = ruleAggregationConvResult;
    }

    public void addRuleItemData(ESLRule rule) {
        rulesItemData.add(rule);
    }

    public void addRuleConvResult(ESLRule rule) {
        rulesConvResult.add(rule);
    }

    public void addConversion(ESLConversion conversion) {
        conversions.add(conversion);
    }

    @JsonIgnore
    public List<ESLRule> getAllRulesItemDataImmutable() {
        // The copy is taken before wrapping, so the returned list stays detached from later
        // addRuleItemData calls.
        return Collections.unmodifiableList(new ArrayList<>(rulesItemData));
    }

    @JsonIgnore
    public List<ESLRule> getAllRulesConvResultImmutable() {
        return Collections.unmodifiableList(new ArrayList<>(rulesConvResult));
    }

    @JsonIgnore
    public List<ESLConversion> getAllConversionsImmutable() {
        return Collections.unmodifiableList(new ArrayList<>(conversions));
    }

    /**
     * The index is zero-based; an index outside 0..size-1 throws IndexOutOfBoundsException from
     * the list.
     */
    public ESLRule getRuleItemData(int i) {
        return rulesItemData.get(i);
    }

    public ESLRule getRuleConvResult(int i) {
        return rulesConvResult.get(i);
    }

    public ESLConversion getConversion(int i) {
        return conversions.get(i);
    }

    @JsonIgnore
    public int getNumRulesItemData() {
        return rulesItemData.size();
    }

    @JsonIgnore
    public int getNumRulesConvResult() {
        return rulesConvResult.size();
    }

    /**
     * True for presentations that take their text from a data source.
     */
    public boolean hasDataSource() {
        // Decided by the runtime class: a subclass implementing HasDataSource, such as
        // ESLSegmentFieldPresentation, gives true; ESLSegmentFieldEmptyPresentation does not
        // implement it and gives false.
        return this instanceof HasDataSource;
    }
}
