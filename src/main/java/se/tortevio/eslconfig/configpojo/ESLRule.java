/*
 * An immutable triple: the rule class name, the multi-item property it reads and an argument
 * string. Lombok @Data gives value equality over all three fields, and the Jackson creator reads
 * the rule from JSON by property name.
 */
package se.tortevio.eslconfig.configpojo;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import se.tortevio.serverapi.ec.EslMultiItemProperty;

/**
 * A rule of a presentation: the rule class, the item property it reads and its argument.
 */
@Data
public class ESLRule implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String clazz;
    private final EslMultiItemProperty multiProp;
    private final String argument;

    @JsonCreator
    public ESLRule(@JsonProperty("clazz") String clazz, @JsonProperty("multiProp") EslMultiItemProperty multiProp,
            @JsonProperty("argument") String argument) {
        this.clazz = clazz;
        this.multiProp = multiProp;
        this.argument = argument;
    }
}
