/*
 * Keeps an in-memory catalogue of item properties in three lists: system-defined properties,
 * system-defined properties with source type NONE, and custom properties. readConfiguration
 * rebuilds the lists from the properties_prp table and the PRICE_FIELDS system parameter, and it
 * must run before any lookup that reads the lists. save and import run everything in one
 * transaction: column changes on the item and item_delayed tables, rows in properties_prp and the
 * PRICE_FIELDS value. They then reload the lists from the database. Export serializes the
 * properties that have a row in properties_prp, and import deserializes them through a class
 * filter and merges them by name.
 */
package se.tortevio.esl.item.itemproperty;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.exception.ItemPropertyNotSavedException;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.globalenum.ItemPropertyResponse;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyExport;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId.ItemPropertySourceType;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId.ItemPropertyType;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.util.ConversionUtil;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;

@Service("ItemPropertyService")
public class ItemPropertyServiceImpl implements ItemPropertyServiceInternal
{
	private static final Logger log = LogManager.getLogger(ItemPropertyServiceImpl.class);

	// classes accepted when reading an ItemPropertyDump
	private static final ObjectInputFilter IMPORT_FILTER = ObjectInputFilter.Config
			.createFilter("se.tortevio.**;java.lang.*;java.util.*;java.math.*;java.time.*;!*");

	/**
	 * Each property sits in one of these three lists, and populatePropertyLists picks which one.
	 * All of them stay null until readConfiguration runs, and only the no-argument getProperties
	 * checks for that.
	 */
	private List<ItemProperty> customProperties = null;
	private List<ItemProperty> systemProperties = null;
	private List<ItemProperty> systemNonItemProperties = null;
	/**
	 * Holds the IDs of system properties with source type LABEL whose name is also a column of the
	 * pricerlabel table. It is filled at the end of readConfiguration.
	 */
	private Set<ItemPropertyId> labelColumnProperties = null;

	/**
	 * Used to read and write the comma-separated PRICE_FIELDS parameter.
	 */
	private SystemParameterInternal systemParameter;

	/**
	 * Only stores the dependency, so the property lists stay empty until readConfiguration is
	 * called.
	 */
	@Autowired
	public ItemPropertyServiceImpl(final SystemParameterInternal systemParameter) throws FileNotFoundException, InitializationException
	{
		this.systemParameter = systemParameter;
	}

	/**
	 * Swaps in four fresh, empty collections and refills them. It adds the required system
	 * defaults first, then every saved row of properties_prp. Because populatePropertyLists
	 * replaces a property of the same name, a saved row overrides the default it matches. Last, it
	 * records which LABEL system properties are also pricerlabel columns.
	 */
	@Override
	public void readConfiguration() throws InitializationException
	{
		customProperties = new ArrayList<ItemProperty>();
		systemProperties = new ArrayList<ItemProperty>();
		systemNonItemProperties = new ArrayList<ItemProperty>();
		labelColumnProperties = new HashSet<ItemPropertyId>();
		// read saved from database
		final List<ItemPropertyId> propertyIds = getAllPropertiesPrps();
		// Parsed once per reload. Names are matched exactly and case-sensitively here, unlike
		// getProperty.
		final Set<String> priceProps = new HashSet<>(getSPPriceFields());
		// merge with any absolutely required system default
		for (final SystemDefinedItemProperty defaultProperty : SystemDefinedItemProperty.values())
			if (defaultProperty.isRequired())
				populatePropertyLists(ItemProperty.getItemProperty(defaultProperty, priceProps.contains(defaultProperty.getName())));
		for (final ItemPropertyId savedProperty : propertyIds)
		{
			// For example, a saved STRING row named Price2 with PRICE_FIELDS set to Price1,Price2
			// is loaded as PRICE. Rows of other types keep their stored type.
			if (priceProps.contains(savedProperty.getName()) && savedProperty.getType() == ItemPropertyType.STRING)
				savedProperty.setType(ItemPropertyType.PRICE);
			// Passes the system definition whose name matches case-insensitively, or null when the
			// name matches none.
			populatePropertyLists(new ItemProperty(savedProperty, getSDItemPropEnum(savedProperty.getName())));
		}

		for (final ItemProperty property : systemProperties)
		{
			if (property.getId().getSourceType() == ItemPropertySourceType.LABEL)
			{
				// Each call opens its own executor and runs a DESCRIBE, so this costs one query
				// per LABEL system property.
				if (this.isColumnInTable(property.getName(), "pricerlabel"))
				{
					if (!labelColumnProperties.contains(property.getId()))
					{
						labelColumnProperties.add(property.getId());
					}
				}
			}
		}
	}

	/**
	 * A linear, case-insensitive search over the enum. Returns null when no definition matches.
	 */
	private SystemDefinedItemProperty getSDItemPropEnum(final String name)
	{
		for (final SystemDefinedItemProperty x : SystemDefinedItemProperty.values())
		{
			if (name.equalsIgnoreCase(x.getName()))
				return x;
		}
		return null;
	}

	/**
	 * If a property of the same name (case-insensitive) already exists, the new one replaces it at
	 * the same index, so list order is kept. Otherwise the new one is appended. The target list
	 * follows the existing property's system flag, or the new one's when none exists. NONE-sourced
	 * system properties go to the non-item list.
	 */
	private void populatePropertyLists(final ItemProperty newProperty)
	{
		final ItemProperty oldProperty = getProperty(newProperty.getName());
		if (oldProperty != null)
			if (oldProperty.isSystemDefault() && newProperty.getId().getSourceType().equals(ItemPropertySourceType.NONE))
				systemNonItemProperties.set(systemNonItemProperties.indexOf(oldProperty), newProperty);
			else if (oldProperty.isSystemDefault())
			{
				// A size below 1 counts as unset and takes the definition's default size. For
				// example, a saved size of 0 becomes the enum's default.
				if (newProperty.getId().getSize() < 1)
					newProperty.getId().setSize(getSDItemPropEnum(newProperty.getId().getName()).getDefaultSize());
				systemProperties.set(systemProperties.indexOf(oldProperty), newProperty);
			}
			else
				customProperties.set(customProperties.indexOf(oldProperty), newProperty);
		else if (newProperty.isSystemDefault() && newProperty.getId().getSourceType().equals(ItemPropertySourceType.NONE))
			systemNonItemProperties.add(newProperty);
		else if (newProperty.isSystemDefault())
		{
			if (newProperty.getId().getSize() < 1)
				newProperty.getId().setSize(getSDItemPropEnum(newProperty.getId().getName()).getDefaultSize());
			systemProperties.add(newProperty);
		}
		else
			customProperties.add(newProperty);
	}

	/**
	 * Runs DESCRIBE on the table and compares the first result column, the field name,
	 * case-insensitively. An SQL error is logged and reported as false, so callers then treat the
	 * column as absent.
	 */
	private boolean isColumnInTable(final String column, final String table)
	{
		try (QueryExecutor qe = new QueryExecutor())
		{
			final ResultSet rs = qe.executeQuery("DESCRIBE " + table + ";");
			String value;
			while (rs.next())
			{
				value = rs.getString(1);
				if (value.equalsIgnoreCase(column))
					return true;
			}
		}
		catch (final SQLException e)
		{
			log.error("E18335 : failed to retreive description table: " + table, e);
		}
		return false;
	}

	@Override
	public List<ItemProperty> getProperties()
	{
		// Builds a new list each call in the fixed order non-item system, system, custom. Changing
		// it does not touch the service's lists.
		final List<ItemProperty> properties = new ArrayList<ItemProperty>();
		if (systemNonItemProperties != null)
			properties.addAll(systemNonItemProperties);
		if (systemProperties != null)
			properties.addAll(systemProperties);
		if (customProperties != null)
			properties.addAll(customProperties);
		return properties;
	}

	@Override
	public List<ItemProperty> getProperties(final ItemPropertySourceType type)
	{
		final List<ItemProperty> properties = new ArrayList<ItemProperty>();
		// A null type returns all three lists. A given type searches only the system and custom
		// lists, never systemNonItemProperties.
		if (type == null)
		{
			properties.addAll(systemNonItemProperties);
			properties.addAll(systemProperties);
			properties.addAll(customProperties);
		}
		else
		{
			for (final ItemProperty p : systemProperties)
			{
				if (p.getId().getSourceType().equals(type))
					properties.add(p);
			}

			for (final ItemProperty p : customProperties)
			{
				if (p.getId().getSourceType().equals(type))
					properties.add(p);
			}
		}
		return properties;
	}

	@Override
	public ItemProperty getProperty(final int number)
	{
		// Searches custom, then system, then non-item, and the first match wins. A custom property
		// sharing a number with a system one therefore hides it.
		for (final ItemProperty p : customProperties)
			if (p.getNumber() == number)
				return p;
		for (final ItemProperty p : systemProperties)
			if (p.getNumber() == number)
				return p;
		for (final ItemProperty p : systemNonItemProperties)
			if (p.getNumber() == number)
				return p;
		return null;
	}

	@Override
	public ItemProperty getProperty(final String name)
	{
		// Matches the name case-insensitively, in the same custom, system, non-item order as the
		// number lookup.
		for (final ItemProperty p : customProperties)
			if (p.getName().equalsIgnoreCase(name))
				return p;
		for (final ItemProperty p : systemProperties)
			if (p.getName().equalsIgnoreCase(name))
				return p;
		for (final ItemProperty p : systemNonItemProperties)
			if (p.getName().equalsIgnoreCase(name))
				return p;
		return null;
	}

	@Override
	public ItemProperty getProperty(final SystemDefinedItemProperty property)
	{
		// Matches the exact, case-sensitive definition name and skips custom properties entirely.
		for (final ItemProperty p : systemProperties)
			if (p.getId().getName().equals(property.getName()))
				return p;
		for (final ItemProperty p : systemNonItemProperties)
			if (p.getId().getName().equals(property.getName()))
				return p;
		return null;
	}

	/**
	 * Builds and runs the statement that adds a nullable column. Date-time IDs get datetime,
	 * everything else VARCHAR of the ID's size. For example, Foo with size 20 gives ALTER TABLE
	 * `item` ADD COLUMN `Foo` VARCHAR(20) NULL;. A failure is logged and rethrown.
	 */
	private void getItemColumnAddAlterSql(final ItemPropertyId id, final String tablename, final QueryExecutor qe) throws SQLException
	{
		final StringBuilder alterSql = new StringBuilder();
		alterSql.append("ALTER TABLE `").append(tablename).append("` ADD COLUMN `").append(id.getName()).append("` ");
		if (id.isDateTime())
			alterSql.append("datetime NULL;");
		else
			alterSql.append("VARCHAR(" + id.getSize() + ") NULL;");
		try
		{
			qe.executeUpdate(alterSql.toString());
		}
		catch (final SQLException e)
		{
			log.error("E18321 : Failed to update:  " + alterSql.toString() + ": " + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Like the add variant, but uses MODIFY to change the type or length of an existing column.
	 * Errors are rethrown so the caller's transaction can roll back.
	 */
	private void getItemColumnUpdateAlterSql(final ItemPropertyId id, final String tablename, final QueryExecutor qe) throws SQLException
	{
		final StringBuilder alterSql = new StringBuilder();
		alterSql.append("ALTER TABLE `").append(tablename).append("` MODIFY `").append(id.getName()).append("` ");
		if (id.isDateTime())
			alterSql.append("datetime NULL;");
		else
			alterSql.append("VARCHAR(" + id.getSize() + ") NULL;");
		try
		{
			qe.executeUpdate(alterSql.toString());
		}
		catch (final SQLException e)
		{
			log.error("E18325 : Failed to alter table " + tablename + ": " + e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Refuses properties that are in use in an ESL configuration or are system defaults. With no
	 * executor passed in, it opens a transactional one, drops the columns at once and commits.
	 * With a caller's executor, it only queues the two DROP statements in lstAlterCommands. The
	 * PRICE_FIELDS and properties_prp changes still run on that executor right away.
	 */
	private ItemPropertyResponse removeCustomProperty(final ItemProperty property, QueryExecutor qe, final List<String> lstAlterCommands) throws SQLException
	{
		// Looked up from the application context on each call, not injected.
		ESLConfigurationServiceInternal configService = PricerApplicationContextHolder.getBean(ESLConfigurationServiceInternal.class);
		if (configService.isItemPropertyInUse(property.getId()))
		{
			log.info("L65342 : trying to delete item property: " + property.getName() + " which is in use in ESL configuration");
			return ItemPropertyResponse.ERROR_TRYING_TO_REMOVE_ITEM_PROPERTY_IN_USE;
		}
		// Records whether the caller owns the executor. This decides who commits, rolls back and
		// closes it, and whether errors are rethrown.
		final boolean qeSupplied = qe != null;
		if (property.isSystemDefault())
			return ItemPropertyResponse.ILLEGAL_TO_REMOVE_SYSTEM_DEFAULT_PROPERTY;
		// Only the first custom property with the same number is checked. If no custom property
		// has this number, the removal still goes ahead.
		for (final ItemProperty p : customProperties)
		{
			if (p.getNumber() == property.getNumber())
			{
				if (p.getName().equals(property.getName()))
					break;
				else
					return ItemPropertyResponse.PROPERTY_NOT_FOUND;
			}
		}
		// The in-memory list changes before any SQL runs. save reloads the lists from the database
		// afterwards.
		customProperties.remove(property);
		try
		{
			final String sql = "ALTER TABLE `item` DROP COLUMN `" + property.getName() + "`";

			if (!qeSupplied)
			{
				qe = new QueryExecutor(true);
				qe.executeUpdate(sql);
				// Every column change in this class is applied to both item and item_delayed.
				qe.executeUpdate(sql.replace("`item`", "`item_delayed`"));
			}
			else
			{
				lstAlterCommands.add(sql);
				lstAlterCommands.add(sql.replace("`item`", "`item_delayed`"));
			}

			// Rewrites PRICE_FIELDS without this name through the same connection, so the change
			// belongs to the same transaction.
			if (property.isPriceField())
			{
				final List<String> priceFields = new ArrayList<>(getSPPriceFields());
				priceFields.remove(property.getName());
				final String priceFieldValue = StringUtils.join(priceFields, ',');
				systemParameter.setSystemParameter(SystemParameters.PRICE_FIELDS, priceFieldValue, qe.getConnection());
			}
			removeItemPropertyId(property.getId(), qe);

			if (!qeSupplied)
				qe.commit_transaction();
		}
		catch (final SQLException e)
		{
			log.error("E18278 : update of database went wrong!" + e.getMessage(), e);
			// With its own executor, it rolls back and returns INTERNAL_ERROR. With the caller's
			// executor, it rethrows so the caller can roll back the whole transaction.
			if (!qeSupplied && qe != null)
			{
				qe.rollback();
				return ItemPropertyResponse.INTERNAL_ERROR;
			}
			else
				throw e;
		}
		finally
		{
			if (!qeSupplied)
				qe.close();
		}
		return ItemPropertyResponse.REMOVED_SUCCESSULLY;
	}

	private void updateOrAddItemColumn(final ItemPropertyId id, final String tablename, final QueryExecutor qe) throws SQLException
	{
		// Chooses MODIFY or ADD by asking the database whether the column already exists. The
		// check runs on a separate executor.
		final boolean exists = isColumnInTable(id.getName(), tablename);
		if (exists)
		{
			getItemColumnUpdateAlterSql(id, tablename, qe);
		}
		else
		{
			getItemColumnAddAlterSql(id, tablename, qe);
		}
	}

	/**
	 * Matches each incoming property to an existing one by name (case-insensitive), then does
	 * three things. It alters the columns when the property is new or its size changed. It
	 * replaces or appends it in the in-memory lists. It syncs its properties_prp row. Opens and
	 * owns an executor only when none is passed in.
	 */
	private ItemPropertyResponse updateProperties(final List<ItemProperty> properties, QueryExecutor qe) throws SQLException
	{
		final boolean qeSupplied = qe != null;
		if (!qeSupplied)
			qe = new QueryExecutor(true);

		try
		{
			// update the properties
			for (final ItemProperty newItemProp : properties)
			{
				final ItemProperty oldItemProp = getProperty(newItemProp.getName());
				// For example, a change from size 20 to 40 modifies both tables to VARCHAR(40). A
				// change only in type, visibility or description runs no ALTER at all.
				if (oldItemProp == null || (newItemProp.getId().getSize() != oldItemProp.getId().getSize()))
				{
					updateOrAddItemColumn(newItemProp.getId(), "item", qe);
					updateOrAddItemColumn(newItemProp.getId(), "item_delayed", qe);
				}
				if (oldItemProp != null && oldItemProp.isSystemDefault())
				{
					// The new property's source type decides which system list receives it. NONE
					// goes to the non-item list.
					if (newItemProp.getId().getSourceType().equals(ItemPropertySourceType.NONE))
						systemNonItemProperties.set(systemNonItemProperties.indexOf(oldItemProp), newItemProp);
					else
						systemProperties.set(systemProperties.indexOf(oldItemProp), newItemProp);
				}
				else if (oldItemProp != null)
					customProperties.set(customProperties.indexOf(oldItemProp), newItemProp);
				else
					customProperties.add(newItemProp);

				// When a system property is set back to its definition's default number, size and
				// history length, its stored row is deleted instead of updated.
				if ((oldItemProp != null) && (oldItemProp.isSystemDefault())
						&& (newItemProp.getNumber() == oldItemProp.getSystemDefinition().getDefaultNumber())
						&& (newItemProp.getSize() == oldItemProp.getSystemDefinition().getDefaultSize())
						&& (newItemProp.getHistoryLength() == oldItemProp.getSystemDefinition().getDefaultHistoryLength()))
				{
					removeItemPropertyId(oldItemProp.getId(), qe);
				}
				else
				{
					boolean updateOk = false;
					if (oldItemProp != null)
						updateOk = updateItemPropertyId(oldItemProp.getId(), newItemProp.getId(), qe) == 1;
					if (!updateOk)
					{
						final int newId = addItemPropertyId(newItemProp.getId(), qe);
						// Replaces the ID with a copy carrying the generated key, so later updates
						// of this property target its new row.
						newItemProp.setId(newItemProp.getId().getCopyWithId(newId));
					}
				}
			}
			// PRICE_FIELDS is synced once for the whole batch, inside the same transaction.
			updatePriceFieldsSystemParameter(properties, qe);

			if (!qeSupplied)
				qe.commit_transaction();
		}
		catch (final SQLException e)
		{
			log.error("E18308 : Failed to update Item configuration! " + e.getMessage(), e);
			if (!qeSupplied && qe != null)
			{
				qe.rollback();
				return ItemPropertyResponse.INTERNAL_ERROR;
			}
			else
				throw e;
		}
		finally
		{
			if (!qeSupplied)
				qe.close();
		}
		return ItemPropertyResponse.UPDATED_SUCCESSFULLY;
	}

	/**
	 * StringUtils.split drops empty entries. Arrays.asList returns a fixed-size list, so callers
	 * copy it into an ArrayList before adding or removing.
	 */
	private List<String> getSPPriceFields()
	{
		final String pricefields = systemParameter.getString(SystemParameters.PRICE_FIELDS);
		return Arrays.asList(StringUtils.split(pricefields, ','));
	}

	/**
	 * Opens the file, delegates to the stream export and closes the file. Failures are only
	 * logged, never thrown.
	 */
	@Override
	public void exportToFile(final File file)
	{
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(file);
			exportToOutputStream(fos);
		}
		catch (final FileNotFoundException e)
		{
			log.error("E18288 : FileNotFoundException while opening stream for file! " + e.getMessage(), e);
		}
		finally
		{
			try
			{
				if (fos != null)
					fos.close();
			}
			catch (final IOException e)
			{
				log.error("E18295 : IOException while closing stream!" + e.getMessage(), e);
			}
		}
	}

	/**
	 * Writes a single ItemPropertyExport holding every property that has a properties_prp row.
	 * Closing the ObjectOutputStream also closes the caller's stream.
	 */
	@Override
	public void exportToOutputStream(final OutputStream os)
	{
		ObjectOutputStream oos = null;
		try
		{
			oos = new ObjectOutputStream(os);
			oos.writeObject(new ItemPropertyExport(getItemPropertiesNonStd()));
		}
		catch (final IOException ex)
		{
			log.error("E18287 : IOException while writing ItemPropertyDump!" + ex.getMessage(), ex);
		}
		finally
		{
			try
			{
				if (oos != null)
					oos.close();
			}
			catch (final IOException ex)
			{
				log.error("E18294 : IOException while closing stream! " + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Opens the file and runs the shared import, then closes the file. Failures are only logged.
	 */
	public void importFromFile(final File file)
	{
		InputStream is = null;
		try
		{
			is = new FileInputStream(file);
			importInputStream(is);
		}
		catch (final FileNotFoundException e)
		{
			log.error("E18292 : Got FileNotFoundException opening input stream!" + e.getMessage(), e);
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
			}
			catch (final IOException e)
			{
				log.error("E18293 : Got IOException closing input stream!" + e.getMessage(), e);
			}
		}
	}

	/**
	 * Catches any exception from the import, not just I/O ones, and always closes the caller's
	 * stream.
	 */
	@Override
	public void importFromInputStream(final InputStream is)
	{
		try
		{
			importInputStream(is);
		}
		catch (final Exception e)
		{
			log.error("E18323 : Got IOException importing from input stream!" + e.getMessage(), e);
		}
		finally
		{
			try
			{
				if (is != null)
					is.close();
			}
			catch (final IOException e)
			{
				log.error("E18324 : Got IOException closing input stream!" + e.getMessage(), e);
			}
		}
	}

	/**
	 * Works in three phases: deserialize, write everything in one transaction, then reload the
	 * lists. If reading fails, the database is never touched. A class rejected by IMPORT_FILTER
	 * makes readObject throw InvalidClassException, which is an IOException, so it is logged here.
	 */
	private void importInputStream(final InputStream is)
	{
		ItemPropertyExport imported = null;
		ObjectInputStream ois = null;
		try
		{
			ois = new ObjectInputStream(is);
			ois.setObjectInputFilter(IMPORT_FILTER);
			imported = (ItemPropertyExport) ois.readObject();
		}
		catch (final IOException e)
		{
			log.error("E18282 : IOException while reading ItemPropertyDump!", e);
		}
		catch (final ClassNotFoundException e)
		{
			log.error("E18283 : ClassNotFoundException while reading ItemPropertyDump" + e.getMessage(), e);
		}
		finally
		{
			try
			{
				if (ois != null)
					ois.close();
			}
			catch (final IOException e)
			{
				log.error("E18291 : Got IOException on closing input streams!" + e.getMessage(), e);
			}
		}
		if (imported == null)
			return;

		QueryExecutor qe = null;
		String old_sql_mode = "";

		try
		{
			qe = new QueryExecutor(true);
			// Saves the session sql_mode before clearing it for the schema and row changes. The
			// finally block restores it before closing, whether or not the transaction committed.
			old_sql_mode = qe.executeStringQuery("SELECT @@SESSION.sql_mode;");
			qe.executeUpdate("SET sql_mode = '';");
			addOrUpdateProperties(imported.getItemProperties(), qe);
			qe.commit_transaction();
		}
		catch (final SQLException e)
		{
			log.error("E18327 : Error saving updating ItemProperties. " + e.getMessage(), e);
			qe.rollback();
			return;
		}
		finally
		{
			if (qe != null)
			{
				try
				{
					qe.executeUpdate("SET sql_mode='" + old_sql_mode + "';");
				}
				catch (final SQLException e)
				{
					log.error("E18320 : Failed to reset sql_mode!" + e.getMessage(), e);
				}
				qe.close();
			}
		}
		// Reached only after a commit, because the rollback path returns before the reload.
		try
		{
			// reload the property lists from the database
			this.readConfiguration();
		}
		catch (final InitializationException e)
		{
			log.error("E18302 : Failed to read newly written configuration! " + e.getMessage(), e);
		}
	}

	/**
	 * Rejects adds whose name or number clashes with a system property, then appends them to the
	 * caller's update list. In one transaction, removals run first and their DROP statements are
	 * batched. Updates run only if every removal succeeded. The transaction commits only on
	 * UPDATED_SUCCESSFULLY. The finally block always reloads the lists.
	 */
	@Override
	public ItemPropertyResponse save(final List<ItemProperty> add, List<ItemProperty> update, final List<ItemProperty> remove) throws ItemPropertyNotSavedException
	{
		// With nothing to add, update or remove, it reports success without touching the database.
		if ((add == null || add.size() == 0) && (update == null || update.size() == 0) && (remove == null || remove.size() == 0))
			return ItemPropertyResponse.UPDATED_SUCCESSFULLY;

		if (add != null && add.size() > 0)
		{
			for (final ItemProperty newItem : add)
				checksIfNameOrPfiIdIsUsed(newItem, true);
			if (update == null)
				update = new ArrayList<>();
			// Adds are merged into the update list, so updateProperties inserts them as properties
			// with no existing match. The caller's update list grows as a side effect.
			update.addAll(add);
		}

		QueryExecutor qe = null;
		String old_sql_mode = "";
		try
		{
			qe = new QueryExecutor(true);
			old_sql_mode = qe.executeStringQuery("SELECT @@SESSION.sql_mode;");
			qe.executeUpdate("SET sql_mode = '';");
			ItemPropertyResponse result = ItemPropertyResponse.UPDATED_SUCCESSFULLY;
			if (remove != null && remove.size() > 0)
			{
				final List<String> lstAlterCommands = new LinkedList<>();
				for (final ItemProperty p : remove)
				{
					// REMOVED_SUCCESSULLY is mapped to UPDATED_SUCCESSFULLY, and the first other
					// response stops the loop.
					result = removeCustomProperty(p, qe, lstAlterCommands);
					if (result == ItemPropertyResponse.REMOVED_SUCCESSULLY)
						result = ItemPropertyResponse.UPDATED_SUCCESSFULLY;
					else if (result != ItemPropertyResponse.UPDATED_SUCCESSFULLY)
						break;
				}
				// The queued DROP statements run in one batch on the same executor, and only when
				// every removal passed.
				if (result == ItemPropertyResponse.UPDATED_SUCCESSFULLY && !lstAlterCommands.isEmpty())
					qe.executeBatch(lstAlterCommands);
			}
			if (result == ItemPropertyResponse.UPDATED_SUCCESSFULLY && update != null && update.size() > 0)
			{
				for (final ItemProperty updatedItem : update)
					checksIfNameOrPfiIdIsUsed(updatedItem, false);
				result = updateProperties(update, qe);
			}
			if (result == ItemPropertyResponse.UPDATED_SUCCESSFULLY)
				qe.commit_transaction();
			else
				qe.rollback();
			return result;
		}
		catch (final SQLException e)
		{
			log.error("E18313 : Error saving updating ItemProperties. " + e.getMessage(), e);
			qe.rollback();
			return ItemPropertyResponse.INTERNAL_ERROR;
		}
		finally
		{
			if (qe != null)
			{
				try
				{
					// Restores the session sql_mode captured before the changes. This also runs
					// when a name or number check throws ItemPropertyNotSavedException.
					qe.executeUpdate("SET sql_mode='" + old_sql_mode + "';");
				}
				catch (final SQLException e)
				{
					log.error("E18328 : Failed to reset sql_mode!" + e.getMessage(), e);
				}
				qe.close();
			}
			try
			{
				// reload the property lists from the database
				this.readConfiguration();
			}
			catch (final InitializationException e)
			{
				log.error("E18303 : Failed to read newly written configuration! " + e.getMessage(), e);
				// A return inside finally replaces any earlier return value and discards any
				// exception thrown from the try block.
				return ItemPropertyResponse.INTERNAL_ERROR;
			}
		}
	}

	@Override
	public boolean isLabelColumnProperty(final ItemPropertyId property)
	{
		// Membership depends on ItemPropertyId's equals and hashCode.
		return this.labelColumnProperties.contains(property);
	}

	// escapes a value for use inside a quoted SQL string literal
	private static String escapeSql(final String value)
	{
		// Doubles backslashes first and single quotes second. For example, it's becomes it''s, and
		// a lone backslash becomes two backslashes.
		return StringUtils.replace(StringUtils.replace(value, "\\", "\\\\"), "'", "''");
	}

	/**
	 * Text fields are escaped before being embedded in the statement. Returns the auto-increment
	 * key of the new row.
	 */
	private int addItemPropertyId(final ItemPropertyId id, final QueryExecutor qe) throws SQLException
	{
		final String sql = "INSERT INTO properties_prp SET number=" + id.getNumber() + ", name='" + escapeSql(id.getName()) + "', sourceType=" + id.getSourceType().getValue()
				+ ", visible=" + id.getVisible() + ", size=" + id.getSize() + ",type=" + id.getType().getValue() + ", readable_name='" + escapeSql(id.getReadableName())
				+ "', description='" + escapeSql(id.getDescription()) + "', history_length='" + id.getHistoryLength() + "';";

		return qe.executeInsertAutoinc(sql);
	}

	/**
	 * Targets the row by the old ID's row id and returns the affected row count that
	 * updateProperties checks.
	 */
	private int updateItemPropertyId(final ItemPropertyId oldId, final ItemPropertyId newId, final QueryExecutor qe) throws SQLException
	{
		final String sql = "UPDATE properties_prp SET number=" + newId.getNumber() + ", name='" + escapeSql(newId.getName()) + "', sourceType=" + newId.getSourceType().getValue()
				+ ", visible=" + newId.getVisible() + ", size=" + newId.getSize() + ",type=" + newId.getType().getValue() + ", readable_name='" + escapeSql(newId.getReadableName())
				+ "', description='" + escapeSql(newId.getDescription()) + "', history_length='" + newId.getHistoryLength() + "' WHERE id=" + oldId.getId() + ";";

		return qe.executeUpdate(sql);
	}

	/**
	 * Deletes the row by its id. It follows the same own-or-caller executor rule as
	 * removeCustomProperty, rethrowing only when the caller owns the executor.
	 */
	private void removeItemPropertyId(final ItemPropertyId id, QueryExecutor qe) throws SQLException
	{
		final boolean qeSupplied = qe != null;
		if (!qeSupplied)
			qe = new QueryExecutor();

		try
		{
			qe.executeUpdate("DELETE FROM properties_prp WHERE id=" + id.getId() + ";");
			if (!qeSupplied)
				qe.commit_transaction();
		}
		catch (final SQLException e)
		{
			log.error("E18356 : Failed to remove ItemProperyId! " + e.getMessage(), e);
			if (!qeSupplied && qe != null)
			{
				qe.rollback();
				return;
			}
			else
				throw e;
		}
		finally
		{
			if (!qeSupplied)
				qe.close();
		}
	}

	/**
	 * Reads columns by position in this order: row id, number, name, source type code, visible,
	 * size, type code, readable name, description, history length. The constructor arguments must
	 * follow that column order. An SQL error becomes an InitializationException.
	 */
	private List<ItemPropertyId> getAllPropertiesPrps() throws InitializationException
	{
		try (QueryExecutor qe = new QueryExecutor())
		{
			final List<ItemPropertyId> result = new ArrayList<ItemPropertyId>();
			final ResultSet rs = qe.executeQuery("SELECT * FROM properties_prp WHERE 1;");
			while (rs.next())
			{
				result.add(new ItemPropertyId(rs.getInt(1), rs.getInt(2), rs.getString(3), ItemPropertySourceType.getFromValue(rs.getInt(4)), rs.getInt(5), rs.getInt(6),
						ItemPropertyType.getFromValue(rs.getInt(7)), rs.getString(8), rs.getString(9), rs.getInt(10)));
			}
			return result;
		}
		catch (final SQLException e)
		{
			log.error("E18354 : Failed to read ItemPropertyId's! " + e.getMessage(), e);
			throw new InitializationException("Failed to read ItemPropertyId's! " + e.getMessage(), e);
		}
	}

	/**
	 * Matches imported properties to current ones by exact name. A matched property is given the
	 * current row id, so updateProperties updates that row. An unmatched one gets an ID built
	 * without a row id, which leads to an insert.
	 */
	private void addOrUpdateProperties(final List<ItemProperty> itemProperties, final QueryExecutor qe) throws SQLException
	{
		final List<ItemProperty> currentProperties = getProperties();

		final Map<String, ItemProperty> propertyMap = new HashMap<String, ItemProperty>();
		for (final ItemProperty itemProperty : currentProperties)
		{
			propertyMap.put(itemProperty.getName(), itemProperty);
		}

		for (final ItemProperty property : itemProperties)
		{
			final ItemProperty oldProperty = propertyMap.get(property.getName());
			if (oldProperty != null)
			{
				final ItemPropertyId id = property.getId();
				property.setId(new ItemPropertyId(oldProperty.getId().getId(), id.getNumber(), id.getName(), id.getSourceType(), id.getVisible(), id.getSize(), id.getType(),
						id.getReadableName(), id.getDescription(), id.getHistoryLength()));
			}
			else
			{
				final ItemPropertyId id = property.getId();
				property.setId(new ItemPropertyId(id.getNumber(), id.getName(), id.getSourceType(), id.getVisible(), id.getSize(), id.getType(), id.getReadableName(),
						id.getDescription(), id.getHistoryLength()));
			}
		}
		updateProperties(itemProperties, qe);
	}

	/**
	 * Collects the stored names from properties_prp and looks each one up in the in-memory lists,
	 * in the order the rows come back.
	 */
	private List<ItemProperty> getItemPropertiesNonStd()
	{
		final List<ItemProperty> result = new ArrayList<>();
		List<String> customedItemProps = null;
		try (QueryExecutor qe = new QueryExecutor())
		{
			customedItemProps = qe.executeStringListQuery("SELECT NAME FROM properties_prp WHERE 1;");
		}
		catch (final SQLException ex)
		{
			log.error("E80106 : Failed to get names from properties_prp", ex);
		}
		for (final String cust : customedItemProps)
		{
			final ItemProperty p = getProperty(cust);
			result.add(p);
		}
		return result;
	}

	/**
	 * Starts from the current parameter value. It adds the names of price properties not yet
	 * listed and drops the names of non-price ones. Names outside this batch keep their status.
	 * For example, Price1,Price2 with Price2 now non-price and Promo now price gives Price1,Promo.
	 */
	private void updatePriceFieldsSystemParameter(final List<ItemProperty> properties, final QueryExecutor qe) throws SQLException
	{
		final List<String> priceFields = new ArrayList<>(getSPPriceFields());
		for (final ItemProperty ip : properties)
		{
			if (ip.isPriceField() && !priceFields.contains(ip.getName()))
			{
				priceFields.add(ip.getName());
			}
			else if (!ip.isPriceField() && priceFields.contains(ip.getName()))
			{
				priceFields.remove(ip.getName());
			}
		}
		final String priceFieldsValue = StringUtils.join(priceFields, ',');
		systemParameter.setSystemParameter(SystemParameters.PRICE_FIELDS, priceFieldsValue, qe.getConnection());
	}

	/**
	 * Keeps only values whose property is system-defined with LINK source, keyed by property name.
	 * Collectors.toMap throws IllegalStateException when two values share a name, and
	 * NullPointerException on a null value.
	 */
	@Override
	public Map<String, String> filterLinkProperties(final List<PropertyValue> properties)
	{
		return properties.stream().filter(this::linkPropertyFilter).collect(Collectors.toMap(pv -> pv.getId().getName(), PropertyValue::getValue));
	}

	private boolean linkPropertyFilter(final PropertyValue propertyValue)
	{
		// Uses the enum definition's source type, not the stored ID's, so custom properties never
		// pass this filter.
		final SystemDefinedItemProperty systemDefinition = getProperty(propertyValue.getId().getName()).getSystemDefinition();
		return systemDefinition != null && systemDefinition.getSourceType() == ItemPropertySourceType.LINK;
	}

	@Override
	public Map<String, String> filterEslProperties(final List<PropertyValue> properties)
	{
		// Same as the link filter, but keeps system-defined properties whose definition source is
		// LABEL.
		return properties.stream().filter(this::eslPropertyFilter).collect(Collectors.toMap(pv -> pv.getId().getName(), PropertyValue::getValue));
	}

	private boolean eslPropertyFilter(final PropertyValue propertyValue)
	{
		final SystemDefinedItemProperty systemDefinition = getProperty(propertyValue.getId().getName()).getSystemDefinition();
		return systemDefinition != null && systemDefinition.getSourceType() == ItemPropertySourceType.LABEL;
	}

	/**
	 * Checks only the LABEL system values. Each property flagged as a position must convert to a
	 * non-null value through ConversionUtil.convertPosition. The first failure returns false, and
	 * empty input returns true.
	 */
	@Override
	public boolean validatePositionProperties(final List<PropertyValue> properties)
	{
		final Map<String, String> eslProperties = this.filterEslProperties(properties);
		for (final String k : eslProperties.keySet())
		{
			final ItemProperty property = this.getProperty(k);
			if (property.isPosition() && ConversionUtil.convertPosition(eslProperties.get(k)) == null)
				return false;
		}
		return true;
	}

	/**
	 * Checks if the name or the Pfi id is already used.
	 *
	 * @param newPropertiy
	 * @param isNew
	 */
	@SuppressWarnings("squid:S1764")
	private void checksIfNameOrPfiIdIsUsed(final ItemProperty newPropertiy, final boolean isNew) throws ItemPropertyNotSavedException
	{
		// Only system properties from both system lists are compared, never custom ones. A new
		// property may not reuse a system name exactly. No property may take a system property's
		// current or default number unless it is that same property, updated under its own name.
		// For example, a new property numbered like a system default fails even if that system
		// property was renumbered.
		for (final ItemProperty systemProperty : (List<ItemProperty>) ListUtils.union(systemNonItemProperties, systemProperties))
		{
			if ((isNew) && newPropertiy.getName().equals(systemProperty.getName()))
				throw new ItemPropertyNotSavedException("itemprop.save.failed.namealreadyexists");

			if (((newPropertiy.getNumber() == systemProperty.getNumber())
					|| (newPropertiy.getNumber() == systemProperty.getSystemDefinition().getDefaultNumber())) && (isNew || !newPropertiy.getName().equals(systemProperty.getName())))
				throw new ItemPropertyNotSavedException("itemprop.save.failed.pfiidalreadyexists");
		}
	}
}
