/*
 * Persists alerts, each with a severity, a name, a removable flag, a time, and an embedded message
 * with its fill-in values. The constructors turn every parameter into text. ValuesConverter then
 * writes that text list to one column as a JSON array and reads it back. equals and hashCode use
 * only the name, the removable flag and the description, so an alert read back from the table can
 * be matched against a newly built one in sets, maps or list lookups.
 */
package se.tortevio.jpa.entity.alert;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.persistence.AttributeConverter;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import se.tortevio.serverapi.enums.AlertName;
import se.tortevio.serverapi.enums.AlertSeverity;

/**
 * An alert shown to the user: a message key with the values that fill it in, raised at a time
 * with a severity. Every alert raised is kept in the archive table. Two alerts are the same alert when
 * name, removable flag, message and values match: severity, id and time are left out, so an OK
 * alert finds the alert it clears.
 */
@Entity
@Table(name = "alerts")
@Data
@NoArgsConstructor
public class ServerAlert implements Serializable {

    /**
     * Set by the PricerGenerator generator when the alert is saved, so it is null on an alert that
     * has not been saved yet.
     */
    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private Long id;

    /**
     * Stored as the enum constant's name, so renaming an AlertSeverity constant leaves existing
     * rows unreadable.
     */
    @Column(name = "SEVERITY")
    @Enumerated(EnumType.STRING)
    private AlertSeverity severity;

    /**
     * Also stored by constant name; equals compares it with == because enum constants are single
     * instances.
     */
    @Column(name = "NAME")
    @Enumerated(EnumType.STRING)
    private AlertName name;

    /**
     * True when the user may remove the alert; false for alerts that the server clears itself
     * when their cause is gone.
     */
    @Column(name = "REMOVABLE")
    private boolean removable;

    /**
     * TIMESTAMP keeps both the date and the time of day.
     */
    @Column(name = "TIME_STAMP")
    @Temporal(TemporalType.TIMESTAMP)
    private Date timeStamp;

    /**
     * Its MESSAGE and MESSAGE_VALUES columns sit in the alerts table itself, and alert equality
     * rests on this object's equals.
     */
    @Embedded
    private AlertDescription alertDescription;

    /**
     * Builds the description with no values first and then fills them through setValues, which
     * turns each parameter into text; parameters 5 and "disk" become the list ["5", "disk"].
     */
    public ServerAlert(AlertSeverity severity, AlertName name, boolean removable, Date timeStamp, String message,
            Object... parameters) {
        this.severity = severity;
        this.name = name;
        this.removable = removable;
        this.timeStamp = timeStamp;
        this.alertDescription = new AlertDescription(message, null);
        // Must come after the description is created. With no parameters the varargs array is
        // empty, so the list is empty, not null.
        this.alertDescription.setValues(parameters);
    }

    /**
     * Raised now.
     */
    public ServerAlert(AlertSeverity severity, AlertName name, boolean removable, String message, Object... parameters) {
        // new Date() reads the clock when the object is built, not when it is saved.
        this(severity, name, removable, new Date(), message, parameters);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ServerAlert)) {
            return false;
        }
        ServerAlert other = (ServerAlert) o;
        // Delegates to AlertDescription.equals, so an alert built with parameter 5 equals one
        // built with "5", since both hold the text "5".
        return name == other.name && removable == other.removable && Objects.equals(alertDescription, other.alertDescription);
    }

    @Override
    public int hashCode() {
        // Hashes only the message, so alerts that differ only in their values share a hash. This
        // stays consistent with equals, because equal alerts always have equal messages.
        return Objects.hash(name, removable, alertDescription == null ? null : alertDescription.getMessage());
    }

    /**
     * The message key of an alert with the values that fill it in.
     */
    @Embeddable
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AlertDescription implements Serializable {

        @Column(name = "MESSAGE")
        private String message;

        @Column(name = "MESSAGE_VALUES")
        @Convert(converter = ValuesConverter.class)
        private List<String> values;

        /**
         * The values are kept as text.
         */
        public void setValues(Object[] values) {
            // A null array becomes an empty list, and a null element becomes the text "null";
            // every other element becomes its toString text. The result is a new list, so later
            // changes to the array do not reach the alert.
            this.values = values == null ? new ArrayList<>()
                    : Arrays.stream(values).map(String::valueOf).collect(Collectors.toCollection(ArrayList::new));
        }

        @Override
        public boolean equals(Object o) {
            // There is no identity shortcut; instanceof also turns null into false.
            if (!(o instanceof AlertDescription)) {
                return false;
            }
            AlertDescription other = (AlertDescription) o;
            // Both lists are copied into ArrayList so the comparison is ArrayList's
            // element-by-element one, whatever List type was stored; a null list equals only
            // another null list, not an empty one.
            return Objects.equals(message, other.message) && Objects.equals(
                    values == null ? null : new ArrayList<>(values), other.values == null ? null : new ArrayList<>(other.values));
        }

        @Override
        public int hashCode() {
            // Uses only the message, matching ServerAlert.hashCode; leaving the values out still
            // agrees with equals.
            return Objects.hashCode(message);
        }
    }

    /**
     * Stores the values of a message as a JSON array of strings.
     */
    public static class ValuesConverter implements AttributeConverter<List<String>, String> {

        /**
         * One mapper is shared by every conversion and is never reconfigured after creation.
         */
        private static final ObjectMapper objectMapper = new ObjectMapper();

        @Override
        public String convertToDatabaseColumn(List<String> attribute) {
            try {
                // A null list is stored as NULL; the list ["5", "disk"] is stored as the text
                // ["5","disk"].
                return attribute == null ? null : objectMapper.writeValueAsString(attribute);
            } catch (IOException e) {
                // Wraps the failure in an unchecked exception, because the AttributeConverter
                // method declares no checked ones.
                throw new IllegalArgumentException("Alert values cannot be stored.", e);
            }
        }

        @Override
        public List<String> convertToEntityAttribute(String dbData) {
            try {
                // A NULL column reads back as an empty list, so a null list that is saved and
                // reloaded comes back empty. The TypeReference makes the elements come back as
                // String.
                return dbData == null ? new ArrayList<>() : objectMapper.readValue(dbData, new TypeReference<List<String>>() {
                });
            } catch (IOException e) {
                throw new IllegalArgumentException("Alert values cannot be read.", e);
            }
        }
    }
}
