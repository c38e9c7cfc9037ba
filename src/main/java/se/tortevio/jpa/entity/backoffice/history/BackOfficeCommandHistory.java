/*
 * Turns a BackOfficeCommand into a row of the history table. The constructor copies the command's
 * ID, file names, size, source and file-processing times, and takes the back-office start time
 * from the caller. It leaves the back-office done time and the entry list unset, so those must be
 * filled through the Lombok setters. Entries are saved with the row through the cascade on the
 * one-to-many link.
 */
package se.tortevio.jpa.entity.backoffice.history;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import se.tortevio.esl.backoffice.BackOfficeCommandSource;
import se.tortevio.jpa.converter.BackOfficeCommandSourceConverter;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;

/**
 * Snapshot of a BackOfficeCommand kept in backoffice_command_history. The Lombok equals and
 * hashCode cover every field except the entries list.
 */
@Entity
@Table(name = "backoffice_command_history")
@Data
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(exclude = "entries")
public class BackOfficeCommandHistory implements Serializable {

    /**
     * The key is not generated but copied from the source command, so a second snapshot of the
     * same command would collide on this ID.
     */
    @Id
    @Column(name = "ID")
    private Long id;

    @Column(name = "DATA_FILE_NAME")
    private String dataFileName;

    @Column(name = "MESSAGE_FILE_NAME")
    private String messageFileName;

    @Column(name = "RESULT_FILE_NAME")
    private String resultFileName;

    @Column(name = "DATA_FILE_SIZE")
    private long dataFileSize;

    @Column(name = "SOURCE")
    @Convert(converter = BackOfficeCommandSourceConverter.class)
    private BackOfficeCommandSource source;

    @Column(name = "FILE_PROCESSING_STARTED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date fileProcessingStarted;

    @Column(name = "FILE_PROCESSING_DONE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date fileProcessingDone;

    @Column(name = "BACK_OFFICE_PROCESSING_STARTED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date backOfficeProcessingStarted;

    @Column(name = "BACK_OFFICE_PROCESSING_DONE")
    @Temporal(TemporalType.TIMESTAMP)
    private Calendar backOfficeProcessingDone;

    /**
     * CascadeType.ALL carries persist, merge and remove of this row over to every entry, and the
     * join column lives in the entry table and holds this row's ID.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "BACKOFFICE_COMMAND_ID")
    private List<BackOfficeCommandEntryHistory> entries;

    /**
     * The start time comes from the caller, not the command, and backOfficeProcessingDone and
     * entries stay null until they are set.
     */
    public BackOfficeCommandHistory(BackOfficeCommand updateRequest, Date backOfficeProcessingStarted) {

        this.id = updateRequest.getId();
        this.dataFileName = updateRequest.getDataFileName();
        this.resultFileName = updateRequest.getResultFileName();
        this.messageFileName = updateRequest.getMessageFileName();
        this.dataFileSize = updateRequest.getDataFileSize();
        this.source = updateRequest.getSource();
        this.fileProcessingStarted = updateRequest.getFileProcessingStarted();
        this.fileProcessingDone = updateRequest.getFileProcessingDone();
        this.backOfficeProcessingStarted = backOfficeProcessingStarted;
    }
}
