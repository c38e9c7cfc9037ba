/*
 * Base entity for the entries of a back-office command. It sits in the backoffice_command_entry
 * table, where the TYPE column tells rows apart: GENERIC for this class and ESL_UPDATE for
 * BackOfficeEslUpdate. The named query marks a single entry processed by id, without loading it. A
 * static ObjectMapper, configured once with a custom BackOfficePropertyUpdate deserializer, is
 * shared with subclasses for JSON parsing.
 */
package se.tortevio.jpa.entity.backoffice;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.TableGenerator;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.esl.backoffice.BackOfficePropertyUpdateJsonDeserializer;

/**
 * Describes an entry of {@link BackOfficeCommand}.
 *
 */
@Entity
@Table(name = "backoffice_command_entry")
@Data
@NoArgsConstructor
@AllArgsConstructor
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.STRING)
@DiscriminatorValue("GENERIC")
@NamedQueries(value = {
    @NamedQuery(name = "BackOfficeQueries.setProcessed",
                query = "UPDATE BackOfficeCommandEntry b SET b.processed=true WHERE b.id=:id")
})
public class BackOfficeCommandEntry implements Serializable {

    // Uses the same jpaidgen generator settings as BackOfficeCommand.
    @Id
    @TableGenerator(name = "tbl-gen", table = "jpaidgen", pkColumnName = "GEN_NAME",
            valueColumnName = "GEN_VAL", allocationSize = 1000000)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "tbl-gen")
    @Column(name = "ID")
    private Long id;

    @Column(name = "PROCESSED")
    private boolean processed;

    @Column(name = "RESULT_CODE")
    @Enumerated(EnumType.STRING)
    private ResultCode resultCode;

    // Owns the link back to the command through the same column that the command's OneToMany joins
    // on.
    @ManyToOne
    @JoinColumn(name = "BACKOFFICE_COMMAND_ID")
    private BackOfficeCommand backOfficeCommand;

    @Column(name = "SEQUENTIAL")
    private boolean sequential;

    // This mapper is static, so every entry and subclass shares it, and the module is registered
    // once when the class loads.
    protected static ObjectMapper objectMapper = new ObjectMapper();
    static {
        BackOfficePropertyUpdateJsonDeserializer deserializer = new BackOfficePropertyUpdateJsonDeserializer();
        // The module name and version label the registration, and only the deserializer affects
        // parsing.
        SimpleModule module = new SimpleModule("BackOfficePropertyUpdateDeserializerModule",
                new Version(1, 0, 0, null));
        module.addDeserializer(BackOfficePropertyUpdate.class, deserializer);
        objectMapper.registerModule(module);
    }

    // An entry created from just a result code counts as already processed, and its command link
    // is left null.
    public BackOfficeCommandEntry(ResultCode resultCode) {
        this.resultCode = resultCode;
        this.processed = true;
    }
}
