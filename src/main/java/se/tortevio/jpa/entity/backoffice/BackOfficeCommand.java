/*
 * Persists one back-office command: the names of its data, message, result and output files, the
 * data file size, its source, processing start and end timestamps, a processed flag, and its
 * entries. The constructors stamp the start time from the DateTimeService bean, so they need the
 * application context to hold that bean. The file-based constructors chain, each adding fields to
 * the previous one. Entries are saved and removed together with the command through the
 * BACKOFFICE_COMMAND_ID column.
 */
package se.tortevio.jpa.entity.backoffice;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.backoffice.BackOfficeCommandSource;
import se.tortevio.esl.util.DateTimeService;
import se.tortevio.jpa.converter.BackOfficeCommandSourceConverter;

@Entity
@Data
@Table(name = "backoffice_command")
@NoArgsConstructor
@AllArgsConstructor
public class BackOfficeCommand implements Serializable {

    /**
     * Ids come from the jpaidgen table and are reserved in blocks of 1000000.
     * BackOfficeCommandEntry declares a generator with the same name and settings.
     */
    @Id
    @TableGenerator(name = "tbl-gen", table = "jpaidgen", pkColumnName = "GEN_NAME", valueColumnName = "GEN_VAL",
            allocationSize = 1000000)
    @GeneratedValue(strategy = GenerationType.TABLE, generator = "tbl-gen")
    @Column(name = "ID")
    private Long id;

    @Column(name = "DATA_FILE_NAME")
    private String dataFileName;

    @Column(name = "MESSAGE_FILE_NAME")
    private String messageFileName;

    @Column(name = "RESULT_FILE_NAME")
    private String resultFileName;

    @Column(name = "OUTPUT_FILE_NAME")
    private String outputFile;

    @Column(name = "DATA_FILE_SIZE")
    private long dataFileSize;

    /**
     * The converter translates between the source enum and the stored column value.
     */
    @Column(name = "SOURCE")
    @Convert(converter = BackOfficeCommandSourceConverter.class)
    private BackOfficeCommandSource source;

    @Column(name = "FILE_PROCESSING_STARTED")
    @Temporal(TemporalType.TIMESTAMP)
    private Date fileProcessingStarted;

    @Column(name = "FILE_PROCESSING_DONE")
    @Temporal(TemporalType.TIMESTAMP)
    private Date fileProcessingDone;

    @Column(name = "PROCESSED")
    private boolean processed;

    /**
     * Cascade ALL passes persist, merge and remove on to the entries. The entries' ManyToOne maps
     * the same join column.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "BACKOFFICE_COMMAND_ID")
    private List<BackOfficeCommandEntry> entries;

    /**
     * Not stored, so it is false on every loaded command.
     */
    @Transient
    private boolean truncated;

    /**
     * Used for commands built from entries rather than files, so the file names stay null and the
     * size stays 0.
     */
    public BackOfficeCommand(BackOfficeCommandSource source, List<BackOfficeCommandEntry> entries) {
        this.source = source;
        this.entries = entries;
        // The current time comes from DateTimeService rather than a new Date.
        this.fileProcessingStarted = PricerApplicationContextHolder.getBean(DateTimeService.class).getCurrentDate();
    }

    public BackOfficeCommand(String dataPath, String resultPath, BackOfficeCommandSource source) {
        this.source = source;
        this.dataFileName = dataPath;
        this.resultFileName = resultPath;
        this.fileProcessingStarted = PricerApplicationContextHolder.getBean(DateTimeService.class).getCurrentDate();
    }

    /**
     * Adds the message file and data file size to the three-argument form.
     */
    public BackOfficeCommand(String dataPath, String resultPath, String messageFilePath, long dataFileSize,
                             BackOfficeCommandSource source) {
        this(dataPath, resultPath, source);
        this.messageFileName = messageFilePath;
        this.dataFileSize = dataFileSize;
    }

    /**
     * Adds the output file to the five-argument form.
     */
    public BackOfficeCommand(String dataPath, String resultPath, String outputFile, String messageFilePath,
                             long dataFileSize, BackOfficeCommandSource source) {
        this(dataPath, resultPath, messageFilePath, dataFileSize, source);
        this.outputFile = outputFile;
    }
}
