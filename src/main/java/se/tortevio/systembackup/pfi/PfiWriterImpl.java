/*
 * Writes PFI text rows to a caller's output stream in three forms: every item, every ESL link, and
 * updates for a given list of ESLs. Each row is a four-digit zero-padded sign, an id column, a run
 * of fields from insertRecordInRow, and a closing ",\r\n". Full item and link exports go through
 * inner callback classes that the item processor and label service call once per entry; those
 * writers use the configured input encoding, while eslUpdate wraps the stream with the platform
 * default charset. Writers flush every hundred rows and once at the end, and none are closed.
 */
package se.tortevio.systembackup.pfi;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ESL;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.esl.backoffice.pfi.PfiConfigurationService;
import se.tortevio.esl.item.exception.ItemException;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.item.ItemCallback;
import se.tortevio.item.ItemProcessorService;
import se.tortevio.pricerlabel.LinkCallback;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;

@Service("PfiWriter")
public class PfiWriterImpl implements PfiWriter {
	private final static Logger log = LogManager.getLogger(PfiWriterImpl.class);

	private final PricerLabelServiceInternal pricerLabelService;
	private final ItemPropertyServiceInternal itemPropertyService;
	/**
	 * Property numbers eslUpdate refuses to write for an ESL. PL_ID is among them because
	 * eslUpdate always writes the barcode as PL_ID itself.
	 */
	private final Set<Integer> eslPropertyUpdateBlacklist = new HashSet<>();
	private final ItemProcessorService itemProcessorService;

	/**
	 * Field-injected and read by the inner processors' constructors and by insertRecordInRow, so
	 * processors can only be built once injection is done.
	 */
	@Autowired
	private PfiConfigurationService pfiConfigurationService;

	@Autowired
	public PfiWriterImpl(PricerLabelServiceInternal pricerLabelService, ItemPropertyServiceInternal itemPropertyService, ItemProcessorService itemProcessorService) {
		this.pricerLabelService = pricerLabelService;
		this.itemPropertyService = itemPropertyService;
		this.itemProcessorService = itemProcessorService;

		eslPropertyUpdateBlacklist.addAll(Arrays.asList(
				SystemDefinedItemProperty.SUBCELL.getDefaultNumber(),
				SystemDefinedItemProperty.PLSTATE.getDefaultNumber(),
				SystemDefinedItemProperty.PLTYPEIDREF.getDefaultNumber(),
				SystemDefinedItemProperty.PLLASTOVLDATA.getDefaultNumber(),
				SystemDefinedItemProperty.PLBATTERYSTATUS.getDefaultNumber(),
				SystemDefinedItemProperty.PRELOADED.getDefaultNumber(),
				SystemDefinedItemProperty.LASTTRXRESPONSELIST.getDefaultNumber(),
				SystemDefinedItemProperty.PLBARCODE.getDefaultNumber(),
				SystemDefinedItemProperty.PL_ID.getDefaultNumber()));
	}

	/**
	 * Failures are logged and not rethrown, so callers get no exception. An unsupported encoding
	 * stops the export before any row is written.
	 */
	@Override
	public void allItemsUpdate(OutputStream os, int sign) {
		try {
			log.debug("L52192 : Pfi item write started.");
			try {
				PfiItemProcessor pfiItemProcessor = new PfiItemProcessor(os, sign);
				itemProcessorService.processAllItems(pfiItemProcessor);

				// The final flush pushes out rows written after the last hundred-row flush. The
				// stream stays open for the caller.
				pfiItemProcessor.output.flush();
			} catch (UnsupportedEncodingException e) {
				log.error("L44375 : Unknown character set", e);
			}
			log.debug("L52193 : Pfi item write finished.");
		} catch (ItemException e) {
			log.error("L52191 : Failed to generate pfi file.", e);
		}
	}

	@Override
	public void allLinks(OutputStream os, int sign) {
		log.debug("L52199 : Pfi link write started.");
		try {
			PfiLinkProcessor linkProcessor = new PfiLinkProcessor(os, sign);
			pricerLabelService.processAllEsls(linkProcessor);

			// Same final flush as the item export. An unsupported encoding is logged and nothing
			// is written.
			linkProcessor.output.flush();
		} catch (UnsupportedEncodingException e) {
			log.error("L44377 : Unknown character set", e);
		}
		log.debug("L52200 : Pfi link write finished.");
	}
	
	@Override
	public void eslUpdate(List<ESL> esls, OutputStream os, int sign) {
		PrintWriter output = new PrintWriter(os);

		// Keyed by property name. LINK properties are put after LABEL ones, so a name in both
		// resolves to the LINK definition.
		Map<String, ItemProperty> propMap = new HashMap<String, ItemProperty>();
		for (ItemProperty eslProperty : itemPropertyService.getProperties(ItemPropertyId.ItemPropertySourceType.LABEL))
			propMap.put(eslProperty.getName(), eslProperty);

		for (ItemProperty eslProperty : itemPropertyService.getProperties(ItemPropertyId.ItemPropertySourceType.LINK))
			propMap.put(eslProperty.getName(), eslProperty);
		
		int i = 0;
		for (ESL esl : esls) {
			List<PropertyValue> toBeHandled = new ArrayList<PropertyValue>();
			// Unknown names and blacklisted numbers are logged and dropped. The rest keep their
			// order for the row.
			for (PropertyValue eslProp : esl.getEslProperties()) {
				ItemProperty itemProp = propMap.get(eslProp.getId().getName());
				if (itemProp == null) {
					log.warn("L67172 : {} ESL with unrecognized name or unmatching number property used: {}", esl.getBarcode(), eslProp.getId().getName());
				} else if (eslPropertyUpdateBlacklist.contains(itemProp.getNumber())) { 
					log.warn("L52245 : {} ESL with forbidden number property used: {}", esl.getBarcode(), eslProp.getId().getName());
				} else {
					toBeHandled.add(eslProp);
				}
			}

			// An ESL with no writable property yields no row and does not count toward the flush
			// counter.
			if (!toBeHandled.isEmpty()) {
				// "*" stands in the id column, and the barcode follows as the PL_ID field. With
				// sign 7, a delimiter of a double quote, barcode B1 and property 5 set to x, the
				// row is: 0007 * <PL_ID number> 0 "B1" 5 0 "x",\r\n
				output.printf("%04d *", sign);
				insertRecordInRow(output, SystemDefinedItemProperty.PL_ID, esl.getBarcode());
	
				for (PropertyValue eslProp : toBeHandled)
					insertRecordInRow(output, propMap.get(eslProp.getId().getName()).getNumber(), eslProp.getValue());
	
				output.print(",\r\n");
	
				// i counts only rows actually written, so the flush comes after every hundredth
				// written row.
				if ((++i % 100) == 0)
					output.flush();
			}
		}

		output.flush();
	}

	/**
	 * One row per item: the sign and the item id, then each remaining numbered property with a
	 * non-null value.
	 */
	class PfiItemProcessor implements ItemCallback {
		private final PrintWriter output;
		private final int sign;
		
		public PfiItemProcessor(OutputStream os, int sign) throws UnsupportedEncodingException {
			// An encoding name the JVM does not support makes the OutputStreamWriter constructor
			// throw UnsupportedEncodingException.
			output = new PrintWriter(new OutputStreamWriter(os, pfiConfigurationService.getInputEncoding()));
			this.sign = sign;
		}
		
		@Override
		public void processItem(Item item, int i) {
			output.printf("%04d %s", sign, item.getItemId().getItemId());

			for (ItemPropertyValue itemProperty : item.getItemProperties().values()) {
				// Properties without a number are skipped. ITEMID is skipped because it already
				// fills the id column, and the sync-state property and null values are skipped
				// too.
				if (itemProperty.getNumber() != null) {

					if (itemProperty.getNumber() == ItemProperty.getItemProperty(SystemDefinedItemProperty.ITEMID, false).getNumber())
						continue;
					if (itemProperty.getNumber() == ItemProperty.getItemProperty(SystemDefinedItemProperty.PRICER_INTERNAL_ITEM_SYNC_STATE, false).getNumber())
						continue;
					if (itemProperty.getValue() == null)
						continue;

					insertRecordInRow(output, itemProperty.getNumber(), itemProperty.getValue());
				}
			}

			output.print(",\r\n");

			// Flushes whenever the caller's index is a multiple of 100, such as 0, 100 or 200.
			if ((i % 100) == 0)
				output.flush();
		}
	}
	
	/**
	 * One row per link, keyed by the master item id and always carrying action "N", the barcode
	 * and the access code.
	 */
	class PfiLinkProcessor implements LinkCallback {
		private final PrintWriter output;
		private final int sign;
		
		public PfiLinkProcessor(OutputStream os, int sign) throws UnsupportedEncodingException {
			output = new PrintWriter(new OutputStreamWriter(os, pfiConfigurationService.getInputEncoding()));
			this.sign = sign;
		}
		
		@Override
		public void processLink(PLDBManager.LinkExport link, int i) {
			output.printf("%04d %s", sign, link.getItemId().getMasterId());
			
			insertRecordInRow(output, SystemDefinedItemProperty.PL_ACTION, "N");
			insertRecordInRow(output, SystemDefinedItemProperty.PL_ID, link.getBarcode().getBarcode());
	
			// Model and subcell are written only when non-empty, and link order only when present.
			// Visibility is written only when false, as the text "false".
			if (link.getModelName() != null && !link.getModelName().isEmpty())
				insertRecordInRow(output, SystemDefinedItemProperty.MODEL, link.getModelName());
			
			if (link.getSubcell() != null && !link.getSubcell().isEmpty())
				insertRecordInRow(output, SystemDefinedItemProperty.SUBCELL, link.getSubcell());
			
			if (link.getLinkOrder() != null) 
				insertRecordInRow(output, SystemDefinedItemProperty.LINK_ORDER, link.getLinkOrder().toString());
	
			if (!link.isVisible())
				insertRecordInRow(output, SystemDefinedItemProperty.LINK_VISIBLE, Boolean.toString(link.isVisible()));
	
			insertRecordInRow(output, SystemDefinedItemProperty.ACCESS_CODE, link.getAccessCode().toString());
			
			// Keys are looked up through the property service, and keys it does not know are
			// skipped silently. Known ones go through the system-definition overload, which
			// resolves the number again.
			link.getLinkProperties().forEach((key, value) -> {
				ItemProperty itemProperty = itemPropertyService.getProperty(key);
				if (itemProperty != null)
					insertRecordInRow(output, itemProperty.getSystemDefinition(), value);
			});
			
			link.getPlProperties().forEach((key, value) -> {
				ItemProperty itemProperty = itemPropertyService.getProperty(key);
				if (itemProperty != null)
					insertRecordInRow(output, itemProperty.getSystemDefinition(), value);
			});
			
			output.print(",\r\n");
			
			if ((i % 100) == 0)
				output.flush();
		}
	}

	/**
	 * Turns a system-defined property into its configured number, then writes it through the
	 * numeric overload.
	 */
	private void insertRecordInRow(PrintWriter output, SystemDefinedItemProperty itemProperty, String value) {
		insertRecordInRow(output, ItemProperty.getItemProperty(itemProperty, false).getNumber(), value);
	}

	/**
	 * Emits one field as " number 0 DvalueD", with D being the delimiter read from configuration
	 * on each call. With number 12, a double-quote delimiter and value abc, the field is: 12 0
	 * "abc". The value is printed as given.
	 */
	private void insertRecordInRow(PrintWriter output, int pfiNumber, String value) {
		String delimiter = pfiConfigurationService.getItemPropertyValueDelimeter();
		output.printf(" %d 0 %s%s%s", pfiNumber, delimiter, value, delimiter);
	}
}
