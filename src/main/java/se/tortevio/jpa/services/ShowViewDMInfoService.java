package se.tortevio.jpa.services;

import java.util.List;

import javax.persistence.EntityManager;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.ShowViewDMInfo;

/**
 * ShowviewDM Service interface
 * Used to store labels that are involved in a SVDM job.
 */
public interface ShowViewDMInfoService {

  /**
   * Add the provided labels to the svdm_info db table, only if they are not already added.
   * Labels that were not added are not included in the return value.
   * If a label does already exist, it will be ignored silently.
   * @param jobid the job id
   * @param register target price register
   * @param eslToAdd list of labels to add
   * @return the labels successfully added
   */
  List<ValidESLBarcode> addAllIfNotExist(long jobid, int register, List<ValidESLBarcode> eslToAdd);

  /**
   * Get all labels in the db stored for the provided jobid
   * @param jobid the job id
   * @return the labels in the db corresponding to the provided jobid
   */
  List<ShowViewDMInfo> getAll(long jobid);

  /**
   * Get all labels in the db stored
   * @return all labels in the db
   */
  List<ShowViewDMInfo> getAll();

  /**
   * Get the entitymanager
   * @return the entity manager
   */
  EntityManager getEntityManager();

  /**
   * Delete the provided labels.
   * If a label does not exist it will be ignored silently.
   * @param labels the labels to delete
   * @param shouldExist true if labels should be in database
   */
  void delete(List<ValidESLBarcode> labels, boolean shouldExist);

  /**
   * Is the provided label part of the current SVDM job (is it in the svdminfo)
   * @param label the label
   * @return true if it is part of the svdminfo
   */
  boolean isPartOfCurrentSVDMJob(ValidESLBarcode label);

  /**
   * Close the service
   */
  void close();
}
