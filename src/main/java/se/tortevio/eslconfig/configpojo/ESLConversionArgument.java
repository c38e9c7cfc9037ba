/*
 * Serialisable Lombok value pairing a literal argument with an item property id; Jackson creates
 * it through the two-argument constructor.
 */
package se.tortevio.eslconfig.configpojo;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import se.tortevio.serverapi.ec.EslMultiItemProperty;

/**
 * An argument of a conversion: a literal argument or an item property, exactly one of them set.
 */
@Data
public class ESLConversionArgument implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String argument;
    private final EslMultiItemProperty itempropertyId;

    /**
     * Stores both values as given; equals and hashCode compare both, nulls included.
     */
    @JsonCreator
    public ESLConversionArgument(@JsonProperty("argument") String argument,
            @JsonProperty("itempropertyId") EslMultiItemProperty itempropertyId) {
        this.argument = argument;
        this.itempropertyId = itempropertyId;
    }
}
