/*
 * Describes to clients a job type that can be scheduled, so that a client can ask for the right
 * input: whether a duration applies, and which extra parameters there are. Each parameter is
 * either typed freely or chosen from given values. All classes are Serializable beans with Lombok
 * accessors and constructors.
 */
package se.tortevio.Remote;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A kind of job that can be scheduled: its name, whether it runs for a duration, and the extra parameters it takes.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RemoteSchedulableJob implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private boolean hasDuration;
    private List<ExtraParameter> extraParameters;

    /**
     * An extra parameter of a job: its key, whether the user types its value freely, and the
     * values to choose from, as a list of values or as a map from value to display text.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ExtraParameter implements Serializable {

        private static final long serialVersionUID = 1L;

        private String key;
        private boolean freeText;
        private Object values;

        public ExtraParameter(String key, boolean freeText) {
            // The cast to Object sends the call to the Lombok all-arguments constructor; a bare
            // null would be ambiguous between the List and Map overloads.
            this(key, freeText, (Object) null);
        }

        public ExtraParameter(String key, boolean freeText, List<String> values) {
            // The Object cast is needed here too, or the call would name this same constructor
            // again.
            this(key, freeText, (Object) values);
        }

        public ExtraParameter(String key, boolean freeText, Map<String, String> values) {
            // Since values is an Object, readers must check at run time whether it holds a List, a
            // Map or null.
            this(key, freeText, (Object) values);
        }
    }
}
