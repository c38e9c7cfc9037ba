/*
 * A serialisable Lombok data class naming a conversion class, with an ordered argument list that
 * grows only through addArgument.
 */
package se.tortevio.eslconfig.configpojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;


import lombok.Data;

/**
 * A conversion of a presentation: the conversion class and its arguments in order.
 */
@Data
public class ESLConversion implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String clazz;
    /**
     * Final, and filled after construction; JSON creation sets only clazz.
     */
    private final List<ESLConversionArgument> arguments = new ArrayList<>();

    @JsonCreator
    public ESLConversion(@JsonProperty("clazz") String clazz) {
        this.clazz = clazz;
    }

    public void addArgument(ESLConversionArgument argument) {
        arguments.add(argument);
    }

    @JsonIgnore
    public List<ESLConversionArgument> getAllArguments() {
        // Returns a read-only snapshot: arguments added later don't show up in it, and it can't
        // change the field's list.
        return Collections.unmodifiableList(new ArrayList<>(arguments));
    }
}
