/*
 * Spring-managed, transactional implementation of the command entry contract, backed by a JPA
 * repository. Before saving, an item update that carries a SIC property has its
 * whitespace-separated SIC list split into sic1 to sic3 plus an overflow set. Duplicates within a
 * command are handled in two ways: SIC duplicates flag the matching entries as sequential, and
 * item duplicates are passed in chunks to the entry merger.
 */
package se.tortevio.esl.backoffice;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommandEntry;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;
import se.tortevio.jpa.repositories.BackOfficeCommandEntryRepository;

@Service(value = "BackOfficeCommandEntryService")
public class BackOfficeCommandEntryServiceImpl implements BackOfficeCommandEntryService {

    @Autowired
    private BackOfficeCommandEntryRepository backOfficeCommandEntryRepository;

    @Autowired
    private ItemPropertyServiceInternal itemPropertyService;

    @Autowired
    private BackofficeCommandEntryMerger commandEntryMerger;

    @Autowired
    private BackOfficeCommandEntryUtil commandEntryUtil;

    @Override
    @Transactional(readOnly = true)
    public Page<BackOfficeCommandEntry> getByBackOfficeCommand(BackOfficeCommand backOfficeCommand, Pageable pageable) {
        return backOfficeCommandEntryRepository.getByBackOfficeCommand(backOfficeCommand, pageable);
    }

    @Override
    @Transactional
    public void save(List<BackOfficeCommandEntry> updateEntries) {
        // Every entry is preprocessed before the batch save, so the split SIC fields are persisted
        // with it.
        updateEntries.forEach(this::preprocessSic);
        backOfficeCommandEntryRepository.save(updateEntries);
    }

    @Override
    @Transactional
    public void save(BackOfficeCommandEntry updateEntry) {
        preprocessSic(updateEntry);
        backOfficeCommandEntryRepository.save(updateEntry);
    }

    /**
     * Acts only on item updates that isSicUpdate accepts. Because that check uses the same
     * SIC_NUMBER property id, the later findFirst().get() always finds a value.
     */
    private void preprocessSic(BackOfficeCommandEntry updateEntry) {
        if (updateEntry instanceof BackOfficeItemUpdate && commandEntryUtil.isSicUpdate((BackOfficeItemUpdate) updateEntry)) {
            BackOfficeItemUpdate itemUpdate = (BackOfficeItemUpdate) updateEntry;
            ItemPropertyId sicProperty = itemPropertyService.getProperty(SystemDefinedItemProperty.SIC_NUMBER).getId();
            String sicList = itemUpdate.getPropertyUpdates().stream()
                                       .filter(e -> e.isOfType(sicProperty))
                                       .findFirst().get().getValue();
            // Splits on single whitespace characters and drops the empty pieces that runs of
            // spaces produce, then removes duplicates through a set. Example: "A B  A C D" becomes
            // {A,B,C,D}; three values go to sic1 to sic3 and one goes to sics. Because the values
            // pass through a set, their order is not the input order.
            List<String> sics = new ArrayList<>(
                    Arrays.stream(sicList.split("\\s"))
                          .filter(((Predicate<String>) String::isEmpty).negate())
                          .collect(Collectors.toSet())
            );
            // With fewer than four SICs, the remaining SIC fields are left as they were and not
            // cleared.
            if (sics.size() > 0) {
                itemUpdate.setSic1(sics.get(0));
            }
            if (sics.size() > 1) {
                itemUpdate.setSic2(sics.get(1));
            }
            if (sics.size() > 2) {
                itemUpdate.setSic3(sics.get(2));
            }
            if (sics.size() > 3) {
                itemUpdate.setSics(new HashSet<>(sics.subList(3, sics.size())));
            }
        }
    }

    @Override
    @Transactional
    public void preprocessDuplicatedSics(BackOfficeCommand updateRequest) {
        // Each value returned is used to look up the command's entries through
        // getByBackOfficeCommandAndItemId. Every match is flagged sequential inside this
        // transaction.
        Collection<String> sics = backOfficeCommandEntryRepository.getDuplicatedSics(updateRequest);

        sics.forEach(itemId -> {
            List<BackOfficeItemUpdate> entries = backOfficeCommandEntryRepository
                    .getByBackOfficeCommandAndItemId(updateRequest, Collections.singletonList(itemId));
            entries.forEach(e -> e.setSequential(true));
        });
    }

    @Override
    @Transactional
    public void preprocessDuplicatedItems(BackOfficeCommand updateRequest) {
        List<String> itemIds = backOfficeCommandEntryRepository.getDuplicatedItems(updateRequest);

        // Returns early when nothing is duplicated, so the merger is never called.
        if (itemIds.isEmpty()) {
            return;
        }

        // Merges in chunks of 10000 ids. For example, 25000 ids produce three merge calls, of
        // 10000, 10000 and 5000 ids.
        Lists.partition(itemIds, 10000).forEach(subList ->
                commandEntryMerger.merge(updateRequest, subList)
        );
    }

    @Override
    @Transactional
    public void setProcessed(BackOfficeCommand command) {
        backOfficeCommandEntryRepository.setProcessed(command);
    }

    @Override
    @Transactional(readOnly = true)
    public BackOfficeCommandEntry find(long id) {
        return backOfficeCommandEntryRepository.findOne(id);
    }

    /**
     * REQUIRES_NEW suspends the caller's transaction and commits this update on its own, so the
     * processed mark stays even if the caller later rolls back.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void setProcessed(BackOfficeCommandEntry entry) {
        backOfficeCommandEntryRepository.setProcessed(entry);
    }

}
