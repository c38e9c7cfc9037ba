/*
 * Spring service that stores poster templates as JSON rows and keeps the matching poster product
 * and models in the ESL configuration in step with them. Saving and deleting each edit the
 * configuration first and the database row after, and saving records a template-change time in
 * PosterTimestampCache. start launches a PosterStatusThread and seeds it with every barcode in the
 * POSTERS subset; register and unregister calls pass straight to that thread's map. Transmission
 * requests are answered at once: an item-change time is recorded and a poster response goes to the
 * label service.
 */
package se.tortevio.poster;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.exception.InvalidBarcodeException;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.poster.PosterItem;
import se.tortevio.basesupport.pojo.poster.PosterTemplate;
import se.tortevio.basesupport.pojo.poster.template.PosterDesign;
import se.tortevio.basesupport.pojo.poster.template.PosterSwitcher;
import se.tortevio.basesupport.pojo.poster.template.PosterSwitcherRule;
import se.tortevio.basesupport.pojo.poster.template.PosterTemplateBase;
import se.tortevio.basesupport.util.PosterTemplateUtil;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.esl.esltype.JsonEslDriverType;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.item.ItemLink;
import se.tortevio.item.ItemProxy;
import se.tortevio.jpa.dao.poster.PosterDesignDAO;
import se.tortevio.jpa.entity.PosterDesignEntity;
import se.tortevio.jpa.exception.PricerDBException;
import se.tortevio.jpa.exception.PricerEntityExistsException;
import se.tortevio.jpa.exception.PricerNoResultException;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.plframetransmission.response.PLFTResponseDataPoster;
import se.tortevio.pricerlabel.ESLSubsetServiceInternal;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationService;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.ESLOrientation;
import se.tortevio.serverapi.exception.ApiConstraintViolationException;
import se.tortevio.serverapi.exception.RuleConversionSetupViolation;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

@Service("PosterService")
public class PosterServiceImpl implements PosterServiceInternal{

	private static final Logger log = LogManager.getLogger(PosterServiceImpl.class);
	
	private final PosterDesignDAO dao;
	private final PosterStatusThread posterStatus;
	private final ESLConfigurationServiceInternal configurationService;
	private final ESLSubsetServiceInternal subsetService;
    private final PricerLabelValidationService validationService;
    private final ItemProxy itemProxy;
    private final PricerLabelServiceInternal plService;
	
	// Counter for temporary (negative) config ids
	private int tempId = 0;			
	
	/**
	 * Fetches the PosterServiceInternal bean from the application context holder, for code that
	 * does not get it injected.
	 */
	public static PosterServiceInternal getInstance(){
		return PricerApplicationContextHolder.getBean(PosterServiceInternal.class);
	}
	
	@Autowired
	private PosterServiceImpl(
	        ESLConfigurationServiceInternal configurationService,
	        PosterDesignDAO posterDesignDao,
	        ESLSubsetServiceInternal subsetService,
	        PricerLabelValidationService validationService,
	        ItemProxy itemProxy,
	        PricerLabelServiceInternal plService) 
	{
	    this.validationService = validationService;
	    this.itemProxy = itemProxy;
	    this.configurationService = configurationService;
		this.dao = posterDesignDao;
		this.subsetService=subsetService;
		this.plService=plService;
		// The status thread object is created here but only begins running when start calls init.
		this.posterStatus = new PosterStatusThread();
	}

	@Override
	public void start(){
		// Starts the background status loop, then registers each poster barcode; each begins in
		// WAITING_FOR_UPDATE, so the loop's next pass queues a state for it.
		posterStatus.init();
		
		for(ValidESLBarcode barcode: subsetService.getSubset(null,ESLSubset.POSTERS,false)){
			posterStatus.registerPoster(barcode);
		}
	}

	@Override
	public PosterTemplate getPosterTemplateConfiguration(String templateName){
		try {
			// Template files live in a templates folder under the poster configuration folder, and
			// the name is resolved relative to it.
			File templatesFolder = new File(R3ServerFileUtil.R3Folder.POSTER_CONF.getFolder(),"templates");
			File templateFile = new File(templatesFolder, templateName);
			// A name that resolves outside the templates folder, such as ../other.json, gives null
			// just like a missing file.
			if (!isInsideFolder(templatesFolder, templateFile)) {
				return null;
			}
			return new PosterTemplateUtil().readPosterTemplateConfiguration(templateFile);
		} catch (FileNotFoundException e) {
			return null;			
		} catch (Exception e) {
			log.error("L52212 : Failed to get poster template configuration.",e);
			throw new RuntimeException("Failed to get poster template configuration, "+e.getMessage());
		}		
	}

	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// Canonical forms resolve .. segments and symbolic links before comparing, and
		// Path.startsWith matches whole name elements, so a sibling folder named templates2 is not
		// inside templates. getCanonicalFile can throw IOException, which the caller turns into a
		// RuntimeException.
		return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
	}

	@Override
	@Transactional(readOnly = true)
	public Collection<PosterTemplateBase> getAllPosterTemplates() {
		List<PosterDesignEntity> entities = dao.getAll();
		List<PosterTemplateBase> templates = new ArrayList<>();
		// Rows with an unknown type or unparseable JSON convert to null, and those nulls are added
		// to the result as they are.
		for(PosterDesignEntity entity: entities){
			templates.add(convert(entity));
		}
		return templates;
	}
	
	@Override
	@Transactional(readOnly = true)
	public PosterTemplateBase loadPosterTemplate(int templateId){
		PosterDesignEntity entity = dao.find(templateId);
		// A missing row is logged and reported as null rather than thrown.
		if(entity==null){
			log.error("L52249 : Failed to load poster.");
			return null;
		}
		return convert(entity);
	}
	
	@Override
	@Transactional
	public PosterTemplateBase savePosterTemplate(PosterTemplateBase posterTemplate, boolean prc) {
		// Looked up before any change; null means no product's first connected type has the POSTER
		// display type.
		ESLProduct eslProduct = getPosterProduct();
		ESLConfig eslConfig = configurationService.getFullConfig();

        boolean defaultModel = false;

        // With no poster product, a new one is built with a temporary negative id and a single
        // type 9501 whose prc flag comes from the argument and whose display type is POSTER. The
        // template's model is marked default when the product is new or has no models yet.
        if (eslProduct == null) {
            eslProduct = new ESLProduct(getNewTempId(), "Poster");

            JsonEslDriverType jsonEslDriverType = new JsonEslDriverType();
            jsonEslDriverType.setDisplayType(EslDisplayType.POSTER);

            ESLType eslType = new ESLType(9501, Boolean.valueOf(prc), jsonEslDriverType);
            eslType.setId(getNewTempId());
            eslType.setProduct(eslProduct);
            eslProduct.getConnectedEslTypes().add(eslType);

            defaultModel = true;

        }else if(eslProduct.getAllModelsIncludingDisabled().isEmpty()){
            defaultModel = true;
        }

		// Id 0 marks a template not yet saved: a model with a temporary id is added to the
		// product, and the template gets the next valid model id computed from the ids already in
		// the configuration.
		if(posterTemplate.getId() == 0){
            ESLModel eslModel = new ESLModel(getNewTempId(),
                    posterTemplate.getName(),
                    0, 0, 1,
                    ESLOrientation.DEGREES_0,
                    1, 1, 1,
                    false
                    );

            eslModel.setProduct(eslProduct);
            eslModel.setDefault(defaultModel);

            eslProduct.getAllModels().add(eslModel);
            eslModel.setProduct(eslProduct);

			Integer modelId = configurationService.getNextValidId(eslConfig.getCiToESLModel().keySet().stream().map(ConfigId::getId).collect(Collectors.toList()));
			posterTemplate.setModelId(modelId);
		} else 
		{
			// For a saved template the existing model is renamed to match and attached to the
			// poster product, and it keeps any default status it already had.
			ESLModel model = eslConfig.getCiToESLModel().get(new ConfigId(posterTemplate.getModelId()));

            model.setProduct(eslProduct);
            model.setName(posterTemplate.getName());
            model.setDefault(defaultModel || model.isDefault());
		}

		// Rule conversion and constraint failures are only logged, so the template row is still
		// written when the configuration update is rejected.
		try {
			configurationService.updateEslConfig(eslProduct, prc);
		} catch (RuleConversionSetupViolation | ApiConstraintViolationException e) {
			log.warn("L45620 : Error when updating esl configuration in poster client. " + e.getMessage());
		}

		PosterDesignEntity entity = convert(posterTemplate);		
		// New templates are inserted and flushed at once, and an existing-entity conflict is
		// logged while the method carries on; templates with an id are merged over the stored row.
		if(posterTemplate.getId()==0){
			try {
				dao.persist(entity, false);
				dao.flush();
			} catch (PricerEntityExistsException ex) {
				log.error("L52250 : Failed to save poster.",ex);
			}
		} else {
		    dao.merge(entity);
		}
		
		// The change time is keyed by the id on the passed template, which isTemplateChanged later
		// compares against. The returned template is rebuilt from the entity's JSON, so it
		// reflects exactly what was serialized.
		PosterTimestampCache.updateTemplateChangeTimestamp(posterTemplate.getId());
		return convert(entity);
 	}

	@Override
	@Transactional
	public boolean deletePosterTemplate(int templateId) {
	try{
		// Deletion is refused with false when any switcher rule points at this template, when no
		// template has this id, or when its model is still in use; only after these checks are the
		// configuration and the row changed.
		Collection<PosterTemplateBase> allPosterTemplates = getAllPosterTemplates();

		for (PosterTemplateBase template : allPosterTemplates) {
			if (template instanceof PosterSwitcher) {
				PosterSwitcher posterSwitcher = (PosterSwitcher) template;
				for (PosterSwitcherRule posterSwitcherRule : posterSwitcher.getTemplateRules()) {
					if (posterSwitcherRule.getTemplateId() == templateId) {
						return false; // Used in a condition
					}
				}
			}
		}
		PosterTemplateBase template = null;
		for(PosterTemplateBase t : allPosterTemplates)
		    if(t.getId() == templateId)
		        template = t;
		if (template == null) {
			return false;
		}
		
		if (configurationService.isModelInUse(new ConfigId(template.getModelId()))) {
			return false;
		}		
		
		ESLConfig eslConfig = configurationService.getFullConfig();

		ESLModel model = eslConfig.getCiToESLModel().get(new ConfigId(template.getModelId()));
		ESLProduct posterProduct = getPosterProduct();
		// The product's model list is taken from the full config map, keyed by the poster
		// product's id.
		List<ESLModel> allModels = eslConfig.getCiToESLProduct().get(posterProduct.getId()).getAllModels();

		// The model is removed both from the id map and from the product's model list.
		eslConfig.getCiToESLModel().remove(new ConfigId(template.getModelId()));
		for (int i = 0; i < allModels.size(); i++) {
			if (allModels.get(i).getId().getId() == template.getModelId()) {
				allModels.remove(i);
			}
		}

		// When the removed model was the default and more than one model remains, the map entry of
		// the first other model in the list is replaced with a new ESLModel built from its id and
		// name.
		if (model.isDefault() && allModels.size() > 1) {
			for (ESLModel m : allModels) {
				if (m.getId().getId() != template.getModelId()) {
					eslConfig.getCiToESLModel().put(m.getId(), new ESLModel(m.getId(), m.getName(), 0, 0, 0, ESLOrientation.DEGREES_0, -1, -1, -1, false));
					break;
				}
			}
		}

		// A failed config store is only logged; the database row is still removed afterwards.
		try {
			configurationService.storeFullConfig(eslConfig);
		} catch (ApiConstraintViolationException | RuleConversionSetupViolation e) {
			log.warn("L45684 : Could not store poster config due to unexpected error : " + e.getMessage());
		}

		PosterDesignEntity posterDesignEntity = dao.find(templateId);
		dao.remove(posterDesignEntity);

		return true;
	} catch (PricerNoResultException e) {
		log.warn("W70213 : Failed to delete PosterDesign id " + templateId
		        + ", the id doesn't seem to exist");
		return false;
	} catch (PricerDBException e) {
		log.error("E70214 : Exception occurred when trying to remove job id " + templateId);
		return false;
	}
	}

	/**
	 * The entity's type column holds the simple class name written by the reverse conversion and
	 * picks the JSON target class; any other type gives null. Id and model id are then taken from
	 * the entity's columns, overriding any values in the JSON.
	 */
	private PosterTemplateBase convert(PosterDesignEntity entity) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			PosterTemplateBase ret;
			
			if(entity.getType().equals(PosterDesign.class.getSimpleName())){
				ret = mapper.readValue(entity.getTemplate(), PosterDesign.class);
			}else if(entity.getType().equals(PosterSwitcher.class.getSimpleName())){
				ret = mapper.readValue(entity.getTemplate(), PosterSwitcher.class);
			}else{
				return null;
			}
			ret.setId(entity.getId());
			ret.setModelId(entity.getModelid());
			return ret;
		} catch (IOException ex) {
			log.error("L52251 : Failed to convert poster.", ex);
			return null;
		}
	}
	
	/**
	 * Serializes the whole template to JSON and stores its runtime simple class name as the type,
	 * so convert(PosterDesignEntity) can restore a PosterDesign or PosterSwitcher; a serialization
	 * failure gives null.
	 */
	private PosterDesignEntity convert(PosterTemplateBase posterTemplate) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			String templateJson = mapper.writeValueAsString(posterTemplate);
			return new PosterDesignEntity(posterTemplate.getId(),posterTemplate.getModelId(), templateJson, posterTemplate.getClass().getSimpleName() );
		} catch (IOException ex) {
			log.error("L52252 : Failed to convert poster.", ex);
			return null;
		}
	}

	@Override
	public void addForTransmission(PLFTRequest plftRequest) throws TransmissionRequestAddException {
		// Nothing is sent to a device here: the item-change time is recorded for the barcode, and
		// a response with poster data is built and handed on straight away.
		PosterTimestampCache.updateItemChangeTimestamp(plftRequest.getBarcode());

		// Dummy response:
		PLFTResponse plftResponse = new PLFTResponse(plftRequest);
		PLFTResponseDataPoster data = new PLFTResponseDataPoster(plftResponse);
		plftResponse.setData(data);
		
		sendResponse(plftResponse);
	}

	@Override
	public void sendResponse(PLFTResponse response) {
		plService.processResponse(response);
	}

	@Override
	public void registerPoster(ValidESLBarcode barcode){
		posterStatus.registerPoster(barcode);
	}
	
	@Override
	public void unregisterPoster(ValidESLBarcode barcode){
		posterStatus.unregisterPoster(barcode);
	}

	/**
	 * Returns the first product whose first connected ESL type has the POSTER display type, or
	 * null when none does.
	 */
	private ESLProduct getPosterProduct() {
		ESLProduct product = null;
		for (ESLProduct p : configurationService.getAllProducts()) {
			if (p.getConnectedEslTypesImmutable().get(0).getDriverType().getDisplayType() == EslDisplayType.POSTER) {
				product = p;
				break;
			}
		}
		return product;
	}

	/**
	 * Pre-decrement, so the first call gives -1, then -2 and so on, keeping temporary ids below
	 * zero.
	 */
	private ConfigId getNewTempId() {
		return new ConfigId(--tempId);
	}
	
    @Override
    public List<PosterItem> getPosterItems(ESLBarcode barcode)
            throws InvalidBarcodeException, UnknownDeviceTypeException {
        List<PosterItem> posterItems = new ArrayList<>();

        // The raw barcode is wrapped and its device type checked before any item lookup; an
        // unrecognised type ends with UnknownDeviceTypeException.
        ValidESLBarcode validBarcode = new ValidESLBarcode(barcode);
        if (!validationService.validateDeviceType(validBarcode)) {
            throw new UnknownDeviceTypeException("Unknown Device Type: " + validBarcode.getPLId());
        }

        // Invisible links are included too; each becomes one PosterItem carrying its visibility
        // flag, the barcode string as poster id and the linked item id.
        for (ItemLink itemLink : itemProxy.getLinkedItemsIncludingInvisible(validBarcode)){
            PosterItem posterItem = new PosterItem();
            posterItem.setVisible(itemLink.isVisible());
            posterItem.setPosterId(barcode.getBarcode());
            posterItem.setItemId(itemLink.getItemId().getItemId());
            posterItems.add(posterItem);
        }

        return posterItems;
    }

}
