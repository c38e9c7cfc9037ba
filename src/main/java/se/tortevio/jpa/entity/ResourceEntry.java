/*
 * JPA entity for the message_resources table: one text per key and language. Its named queries
 * read all texts of one language, list the languages present, and delete one language as a bulk
 * statement.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One UI text in one language. The key name and language together identify the row.
 */
@Entity
@Table(name = "message_resources")
@IdClass(ResourceEntry.ResourceEntryPK.class)
@NamedQueries({
    // delete_locales is a bulk DELETE: it needs an active transaction and bypasses entities
    // already loaded in the persistence context.
    @NamedQuery(name = "resource_by_locale", query = "SELECT r FROM ResourceEntry r WHERE r.locale = :locale"),
    @NamedQuery(name = "all_locales", query = "SELECT DISTINCT r.locale FROM ResourceEntry r"),
    @NamedQuery(name = "delete_locales", query = "DELETE FROM ResourceEntry r WHERE r.locale = :locale")
})
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResourceEntry implements Serializable {

    // Together with locale this forms the composite key described by ResourceEntryPK.
    @Id
    @Column(name = "KEY_NAME")
    private String key;

    @Id
    @Column(name = "LANG")
    private String locale;

    @Column(name = "VALUE")
    private String value;

    // For @IdClass, the field names and types here must match the two @Id fields; the Lombok
    // equals and hashCode let JPA compare keys by value.
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ResourceEntryPK implements Serializable {
        private String key;
        private String locale;
    }
}
