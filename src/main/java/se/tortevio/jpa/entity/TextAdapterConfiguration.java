/*
 * Maps a text-file adapter setup between the ConfigData object the text file adaptor uses and a
 * row of the textadapterconfiguration table plus its child field rows. Data comes in through the
 * ConfigData constructor or update, which copy each scalar setting into a column field and rebuild
 * the child list. Data goes out through asConfigData, which copies the same settings back and
 * turns each child row into a FieldProperty. Each child holds a reference back to this object, and
 * that reference fills the child's TABID column.
 */
package se.tortevio.jpa.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.primitives.Ints;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import se.tortevio.esl.item.itemproperty.ItemPropertyService;
import se.tortevio.textfileadaptor.ConfigData;
import se.tortevio.textfileadaptor.FieldProperty;

/**
 * Lombok supplies the accessors, equals, hashCode and toString. The ConstructorProperties names
 * follow field order, so adding or moving a field means changing that list too.
 */
@Entity
@Table(name = "textadapterconfiguration")
@Data
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "fileLocation", "fileType", "filePattern", "numberOfFields", "lineStartNumber", "fieldType", "deleteFileFlag", "postProcessingFileName", "separator", "preProcessingFileName", "scanMethod", "scanInterval", "ftpDirectory", "ftpUserName", "ftpPassword", "delayUntilDeletion", "alias", "properties"})))
public class TextAdapterConfiguration implements Serializable {

    // This is null until the entity is persisted. asConfigData unboxes it, so calling that method
    // first throws NullPointerException.
    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "TABID")
    @JsonIgnore
    private Long id;
    @Column(name = "FILELOCATION")
    private String fileLocation;
    @Column(name = "FILETYPE")
    private int fileType;
    @Column(name = "FILEPATTERN")
    private String filePattern;
    @Column(name = "NOOFFIELDS")
    private int numberOfFields;
    @Column(name = "LINESTARTNO")
    private int lineStartNumber;
    @Column(name = "FIELDTYPE")
    private int fieldType;
    @Column(name = "DELETEFILEFLAG")
    private boolean deleteFileFlag;
    @Column(name = "POSTPROCESSINGFILENAME")
    private String postProcessingFileName;
    @Column(name = "SEPERATOR")
    private String separator;
    @Column(name = "PREPROCESSINGFILENAME")
    private String preProcessingFileName;
    @Column(name = "SCANMETHOD")
    private int scanMethod;
    @Column(name = "SCANINTERVAL")
    private int scanInterval;
    @Column(name = "FTPDIRECTORY")
    private String ftpDirectory;
    @Column(name = "FTPUSERNAME")
    private String ftpUserName;
    @Column(name = "FTPPASSWORD")
    private String ftpPassword;
    @Column(name = "DELAYUNTILDELETION")
    private int delayUntilDeletion;
    @Column(name = "ALIAS")
    private String alias;
    // The child side owns the join through its configuration field, so a child is saved with a
    // TABID only when that field is set. Persisting or removing this entity cascades to the
    // children, and the eager load returns them sorted by child id.
    @OneToMany(fetch = FetchType.EAGER, mappedBy = "configuration", cascade = {CascadeType.PERSIST, CascadeType.REMOVE})
    @OrderBy("id asc")
    private List<TextAdapterConfigurationProperty> properties;

    // Builds an unsaved entity with no id. Its new children are inserted with it through the
    // persist cascade.
    public TextAdapterConfiguration(ConfigData configData) {
        mapProperties(configData);
        mapFieldProperties(configData.getFieldProperties());
    }

    private void mapProperties(final ConfigData configData){
        fileLocation = configData.getScanFolderPath();
        fileType = configData.getFileType();
        filePattern = configData.getFileNamePattern();
        numberOfFields = configData.getNumberOfFieldsPerRow();
        lineStartNumber = configData.getStartLineNumber();
        fieldType = configData.getRecordFormat();
        deleteFileFlag = configData.isDeleteProcessedFiles();
        postProcessingFileName = configData.getPostProcessExecutable();
        separator = configData.getFieldSeparator();
        preProcessingFileName = configData.getPreProcessExecutable();
        scanMethod = configData.getScanMethod();
        scanInterval = configData.getScanInterval();
        ftpDirectory = configData.getFtpDirectory();
        ftpUserName = configData.getFtpUsername();
        ftpPassword = configData.getFtpPassword();
        delayUntilDeletion = configData.getDelayUntilDeleteProcessedFiles();
        alias = configData.getTabAlias();
    }

    // Wrapping the collected stream makes properties a mutable ArrayList, which Collectors.toList
    // does not promise. A null argument throws NullPointerException.
    private void mapFieldProperties(final ArrayList<FieldProperty> fieldProperties){
        properties =
            new ArrayList<>(
                fieldProperties
                    .stream()
                    .map(
                        fp -> {
                            final TextAdapterConfigurationProperty p = new TextAdapterConfigurationProperty(fp);
                            // Without this back-reference the child would be written with no owner
                            // in TABID and would not load with this configuration.
                            p.setConfiguration(this);
                            return p;
                        }
                    )
                    .collect(Collectors.toList())
            );
    }

    // Replaces the whole child list with new child objects that have no id, instead of editing the
    // existing rows. Every scalar column is then overwritten from configData.
    public void update(final ConfigData configData) {
        mapFieldProperties(configData.getFieldProperties());
        mapProperties(configData);
    }

    // Reverses mapProperties field by field and adds the item property service and the table id,
    // neither of which the column fields hold.
    public ConfigData asConfigData(final ItemPropertyService itemPropertyService) {
        final ConfigData configData = new ConfigData();
        configData.setItemPropService(itemPropertyService);
        // checkedCast throws IllegalArgumentException when the id does not fit an int, for example
        // 3000000000.
        configData.setTabId(Ints.checkedCast(id));
        configData.setScanFolderPath(fileLocation);
        configData.setFileType(fileType);
        configData.setFileNamePattern(filePattern);
        configData.setNumberOfFieldsPerRow(numberOfFields);
        configData.setStartLineNumber(lineStartNumber);
        configData.setRecordFormat(fieldType);
        configData.setDeleteProcessedFiles(deleteFileFlag);
        configData.setPostProcessExecutable(postProcessingFileName);
        configData.setFieldSeparator(separator);
        configData.setPreProcessExecutable(preProcessingFileName);
        configData.setScanMethod(scanMethod);
        configData.setScanInterval(scanInterval);
        configData.setFtpDirectory(ftpDirectory);
        configData.setFtpUsername(ftpUserName);
        configData.setFtpPassword(ftpPassword);
        configData.setDelayUntilDeleteProcessedFiles(delayUntilDeletion);
        configData.setTabAlias(alias);
        // Appends one FieldProperty per child, in the order of the properties list, onto the list
        // that configData returns.
        for (TextAdapterConfigurationProperty property : properties) {
            final FieldProperty fieldProperty = new FieldProperty();
            fieldProperty.setItemProperty(property.getItemProperty());
            fieldProperty.setFieldExpression(property.getFieldExpression());
            fieldProperty.setNumeric(property.isNumeric());
            fieldProperty.setIgnoreDotComma(property.isIgnoreDotComma());
            fieldProperty.setSicSeparator(property.getSicSeparator());
            configData.getFieldProperties().add(fieldProperty);
        }
        return configData;
    }
}
