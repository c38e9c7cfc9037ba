/*
 * Declares the subcell operations offered to outside callers. They read or save a basestation's
 * subcell configuration as SubcellInfo sets, delete a subcell, flag calibration as required,
 * refresh a basestation's subcells by address, and count subcells.
 */
package se.tortevio.plframetransmission;

import java.util.Set;

import se.tortevio.basesupport.pojo.exception.DatabaseProblemException;
import se.tortevio.basesupport.pojo.infrastructure.SubcellInfo;
import se.tortevio.serverapi.exception.NoSubcellFoundException;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Service that can be used externally to get subcells
 * */
public interface SubcellService {

    Set<SubcellInfo> getAllSubcellConfiguration();

    Set<SubcellInfo> getSubcellConfiguration(String bsName);

    boolean deleteSubcell(String subcellId) throws NoSubcellFoundException, DatabaseProblemException;

    boolean saveSubcellConfiguration(String bsName, Set<SubcellInfo> subcellConfig) throws NoSubcellFoundException,
            DatabaseProblemException, TransmissionRequestAddException;

    void setCalibrationRequired();

    void updateSubcells(String bsAddress) throws NoSubcellFoundException;

    int getNofSubcells();
}
