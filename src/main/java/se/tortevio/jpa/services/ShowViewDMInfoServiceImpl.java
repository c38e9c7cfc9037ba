/*
 * Records which labels take part in a ShowViewDM job by persisting a ShowViewDMInfo per label
 * through the DAO. The add and bulk-delete methods first call requireTransaction from the
 * transaction base class, and close ends that transaction. Lookups by label use the label's PLId.
 */
package se.tortevio.jpa.services;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.TransactionBaseImpl;
import se.tortevio.jpa.dao.ShowViewDMInfoDAO;
import se.tortevio.jpa.entity.ShowViewDMInfo;
import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.jpa.exception.PricerEntityExistsException;
import se.tortevio.jpa.exception.PricerNoResultException;

/**
 * Service implementation for Show ViewDM queries
 */
@Component("ShowViewDMInfoService")
public class ShowViewDMInfoServiceImpl extends TransactionBaseImpl implements ShowViewDMInfoService {
  
  private static final Logger log = LogManager.getLogger(ShowViewDMInfoServiceImpl.class);

  /**
   * The DAO through which every read and write goes; it is set once by the constructor.
   */
  private ShowViewDMInfoDAO svdmDAO;

  @Autowired
  public ShowViewDMInfoServiceImpl(ShowViewDMInfoDAO svdmDAO) {
    this.svdmDAO = svdmDAO;
  }

  @Override
  public List<ValidESLBarcode> addAllIfNotExist(long jobid, int register, List<ValidESLBarcode> eslToAdd) {
    requireTransaction();
    // Despite its name, this list collects the labels whose persist call returned true, and it is
    // the method's return value.
    List<ValidESLBarcode> fail = new ArrayList<>();
    for (ValidESLBarcode esl : eslToAdd) {
      ShowViewDMInfo svInfo = new ShowViewDMInfo(jobid, esl.getPLId(), register);
      try {
        // An existing row surfaces as PricerEntityExistsException, which is caught below so the
        // loop goes on with the next label.
        boolean added = this.svdmDAO.persist(svInfo, false);

        if (added) {
          fail.add(esl);
        }
      } catch (PricerEntityExistsException e) {
        // Logged at debug level only, so duplicates are skipped quietly and are left out of the
        // returned list.
        log.debug("D34213 : Internal Error: " + e.getMessage(), e);
      }
    }
    return fail;
  }

  @Override
  public List<ShowViewDMInfo> getAll(long jobid) {
    return this.svdmDAO.getAll(jobid);
  }

  @Override
  public List<ShowViewDMInfo> getAll() {
    return this.svdmDAO.getAll();
  }

  @Override
  public void delete(List<ValidESLBarcode> labels, boolean shouldExist) {
    requireTransaction();
    for (ValidESLBarcode esl : labels) {
      // Each label is handled on its own, so a DB error on one label is logged and the remaining
      // labels are still deleted.
      this.delete(esl, shouldExist);
    }
  }
  
  private void delete(ValidESLBarcode esl, boolean shouldExist) {
    try {
      // The lookup is by PLId only, so the job id plays no part in which row is removed.
      ShowViewDMInfo svdmInfo = this.svdmDAO.find(esl.getPLId(), false);
      if (svdmInfo == null) {
        if (shouldExist) {
          log.debug("D34216 : Unable to delete svdm job info from dm_showview, cannot find label, already deleted?");  
        }
        return;
      }
      // Only reached when a row was found; a missing row returns above without touching the DAO.
      this.svdmDAO.remove(svdmInfo);
    } catch (PricerDBException e) {
      log.error("E34215 : Unable to delete svdm job info from dm_showview : " + e.getMessage(), e);
    }
  }

  @Override
  public boolean isPartOfCurrentSVDMJob(ValidESLBarcode label) {
    try {
      // A null result means false, and a PricerNoResultException also gives false after logging an
      // error.
      ShowViewDMInfo svInfo = this.svdmDAO.find(label.getPLId(), false);
      return svInfo != null;
    }
    catch(PricerNoResultException e) {
      log.error("E34220 : error when searching for esl in show view dm job: " + e.getMessage(), e);
      return false;
    }
  }

  @Override
  public void close() {
    // Ends the transaction that the add and delete methods required.
    this.endTransaction();
  }
}
