/*
 * Loads the device configuration tables (IPFs, models, views, fields, field presentations, rules,
 * conversions and IR key buttons) into entry objects, with one public method per table or table
 * group. Each method wraps the given connection in a QueryExecutor, runs a SELECT over the whole
 * table, maps each row in turn and returns the collected entries. The executor is closed
 * afterwards only when the caller passed a null connection; a supplied connection is not closed
 * here. Private helpers turn SQL NULL columns into Java null and resolve item property names to
 * ids through the supplied property service. The class keeps no state, so the methods can be
 * called in any order.
 */
package se.tortevio;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.ec.ECEslConversionArgumentEntry;
import se.tortevio.serverapi.ec.ECEslConversionEntry;
import se.tortevio.serverapi.ec.ECEslFieldEntry;
import se.tortevio.serverapi.ec.ECEslFieldPresBase;
import se.tortevio.serverapi.ec.ECEslFieldPresEmptySegmentEntry;
import se.tortevio.serverapi.ec.ECEslFieldPresGfxEntry;
import se.tortevio.serverapi.ec.ECEslFieldPresLedEntry;
import se.tortevio.serverapi.ec.ECEslFieldPresSegmentEntry;
import se.tortevio.serverapi.ec.ECEslModelEntry;
import se.tortevio.serverapi.ec.ECEslModelEslViewEntry;
import se.tortevio.serverapi.ec.ECEslProductEntry;
import se.tortevio.serverapi.ec.ECEslRuleEntry;
import se.tortevio.serverapi.ec.ECEslTypeEntry;
import se.tortevio.serverapi.ec.ECEslViewEntry;
import se.tortevio.serverapi.ec.EslMultiItemProperty;
import se.tortevio.serverapi.ec.IPFEntry;
import se.tortevio.serverapi.ec.IRKeyButtonEntry;
import se.tortevio.serverapi.ec.IRKeyButtonType;
import se.tortevio.serverapi.ec.IRKeyDMDuration;
import se.tortevio.serverapi.ec.IRKeyDMPage;
import se.tortevio.serverapi.ec.IRKeySegmentDuration;
import se.tortevio.serverapi.ec.IRKeySegmentPage;
import se.tortevio.serverapi.enums.ESLOrientation;
import se.tortevio.serverapi.enums.FieldPresentationType;
import se.tortevio.serverapi.enums.RuleAggregation;
import se.tortevio.serverapi.enums.ViewType;

/**
 * Has no fields; every method reads its inputs only from its arguments and the result set it
 * opens.
 */
public class EccDatabase {
	
	/**
	 * Returns a set, so the result has no defined order.
	 */
	public Set<IPFEntry> getAllIPFs(Connection con) throws SQLException {
		Set<IPFEntry> ret = new HashSet<>();

		QueryExecutor qe = new QueryExecutor(con);
		try (ResultSet res = qe.executeQuery("SELECT * FROM IPF");) {
			while (res.next()) {
				// A NULL ISDEFAULT leaves isDefault false, and only the value 1 counts as default:
				// 0 or 2 both give false.
				Integer tmp = getNullCheckedInteger(res, "ISDEFAULT");
				boolean isDefault = false;
				if (tmp != null) {
					isDefault = tmp == 1;
				}
				ret.add(new IPFEntry(res.getString("IPFNAME"), isDefault));
			}
		} catch (SQLException e) {
			// The exception is rethrown unchanged; the catch only ensures the finally block below
			// runs before it leaves the method.
			throw e;
		} finally {
			// The executor is closed only when no connection was supplied, so a caller's
			// connection stays open for further reads.
			if (con == null) {
				qe.close();
			}
		}
		
		return ret;
	}

	public List<ECEslModelEslViewEntry> getAllModelViews(Connection con) throws SQLException {
		List<ECEslModelEslViewEntry> ret = new ArrayList<>();
		
		QueryExecutor qe = new QueryExecutor(con);
		try (ResultSet res = qe.executeQuery("SELECT * FROM ECMODEL_ECVIEW");) {
			while (res.next()) {
				// A NULL or empty IPFNAME is stored as null, so both mean no IPF for this model
				// and view pair.
				ret.add(
						new ECEslModelEslViewEntry(
								new ConfigId(res.getInt("ECMODEL_ID")),
								new ConfigId(res.getInt("ECVIEW_ID")),
								res.getString("IPFNAME") == null || res.getString("IPFNAME").isEmpty() ? null : res.getString("IPFNAME")
								));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (con == null) {
				qe.close();
			}
		}

		return ret;
	}

	public Map<Integer, ECEslTypeEntry> getAllECEslTypes(Connection con) throws SQLException {
		Map<Integer, ECEslTypeEntry> ret = new HashMap<>();
		
		QueryExecutor qe = new QueryExecutor(con);
		try (ResultSet res = qe.executeQuery("SELECT * FROM ECESLTYPE");) {
			while (res.next()) {
				// Keyed by the ID column, so if two rows share an ID the later row replaces the
				// earlier one. ECESLPRODUCT_ID and SUPPORTS_PRELOADING may be NULL and then pass
				// through as null; preloading is true only for the value 1.
				ret.put(res.getInt("ID"), new ECEslTypeEntry(
						new ConfigId(res.getInt("ID")), 
						res.getInt("ESLTYPEID"), 
						getNullCheckedConfigId(res, "ECESLPRODUCT_ID"),
						getNullCheckedBoolean(res, "SUPPORTS_PRELOADING")));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (con == null) {
				qe.close();
			}
		}

		return ret;
	}

	public Map<Integer, ECEslProductEntry> getAllECEslProducts(Connection con) throws SQLException {
		Map<Integer, ECEslProductEntry> ret = new HashMap<>();

		QueryExecutor qe = new QueryExecutor(con);
		try (ResultSet res = qe.executeQuery("SELECT * FROM ECESLPRODUCT");) {
			while (res.next()) {
				ret.put(res.getInt("ID"), new ECEslProductEntry(new ConfigId(res.getInt("ID")), res.getString("NAME")));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (con == null) {
				qe.close();
			}
		}
		
		return ret;
	}

	public Map<Integer, ECEslModelEntry> getAllECModels(Connection con) throws SQLException {
		Map<Integer, ECEslModelEntry> ret = new HashMap<>();
		
		QueryExecutor qe = new QueryExecutor(con);
		try (ResultSet res = qe.executeQuery("SELECT * FROM ECMODEL");) {
			while (res.next()) {
				// The boolean and int columns here use plain JDBC getters, so a NULL reads as
				// false or 0 rather than null; only the product id keeps NULL as null.
				ret.put(res.getInt("ID"), new ECEslModelEntry(
						new ConfigId(res.getInt("ID")),
						res.getString("NAME"),
						getNullCheckedConfigId(res, "ECESLPRODUCT_ID"),
						res.getBoolean("ISDEFAULT"),
						res.getInt("FLASHONTIME"),
						res.getInt("FLASHOFFTIME"),
						res.getInt("SCROLLTIME"),
						ESLOrientation.resolve(res.getInt("ORIENTATION")),
						res.getInt("VERTICAL_SPLITS"),
						res.getInt("HORIZONTAL_SPLITS"),
						res.getInt("SPLIT_LINE_WIDTH"),
						res.getBoolean("DISABLED")));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (con == null) {
				qe.close();
			}
		}
		
		return ret;
	}

	public Map<Integer, ECEslViewEntry> getAllECViews(Connection con) throws SQLException {
		Map<Integer, ECEslViewEntry> ret = new HashMap<>();
		
		QueryExecutor qe = new QueryExecutor(con);
		try (ResultSet res = qe.executeQuery("SELECT * FROM ECVIEW");) {
			while (res.next()) {
				// A NULL TYPE gives a null view type and a NULL IRKEY_BUTTON gives a null Integer;
				// INVERTED_GFX is true for any nonzero value, and NULL reads as 0 and so false.
				ECEslViewEntry line = new ECEslViewEntry(
						new ConfigId(res.getInt("ID")), 
						res.getString("NAME"), 
						getNullCheckedViewType(res, "TYPE"),
						getNullCheckedInteger(res, "IRKEY_BUTTON"), 
						res.getInt("INVERTED_GFX") != 0);
				ret.put(res.getInt("ID"), line);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (con == null) {
				qe.close();
			}
		}
		
		return ret;
	}

	public Map<Integer, ECEslFieldEntry> getAllECFields(Connection con) throws SQLException {
		Map<Integer, ECEslFieldEntry> ret = new HashMap<>();
		
		QueryExecutor qe = new QueryExecutor(con);
		try (ResultSet res = qe.executeQuery("SELECT * FROM ECFIELD");) {
			while (res.next()) {
				// The presentation type is resolved from its int code, and LINK_ORDER is kept as
				// read.
				ret.put(res.getInt("ID"), new ECEslFieldEntry(
						new ConfigId(res.getInt("ID")), 
						new ConfigId(res.getInt("ECVIEW_ID")), 
						FieldPresentationType.resolve(res.getInt("PRESENTATION_TYPE")), 
						res.getInt("LINK_ORDER")));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (con == null) {
				qe.close();
			}
		}
		
		return ret;
	}

	/**
	 * Fills one list from three tables in a fixed order: all segment entries, then LED entries,
	 * then graphical entries. Each table gets its own executor, closed under the same
	 * null-connection rule.
	 */
	public List<? extends ECEslFieldPresBase> getAllECFieldPres(Connection con, ItemPropertyServiceInternal propService) throws SQLException {
		List<ECEslFieldPresBase> ret = new ArrayList<>();
		
		// Get all segment field pres info
		QueryExecutor qe = new QueryExecutor(con);
		try (ResultSet res = qe.executeQuery("SELECT * FROM ECFIELD_PRES_SEGMENT");) {
			while (res.next()) {
				String hardcoded = res.getString("HARDCODED_ARG");
				EslMultiItemProperty multi = getNullCheckedMultiProp(res, "ITEM_PROP_NAME", propService);
				// A row with neither an item property name nor a hardcoded argument becomes an
				// empty segment entry. An empty string in HARDCODED_ARG is not null, so it still
				// yields a full segment entry.
				if (multi == null && hardcoded == null) {
					ret.add(new ECEslFieldPresEmptySegmentEntry(
							new ConfigId(res.getInt("ECFIELD_ID")), 
							res.getInt("SCROLL_SEQUENCE"), 
							res.getString("DRIVER_FIELD_NAME")));
				} else {
					// The item property is looked up a second time here rather than reusing multi,
					// so the property service is called twice for such a row.
					ret.add(new ECEslFieldPresSegmentEntry(
							new ConfigId(res.getInt("ECFIELD_ID")), 
							res.getInt("SCROLL_SEQUENCE"), 
							res.getString("HARDCODED_ARG"), 
							getNullCheckedMultiProp(res, "ITEM_PROP_NAME", propService), 
							res.getString("DRIVER_FIELD_NAME"), 
							res.getBoolean("FLASHING"), 
							RuleAggregation.resolv(res.getInt("RULE_AGGREGATION_ITEMDATA")),  
							RuleAggregation.resolv(res.getInt("RULE_AGGREGATION_CONVRESULT"))));
				}
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (con == null) {
				qe.close();
			}
		}
		
		
		// Get all led field pres info
		qe = new QueryExecutor(con);
		// A NULL item property name leaves the LED entry with a null property.
		try (ResultSet res = qe.executeQuery("SELECT * FROM ECFIELD_PRES_LED");) {
			while (res.next()) {
				ret.add(new ECEslFieldPresLedEntry(
						new ConfigId(res.getInt("ECFIELD_ID")),
						res.getString("HARDCODED_ARG"), 
						getNullCheckedMultiProp(res, "ITEM_PROP_NAME", propService),
						RuleAggregation.resolv(res.getInt("RULE_AGGREGATION_ITEMDATA")),
						RuleAggregation.resolv(res.getInt("RULE_AGGREGATION_CONVRESULT"))));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (con == null) {
				qe.close();
			}
		}

		
		// Get all graphical field pres info
		qe = new QueryExecutor(con);
		// One graphical field is stored as several key/value rows. The ORDER BY keeps each field's
		// rows together, which the grouping below relies on; unordered rows for one field would
		// produce several partial entries.
		try (ResultSet res = qe.executeQuery("SELECT * FROM ECFIELD_PRES_GFX ORDER BY ECFIELD_ID");) {
			// A null id means no field has been started yet; the other locals hold the settings of
			// the field being collected.
			ConfigId id = null;
			RuleAggregation aggrItem = null, aggrConv = null;
			int zorder = -1;
			EslMultiItemProperty multiProp = null;
			Map<String, String> gfxData = new HashMap<>();
			
			while (res.next()) {
				if (id == null) { // First element to read
					id = new ConfigId(res.getInt("ECFIELD_ID"));
					zorder = res.getInt("ZORDER");
					aggrItem = RuleAggregation.resolv(res.getInt("RULE_AGGREGATION_ITEMDATA"));
					aggrConv = RuleAggregation.resolv(res.getInt("RULE_AGGREGATION_CONVRESULT"));
					gfxData.put(res.getString("NKEY"), res.getString("VALUE"));
				} else if (id.equals(new ConfigId(res.getInt("ECFIELD_ID")))) { // Same field continues
					gfxData.put(res.getString("NKEY"), res.getString("VALUE"));
				} else { // We have already read the complete Elem for current id. Create entry and start reading for next elem
					
					// Create entity
					if (gfxData.containsKey("ITEMPROPNAME") && gfxData.get("ITEMPROPNAME") != null && !gfxData.get("ITEMPROPNAME").equals("")) {
						multiProp = new EslMultiItemProperty(propService.getProperty(gfxData.get("ITEMPROPNAME")).getId());
					}
					ret.add(new ECEslFieldPresGfxEntry(id, gfxData, zorder, zorder, 
							multiProp, aggrItem, aggrConv));
					
					// Reset and start new elem
					gfxData = new HashMap<>();
					// Reset so a property resolved for the previous field does not carry over to
					// the next one.
					multiProp = null;
					id = new ConfigId(res.getInt("ECFIELD_ID"));
					aggrItem = RuleAggregation.resolv(res.getInt("RULE_AGGREGATION_ITEMDATA"));
					aggrConv = RuleAggregation.resolv(res.getInt("RULE_AGGREGATION_CONVRESULT"));
					zorder = res.getInt("ZORDER");
					gfxData.put(res.getString("NKEY"), res.getString("VALUE"));
					
				}
			}
			
			// Emits the last field, which the loop never closes. Every started field puts at least
			// one key, so the map is empty only when the table had no rows. For rows (5,A), (5,B),
			// (7,C), field 5 is emitted with A and B when row 7 arrives, and field 7 is emitted
			// here.
			if (gfxData.size() > 0) {
				
				// Create entity
				if (gfxData.containsKey("ITEMPROPNAME") && gfxData.get("ITEMPROPNAME") != null && !gfxData.get("ITEMPROPNAME").equals("")) {
					multiProp = new EslMultiItemProperty(propService.getProperty(gfxData.get("ITEMPROPNAME")).getId());
				}
				ret.add(new ECEslFieldPresGfxEntry(id, gfxData, zorder, zorder, 
						multiProp, aggrItem, aggrConv));
				
			}
			
		} catch (SQLException e) {
			throw e;
		} finally {
			if (con == null) {
				qe.close();
			}
		}
		
		return ret;
	}

	/**
	 * One rule entry per row; rows keep the order the query returns them in, and a NULL item
	 * property name gives a null property.
	 */
	public List<ECEslRuleEntry> getAllECRules(Connection con, ItemPropertyServiceInternal propService) throws SQLException {
		List<ECEslRuleEntry> ret = new ArrayList<>();

		QueryExecutor qe = new QueryExecutor(con);
		try (ResultSet res = qe.executeQuery("SELECT * FROM ECRULE");) {
			while (res.next()) {
				EslMultiItemProperty multi = getNullCheckedMultiProp(res, "ITEM_PROP_NAME", propService);
				ret.add(new ECEslRuleEntry(
						new ConfigId(res.getInt("ECFIELD_ID")),
						res.getString("CLAZZ"), 
						multi,
						res.getString("ARGUMENT"),
						res.getInt("ORDINAL"),
						res.getInt("ECFIELD_PRES_SCROLL_SEQUENCE")));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (con == null) {
				qe.close();
			}
		}
		
		return ret;
	}

	public List<ECEslConversionEntry> getAllECConversions(Connection con) throws SQLException {
		List<ECEslConversionEntry> ret = new ArrayList<>();
		
		QueryExecutor qe = new QueryExecutor(con);
		try (ResultSet res = qe.executeQuery("SELECT * FROM ECCONVERSION");) {
			while (res.next()) {
				// ORDINAL and the scroll sequence are read with getInt, so a NULL becomes 0.
				ret.add(new ECEslConversionEntry(
						new ConfigId(res.getInt("ECFIELD_ID")), 
						res.getInt("ORDINAL"), 
						res.getString("CLAZZ"), 
						res.getInt("ECFIELD_PRES_SCROLL_SEQUENCE")));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (con == null) {
				qe.close();
			}
		}
		
		return ret;
	}

	public List<ECEslConversionArgumentEntry> getAllECConversionArguments(Connection con, ItemPropertyServiceInternal propService) throws SQLException {
		List<ECEslConversionArgumentEntry> ret = new ArrayList<>();
		
		QueryExecutor qe = new QueryExecutor(con);
		try (ResultSet res = qe.executeQuery("SELECT * FROM ECCONVERSION_ARGUMENT");) {
			while (res.next()) {
				// Each argument refers to its conversion by field id and ECCONVERSION_ORDINAL; it
				// may carry a text argument, an item property or both.
				ret.add(new ECEslConversionArgumentEntry(
						new ConfigId(res.getInt("ECFIELD_ID")), 
						res.getInt("ECCONVERSION_ORDINAL"), 
						res.getInt("ORDINAL"), 
						res.getString("ARGUMENT"),
						getNullCheckedMultiProp(res, "ITEM_PROP_NAME", propService),
						res.getInt("ECFIELD_PRES_SCROLL_SEQUENCE")));
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (con == null) {
				qe.close();
			}
		}
		
		return ret;
	}

	/**
	 * Only a NULL name returns null; an empty string is still passed to the property service,
	 * unlike the graphical path, which skips empty names.
	 */
	private EslMultiItemProperty getNullCheckedMultiProp(ResultSet res, String itemPropColName, ItemPropertyServiceInternal propService) throws SQLException {
		EslMultiItemProperty ret = null;
		
		String tmp = res.getString(itemPropColName);
		if (tmp == null) {
			return ret;
		} else {
			ItemPropertyId id = propService.getProperty(tmp).getId();
			ret = new EslMultiItemProperty(id);
		}
		
		return ret;
	}

	/**
	 * Checking getString first is needed because the typed JDBC getters return 0 or false for NULL
	 * and cannot tell NULL apart from a real value.
	 */
	private ViewType getNullCheckedViewType(ResultSet res, String col) throws SQLException {
		return res.getString(col) == null ? null : ViewType.resolve(res.getString(col));
	}

	private Integer getNullCheckedInteger(ResultSet res, String col) throws SQLException {
		// For example, a NULL column gives null, while a stored 0 gives Integer 0.
		return res.getString(col) == null ? null : res.getInt(col);
	}

	private Boolean getNullCheckedBoolean(ResultSet res, String col) throws SQLException {
		// True only for 1; 0 or 2 give false, and NULL gives null rather than false.
		return res.getString(col) == null ? null : res.getInt(col) == 1;
	}

	private ConfigId getNullCheckedConfigId(ResultSet res, String col) throws SQLException {
		return res.getString(col) == null ? null	: new ConfigId(res.getInt(col));
	}

	/**
	 * Returns one entry per IR key row. The four page and duration columns are optional and stay
	 * null when NULL; otherwise their int codes are resolved to enum values.
	 */
	public List<IRKeyButtonEntry> getAllIRKeyButtonConfig(Connection con) throws SQLException {
		List<IRKeyButtonEntry> ret = new ArrayList<>();
		
		QueryExecutor qe = new QueryExecutor(con);
		try (ResultSet res = qe.executeQuery("SELECT * FROM ECIRKEY");) {
			while (res.next()) {
				IRKeyButtonEntry entry = new IRKeyButtonEntry();
				entry.setButton(res.getInt("BUTTON"));
				entry.setButtonType(IRKeyButtonType.resolve(res.getInt("BUTTON_TYPE")));
				Integer tmp = getNullCheckedInteger(res, "DMPAGE");
				// tmp is reused for each optional column, so each resolve only ever sees that
				// column's value.
				entry.setDmPage(tmp == null ? null : IRKeyDMPage.resolve(tmp));
				tmp = getNullCheckedInteger(res, "DMDURATION");
				entry.setDmDuration(tmp == null ? null : IRKeyDMDuration.resolve(tmp));
				tmp = getNullCheckedInteger(res, "SEGMENTPAGE");
				entry.setSegmentPage(tmp == null ? null : IRKeySegmentPage.resolve(tmp));
				tmp = getNullCheckedInteger(res, "SEGMENTDURATION");
				entry.setSegmentDuration(tmp == null ? null : IRKeySegmentDuration.resolve(tmp));
				// Low power is true only for 1; NULL reads as 0 and so false.
				entry.setLowPower(res.getInt("LOWPOWER") == 1);
				
				ret.add(entry);
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			if (con == null) {
				qe.close();
			}
		}
		
		return ret;
	}

}
