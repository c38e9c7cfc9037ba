/*
 * Runs paged searches for items and ESLs against a MySQL schema and wraps the rows as
 * ItemSearchResult or EslSearchResult objects. search() picks the strategy, and for item-ID
 * searches it falls back to the supplementary item-ID lookup when the direct query finds nothing.
 * searchInternal() maps each SearchType to an SQL string built from SqlPart fragments plus ORDER
 * BY and LIMIT suffixes, and getResultfromSQL() runs that string and chooses the row populator.
 * Each searchInternal() call opens its own QueryExecutor and closes it before returning.
 * forceUpdateBySearch() and unlinkAllWithoutResponse() reuse search() without paging and act on
 * every returned barcode through the label service.
 */
package se.tortevio.search;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.Remote.RemoteSearchInfo;
import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.ESLBatteryState;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.item.ItemService;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.serverapi.search.EslSearchResult;
import se.tortevio.serverapi.search.ItemSearchResult;
import se.tortevio.serverapi.search.SearchResult;
import se.tortevio.serverapi.search.SearchType;
import se.tortevio.serverapi.search.SortDirection;

@Service("SearchService")
public class SearchServiceImpl implements SearchServiceInternal {
    private static final Logger log = LogManager.getLogger(SearchServiceImpl.class);
    /**
     * Label service used only by the forced-update and unlink operations; it is set once through
     * constructor injection.
     */
    private final PricerLabelServiceInternal plBoundry;

    @Autowired
    public SearchServiceImpl(PricerLabelServiceInternal plBoundry) {
        this.plBoundry = plBoundry;
    }

    //SQL fragments (select, from and join clauses, and the item grouping) used to build the search queries.
    private enum SqlPart {
        /**
         * The SQL_CALC_FOUND_ROWS variants are for top-level queries, so MySQL can report the
         * total row count while ignoring LIMIT; the COUNT column needs ITEM_GROUP appended, and
         * there is no WHERE yet, so callers add " WHERE ...".
         */
        ITEM_SELECT("SELECT SQL_CALC_FOUND_ROWS i.*,COUNT(p.`PLBARCODE`) PLBARCODE_COUNT FROM `item` i LEFT JOIN `eclink` l ON l.`LINITEMIDREF`=i.`ITEMID` LEFT JOIN `pricerlabel` p ON l.`LINPLIDREF`=p.`PLID`"),
        ITEM_SIC_SELECT("SELECT SQL_CALC_FOUND_ROWS i.*,COUNT(p.`PLBARCODE`) PLBARCODE_COUNT FROM `item` i LEFT JOIN `eclink` l ON l.`LINITEMIDREF`=i.`ITEMID` LEFT JOIN `pricerlabel` p ON l.`LINPLIDREF`=p.`PLID` LEFT JOIN item_sic AS isic ON i.ITEMID=isic.ITEMID"),
        /**
         * Ends inside a WHERE clause that joins item, link and label, so every caller appends its
         * extra conditions starting with "AND".
         */
        ESL_SELECT("SELECT SQL_CALC_FOUND_ROWS i.*, pl.PLBARCODE PLBARCODE,pl.PLSTATE PLSTATE FROM item AS i, ECLINK AS l, PRICERLABEL AS pl WHERE l.LINITEMIDREF=i.ITEMID AND pl.PLID = l.LINPLIDREF"),
        /**
         * The NO_CALC variants are only nested as subqueries, because the outer query carries
         * SQL_CALC_FOUND_ROWS and MySQL allows it only in the outermost SELECT.
         */
        ITEM_SELECT_NO_CALC("SELECT i.*,COUNT(p.`PLBARCODE`) PLBARCODE_COUNT FROM `item` i LEFT JOIN `eclink` l ON l.`LINITEMIDREF`=i.`ITEMID` LEFT JOIN `pricerlabel` p ON l.`LINPLIDREF`=p.`PLID`"),
        ESL_SELECT_NO_CALC("SELECT i.*, pl.PLBARCODE PLBARCODE,pl.PLSTATE PLSTATE, pl.PLID PLID FROM item AS i, ECLINK AS l, PRICERLABEL AS pl WHERE l.LINITEMIDREF=i.ITEMID AND pl.PLID = l.LINPLIDREF"),
        /**
         * Collapses the label join back to one row per item, so PLBARCODE_COUNT counts the
         * barcodes linked to each item.
         */
        ITEM_GROUP(" GROUP BY i.`ITEMID`");
        
        private final String sql;
        
        SqlPart(String sql) {
            this.sql = sql;
        }
        
        public String getSql() {
            return sql;
        }
    }
    
    @Override
    public SearchResult search(SearchType searchType,String searchWord,String sortColumn,SortDirection sortDirection,int page,int pageSize) {
        // Only the four item-ID search types, plus a name search reached through the ID-or-name
        // case, may fall back to the supplementary lookup when they get zero hits.
        boolean supplementaryItemSearchPossible = false;
        switch (searchType) {
            case ITEM_BY_ITEMID_MATCH:
            case ITEM_BY_ITEMID_FULLTEXT:
            case ESL_BY_ITEMID:
            case ESL_BY_ITEMID_MATCH:
                supplementaryItemSearchPossible = true;
                break;
            case ITEM_BY_ITEMID_OR_ITEMNAME:
                // A null word returns an empty item result at once, without touching the database.
                if(searchWord == null){
                    return new ItemSearchResult(searchType,null,0,page,pageSize, new LinkedList<>());
                }
                // Tries an exact item-ID or SIC match first; only when that gives zero hits does
                // the search switch to a LIKE search on item name, which may itself fall back to
                // the supplementary lookup.
                searchType = SearchType.ITEM_BY_ITEMID_MATCH;
                SearchResult searchResult = searchInternal(searchType, searchWord, sortColumn, sortDirection, page, pageSize);
                if(searchResult.getHits() == 0) {
                    searchType = SearchType.ITEM_BY_ITEMNAME;
                    supplementaryItemSearchPossible = true;
                }
                else
                    return searchResult;
                break;
        }
        SearchResult searchResult = searchInternal(searchType, searchWord, sortColumn, sortDirection, page, pageSize);
        // The supplementary result replaces the primary one only when it has hits, so a zero-hit
        // primary result is what gets returned when neither search finds anything.
        if(searchResult.getHits() == 0 && supplementaryItemSearchPossible) {
            SearchResult supplementaryItemSearchResult = supplementaryItemSearch(searchWord, searchType, sortColumn, sortDirection, page, pageSize);
            if(supplementaryItemSearchResult != null && supplementaryItemSearchResult.getHits() != 0)
                searchResult = supplementaryItemSearchResult;
        }
        return searchResult;
    }

    /**
     * Pages through the IDs returned by ItemService in memory, then runs one exact-match query per
     * ID and merges the rows into one result whose hit count is the number of IDs, not the number
     * of rows.
     */
    private SearchResult supplementaryItemSearch(String searchWord, SearchType searchType, String sortColumn,SortDirection sortDirection,int page,int pageSize) {
        boolean isEslSearch = (searchType == SearchType.ESL_BY_ITEMID || searchType == SearchType.ESL_BY_ITEMID_MATCH);
        List<String> supplementaryItemIds = PricerApplicationContextHolder.getBean(ItemService.class).supplementaryItemSearch(searchWord);
        int hits = supplementaryItemIds.size();
        // Page numbers start at 1, for example page 2 with pageSize 10 reads indexes 10 to 19; a
        // negative page or size takes the whole list.
        int startIndex = (page < 0 || pageSize < 0) ? 0 : (page - 1) * pageSize;
        int endIndex = (page < 0 || pageSize < 0) ? hits : startIndex + pageSize;
        if(isEslSearch){
            List<EslSearchResult> searchResults = new ArrayList<>();
            SearchResult result;
            for(int i = startIndex; i < supplementaryItemIds.size() && i < endIndex; i++){
                String itemId = supplementaryItemIds.get(i);
                // Page 1 with size 1 becomes LIMIT 0,1, so at most one ESL row is kept per
                // supplementary item ID.
                result = searchInternal(SearchType.ESL_BY_ITEMID_MATCH,itemId,sortColumn,sortDirection,1,1);
                searchResults.add ((EslSearchResult)result);
            }
            // Its result list starts empty and is filled from the per-ID results below; sortColumn
            // is applied only within each single-ID query, so the merged order follows the ID
            // list.
            EslSearchResult finalSearchResult = new EslSearchResult(searchType, searchWord, hits, page, pageSize, new ArrayList<>());
            for(EslSearchResult eslSearchResult : searchResults) {
                finalSearchResult.getResult().addAll(eslSearchResult.getResult());
            }
            return finalSearchResult;
        } else {
            List<ItemSearchResult> searchResults = new ArrayList<>();
            SearchResult result;
            for(int i = startIndex; i < supplementaryItemIds.size() && i < endIndex; i++){
                String itemId = supplementaryItemIds.get(i);
                result = searchInternal(SearchType.ITEM_BY_ITEMID_MATCH,itemId,sortColumn,sortDirection,1,1);
                searchResults.add ((ItemSearchResult)result);
            }
            ItemSearchResult finalSearchResult = new ItemSearchResult(searchType, searchWord, hits, page, pageSize,new ArrayList<>());
            for(ItemSearchResult itemSearchResult : searchResults) {
                finalSearchResult.getResult().addAll(itemSearchResult.getResult());
            }
            return finalSearchResult;
        }
    }

    /**
     * Builds and runs the query for one SearchType. It returns null when the type has no case here
     * or when an SQLException was logged.
     */
    private SearchResult searchInternal(SearchType search,String searchWord,String sortColumn,SortDirection sortDirection,int page,int pageSize) {
        String sql;
        SearchResult result = null;
		
		// Each call opens its own executor, and the finally block closes it on every path,
		// including the failure path.
		QueryExecutor qe = new QueryExecutor();
		try {
			switch (search) {

			case ESL_BY_ITEMID:           	 //ESL_BY_ITEMID=Search by ESLs with item ID being like search word
                // The inner query lists linked ESLs, and the RIGHT JOIN with item_sic lets a SIC
                // code match as well as the item ID; grouping by barcode keeps one row per ESL
                // even when several SIC rows match.
                sql = "SELECT SQL_CALC_FOUND_ROWS sl.* FROM item_sic AS isic RIGHT JOIN ("+ SqlPart.ESL_SELECT_NO_CALC.getSql() + " AND pl.PLBARCODE IS NOT NULL)AS sl ON sl.ITEMID=isic.ITEMID WHERE sl.ITEMID LIKE ? OR isic.SIC LIKE ? GROUP BY sl.PLBARCODE"
                        + getSortAndLimitSql(sortColumn, sortDirection, page, pageSize);

				// The word is wrapped for a substring match, for example "123" becomes "%123%",
				// and is bound twice, once for ITEMID and once for SIC.
				QueryExecutor.ResultSetWithTotalNoOfHits resultSet = qe.executeQueryWithTotalNumberOfHits(sql, "%"+ searchWord +"%", "%"+ searchWord +"%");
				result = new EslSearchResult(search, searchWord, resultSet.getTotalHits(),page,pageSize,new RemoteSearchInfoListPopulator().populate(resultSet.getRs()));
				break;

			case ESL_BY_ITEMID_MATCH:			//ESL_BY_ITEMID_MATCH=Search by ESLs with item ID matching search word

				// Exact item-ID equality, and the search word itself is the bound parameter.
				result = getResultByESL(searchWord, "AND i.ITEMID=?",search, searchWord ,sortColumn,sortDirection, page, pageSize,qe);
				break;

			case ITEM_BY_ITEMID_FULLTEXT:     //ITEM_BY_ITEMID_FULLTEXT=Search by item ID being like search word

                // The item_sic join can add several rows per item, and ITEM_GROUP folds them back
                // into one row per item.
                sql = SqlPart.ITEM_SIC_SELECT.getSql() + " WHERE i.ITEMID LIKE ? OR isic.SIC LIKE ?" + SqlPart.ITEM_GROUP.getSql()
                        + getSortAndLimitSql(sortColumn, sortDirection, page, pageSize);

				QueryExecutor.ResultSetWithTotalNoOfHits resultSet2 = qe.executeQueryWithTotalNumberOfHits(sql, "%"+ searchWord +"%", "%"+ searchWord +"%");
				result = new ItemSearchResult(search, searchWord, resultSet2.getTotalHits(),page,pageSize,new RemoteItemListPopulator().populate(resultSet2.getRs()));
				break;

			case ITEM_BY_ITEMID_MATCH:     //ITEM_BY_ITEMID_MATCH=Search by item ID matching search word.
                    sql = SqlPart.ITEM_SIC_SELECT.getSql() + " WHERE i.ITEMID=? OR isic.SIC=?" + SqlPart.ITEM_GROUP.getSql()
                            + getSortAndLimitSql(sortColumn, sortDirection, page, pageSize);

                    QueryExecutor.ResultSetWithTotalNoOfHits resultSet3 = qe.executeQueryWithTotalNumberOfHits(sql, searchWord, searchWord);
                    result = new ItemSearchResult(search, searchWord, resultSet3.getTotalHits(),page,pageSize,new RemoteItemListPopulator().populate(resultSet3.getRs()));
                    break;
                   
			case ITEM_BY_ALLITEMS:		//ITEM_BY_ALLITEMS=Search by all items

                // "WHERE 1" is always true and keeps the WHERE form the other item queries use;
                // the result reports "*" as its search word.
                sql = SqlPart.ITEM_SELECT.getSql() + " WHERE 1 " + SqlPart.ITEM_GROUP.getSql()
                        + getSortAndLimitSql(sortColumn, sortDirection, page, pageSize);

                QueryExecutor.ResultSetWithTotalNoOfHits resultSet4 = qe.executeQueryWithTotalNumberOfHits(sql);
                result = new ItemSearchResult(search, "*", resultSet4.getTotalHits(),page,pageSize,new RemoteItemListPopulator().populate(resultSet4.getRs()));
                break;

			case ITEM_BY_IPF:				//ITEM_BY_IPF=Search by item with item product form search word
				// Both this case and the next run a substring LIKE match on a single item column,
				// so the wrapped word is the only parameter.
				result = getResultByItem("%" + searchWord +"%", "ITEMIPF LIKE ? ",search, searchWord ,sortColumn,sortDirection, page, pageSize,qe);
				break;

			case ITEM_BY_ITEMNAME:			//ITEM_BY_ITEMNAME=Search by item with item name search word
				result = getResultByItem("%" + searchWord +"%", "ITEM_NAME LIKE ? ", search, searchWord,sortColumn,sortDirection, page, pageSize,qe);
				break;

			case ITEM_BY_LINKED:			//ITEM_BY_LINKED=Search by item with linked ESL
				// A null parameter makes getResultfromSQL run the query without binding anything,
				// which fits this condition because it has no placeholder.
				result = getResultByItem(null, "p.PLBARCODE IS NOT NULL", search, searchWord,sortColumn,sortDirection, page, pageSize,qe);
				break;

			case ITEM_BY_LINKED_WITH_POSITION: 	//ITEM_BY_LINKED_WITH_POSITION=Search by item with linked ESL with position info
				result = getResultByItem(null, "p.PLBARCODE IS NOT NULL AND EXISTS (SELECT 1 FROM pricerlabel_properties as lp WHERE p.PLBARCODE = lp.BARCODE AND lp.PROPERTY_NAME = 'GEO_LOCATION' AND lp.VALUE IS NOT NULL)", search, searchWord,sortColumn,sortDirection, page, pageSize,qe);
				break;
				
			case ITEM_BY_ESLMODEL:  //Search by item with ESL model search word
				// An unknown model name gives -1 from getModelId, and that -1 is bound as the
				// model ID.
				result = getResultByItem(getModelId(searchWord),"l.ECMODEL_ID=?",search,searchWord,sortColumn,sortDirection, page, pageSize,qe);
				break;
			
				// UPDATES -------------------------------

			case ITEM_BY_UPDATEDDATE: 	//ITEM_BY_UPDATEDDATE=Search by item with update date search word (YYYY-MM-DD HH:MM:SS)

                // The grouped item list is joined to the back-office history, and DISTINCT drops
                // the duplicates left when one item appears in several commands whose start time
                // matches the word.
                sql = "SELECT SQL_CALC_FOUND_ROWS DISTINCT sl.* FROM backoffice_command_history bc, backoffice_command_entry_history bcent, ("+ SqlPart.ITEM_SELECT_NO_CALC.getSql() + SqlPart.ITEM_GROUP.getSql() + ") AS sl WHERE bc.ID=bcent.BACKOFFICE_COMMAND_ID AND sl.ITEMID=bcent.ITEM_ID AND bc.BACK_OFFICE_PROCESSING_STARTED LIKE ?"
                        + getSortAndLimitSql(sortColumn, sortDirection, page, pageSize);

                result = getResultfromSQL(sql, "%"+ searchWord +"%",search,searchWord, page, pageSize,qe,true);
				break;
				
			case ITEM_WITH_TIMEDUPDATES:		//Search by item with valid-from date search word. That is timed price updates(YYYY-MM-DD HH:MM:SS)

                // Matches items whose delayed (valid-from) entry has a VALID_FROM value containing
                // the word, for example "2" matching any timestamp that contains that digit.
                sql = "SELECT SQL_CALC_FOUND_ROWS DISTINCT sl.* FROM item_delayed id INNER JOIN (" + SqlPart.ITEM_SELECT_NO_CALC.getSql() + SqlPart.ITEM_GROUP.getSql() + ") AS sl ON id.ITEMID = sl.ITEMID WHERE VALID_FROM LIKE ?"
						+ getSortAndLimitSql(sortColumn, sortDirection, page, pageSize);
                
                result = getResultfromSQL(sql, "%"+ searchWord +"%",search,searchWord, page, pageSize,qe,true);
				break;
				
			case ITEM_BY_ESL_OK:			//These Search types return items with linked ESLs with the specific status
				 // The search word is overwritten with the state ID, so the returned result
				 // reports that ID instead of the caller's word.
				 searchWord = Integer.toString(ESLState.OK.getId());
				 result = getItemByEslState(search, searchWord, sortColumn, sortDirection, page, pageSize, qe);
				 break;

			case  ITEM_BY_ESL_ROAMING:
				searchWord = Integer.toString(ESLState.ROAMING.getId());
				result = getItemByEslState(search, searchWord, sortColumn, sortDirection, page, pageSize, qe);
				break;

			case  ITEM_BY_ESL_WAITING:
				searchWord = Integer.toString(ESLState.WAITING_FOR_UPDATE.getId());
				result = getItemByEslState(search, searchWord, sortColumn, sortDirection, page, pageSize, qe);
				break;

			case ESL_BY_PLBARCODE: 	//ESL_BY_PLBARCODE=Search by ESL with ESL barcode search word

                sql = SqlPart.ESL_SELECT.getSql() + " AND pl.PLBARCODE LIKE ?"
                        + getSortAndLimitSql(sortColumn, sortDirection, page, pageSize);

                QueryExecutor.ResultSetWithTotalNoOfHits resultSet5 = qe.executeQueryWithTotalNumberOfHits(sql, "%"+ searchWord +"%");
				result = new EslSearchResult(search, searchWord, resultSet5.getTotalHits(), page,pageSize,new RemoteSearchInfoListPopulator().populate(resultSet5.getRs()));
				break;

			case ESL_SHORT_BY_ESLMODEL: 		//Search by ESLs with ESL model search word
				result = getResultByESL(getModelId(searchWord),"AND l.ECMODEL_ID=?",search, searchWord ,sortColumn,sortDirection, page, pageSize,qe);
				break;

			case ESL_BY_STATE_WFU: 			//States
			case ESL_BY_STATE_FAILED:
				int eslState = getESLState(search);
				result = getResultByESL(eslState , "AND pl.PLSTATE=?",search, searchWord ,sortColumn,sortDirection, page, pageSize,qe);
				break;

			case ESL_BY_STATE_ROAMING: 		//ESL_BY_STATE_ROAMING=Search by ESLs in roaming for less then x nr of days
				// A null or empty word falls back to a plain state filter; otherwise the word must
				// be a whole number of days, and a non-numeric word throws NumberFormatException,
				// which the SQLException handler below does not catch.
				if(searchWord == null || searchWord.isEmpty()){
					result = getResultByESL(getESLState(search) , "AND pl.PLSTATE=?",search, searchWord ,sortColumn,sortDirection, page, pageSize,qe);
				}
				else{
						int noOfDaysInRecentRoaming = Integer.parseInt(searchWord);

						Calendar calendar = Calendar.getInstance();
						// For example a word of "3" moves the calendar back three days from now,
						// and that moment is formatted as "yyyy-MM-dd HH:mm:ss" for the
						// comparison.
						calendar.add(Calendar.DATE, -1 * noOfDaysInRecentRoaming);

						String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(calendar.getTime());
						
						//Returns roaming ESLs that entered roaming, or whose item pfi_update_time is, at or after the date calculated above.
						sql="SELECT SQL_CALC_FOUND_ROWS "
								+ "  i.*, "
								+ "  pl.PLBARCODE PLBARCODE, "
								+ "  pl.PLSTATE PLSTATE "
								+ "FROM "
								+ "  item AS i, "
								+ "  ECLINK AS l, "
								+ "  PRICERLABEL AS pl, "
								+ "  plroaminfo AS plri "
								+ "WHERE "
								+ "  pl.PLSTATE = 2 AND "
								+ "  l.LINITEMIDREF != '-1' AND "
								+ "  pl.PLID = l.LINPLIDREF AND "
								+ "  pl.PLID = plri.REGPLIDREF AND "
								+ "  l.LINITEMIDREF = i.ITEMID AND "
								+ "  pl.PLBARCODE IS NOT NULL AND "
								+ "  ( "
								+ "(plri.timeenteredinroaming>='" + date + "') "
								+ "OR (i.pfi_update_time >='" + date + "') "
								+ ")"
                                + getSortAndLimitSql(sortColumn, sortDirection, page, pageSize);
						
						// The date is written into the SQL text, so no parameter is bound.
						result = getResultfromSQL(sql,null,search,searchWord, page, pageSize,qe,false);
				}
				break;

			case ESL_BY_STATE_UNLINKED_NOT_FOUND: 		// ESL_BY_STATE_UNLINKED An unlinked ESL
        // Unlinked labels have no item, so constant ITEMID, ITEM_NAME and PLSTATE columns give the
        // rows the shape that the ESL populator reads.
        sql = "SELECT SQL_CALC_FOUND_ROWS pu.PLBARCODE PLBARCODE, \"\" ITEMID, \"\" ITEM_NAME, 5 PLSTATE, DATE_FORMAT(pu.UNLINKTIME, '%Y-%m-%d %H:%i:%s') UNLINKTIME FROM pricerlabel_unlinked pu"
                + getSortAndLimitSql(sortColumn, sortDirection, page, pageSize);
        // UNLINKTIME is passed as an extra column for the populator to pick up along with the
        // standard ESL fields.
        result = getResultfromSQL(sql, null, search, searchWord, page, pageSize, qe, false, "UNLINKTIME");
				break;
			
			case ESL_BY_STATE_ROAMING_LVL_3: // Search by roaming ESLs at roam level 3
						sql="SELECT SQL_CALC_FOUND_ROWS * FROM plroaminfo pr INNER JOIN (" + SqlPart.ESL_SELECT_NO_CALC.getSql() + " AND pl.PLBARCODE IS NOT NULL AND pl.PLSTATE=?)AS sl ON pr.PLBARCODE = sl.PLBARCODE WHERE pr.ROAMLEVEL=3"
								+ getSortAndLimitSql(sortColumn, sortDirection, page, pageSize);
						
						// The roaming state ID fills the single placeholder inside the subquery.
						result = getResultfromSQL(sql,ESLState.ROAMING.getId(),search,searchWord, page, pageSize,qe,false);
				
				break;
			case ESL_BY_BATTERY_LOW: 	//ESL_BY_BATTERY_LOW= Search by ESLs with Low battery status (that is the current battery status is Low).
				ESLBatteryState eslBatteryState;
				eslBatteryState = ESLBatteryState.LOW;
				result = getResultByESL(eslBatteryState.getId(), "AND pl.PLBATTERYSTATUS=?" ,search, searchWord,sortColumn,sortDirection, page, pageSize,qe);
				break;

			case ESL_BY_SUBCELL: 			//ESL_BY_SUBCELL = Search by ESLs with home sub cell search word (empty when none given)
				// A null word becomes "", so a value is always bound to the placeholder; with
				// null, getResultfromSQL would bind nothing.
				if(searchWord == null)
					searchWord = "";
				result = getResultByESL(searchWord, "AND pl.PLHOMESUBCELLID=?",search, searchWord ,sortColumn,sortDirection, page, pageSize,qe);
				break;

			case ESL_BY_PRICEUPDATE: 		//ESL_BY_PRICEUPDATE=Search by priceupdates with update date search word (YYYY-MM-DD HH:MM:SS)

                // An ESL matches only when a back-office entry for its item was a price change and
                // that same entry recorded this barcode, with the command start time containing
                // the word.
                sql = "SELECT SQL_CALC_FOUND_ROWS DISTINCT sl.* FROM backoffice_command_history bc, backoffice_command_entry_history bcent, backoffice_command_esl_history bcesl, (" + SqlPart.ESL_SELECT_NO_CALC.getSql() + " AND pl.PLBARCODE IS NOT NULL) AS sl WHERE bc.ID=bcent.BACKOFFICE_COMMAND_ID AND sl.ITEMID=bcent.ITEM_ID AND bcent.PRICE_CHANGE=true AND bcent.id=bcesl.BACKOFFICE_COMMAND_ENTRY_ID AND sl.PLBARCODE=bcesl.BARCODE AND bc.BACK_OFFICE_PROCESSING_STARTED LIKE ?"
                        + getSortAndLimitSql(sortColumn, sortDirection, page, pageSize);

                result = getResultfromSQL(sql, "%"+ searchWord +"%",search,searchWord, page, pageSize,qe,false);
				break;

			case ESL_BY_STATE_WAITING_FOR_PRICE: // Search for ESLs that are Waiting For Price
				eslState = 1;
				result = getResultByESL(eslState, "AND pl.PLSTATE=?",search, searchWord ,sortColumn,sortDirection, page, pageSize,qe);

				break;
			case ESL_BY_ALL_POSTERS:
				result = getResultByESL(null, "AND pl.PLTYPEIDREF=9501",search, searchWord ,sortColumn,sortDirection, page, pageSize,qe);
				break;
			}
		}
		catch (SQLException ex) {
            log.error("E52179 : Search failed.", ex);
		}
		finally{
			qe.close();
		}
		return result;
	}

    /**
     * Subquery a lists item IDs with at least one ESL in the bound state, and b counts every
     * barcode linked to each item, so PLBARCODE_COUNT counts all of an item's ESLs, not just those
     * in the state; the group-by removes repeats when an item has several ESLs in that state.
     */
    private SearchResult getItemByEslState(SearchType search, String searchWord, String sortColumn, SortDirection sortDirection,
                                           int page, int pageSize, QueryExecutor qe) throws SQLException {

        String sql = "SELECT SQL_CALC_FOUND_ROWS i.*, b.`PLBARCODE_COUNT` FROM " +
                "(SELECT l.`LINITEMIDREF` FROM eclink l LEFT JOIN pricerlabel p ON l.`LINPLIDREF` = p.`PLID`" +
                " WHERE p.`PLSTATE` = ?) AS a " +
                "LEFT JOIN (SELECT l.`LINITEMIDREF`, count(p.`PLBARCODE`) PLBARCODE_COUNT " +
                "FROM eclink l LEFT JOIN pricerlabel p ON l.`LINPLIDREF` = p.`PLID` " +
                "GROUP BY l.`LINITEMIDREF`) AS b ON a.`LINITEMIDREF` = b.`LINITEMIDREF` " +
                "LEFT JOIN `item` i ON a.`LINITEMIDREF`=i.`ITEMID` WHERE i.`ITEMID` IS NOT NULL" +
                SqlPart.ITEM_GROUP.getSql() + getSortAndLimitSql(sortColumn, sortDirection, page, pageSize);

        return getResultfromSQL(sql, searchWord, search, searchWord, page, pageSize, qe, true);
    }

    @Override
	public void forceUpdateBySearch(SearchType searchType, String searchWord) {
        // Page and size of -1 make getLimitSql add no LIMIT, so every hit is returned; the cast
        // needs a search type whose result is an EslSearchResult.
        EslSearchResult sr = (EslSearchResult) search(searchType, searchWord, null, null, -1, -1);
        for (RemoteSearchInfo si : sr.getResult()) {
            try {
                // A barcode that ValidESLBarcode rejects is logged and skipped, and the loop
                // continues with the rest.
                plBoundry.forcedUpdate(new ValidESLBarcode(si.getEslBarcode()), TransmissionPriority.Update);
            } catch (InvalidBarcodeException ex) {
                log.error("E52180 : invalid barcode", ex);
            }
        }
	}
	
	/**
	 * Looks the model up by name in the configuration service and returns its numeric ID, or -1
	 * when no model has that name.
	 */
	private int getModelId(String modelName){
		ESLConfigurationServiceInternal configurationService = PricerApplicationContextHolder.getBean(ESLConfigurationServiceInternal.class);
    	ESLModel model = configurationService.getModel(modelName);
    	if (model == null) 
    	  return -1;
    	else
    			return model.getId().getId();  //return the id of model
    }

    /**
     * The condition fragment goes between WHERE and the item grouping; obj is the single bound
     * parameter, or null when the fragment has no placeholder.
     */
    private SearchResult getResultByItem(Object obj,String sWhere,SearchType search,String searchWord,String sortColumn,SortDirection sortDirection,int page,int pageSize,QueryExecutor qe) throws SQLException {
        String sql = SqlPart.ITEM_SELECT.getSql() + " WHERE " + sWhere + SqlPart.ITEM_GROUP.getSql()
                + getSortAndLimitSql(sortColumn, sortDirection, page, pageSize);
        return getResultfromSQL(sql, obj, search, searchWord, page, pageSize, qe, true);
    }

    /**
     * ESL_SELECT already ends in a WHERE clause, so sWhere must begin with "AND"; rows with a null
     * barcode are always excluded.
     */
    private SearchResult getResultByESL(Object obj,String sWhere,SearchType search,String searchWord,String sortColumn,SortDirection sortDirection,int page,int pageSize,QueryExecutor qe) throws SQLException {
        String sql = SqlPart.ESL_SELECT.getSql() + " AND pl.PLBARCODE IS NOT NULL " + sWhere
                + getSortAndLimitSql(sortColumn, sortDirection, page, pageSize);
        return getResultfromSQL(sql, obj, search, searchWord, page, pageSize, qe, false);
    }

    /**
     * Binds at most one parameter, and only when obj is not null; extraColumns reach only the ESL
     * populator, so item searches ignore them.
     */
    private SearchResult getResultfromSQL(String sql,Object obj,SearchType search,String searchWord,int page, int pageSize,QueryExecutor qe,boolean isItemSearch,String... extraColumns) throws SQLException {
        QueryExecutor.ResultSetWithTotalNoOfHits resultSet;
        if(obj != null)
            resultSet =  qe.executeQueryWithTotalNumberOfHits(sql, obj);
        else
            resultSet = qe.executeQueryWithTotalNumberOfHits(sql);

        SearchResult result;
        if(isItemSearch)
            result = new ItemSearchResult(search, searchWord, resultSet.getTotalHits(),page,pageSize,new RemoteItemListPopulator().populate(resultSet.getRs()));
        else
            result = new EslSearchResult(search, searchWord, resultSet.getTotalHits(),page,pageSize,new RemoteSearchInfoListPopulator().populate(resultSet.getRs(),extraColumns));

        return result;
    }
    
    /**
     * Maps the three state search types to ESLState IDs and returns 0 for any other type.
     */
    private int getESLState(SearchType search) {
        switch(search){
            case ESL_BY_STATE_WFU: return  ESLState.WAITING_FOR_UPDATE.getId();
            case ESL_BY_STATE_FAILED: return ESLState.FAILED.getId();
            case  ESL_BY_STATE_ROAMING: return ESLState.ROAMING.getId();
        }
        return 0; 
    }

    private String getSortAndLimitSql(String sortColumn,SortDirection sortDirection,int page,int pageSize) {
        return getSortSql(sortColumn,sortDirection) + getLimitSql(page, pageSize);
    }
    
    private String getSortSql(String sortColumn,SortDirection sortDirection) {
       // Both a column and a direction are needed for any ORDER BY. A column that is not all word
       // characters yields only a space, so only plain column names reach the SQL; for example
       // "ITEM_NAME" with DESCENDING yields "  ORDER BY ITEM_NAME DESC".
       if(sortColumn != null && sortDirection != null) {
           StringBuilder sql = new StringBuilder(" ");
           if(sortColumn.matches("\\w+")) {
               sql.append(" ORDER BY ");
               sql.append(sortColumn);
               switch(sortDirection) {
                   case ASCENDING : sql.append(" ASC");
                                                 break;
                   case DESCENDING : sql.append(" DESC");
                                           break;
               }
           }          
           return sql.toString();
       } else {
           return "";
       }
    }
            
    private String getLimitSql(int page,int pageSize) {
        if(page < 0 || pageSize < 0) {
            return "";
        } else {
            // Pages start at 1, for example page 3 with pageSize 20 gives " LIMIT 40,20".
            return " LIMIT " + (pageSize * (page - 1)) + "," + pageSize;
        }
    }

    @Override
    public void unlinkAllWithoutResponse() {
        // A null sort column means no ORDER BY, and -1 paging means no LIMIT, so every unlinked
        // label is returned.
        EslSearchResult sr = (EslSearchResult) search(SearchType.ESL_BY_STATE_UNLINKED_NOT_FOUND, null, null, SortDirection.ASCENDING, -1, -1);
        for (RemoteSearchInfo si : sr.getResult()) {
            try {
                // Every listed barcode is passed to unlink, and an InvalidBarcodeException on one
                // of them is ignored so the rest are still processed.
                plBoundry.unlink(si.getEslBarcode(), null, null, null, false, (Integer)null, true);
            } catch (InvalidBarcodeException ignored) {
            }
        }
    }

    @Override
    public Collection<ESLBarcode> getEslBarcodesByItemProperty(ItemPropertyValue itemPropertyValue) {
        List<ESLBarcode> barcodes = new ArrayList<>();
        ResultSet rs = null;
        try {
            try(QueryExecutor queryExecutor = new QueryExecutor()) {
                // escape the value so it cannot break out of the quoted SQL literal
                String value = String.valueOf(itemPropertyValue.getValue()).replace("\\", "\\\\").replace("'", "''");
                // The property name is put into the SQL unchanged as a column name; only the value
                // is quoted.
                rs = queryExecutor.executeQuery(
                        "SELECT DISTINCT pl.plbarcode " +
                                "FROM pricerlabel pl, eclink ecl, item i " +
                                "WHERE pl.plId=ecl.linplidref AND ecl.linitemidref=i.itemid AND " + itemPropertyValue.getName().getName() + "='" + value + "'");

                while (rs.next()) {
                    barcodes.add(new ESLBarcode(rs.getString(1)));
                }
            }
        } catch (SQLException ex) {
            log.error("L44761 : SQL exception", ex);
        } finally {
            // The result set is closed here, after the try-with-resources block has already closed
            // the executor.
            try {
                if(rs != null)
                    rs.close();
            } catch (SQLException ex) {
                log.error("L44760 : SQL exception", ex);
            }
        }
        return barcodes;
    }

}
