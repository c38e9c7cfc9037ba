/*
 * A presentation with only the inherited rules, conversions and aggregations and no text source.
 * ESLView turns it into an empty segment entry that takes its driver field name from the owning
 * field, and hasDataSource gives false for it.
 */
package se.tortevio.eslconfig.configpojo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import se.tortevio.serverapi.enums.RuleAggregation;

/**
 * A scroll page on which a segment field shows nothing.
 */
@EqualsAndHashCode(callSuper = true)
public class ESLSegmentFieldEmptyPresentation extends ESLFieldPresentation {

    private static final long serialVersionUID = 1L;

    @JsonCreator
    public ESLSegmentFieldEmptyPresentation(@JsonProperty("ruleAggregationItemData") RuleAggregation ruleAggregationItemData,
            @JsonProperty("ruleAggregationConvResult") RuleAggregation ruleAggregationConvResult) {
        super(ruleAggregationItemData, ruleAggregationConvResult);
    }
}
