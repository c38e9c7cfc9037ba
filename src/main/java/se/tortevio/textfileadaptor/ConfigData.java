/*
 * Holds the settings for one text-file adapter tab: where to find input files (a local folder or
 * an FTP location), how to split each record into fields, which commands run before and after
 * processing, and per-field item property rules. setFieldProperties stores the FieldProperty list
 * and derives three lookup maps from it. One of those maps resolves property names through the
 * ItemPropertyService, so the service must be set before that call. Configuration keeps instances
 * keyed by tab id, stamps lastScanDate on them and hands out shallow clones. equals and hashCode
 * cover every instance field, including the service and the derived maps.
 */
package se.tortevio.textfileadaptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.esl.item.itemproperty.ItemPropertyService;

/**
 * Registered as a Spring component under the bean name TextAdapterConfigData. Implementing
 * Cloneable is what lets clone() call Object.clone without a CloneNotSupportedException.
 */
@Component("TextAdapterConfigData")
public class ConfigData implements Cloneable {

	private static final Logger log = LogManager.getLogger(ConfigData.class);

	/**
	 * Used by Configuration as the registry key, so two instances saved with the default 0 replace
	 * each other.
	 */
	private int tabId = 0;
	private String tabAlias;
	private String scanFolderPath = "C:\\your\\scan\\directory";
	private String fileNamePattern = "items_*.txt";
	private String fieldSeparator = "|";
	/**
	 * Holds Configuration.DATAFILE or Configuration.FLAGFILE, widened from byte to int.
	 */
	private int fileType = Configuration.DATAFILE;
	/**
	 * Has no initializer, so it stays 0 until setNumberOfFieldsPerRow is called.
	 */
	private int numberOfFieldsPerRow;
	/**
	 * Holds Configuration.VARIABLELENGTHFORMAT or Configuration.FIXEDLENGTHFORMAT.
	 */
	private int recordFormat = Configuration.VARIABLELENGTHFORMAT;
	private boolean deleteProcessedFiles = false;
	private int delayUntilDeleteProcessedFiles = 7;
	private int startLineNumber = 1;
	private String preProcessExecutable = "";
	private String postProcessExecutable = "";
	/**
	 * Derived by setFieldProperties and keyed by the resolved ItemPropertyId, not the property
	 * name. Entries for sic properties are never added.
	 */
	private HashMap<ItemPropertyId, String> itemPropertyFieldExpressionMap = new HashMap<>();
	/**
	 * Derived by setFieldProperties and keyed by the raw property name from each FieldProperty,
	 * with sic properties included.
	 */
	private HashMap<String, Boolean> itemPropertyIsNumericMap = new HashMap<>();
	/**
	 * Derived alongside itemPropertyIsNumericMap, with the same keys, but holding each field's
	 * ignore-dot-comma flag.
	 */
	private HashMap<String, Boolean> itemPropertyignoreDotCommaMap = new HashMap<>();
	/**
	 * Source list for the three maps above. Replacing it through setFieldProperties rebuilds them,
	 * but editing the list in place does not.
	 */
	private ArrayList<FieldProperty> fieldProperties = new ArrayList<>();
	/**
	 * Holds Configuration.SCANMETHODLOCALDIRECTORY or Configuration.SCANMETHODFTPSERVER.
	 */
	private int scanMethod = Configuration.SCANMETHODLOCALDIRECTORY;
	/**
	 * Read as seconds: Configuration multiplies it by 1000 before adding it to a millisecond
	 * timestamp.
	 */
	private int scanInterval = 10;
	private String ftpDirectory = "ftp://127.0.0.1:21/your/directory";
	private String ftpUsername = "";
	private String ftpPassword = "";
	/**
	 * Null means the tab has never been scanned, and Configuration then picks it ahead of every
	 * overdue tab.
	 */
	private Date lastScanDate;

	/**
	 * Needed only by createItemPropFieldExpMap, to turn property names into ItemProperty objects.
	 */
	private ItemPropertyService itemPropService;

	/**
	 * Use this constructor when field properties will be set, because the map building
	 * dereferences the service.
	 */
	public ConfigData(ItemPropertyService itemPropertyService) {
		this.itemPropService = itemPropertyService;
	}

	/**
	 * Leaves itemPropService null, so setItemPropService must run before setFieldProperties if any
	 * field is not a sic property.
	 */
	public ConfigData() {
	}

	/**
	 * Keeps the given list by reference and then rebuilds all three derived maps from it, each
	 * into a fresh HashMap. A null list fails in the first rebuild with a NullPointerException,
	 * after the field has already been assigned.
	 */
	public void setFieldProperties(ArrayList<FieldProperty> lengthProperties) {
		this.fieldProperties = lengthProperties;
		createItemPropFieldExpMap();
		createItemPropIsNumericMap();
		createItemPropIgnoreDotCommaMap();
	}

	/**
	 * Maps each non-sic field's ItemPropertyId to its field expression. The early return below
	 * leaves this helper only, so the numeric and dot-comma maps are still built for every field.
	 */
	private void createItemPropFieldExpMap() {
		// A new map rather than clear(), so a clone taken earlier keeps the map object it already
		// shares.
		this.itemPropertyFieldExpressionMap = new HashMap<>();
		for (int i = 0; i < this.fieldProperties.size(); i++) {
			FieldProperty fieldProperty = this.fieldProperties.get(i);
			// Sic properties are skipped here because they are not looked up in the
			// ItemPropertyService.
			if (!fieldProperty.isSicProperty()) {
				ItemProperty itemProp = this.itemPropService.getProperty(fieldProperty.getItemProperty());
				if (itemProp == null) {
					log.error(
							"E80015 : configuration error : ItemProperty " + fieldProperty.getItemProperty()
							+ " does not exist! Please remove from Textadapter configuration!"
							);
					// Stop building the map at the first unknown property
					return;
				}
				ItemPropertyId itemPropId = this.itemPropService.getProperty(fieldProperty.getItemProperty()).getId();
				// When two fields resolve to the same id, the later one in the list overwrites the
				// earlier expression.
				this.itemPropertyFieldExpressionMap.put(itemPropId, fieldProperty.getFieldExpression());
			}

		}

	}

	/**
	 * Covers every field, sic or not. A repeated property name keeps the flag of its last
	 * occurrence, so [A→true, A→false] ends as A→false.
	 */
	private void createItemPropIsNumericMap() {
		this.itemPropertyIsNumericMap = new HashMap<>();
		for (int i = 0; i < this.fieldProperties.size(); i++) {
			FieldProperty fieldProperty = this.fieldProperties.get(i);
			this.itemPropertyIsNumericMap.put(fieldProperty.getItemProperty(), fieldProperty.isNumeric());
		}
	}

	/**
	 * Built the same way as the numeric map, with the same last-occurrence-wins rule for repeated
	 * names.
	 */
	private void createItemPropIgnoreDotCommaMap() {
		this.itemPropertyignoreDotCommaMap = new HashMap<>();
		for (int i = 0; i < this.fieldProperties.size(); i++) {
			FieldProperty fieldProperty = this.fieldProperties.get(i);
			this.itemPropertyignoreDotCommaMap.put(fieldProperty.getItemProperty(), fieldProperty.isIgnoreDotComma());
		}
	}

	/**
	 * Object.clone makes a shallow copy: the clone shares the same maps, field property list, date
	 * and service objects. The caller must not mutate those through the clone if the stored
	 * original has to stay unchanged.
	 */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return new RuntimeException(e);
		}
	}

	/**
	 * Builds a multi-line, tab-indented summary of a subset of the settings. It leaves out the FTP
	 * settings, scan method, interval, post-process executable and the two boolean maps. Each line
	 * is preceded by a newline and a tab, and the summary ends with one more newline and tab.
	 */
	@Override
	public String toString() {

		StringBuffer buffer = new StringBuffer();
		buffer.append("\n\t");
		buffer.append("Scan Folder: " + this.getScanFolderPath());
		buffer.append("\n\t");
		buffer.append("File Name Pattern: " + this.getFileNamePattern());
		buffer.append("\n\t");
		buffer.append("Item Property Field Expression map: " + this.getItemPropertyFieldExpressionMap());
		buffer.append("\n\t");
		// Any value other than DATAFILE prints as Flag File, so an out-of-range code does not show
		// up as such.
		buffer.append("Input File Type: " + (this.getFileType() == Configuration.DATAFILE ? "Data File" : "Flag File"));
		buffer.append("\n\t");
		// Any value other than FIXEDLENGTHFORMAT, including an unknown code, prints as Variable
		// Length.
		buffer.append(
				"Record Format: " + (this.getRecordFormat() == Configuration.FIXEDLENGTHFORMAT ? "Fixed Length"
						: "Variable Length"));
		buffer.append("\n\t");
		buffer.append("Field Separator: " + this.getFieldSeparator());
		buffer.append("\n\t");
		buffer.append("Start Line Number: " + this.getStartLineNumber());
		buffer.append("\n\t");
		buffer.append("Delete Processed Files: " + (this.isDeleteProcessedFiles() ? "YES" : "NO"));
		buffer.append("\n\t");
		buffer.append("Pre process executable: " + this.getPreProcessExecutable());
		buffer.append("\n\t");
		return buffer.toString();
	}

	/**
	 * @return the tabId
	 */
	public int getTabId() {
		return this.tabId;
	}

	/**
	 * @return the tabAlias
	 */
	public String getTabAlias() {
		return this.tabAlias;
	}

	/**
	 * @return the scanFolderPath
	 */
	public String getScanFolderPath() {
		return this.scanFolderPath;
	}

	/**
	 * @return the fileNamePattern
	 */
	public String getFileNamePattern() {
		return this.fileNamePattern;
	}

	/**
	 * @return the fieldSeparator
	 */
	public String getFieldSeparator() {
		return this.fieldSeparator;
	}

	/**
	 * @return the fileType
	 */
	public int getFileType() {
		return this.fileType;
	}

	/**
	 * @return the numberOfFieldsPerRow
	 */
	public int getNumberOfFieldsPerRow() {
		return this.numberOfFieldsPerRow;
	}

	/**
	 * @return the recordFormat
	 */
	public int getRecordFormat() {
		return this.recordFormat;
	}

	/**
	 * @return the deleteProcessedFiles
	 */
	public boolean isDeleteProcessedFiles() {
		return this.deleteProcessedFiles;
	}

	/**
	 * @return the delayUntilDeleteProcessedFiles
	 */
	public int getDelayUntilDeleteProcessedFiles() {
		return this.delayUntilDeleteProcessedFiles;
	}

	/**
	 * @return the startLineNumber
	 */
	public int getStartLineNumber() {
		return this.startLineNumber;
	}

	/**
	 * @return the preProcessExecutable
	 */
	public String getPreProcessExecutable() {
		return this.preProcessExecutable;
	}

	/**
	 * @return the postProcessExecutable
	 */
	public String getPostProcessExecutable() {
		return this.postProcessExecutable;
	}

	/**
	 * @return the itemPropertyFieldExpressionMap
	 */
	public HashMap<ItemPropertyId, String> getItemPropertyFieldExpressionMap() {
		// Returns the live map, so changes made by a caller are seen by this instance and by every
		// shallow clone sharing it.
		return this.itemPropertyFieldExpressionMap;
	}

	/**
	 * @return the itemPropertyIsNumericMap
	 */
	public HashMap<String, Boolean> getItemPropertyIsNumericMap() {
		return this.itemPropertyIsNumericMap;
	}

	/**
	 * @return the itemPropertyignoreDotCommaMap
	 */
	public HashMap<String, Boolean> getItemPropertyignoreDotCommaMap() {
		return this.itemPropertyignoreDotCommaMap;
	}

	/**
	 * @return the fieldProperties
	 */
	public ArrayList<FieldProperty> getFieldProperties() {
		// Returns the live list. Adding to or removing from it does not rebuild the derived maps;
		// call setFieldProperties again for that.
		return this.fieldProperties;
	}

	/**
	 * @return the scanMethod
	 */
	public int getScanMethod() {
		return this.scanMethod;
	}

	/**
	 * @return the scanInterval
	 */
	public int getScanInterval() {
		return this.scanInterval;
	}

	/**
	 * @return the ftpDirectory
	 */
	public String getFtpDirectory() {
		return this.ftpDirectory;
	}

	/**
	 * @return the ftpUsername
	 */
	public String getFtpUsername() {
		return this.ftpUsername;
	}

	/**
	 * @return the ftpPassword
	 */
	public String getFtpPassword() {
		return this.ftpPassword;
	}

	/**
	 * @return the lastScanDate
	 */
	public Date getLastScanDate() {
		return this.lastScanDate;
	}

	/**
	 * @return the itemPropService
	 */
	public ItemPropertyService getItemPropService() {
		return this.itemPropService;
	}

	/**
	 * @param tabId
	 *            the tabId to set
	 */
	public void setTabId(int tabId) {
		this.tabId = tabId;
	}

	/**
	 * @param tabAlias
	 *            the tabAlias to set
	 */
	public void setTabAlias(String tabAlias) {
		this.tabAlias = tabAlias;
	}

	/**
	 * @param scanFolderPath
	 *            the scanFolderPath to set
	 */
	public void setScanFolderPath(String scanFolderPath) {
		this.scanFolderPath = scanFolderPath;
	}

	/**
	 * @param fileNamePattern
	 *            the fileNamePattern to set
	 */
	public void setFileNamePattern(String fileNamePattern) {
		this.fileNamePattern = fileNamePattern;
	}

	/**
	 * @param fieldSeparator
	 *            the fieldSeparator to set
	 */
	public void setFieldSeparator(String fieldSeparator) {
		this.fieldSeparator = fieldSeparator;
	}

	/**
	 * @param fileType
	 *            the fileType to set
	 */
	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	/**
	 * @param numberOfFieldsPerRow
	 *            the numberOfFieldsPerRow to set
	 */
	public void setNumberOfFieldsPerRow(int numberOfFieldsPerRow) {
		this.numberOfFieldsPerRow = numberOfFieldsPerRow;
	}

	/**
	 * @param recordFormat
	 *            the recordFormat to set
	 */
	public void setRecordFormat(int recordFormat) {
		this.recordFormat = recordFormat;
	}

	/**
	 * @param deleteProcessedFiles
	 *            the deleteProcessedFiles to set
	 */
	public void setDeleteProcessedFiles(boolean deleteProcessedFiles) {
		this.deleteProcessedFiles = deleteProcessedFiles;
	}

	/**
	 * @param delayUntilDeleteProcessedFiles
	 *            the delayUntilDeleteProcessedFiles to set
	 */
	public void setDelayUntilDeleteProcessedFiles(int delayUntilDeleteProcessedFiles) {
		this.delayUntilDeleteProcessedFiles = delayUntilDeleteProcessedFiles;
	}

	/**
	 * @param startLineNumber
	 *            the startLineNumber to set
	 */
	public void setStartLineNumber(int startLineNumber) {
		this.startLineNumber = startLineNumber;
	}

	/**
	 * @param preProcessExecutable
	 *            the preProcessExecutable to set
	 */
	public void setPreProcessExecutable(String preProcessExecutable) {
		this.preProcessExecutable = preProcessExecutable;
	}

	/**
	 * @param postProcessExecutable
	 *            the postProcessExecutable to set
	 */
	public void setPostProcessExecutable(String postProcessExecutable) {
		this.postProcessExecutable = postProcessExecutable;
	}

	/**
	 * @param itemPropertyFieldExpressionMap
	 *            the itemPropertyFieldExpressionMap to set
	 */
	public void setItemPropertyFieldExpressionMap(HashMap<ItemPropertyId, String> itemPropertyFieldExpressionMap) {
		// Replaces the derived map directly, with no check that it still matches fieldProperties.
		this.itemPropertyFieldExpressionMap = itemPropertyFieldExpressionMap;
	}

	/**
	 * @param itemPropertyIsNumericMap
	 *            the itemPropertyIsNumericMap to set
	 */
	public void setItemPropertyIsNumericMap(HashMap<String, Boolean> itemPropertyIsNumericMap) {
		this.itemPropertyIsNumericMap = itemPropertyIsNumericMap;
	}

	/**
	 * @param itemPropertyignoreDotCommaMap
	 *            the itemPropertyignoreDotCommaMap to set
	 */
	public void setItemPropertyignoreDotCommaMap(HashMap<String, Boolean> itemPropertyignoreDotCommaMap) {
		this.itemPropertyignoreDotCommaMap = itemPropertyignoreDotCommaMap;
	}

	/**
	 * @param scanMethod
	 *            the scanMethod to set
	 */
	public void setScanMethod(int scanMethod) {
		this.scanMethod = scanMethod;
	}

	/**
	 * @param scanInterval
	 *            the scanInterval to set
	 */
	public void setScanInterval(int scanInterval) {
		this.scanInterval = scanInterval;
	}

	/**
	 * @param ftpDirectory
	 *            the ftpDirectory to set
	 */
	public void setFtpDirectory(String ftpDirectory) {
		this.ftpDirectory = ftpDirectory;
	}

	/**
	 * @param ftpUsername
	 *            the ftpUsername to set
	 */
	public void setFtpUsername(String ftpUsername) {
		this.ftpUsername = ftpUsername;
	}

	/**
	 * @param ftpPassword
	 *            the ftpPassword to set
	 */
	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}

	/**
	 * @param lastScanDate
	 *            the lastScanDate to set
	 */
	public void setLastScanDate(Date lastScanDate) {
		// Configuration stamps the stored instance here before cloning it, which pushes that tab
		// back in the scan order.
		this.lastScanDate = lastScanDate;
	}

	/**
	 * @param itemPropService
	 *            the itemPropService to set
	 */
	public void setItemPropService(ItemPropertyService itemPropService) {
		// Must be set before setFieldProperties whenever the list holds non-sic properties.
		this.itemPropService = itemPropService;
	}

	/**
	 * Compares every instance field in declaration order and returns false at the first mismatch.
	 * Two null references count as equal.
	 */
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof ConfigData)) {
			return false;
		}
		final ConfigData other = (ConfigData) o;
		// Asking the other object's canEqual lets a subclass that overrides it refuse equality
		// with a plain ConfigData, which keeps equals symmetric.
		if (!other.canEqual(this)) {
			return false;
		}
		if (this.getTabId() != other.getTabId()) {
			return false;
		}
		final Object this$tabAlias = this.getTabAlias();
		final Object other$tabAlias = other.getTabAlias();
		// Each labelled block breaks out when both values are null or when equals holds. Falling
		// through to the return means exactly one value is null, or the two differ.
		tabAliasCheck: {
			if (this$tabAlias == null) {
				if (other$tabAlias == null) {
					break tabAliasCheck;
				}
			} else if (this$tabAlias.equals(other$tabAlias)) {
				break tabAliasCheck;
			}
			return false;
		}
		final Object this$scanFolderPath = this.getScanFolderPath();
		final Object other$scanFolderPath = other.getScanFolderPath();
		scanFolderPathCheck: {
			if (this$scanFolderPath == null) {
				if (other$scanFolderPath == null) {
					break scanFolderPathCheck;
				}
			} else if (this$scanFolderPath.equals(other$scanFolderPath)) {
				break scanFolderPathCheck;
			}
			return false;
		}
		final Object this$fileNamePattern = this.getFileNamePattern();
		final Object other$fileNamePattern = other.getFileNamePattern();
		fileNamePatternCheck: {
			if (this$fileNamePattern == null) {
				if (other$fileNamePattern == null) {
					break fileNamePatternCheck;
				}
			} else if (this$fileNamePattern.equals(other$fileNamePattern)) {
				break fileNamePatternCheck;
			}
			return false;
		}
		final Object this$fieldSeparator = this.getFieldSeparator();
		final Object other$fieldSeparator = other.getFieldSeparator();
		fieldSeparatorCheck: {
			if (this$fieldSeparator == null) {
				if (other$fieldSeparator == null) {
					break fieldSeparatorCheck;
				}
			} else if (this$fieldSeparator.equals(other$fieldSeparator)) {
				break fieldSeparatorCheck;
			}
			return false;
		}
		if (this.getFileType() != other.getFileType()) {
			return false;
		}
		if (this.getNumberOfFieldsPerRow() != other.getNumberOfFieldsPerRow()) {
			return false;
		}
		if (this.getRecordFormat() != other.getRecordFormat()) {
			return false;
		}
		if (this.isDeleteProcessedFiles() != other.isDeleteProcessedFiles()) {
			return false;
		}
		if (this.getDelayUntilDeleteProcessedFiles() != other.getDelayUntilDeleteProcessedFiles()) {
			return false;
		}
		if (this.getStartLineNumber() != other.getStartLineNumber()) {
			return false;
		}
		final Object this$preProcessExecutable = this.getPreProcessExecutable();
		final Object other$preProcessExecutable = other.getPreProcessExecutable();
		preProcessExecutableCheck: {
			if (this$preProcessExecutable == null) {
				if (other$preProcessExecutable == null) {
					break preProcessExecutableCheck;
				}
			} else if (this$preProcessExecutable.equals(other$preProcessExecutable)) {
				break preProcessExecutableCheck;
			}
			return false;
		}
		final Object this$postProcessExecutable = this.getPostProcessExecutable();
		final Object other$postProcessExecutable = other.getPostProcessExecutable();
		postProcessExecutableCheck: {
			if (this$postProcessExecutable == null) {
				if (other$postProcessExecutable == null) {
					break postProcessExecutableCheck;
				}
			} else if (this$postProcessExecutable.equals(other$postProcessExecutable)) {
				break postProcessExecutableCheck;
			}
			return false;
		}
		// HashMap and ArrayList equality compare contents, so two separately built but identical
		// maps or lists match.
		final Object this$itemPropertyFieldExpressionMap = this.getItemPropertyFieldExpressionMap();
		final Object other$itemPropertyFieldExpressionMap = other.getItemPropertyFieldExpressionMap();
		fieldExpressionMapCheck: {
			if (this$itemPropertyFieldExpressionMap == null) {
				if (other$itemPropertyFieldExpressionMap == null) {
					break fieldExpressionMapCheck;
				}
			} else if (this$itemPropertyFieldExpressionMap.equals(other$itemPropertyFieldExpressionMap)) {
				break fieldExpressionMapCheck;
			}
			return false;
		}
		final Object this$itemPropertyIsNumericMap = this.getItemPropertyIsNumericMap();
		final Object other$itemPropertyIsNumericMap = other.getItemPropertyIsNumericMap();
		isNumericMapCheck: {
			if (this$itemPropertyIsNumericMap == null) {
				if (other$itemPropertyIsNumericMap == null) {
					break isNumericMapCheck;
				}
			} else if (this$itemPropertyIsNumericMap.equals(other$itemPropertyIsNumericMap)) {
				break isNumericMapCheck;
			}
			return false;
		}
		final Object this$itemPropertyignoreDotCommaMap = this.getItemPropertyignoreDotCommaMap();
		final Object other$itemPropertyignoreDotCommaMap = other.getItemPropertyignoreDotCommaMap();
		ignoreDotCommaMapCheck: {
			if (this$itemPropertyignoreDotCommaMap == null) {
				if (other$itemPropertyignoreDotCommaMap == null) {
					break ignoreDotCommaMapCheck;
				}
			} else if (this$itemPropertyignoreDotCommaMap.equals(other$itemPropertyignoreDotCommaMap)) {
				break ignoreDotCommaMapCheck;
			}
			return false;
		}
		final Object this$fieldProperties = this.getFieldProperties();
		final Object other$fieldProperties = other.getFieldProperties();
		fieldPropertiesCheck: {
			if (this$fieldProperties == null) {
				if (other$fieldProperties == null) {
					break fieldPropertiesCheck;
				}
			} else if (this$fieldProperties.equals(other$fieldProperties)) {
				break fieldPropertiesCheck;
			}
			return false;
		}
		if (this.getScanMethod() != other.getScanMethod()) {
			return false;
		}
		if (this.getScanInterval() != other.getScanInterval()) {
			return false;
		}
		final Object this$ftpDirectory = this.getFtpDirectory();
		final Object other$ftpDirectory = other.getFtpDirectory();
		ftpDirectoryCheck: {
			if (this$ftpDirectory == null) {
				if (other$ftpDirectory == null) {
					break ftpDirectoryCheck;
				}
			} else if (this$ftpDirectory.equals(other$ftpDirectory)) {
				break ftpDirectoryCheck;
			}
			return false;
		}
		final Object this$ftpUsername = this.getFtpUsername();
		final Object other$ftpUsername = other.getFtpUsername();
		ftpUsernameCheck: {
			if (this$ftpUsername == null) {
				if (other$ftpUsername == null) {
					break ftpUsernameCheck;
				}
			} else if (this$ftpUsername.equals(other$ftpUsername)) {
				break ftpUsernameCheck;
			}
			return false;
		}
		final Object this$ftpPassword = this.getFtpPassword();
		final Object other$ftpPassword = other.getFtpPassword();
		ftpPasswordCheck: {
			if (this$ftpPassword == null) {
				if (other$ftpPassword == null) {
					break ftpPasswordCheck;
				}
			} else if (this$ftpPassword.equals(other$ftpPassword)) {
				break ftpPasswordCheck;
			}
			return false;
		}
		// Date equality compares the millisecond value, so two instances with the same scan time
		// match even when they hold different Date objects.
		final Object this$lastScanDate = this.getLastScanDate();
		final Object other$lastScanDate = other.getLastScanDate();
		lastScanDateCheck: {
			if (this$lastScanDate == null) {
				if (other$lastScanDate == null) {
					break lastScanDateCheck;
				}
			} else if (this$lastScanDate.equals(other$lastScanDate)) {
				break lastScanDateCheck;
			}
			return false;
		}
		// The service is compared with its own equals, which for a class that does not override it
		// means identity, so instances wired to different service objects may never be equal.
		final Object this$itemPropService = this.getItemPropService();
		final Object other$itemPropService = other.getItemPropService();
		itemPropServiceCheck: {
			if (this$itemPropService == null) {
				if (other$itemPropService == null) {
					break itemPropServiceCheck;
				}
			} else if (this$itemPropService.equals(other$itemPropService)) {
				break itemPropServiceCheck;
			}
			return false;
		}
		return true;
	}

	/**
	 * Subclasses that add state should override this to accept only their own type.
	 */
	protected boolean canEqual(final Object other) {
		return other instanceof ConfigData;
	}

	/**
	 * Combines the same fields that equals checks, so equal instances always hash alike. Each step
	 * multiplies by 59 and adds the field's hash. For example, tabId 0 gives 1*59+0 = 59, then a
	 * null tabAlias gives 59*59+43 = 3524. Because the maps and the list are hashed by content,
	 * changing them after the object is used as a HashMap key leaves it unreachable there.
	 */
	@Override
	public int hashCode() {
		// PRIME is declared but each step writes 59 literally, so changing this variable changes
		// nothing.
		int PRIME = 59;
		int result = 1;
		result = result * 59 + this.getTabId();
		final Object $tabAlias = this.getTabAlias();
		// 43 stands in for any null reference field, so that null still contributes to the hash.
		result = result * 59 + (($tabAlias == null) ? 43 : $tabAlias.hashCode());
		final Object $scanFolderPath = this.getScanFolderPath();
		result = result * 59 + (($scanFolderPath == null) ? 43 : $scanFolderPath.hashCode());
		final Object $fileNamePattern = this.getFileNamePattern();
		result = result * 59 + (($fileNamePattern == null) ? 43 : $fileNamePattern.hashCode());
		final Object $fieldSeparator = this.getFieldSeparator();
		result = result * 59 + (($fieldSeparator == null) ? 43 : $fieldSeparator.hashCode());
		result = result * 59 + this.getFileType();
		result = result * 59 + this.getNumberOfFieldsPerRow();
		result = result * 59 + this.getRecordFormat();
		// true adds 79 and false adds 97, so the two flag values hash differently.
		result = result * 59 + (this.isDeleteProcessedFiles() ? 79 : 97);
		result = result * 59 + this.getDelayUntilDeleteProcessedFiles();
		result = result * 59 + this.getStartLineNumber();
		final Object $preProcessExecutable = this.getPreProcessExecutable();
		result = result * 59 + (($preProcessExecutable == null) ? 43 : $preProcessExecutable.hashCode());
		final Object $postProcessExecutable = this.getPostProcessExecutable();
		result = result * 59 + (($postProcessExecutable == null) ? 43 : $postProcessExecutable.hashCode());
		final Object $itemPropertyFieldExpressionMap = this.getItemPropertyFieldExpressionMap();
		result = result * 59 + (($itemPropertyFieldExpressionMap == null) ? 43 : $itemPropertyFieldExpressionMap.hashCode());
		final Object $itemPropertyIsNumericMap = this.getItemPropertyIsNumericMap();
		result = result * 59 + (($itemPropertyIsNumericMap == null) ? 43 : $itemPropertyIsNumericMap.hashCode());
		final Object $itemPropertyignoreDotCommaMap = this.getItemPropertyignoreDotCommaMap();
		result = result * 59 + (($itemPropertyignoreDotCommaMap == null) ? 43 : $itemPropertyignoreDotCommaMap.hashCode());
		final Object $fieldProperties = this.getFieldProperties();
		result = result * 59 + (($fieldProperties == null) ? 43 : $fieldProperties.hashCode());
		result = result * 59 + this.getScanMethod();
		result = result * 59 + this.getScanInterval();
		final Object $ftpDirectory = this.getFtpDirectory();
		result = result * 59 + (($ftpDirectory == null) ? 43 : $ftpDirectory.hashCode());
		final Object $ftpUsername = this.getFtpUsername();
		result = result * 59 + (($ftpUsername == null) ? 43 : $ftpUsername.hashCode());
		final Object $ftpPassword = this.getFtpPassword();
		result = result * 59 + (($ftpPassword == null) ? 43 : $ftpPassword.hashCode());
		final Object $lastScanDate = this.getLastScanDate();
		result = result * 59 + (($lastScanDate == null) ? 43 : $lastScanDate.hashCode());
		final Object $itemPropService = this.getItemPropService();
		result = result * 59 + (($itemPropService == null) ? 43 : $itemPropService.hashCode());
		return result;
	}
}
