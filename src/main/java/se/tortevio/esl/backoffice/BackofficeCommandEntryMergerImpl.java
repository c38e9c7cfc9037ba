/*
 * Collapses the pending updates of one back-office command into one update per item where allowed,
 * in its own new transaction. merge loads the command's entries for the given item ids and walks
 * them twice, detecting a new item only when the item id differs from the neighbouring entry. The
 * first pass marks every entry of an item sequential once any entry is a timed update, or a SIC
 * update while SIC_APPEND is on. The second pass passes each item's remaining entries to
 * mergeCommandEntries, which moves the combined property values onto the last entry and marks the
 * others processed with SUCCESS.
 */
package se.tortevio.esl.backoffice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.jpa.entity.backoffice.BackOfficeCommand;
import se.tortevio.jpa.entity.backoffice.BackOfficeItemUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeNamedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeNumberedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;
import se.tortevio.jpa.repositories.BackOfficeCommandEntryRepository;

@Service("BackofficeCommandEntryMerger")
public class BackofficeCommandEntryMergerImpl implements BackofficeCommandEntryMerger {

    @Autowired
    private BackOfficeCommandEntryRepository backOfficeCommandEntryRepository;
    @Autowired
    private SystemParameterInternal systemParameter;
    @Autowired
    private BackOfficeCommandEntryUtil commandEntryUtil;

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void merge(BackOfficeCommand updateRequest, List<String> itemIds ) {
        // Grouping compares only with adjacent entries, so an item whose entries are not next to
        // each other here is treated as separate items.
        final List<BackOfficeItemUpdate> entries = backOfficeCommandEntryRepository.getByBackOfficeCommandAndItemId(updateRequest, itemIds);
        if( entries.isEmpty() )
            return;

        boolean sicAppend = systemParameter.getBoolean(SystemParameters.SIC_APPEND);

        // Pre check of the entries: if any entry of an item is non mergeable, all entries
        // of the same item are marked sequential so that they are not merged
        List<BackOfficeItemUpdate> candidates = new ArrayList<>();
        for( BackOfficeItemUpdate itemUpdate : entries) {
            if( !candidates.isEmpty() && !itemUpdate.getItemId().equals(candidates.get(0).getItemId()))
                candidates = new ArrayList<>();

            candidates.add(itemUpdate);
            // if the item is already marked sequential, this entry is sequential too
            if( candidates.get(0).isSequential())
                itemUpdate.setSequential(true);

            // Marks the item's entries seen so far; later ones pick the flag up through
            // candidates.get(0). Example: a1, a2 timed, a3 gives a1 and a2 marked here and a3
            // marked by the check above.
            if ( commandEntryUtil.isTimedUpdate(itemUpdate) || (sicAppend && commandEntryUtil.isSicUpdate(itemUpdate) )) {
                candidates.forEach(backOfficeItemUpdate -> backOfficeItemUpdate.setSequential(true));
            }
        }

        // All entries of the same item now share the same category.
        // The non sequential entries are merged per item
        List<BackOfficeItemUpdate> merge = new ArrayList<>();
        BackOfficeItemUpdate previous = null;
        for( BackOfficeItemUpdate itemUpdate : entries) {
            if( itemUpdate.isSequential())
                continue;

            // An item boundary flushes the collected run before starting the next item.
            if( previous != null && !previous.getItemId().equals(itemUpdate.getItemId())) {
                mergeCommandEntries(merge);
                merge = new ArrayList<>();
            }

            merge.add(itemUpdate);
            previous = itemUpdate;
        }
        // Flushes the last run; if every entry was sequential the list is empty, both maps stay
        // empty and last is never dereferenced.
        mergeCommandEntries(merge);
    }

    private void mergeCommandEntries( List<BackOfficeItemUpdate> mergeList ) {
        // Later entries overwrite earlier values for the same number or name, so the newest value
        // wins: price 10 then price 12 keeps 12.
        Map<Integer, String> numberedProperties = new HashMap<>();
        Map<String, String> namedProperties = new HashMap<>();

        for( BackOfficeItemUpdate itemUpdate : mergeList )
            for(BackOfficePropertyUpdate propertyUpdate : itemUpdate.getPropertyUpdates()) {
                if (propertyUpdate instanceof BackOfficeNumberedPropertyUpdate)
                    numberedProperties.put(((BackOfficeNumberedPropertyUpdate) propertyUpdate).getNumber(), propertyUpdate.getValue());
                else if (propertyUpdate instanceof BackOfficeNamedPropertyUpdate)
                    namedProperties.put(((BackOfficeNamedPropertyUpdate) propertyUpdate).getName(), propertyUpdate.getValue());
            }

        BackOfficeItemUpdate last = null;
        for( BackOfficeItemUpdate itemUpdate : mergeList ) {
            // Clears every entry, including the last, before the combined set is rebuilt on the
            // last one.
            itemUpdate.getPropertyUpdates().clear();
            last = itemUpdate;
        }

        for ( Map.Entry<Integer, String> e : numberedProperties.entrySet() ) {
            last.getPropertyUpdates().add(new BackOfficeNumberedPropertyUpdate(e.getKey(), e.getValue()));
        }

        for ( Map.Entry<String, String> e : namedProperties.entrySet() ) {
            last.getPropertyUpdates().add(new BackOfficeNamedPropertyUpdate(e.getKey(), e.getValue()));
        }

        // All entries in the run, absorbed or kept, get preparePersist; only the last one stays
        // unprocessed and carries the properties.
        for( BackOfficeItemUpdate itemUpdate : mergeList ) {
            if ( itemUpdate != last ) {
                itemUpdate.setProcessed(true);
                itemUpdate.setResultCode(ResultCode.SUCCESS);
            }
            itemUpdate.preparePersist();
        }
    }

}
