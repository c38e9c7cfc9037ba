/*
 * Holds the names shared by @NamedQuery declarations and the code that looks them up, so both
 * sides use one constant; PrintBatchInfo declares the first two.
 */
package se.tortevio.jpa.entity;

public interface PrintManagementQueries {

	 public static final String FIND_ALL_PRINT_BATCHES = "PrintManagementQueries.FindAllPrintBatches";
	 public static final String DELETE_OLD_PRINT_BATCHES = "PrintManagementQueries.DeleteOldPrintBatches";
	 public static final String FIND_ALL_PRINT_REQUESTS = "PrintManagementQueries.FindAllPrintRequests";
	 public static final String FIND_OVERLAYS_FROM_BATCHID = "PrintManagementQueries.FindOverlaysFromBatchId";
	 
 }
