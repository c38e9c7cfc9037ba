/*
 * Streams the item table through a caller's callback, building a transient Item per row from the
 * columns that are defined as item properties. processAllItems maps columns to properties once
 * from the result metadata, then calls createItem per row and passes each item on with a 1-based
 * number. The transaction is ended whether the scan succeeds or fails.
 */
package se.tortevio.item;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.jdbc.Work;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import lombok.Data;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.jpa.TransactionBaseImpl;

@Service("ItemProcessorService")
public class ItemProcessorServiceImpl extends TransactionBaseImpl implements ItemProcessorService {
	  private static final Logger log = LogManager.getLogger(ItemProcessorServiceImpl.class);
	  
	  private ItemPropertyServiceInternal itemPropertyService;

	  @Autowired
	  public ItemProcessorServiceImpl(ItemPropertyServiceInternal itemPropertyService) {
	      this.itemPropertyService = itemPropertyService;
	  }	  
	  
	/**
	 * A counter kept in an object because the anonymous Work class cannot assign to a local int.
	 */
	@Data
	private class ProcessedItems {
		private int items = 0;
		/**
		 * Pre-increments, so the first item gets 1 and the value after n items is n.
		 */
		int increment()
		{
			return ++items;
		};
	}
	
	@Override
	public int processAllItems(final ItemCallback itemCallback) throws ItemException {
		ProcessedItems processedItems = new ProcessedItems();
		Statement stmt = null;
		ResultSet rs = null;
		try {
			// Opened before any database access; the finally block ends it on every path.
			requireTransaction();
			
			Session session = getEntityManager().unwrap( Session.class );
			
			session.doWork( new Work() {
			    @Override
			    public void execute(Connection con) throws SQLException
			    {
					try ( Statement stmt = con.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY ) ) {
					// With the MySQL driver this value requests row-by-row streaming instead of
					// loading the whole table into memory.
					stmt.setFetchSize( Integer.MIN_VALUE );
					try ( ResultSet rs = stmt.executeQuery( "SELECT * FROM item" ) ) {
					ResultSetMetaData metaData = rs.getMetaData();
					// LinkedHashMap keeps the table's column order, which createItem reuses for
					// property order.
					Map<String, ItemProperty> columns = new LinkedHashMap<String, ItemProperty>();
					// Metadata columns are 1-based, hence i+1. A column with no item property is
					// logged and left out, so it never appears in any Item.
					for (int i = 0; i < metaData.getColumnCount(); i++) {
						String columnName = metaData.getColumnName(i+1);
						ItemProperty property = itemPropertyService.getProperty(columnName);
						if ( property == null ) {
							log.error("L52190 : Internal error. A column in the item db table is not defined as an item property, column: " + columnName);
						}
						else {
							columns.put( columnName, property );
						}
					}
					while (rs.next()) {
						Item item = createItem(rs, columns);
						// An exception from the callback stops the scan and is wrapped below.
						itemCallback.processItem( item, processedItems.increment() );
					}
					}
					}
			    }
			} );
		}
		catch (Exception e) {
			// Any failure, checked or runtime, reaches callers only as ItemException.
			throw new ItemException( "Failed to process items.", e );
		}
		finally {
			if (rs != null) {
				try {
					rs.close();
				}
				catch (SQLException e) {
					// Ignore
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				}
				catch (SQLException e) {
					// Ignore
				}
			}
			endTransaction();
		}
		
		// Rows handed to the callback; 0 for an empty table.
		return processedItems.items;
	}

	/**
	 * Creates a transient item object with the item properties initialized from the record set.
	 * 
	 * @param rs 
	 * @return A new item object.
	 * @throws SQLException
	 */
	private Item createItem(ResultSet rs, Map<String, ItemProperty> columns) throws SQLException {
		// The id is read by column name, separately from the property loop.
		String itemId = rs.getString( ItemProxy.SZ_ITEM_ID );
		Map<ItemPropertyName, ItemPropertyValue> propertyMap = new LinkedHashMap<ItemPropertyName, ItemPropertyValue>();
		for ( java.util.Map.Entry<String, ItemProperty> e : columns.entrySet()) {
			ItemPropertyId ipi = e.getValue().getId();
			String value;
			if ( ipi.getType().equals( ItemPropertyId.ItemPropertyType.DATETIME ) ) {
				// Joins the date and time parts, e.g. "yyyy-mm-dd hh:mm:ss". A null column gives null.
				value = rs.getDate( e.getKey() ) == null ? null : rs.getDate( e.getKey() ) + " " + rs.getTime( e.getKey() );
			} else
				value = rs.getString( e.getKey() );
			// Each value is keyed by its column name and carries the matching ItemProperty's
			// number.
			ItemPropertyValue itemProperty = new ItemPropertyValue( new ItemPropertyName( e.getKey() ), 
					e.getValue().getNumber(), value);
			propertyMap.put( itemProperty.getName(), itemProperty );
		}
		
		return new Item( new ItemId( itemId ), propertyMap, null );
	}
		
	@Override
	public void processItems( List<Item> items, ItemCallback pfiItemProcessor ) {
		// Same numbering as processAllItems; an empty list makes no calls and opens no
		// transaction.
		int i = 0;
		for ( Item item: items) {
			pfiItemProcessor.processItem(item, ++i);
		}
	}

}
