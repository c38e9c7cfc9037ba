/*
 * Abstract base for DM display commands that need ESL properties, link order, the ESL model and
 * link properties. The command factory interfaces supply these through setters, and subclasses
 * read the protected fields directly. Nothing here checks that they were set, so they stay null
 * until the matching setter runs, and subclasses depend on the setters being called before
 * processing.
 */
package se.tortevio.pricerlabel.dm;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.cmdfactory.NeedsESLPropertiesInfo;
import se.tortevio.pricerlabel.cmdfactory.NeedsLinkOrderInfo;
import se.tortevio.pricerlabel.cmdfactory.NeedsModelInfo;
import se.tortevio.pricerlabel.cmdfactory.NeedsPrimaryViewVerification;

public abstract class NeedsESLPropertiesCommand extends DisplayCommandDM
        implements NeedsESLPropertiesInfo, NeedsLinkOrderInfo, NeedsModelInfo, NeedsPrimaryViewVerification {

	private static final Logger log = LogManager.getLogger(NeedsESLPropertiesCommand.class);
	protected ESLProperties eslProperties;
	protected Map<Integer, Item> linkOrder;
	protected ESLModel eslModel;
	protected Map<Integer, LinkProperties> linkProperties;

	/**
	 * Package-private, so only subclasses in this package can build one.
	 */
	NeedsESLPropertiesCommand(final PricerLabel pricerLabel, final CommonServices commonServices) {
		super(pricerLabel, commonServices);
	}

	/* (non-Javadoc)
	 * @see se.tortevio.pricerlabel.cmdfactory.NeedsESLPropertiesInfo#setEslProperties(se.tortevio.eslconfig.ESLProperties)
	 */
	@Override
	public void setEslProperties(final ESLProperties eslProperties) {
		this.eslProperties = eslProperties;
	}

	/**
	 * Getter for link order
	 * <p>Use it in the display order</p>
	 * @return the link order
	 */
	@Override
	public Map<Integer, Item> getLinkOrder() {
		return linkOrder;
	}

	@Override
	public void setLinkOrder(final Map<Integer, Item> linkOrder) {
		this.linkOrder = linkOrder;
	}

	@Override
	public ESLModel getEslModel() {
		return eslModel;
	}

	@Override
	public void setEslModel(final ESLModel eslModel) {
		this.eslModel = eslModel;
	}

	@Override
	public void setLinkProperties(final Map<Integer, LinkProperties> linkProperties) {
		this.linkProperties = linkProperties;
	}
}
