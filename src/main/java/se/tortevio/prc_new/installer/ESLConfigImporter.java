package se.tortevio.prc_new.installer;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Data;
import lombok.Setter;
import se.tortevio.eslconfig.configpojo.ESLConfigExport;
import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationService;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.ec.IPFEntry;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;
import se.tortevio.serverapi.exception.RuleConversionSetupViolation;

/*
 * Imported products get negative ids, or are merged into the matching product of the server config.
 * Existing ids will be updated, new ids will be created.
 */
@Data
public class ESLConfigImporter {
	private static final Logger log = LogManager.getLogger(ESLConfigImporter.class);

	private ESLConfig serverConfig;
	private final ESLConfigExport importConfig;
	private final ESLConfigurationService eslConfigurationService;
	/**
	 * Decremented before each use, so the first temporary id is -2001 and every model, view and
	 * field gets a distinct negative id.
	 */
	@Setter
	private int configId = -2_000;

	/**
	 * The serverConfig given here is replaced by a fresh read at the start of doImport.
	 */
	public ESLConfigImporter(final ESLConfigurationService eslConfigurationService, final ESLConfig serverConfig, final ESLConfigExport importConfig) {
		this.serverConfig = serverConfig;
		this.importConfig = importConfig;
		this.eslConfigurationService = eslConfigurationService;
	}

	/**
	 * Imports first the ipfs, then the products and models.
	 * Throws an exceptions if it fails, if it returns without exceptions, everything is fine.
	 *
	 * @throws ApiConstraintViolationException
	 * @throws RuleConversionSetupViolation
	 */
	public void doImport() throws ApiConstraintViolationException, RuleConversionSetupViolation {
		serverConfig = eslConfigurationService.getFullConfig();
		// A copy is needed because the live set is cleared on the next line.
		final HashSet<IPFEntry> tmp = new HashSet<>(serverConfig.getIpfs());
		serverConfig.getIpfs().clear();
		serverConfig.getIpfs().addAll(preUpdateIpfs(tmp, importConfig.getIpfs()));
		eslConfigurationService.storeFullConfig(serverConfig);

		for (final ESLProduct eslProduct : importConfig.getConfig()) {
			// Re-read for every product, so matching sees types and models stored by earlier
			// iterations.
			serverConfig = eslConfigurationService.getFullConfig();
			ESLProduct updatedProduct;
			updatedProduct = preUpdateProduct(eslProduct, serverConfig);
			eslConfigurationService.updateEslConfig(updatedProduct, true);
		}

	}

	private void cleanConfigIds(final ESLModel m) {

		// Fresh negative ids for the model and all its views and fields. A name match later
		// restores only the model id.
		m.setId(new ConfigId(--configId));
		for (final ESLView v : m.getAllViews()) {
			v.setId(new ConfigId(--configId));
			for (final ESLField f : v.getFields()) {
				f.setId(new ConfigId(--configId));
			}
		}

	}

	/**
	 * sets all ids to negative. This way we will not overwrite anything on the server.
	 *
	 * @param eslProduct The product to set negative ids on
	 */
	public void setNegativeIds(final ESLProduct eslProduct) {
		// Negates every id, e.g. 42 becomes -42. An id that is already negative turns positive,
		// and 0 stays 0.
		eslProduct.getId().setId(-eslProduct.getId().getId());
		eslProduct.getAllModels().forEach(e -> e.getId().setId(-e.getId().getId()));
		eslProduct.getConnectedEslTypes().forEach(e -> e.getId().setId(-e.getId().getId()));
		final List<ESLView> eslViews = eslProduct.getAllModels().stream().map(e -> e.getAllViews()).flatMap(Collection::stream).collect(Collectors.toList());
		final List<ESLField> eslFields = eslViews.stream().map(e -> e.getFields()).flatMap(Collection::stream).collect(Collectors.toList());
		eslViews.forEach(e -> e.getId().setId(-e.getId().getId()));
		eslFields.forEach(e -> e.getId().setId(-e.getId().getId()));

	}

	/**
	 *
	 * @param eslProduct the product to pre update, modifies the object
	 * @param eslConfig the config to append fields to.
	 * @return an updated product. Either the incomming or the existing one if the product already exists in the backend.
	 */
	public ESLProduct preUpdateProduct(final ESLProduct eslProduct, final ESLConfig eslConfig) {
		ESLProduct existingProd = null;

		// The first incoming type whose eslTypeId matches any server type decides the existing
		// product.
		for (final ESLType incommingType : eslProduct.getConnectedEslTypes()) {
			for (final ESLType existingType : eslConfig.getCiToESLType().values()) {
				if (incommingType.getEslTypeId() == existingType.getEslTypeId()) {
					existingProd = existingType.getProduct();
					break;
				}
			}
			if (existingProd != null) {
				break;
			}
		}

		// With no shared ESL type, the product is sent as a new one with negated ids.
		if (existingProd == null) {
			setNegativeIds(eslProduct);
			return eslProduct;
		}

		for (final ESLModel model : eslProduct.getAllModels()) {
			// Models are matched by name across the whole server config, not only within
			// existingProd.
			final ESLModel existingModel = getESLModel(model.getName(), eslConfig);
			cleanConfigIds(model);
			if (existingModel != null) {
				model.setId(existingModel.getId());
				existingProd.removeEslModel(existingModel);
				existingProd.addEslModel(model);
			} else {
				existingProd.addEslModel(model);
			}
		}

		return existingProd;
	}

	private ESLModel getESLModel(final String name, final ESLConfig eslConfig) {
		if (eslConfig.getCiToESLModel().values() == null || eslConfig.getCiToESLModel().values().isEmpty()) {
			return null;
		}
		for (final ESLModel m : eslConfig.getCiToESLModel().values()) {
			if (name.equals(m.getName()))
				return m;
		}
		return null;
	}

	/**
	 * Clears the default flag of the existing default IPF and replaces existing IPFs by imported ones with the same name.
	 */
	public Set<IPFEntry> preUpdateIpfs(final Set<IPFEntry> existingIPFS, final List<IPFEntry> importIPFS) {

		IPFEntry defaultEntry = null;
		// If several IPFs are default, the last one iterated wins. If none is default,
		// defaultEntry stays null and no flag is cleared.
		for (final IPFEntry existingIPF : existingIPFS) {
			if (existingIPF.isDefault()) {
				defaultEntry = existingIPF;
			}
		}
		if (defaultEntry != null) {
			existingIPFS.remove(defaultEntry);
			// The old default is re-added under the same name with the flag cleared.
			existingIPFS.add(new IPFEntry(defaultEntry.getName(), false));
		}

		for (final IPFEntry importIPF : importIPFS) {
			boolean exist = false;
			for (final IPFEntry existingIPF : existingIPFS) {
				if (existingIPF.getName().equals(importIPF.getName())) {
					// Removing during iteration is followed at once by break, so the iterator is
					// never advanced again.
					existingIPFS.remove(existingIPF);
					existingIPFS.add(importIPF);
					exist = true;
					break;
				}
			}
			if (!exist) {
				existingIPFS.add(importIPF);
			}
		}

		return new HashSet<>(existingIPFS);
	}

}
