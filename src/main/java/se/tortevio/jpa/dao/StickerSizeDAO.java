/*
 * Spring repository for StickerSize entities with only the inherited generic operations.
 */
package se.tortevio.jpa.dao;

import org.springframework.stereotype.Repository;

import se.tortevio.jpa.PricerSpringDAOBase;
import se.tortevio.jpa.entity.StickerSize;

@Repository("StickerSizeDAO")
public class StickerSizeDAO extends PricerSpringDAOBase<StickerSize> {

	public StickerSizeDAO() {
		super(StickerSize.class);
	}
}
