/*
 * Thin transactional wrappers over PricerLabelImageRepository that split each key into its raw
 * barcode and register. Every method except writeImages is synchronized on the bean, so those
 * calls run one at a time. The two read methods compare the stored image type, so a row that is
 * still under processing reads as absent or as a different type.
 */
package se.tortevio.pricerlabel.service;

import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.globalenum.DmImageType;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.PricerlabelImageEntity;
import se.tortevio.jpa.entity.PricerlabelImageEntityPK;
import se.tortevio.jpa.repositories.PricerLabelImageRepository;

@Service("PricerLabelImageDbServiceImpl")
public class PricerLabelImageDbServiceImpl implements PricerLabelImageDbService {

	private static final Logger log = LogManager.getLogger(PricerLabelImageDbServiceImpl.class);

	@Autowired
	private PricerLabelImageRepository repo;


	@Override
	@Transactional(readOnly = false)
	public synchronized void deleteImage(PricerlabelImageEntityPK id) {
		repo.deleteIfExists(id.getRawBarcode(), id.getRegister());
	}


	@Override
	@Transactional(readOnly = false)
	public synchronized void removeAllImages(ValidESLBarcode barcode) {
		repo.removeAllImages(barcode.getBarcode());
	}


	@Override
	@Transactional(readOnly = false)
	public synchronized void moveImageFromProcessingToLatest(PricerlabelImageEntityPK id) {
		// Only the key and the Latest type are passed, so the image bytes already stored under
		// this key become what readLatestOKImage returns.
		repo.changeType(id.getRawBarcode(), id.getRegister(), DmImageType.Latest);
	}


	@Override
	@Transactional(readOnly = true)
	public synchronized Optional<byte[]> readLatestOKImage(PricerlabelImageEntityPK id) {
		PricerlabelImageEntity entity = repo.findOne(id);
		// A missing row and a row of any other type, such as UnderProcessing, both give an empty
		// Optional.
		if (entity != null && entity.getImageType() == DmImageType.Latest)
			return Optional.of(entity.getImage());
		return Optional.empty();
	}


	@Override
	@Transactional(readOnly = true)
	public synchronized boolean imageExists(PricerlabelImageEntityPK id, DmImageType type) {
		PricerlabelImageEntity entity = repo.findOne(id);
		// A missing row gives false whatever type is asked for.
		return entity != null && entity.getImageType() == type;
	}


	@Override
	@Transactional(readOnly = false)
	public void writeImages(Map<PricerlabelImageEntityPK, PricerLabelImageServiceImpl.ImageInfo> queue) {
		// this could use batch write instead
		queue.entrySet().forEach(e -> {
			// One save per queue entry, all inside this transactional call. An exception from any
			// save propagates to the caller, and saveCache then puts its snapshot back into the
			// queue.
			PricerlabelImageEntity entity = repo.save(new PricerlabelImageEntity(e.getKey().getRawBarcode(), e.getKey().getRegister(),
					e.getValue().getType(), e.getValue().getCompressedImage()));
		});
	}


}
