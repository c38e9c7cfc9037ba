/*
 * Holds an in-memory ESL configuration: mutable maps keyed by ConfigId for types, products,
 * models, views and fields, plus lookups by numeric type id and by conversion key, the IPF
 * entries, item properties in use, IR key button entries and a version number. The collections are
 * final and have no setters, so they are filled and read only through getters that return the live
 * instances, and every caller sees later changes. getProduct resolves a numeric type id to its
 * product through eslTypeIdToESLType. removePosterConfigs prunes poster entries in place from the
 * model, product and type maps only; views, fields, the numeric type map and conversions keep
 * their entries.
 */
package se.tortevio.eslconfig.factories;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import se.tortevio.basesupport.pojo.prc.ItemPropertyId;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.eslconfig.configpojo.ESLConversion;
import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.ec.IPFEntry;
import se.tortevio.serverapi.ec.IRKeyButtonEntry;

public class ESLConfig {

	private static final Logger log = LogManager.getLogger(ESLConfig.class);
	
	private final Map<ConfigId, ESLType> ciToESLType = new HashMap<>();
	private final Map<ConfigId, ESLProduct> ciToESLProduct = new HashMap<>();
	private final Map<ConfigId, ESLModel> ciToESLModel = new HashMap<>();
	private final Map<ConfigId, ESLView> ciToESLView = new HashMap<>();	
	private final Map<ConfigId, ESLField> ciToESLField = new HashMap<>();
	/**
	 * Keyed by the plain numeric type id; getProduct looks it up only with ids already brought
	 * into 0..9999.
	 */
	private final Map<Integer, ESLType> eslTypeIdToESLType = new HashMap<>();
	/**
	 * Key equality comes from ConversionId's generated equals and hashCode, so a lookup needs a
	 * key with all three parts matching.
	 */
	private final Map<ConversionId, ESLConversion> conversionIdToESLConversion = new HashMap<>();

	private final Set<IPFEntry> ipfs = new HashSet<>();
	private final Set<ItemPropertyId> itemPropertiesInUse = new HashSet<>();
	private final List<IRKeyButtonEntry> irKeyConfig = new ArrayList<>();
	/**
	 * Stays 0 until setConfigVersion is called.
	 */
	private int configVersion;	
	
	/**
	 * Composite key for a conversion: Lombok generates equals and hashCode over fieldId,
	 * presScrollSequence and ordinal, so two keys are equal only when all three are equal, which
	 * HashMap lookups in conversionIdToESLConversion rely on.
	 */
	@Getter
	@EqualsAndHashCode
	@ToString
	public static class ConversionId {
		private final ConfigId fieldId;
		private final int presScrollSequence;
		private final int ordinal;

		/**
		 * Lets tools that read java.beans.ConstructorProperties build this immutable key through
		 * the constructor by matching argument names to property names.
		 */
		@ConstructorProperties({ "fieldId", "presScrollSequence", "ordinal" })
		public ConversionId(ConfigId fieldId, int presScrollSequence, int ordinal) {
			this.fieldId = fieldId;
			this.presScrollSequence = presScrollSequence;
			this.ordinal = ordinal;
		}

	}

	/**
	 * Reports only the sizes of five maps and the IPF set, not their contents, so it stays short
	 * however large the configuration is.
	 */
	@Override
	public String toString() {
		return "ESLConfig [ciToESLTypes=" + ciToESLType.size() + ", ciToESLProducts=" + ciToESLProduct.size()
				+ ", ciToESLModels=" + ciToESLModel.size() + ", ciToESLViews=" + ciToESLView.size()
				+ ", eslTypeIdToESLTypes=" + eslTypeIdToESLType.size() + ", ipfs=" + ipfs.size() + "]";
	}	
	
	/**
	 * Ids 0..9999 are used as given; ids 10000..19999 are logged as a warning and shifted down by
	 * 10000, so 10042 looks up 42; a negative id or one above 19999 is logged and throws
	 * IllegalArgumentException. Returns null when no type is registered for the id.
	 */
	public ESLProduct getProduct(int eslTypeId) {

		if (eslTypeId >= 10_000 && eslTypeId <= 19_999) {
			log.warn("L52210 : ESL type ids are in the range of 0 to 9999, your provided: " + eslTypeId + ", decreasing by 10000.");
			eslTypeId -= 10_000;
		} else if (eslTypeId < 0 || eslTypeId > 19_999){
			log.error("E60036 : ESL type ids are in the range of 0 to 9999, your provided: " + eslTypeId);
			throw new IllegalArgumentException("Illeagal ESL Type id: " + eslTypeId);
		}
		final ESLType type = eslTypeIdToESLType.get(eslTypeId);
		return type == null ? null : type.getProduct();
	}
	
	/**
	 * Explicit iterators are used so entries can be removed while walking each map without a
	 * ConcurrentModificationException. Every model must have a product and every type a driver
	 * type, or the walk throws NullPointerException.
	 */
	public void removePosterConfigs() {
		Iterator<Map.Entry<ConfigId, ESLModel>> it = ciToESLModel.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<ConfigId, ESLModel> entry = it.next();
			if (entry.getValue().getProduct().getDisplayType() == EslDisplayType.POSTER) {
				it.remove();
			}
        }
        // Products are tested on their own display type, not through a linked model.
        Iterator<Map.Entry<ConfigId, ESLProduct>> it1 = ciToESLProduct.entrySet().iterator();
        while (it1.hasNext()) {
            Map.Entry<ConfigId, ESLProduct> entry = it1.next();
			if (entry.getValue().getDisplayType() == EslDisplayType.POSTER) {
				it1.remove();
			}
        }
        Iterator<Map.Entry<ConfigId, ESLType>> it2 = ciToESLType.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry<ConfigId, ESLType> entry = it2.next();
			if (entry.getValue().getDriverType().getDisplayType() == EslDisplayType.POSTER) {
				it2.remove();
			}
        }
	}
	
	/**
	 * Returns the live map, not a copy; changes made through it change this configuration.
	 */
	public Map<ConfigId, ESLType> getCiToESLType() {
		return ciToESLType;
	}

	public Map<ConfigId, ESLProduct> getCiToESLProduct() {
		return ciToESLProduct;
	}

	public Map<ConfigId, ESLModel> getCiToESLModel() {
		return ciToESLModel;
	}

	public Map<ConfigId, ESLView> getCiToESLView() {
		return ciToESLView;
	}

	public Map<ConfigId, ESLField> getCiToESLField() {
		return ciToESLField;
	}

	public Map<Integer, ESLType> getEslTypeIdToESLType() {
		return eslTypeIdToESLType;
	}

	public Map<ConversionId, ESLConversion> getConversionIdToESLConversion() {
		return conversionIdToESLConversion;
	}

	public Set<IPFEntry> getIpfs() {
		return ipfs;
	}

	public Set<ItemPropertyId> getItemPropertiesInUse() {
		return itemPropertiesInUse;
	}

	public List<IRKeyButtonEntry> getIrKeyConfig() {
		return irKeyConfig;
	}

	public int getConfigVersion() {
		return configVersion;
	}

	public void setConfigVersion(int configVersion) {
		this.configVersion = configVersion;
	}
	
}
