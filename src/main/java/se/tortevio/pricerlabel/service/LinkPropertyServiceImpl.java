/*
 * Reads and edits the links of one shelf label, found by the label's PLId. Reads run in a
 * read-only transaction. Both update methods load the label's links inside a write transaction and
 * merge the given map into each link's property map, overwriting existing keys, adding new ones
 * and keeping the rest. There is no explicit save: the loaded entities are managed, so their
 * changes are written when the transaction commits.
 */
package se.tortevio.pricerlabel.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.LinkEntity;
import se.tortevio.jpa.repositories.LinkRepository;

@Service("LinkPropertyService")
public class LinkPropertyServiceImpl implements LinkPropertyService {

	@Autowired
	private LinkRepository linkRepository;




	@Override
	@Transactional(readOnly = true)
	public Collection<LinkEntity> getLinksForLabel(ValidESLBarcode barcode) {
		return linkRepository.findByPlId(barcode.getPLId());
	}

	@Override
	@Transactional
	public void updateLinkProperties(ValidESLBarcode barcode, Map<String, String> linkProperties) {
		List<LinkEntity> linkEntities =linkRepository.findByPlId(barcode.getPLId());

		linkEntities.forEach(le -> le.getLinkProperties().putAll(linkProperties));
	}

	@Override
	@Transactional
	public void updateLinkProperties(ValidESLBarcode barcode, ValidItemId itemId, Map<String, String> linkProperties) {
		List<LinkEntity> linkEntities =linkRepository.findByPlId(barcode.getPLId());

		// Only links whose item id equals the item's master id are changed; with links for items A
		// and B and master id A, only A's link gets the properties.
		linkEntities.stream().filter(le -> le.getItemId().equals(itemId.getMasterId())).forEach(le -> le.getLinkProperties().putAll(linkProperties));

	}
}
