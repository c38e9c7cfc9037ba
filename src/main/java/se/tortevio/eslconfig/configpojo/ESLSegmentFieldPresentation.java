/*
 * A segment field presentation that carries a hard-coded value or a multi-item property, the
 * driver field name and a flashing flag, on top of the inherited rules and conversions. Because it
 * implements HasDataSource, hasDataSource gives true. Equality also covers the superclass lists
 * and aggregations through callSuper.
 */
package se.tortevio.eslconfig.configpojo;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import se.tortevio.pricerlabel.driver.SegmentFieldName;
import se.tortevio.serverapi.ec.EslMultiItemProperty;
import se.tortevio.serverapi.enums.RuleAggregation;

/**
 * A segment field presentation: the driver field it is shown in, its fixed value or item
 * property, and whether it flashes.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class ESLSegmentFieldPresentation extends ESLFieldPresentation implements MultiItemPropertyHardCodedPresentationData, HasDataSource {

    private static final long serialVersionUID = 1L;

    private String hardValue;
    private EslMultiItemProperty multiProp;
    private SegmentFieldName driverFieldName;
    /**
     * ESLView copies this flag into the remote segment entry, together with the driver field's
     * name, or null when driverFieldName is null.
     */
    private boolean flashing;

    @JsonCreator
    public ESLSegmentFieldPresentation(@JsonProperty("hardValue") String hardValue,
            @JsonProperty("multiProp") EslMultiItemProperty multiProp,
            @JsonProperty("driverFieldName") SegmentFieldName driverFieldName,
            @JsonProperty("flashing") boolean flashing,
            @JsonProperty("ruleAggregationItemData") RuleAggregation ruleAggregationItemData,
            @JsonProperty("ruleAggregationConvResult") RuleAggregation ruleAggregationConvResult) {
        super(ruleAggregationItemData, ruleAggregationConvResult);
        this.hardValue = hardValue;
        this.multiProp = multiProp;
        this.driverFieldName = driverFieldName;
        this.flashing = flashing;
    }
}
