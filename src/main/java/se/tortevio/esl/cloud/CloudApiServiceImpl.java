/*
 * Sends store data from the local server to a cloud service and a license server, and fetches IR
 * position results and fingerprint state back. Each outgoing operation follows the same pattern:
 * check that cloud registration exists, take the store hash from the first active license key that
 * has one, build a Lombok payload class, and post it as JSON through one of the multipart POST
 * helpers. Queued label updates and article groups are sent in batches of 100. Label updates are
 * removed from their queue only once every batch has been posted. Non-200 replies become
 * PricerCloudCommunicationException with the HTTP status, which some callers check for 404.
 */
package se.tortevio.esl.cloud;

import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.CountingOutputStream;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.aspectj.weaver.tools.cache.SimpleCacheFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.file.FileServiceInternal;
import se.tortevio.basesupport.pojo.error.PricerCloudCommunicationException;
import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;
import se.tortevio.basesupport.pojo.general.VersionEntry;
import se.tortevio.basesupport.pojo.geo.GeoStoreWrapper;
import se.tortevio.basesupport.pojo.globalenum.TransceiverState;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.common.models.irps_1_0.CalculationResponse;
import se.tortevio.common.models.irps_1_0.StoreFingerprint;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.commons.enums.SubcellState;
import se.tortevio.commons.shapes.Position;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.cloud.entity.IrpsLocation;
import se.tortevio.esl.cloud.entity.IrpsRequest;
import se.tortevio.esl.cloud.entity.IrpsRequestLabelData;
import se.tortevio.esl.cloud.entity.IrpsRequestSubcellData;
import se.tortevio.esl.cloud.entity.IrpsRequestToken;
import se.tortevio.esl.cloud.entity.IrpsRequestTransceiverData;
import se.tortevio.esl.cloud.entity.IrpsRequestType;
import se.tortevio.esl.geo.WidgetSettings;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.item.exception.ItemNotExistException;
import se.tortevio.esl.type.DeviceCapabilityReader;
import se.tortevio.esl.util.HttpClientFactory;
import se.tortevio.infrastructure.InfrastructureServiceInternal;
import se.tortevio.jpa.entity.ArticleGroup;
import se.tortevio.jpa.entity.CloudLabelUpdateRequest;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.jpa.entity.storeinformation.StoreInformation;
import se.tortevio.license.LicenseFeature;
import se.tortevio.license.LicenseKey;
import se.tortevio.license.LicenseRequired;
import se.tortevio.license.LicenseServiceInternal;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.service.PricerLabelServiceInternal;
import se.tortevio.storeinformation.StoreInformationServiceInternal;
import se.tortevio.serialization.serializers.DimensionSerializer;
import se.tortevio.serialization.serializers.PointSerializer;

@Service
public class CloudApiServiceImpl implements CloudApiServiceInternal {
	
	private static final Logger log = LogManager.getLogger(CloudApiServiceImpl.class);
	
	/**
	 * Version string sent with every map submission in MapSubmission.
	 */
	private static final String MAP_API_VERSION = "2.3";
	
	/**
	 * Upper limit, in bytes, on the multipart body of both postToCloudServer variants
	 * (100,000,000, about 100 MB); postToLicenseServer does not apply it.
	 */
	private static final int MAX_CONTENT_LENGTH = 100000000;
	
	private final SystemParameterInternal systemParameter;
	private final FileServiceInternal fileService;
	private final LicenseServiceInternal licenseService;
	private final CloudLabelUpdateRequestDao cloudLabelUpdateRequestRepository;
	private final ItemServiceInternal itemService;
	private final PricerLabelServiceInternal pricerLabelService;
	private final HttpClientFactory httpClientFactory;
	private final StoreInformationServiceInternal storeInformationService;
	private final ArticleGroupDao articleGroupDao;
	private final InfrastructureServiceInternal infraService;
	private final SubcellServiceInternal subcellService;
	private final DeviceCapabilityReader reader;

	/**
	 * All collaborators arrive through constructor injection and are held in final fields.
	 */
	@Autowired
	public CloudApiServiceImpl(SystemParameterInternal systemParameter,
							   FileServiceInternal fileService,
							   LicenseServiceInternal licenseService,
							   CloudLabelUpdateRequestDao cloudLabelUpdateRequestRepository,
							   ItemServiceInternal itemService,
							   PricerLabelServiceInternal pricerLabelService,
							   HttpClientFactory httpClientFactory,
							   StoreInformationServiceInternal storeInformationService,
							   ArticleGroupDao articleGroupDao,
                               InfrastructureServiceInternal infraService,
                               SubcellServiceInternal subcellService,
                               DeviceCapabilityReader reader) {
		this.systemParameter = systemParameter;
		this.fileService = fileService;
		this.licenseService = licenseService;
		this.cloudLabelUpdateRequestRepository = cloudLabelUpdateRequestRepository;
		this.itemService = itemService;
		this.pricerLabelService = pricerLabelService;
		this.httpClientFactory = httpClientFactory;
		this.storeInformationService = storeInformationService;
		this.articleGroupDao = articleGroupDao;
		this.infraService = infraService;
		this.subcellService = subcellService;
		this.reader = reader;
	}

	@Override
	public boolean isCloudRegistrationCompleted() {
		// Registration counts as done once the CLOUD_REGISTRATION parameter is non-empty; most
		// public operations return early, doing nothing, while it is empty.
		return !systemParameter.getString(SystemParameters.CLOUD_REGISTRATION).isEmpty();
	}
	
	@Override
	@LicenseRequired(LicenseFeature.HIDDEN_FEATURE_GEO_MAP_CLOUD)
	public void submitMapToCloud(GeoStoreWrapper storeWrapper, String storeString, String routing, byte[] widgetBundle) {
		try {
			if(!isCloudRegistrationCompleted()){
				return;
			}

			// Only the three floor-0 images looked up below are sent, keyed by the name the file
			// service returns; any that are absent are left out rather than failing the
			// submission.
			Map<String, byte[]> images = new HashMap<>();
			FileContentWrapper image = fileService.getFile(FileType.Image, "store-image-floor-0-blueprint.png");
			if(image != null) {
				images.put(image.getName(), image.getData());
			}
			image = fileService.getFile(FileType.Image, "store-image-floor-0-graphical.png");
			if(image != null) {
				images.put(image.getName(), image.getData());
			}
			image = fileService.getFile(FileType.Image, "store-image-floor-0-graphical-shadow.png");
			if(image != null) {
				images.put(image.getName(), image.getData());
			}

			// A null hash means no active license key carries a store hash, which is treated as
			// the feature not being licensed.
			byte[] storeHash = getStoreHash();
			if(storeHash == null){
				log.warn("L44402 : Submitting maps to cloud is not supported by license.");
				return;
			}

			// The bundle is published before the map so the cloud knows the bundle whose hash goes
			// into MapSubmission; if publishing fails with a non-404 status it is only logged, and
			// the map is still posted.
			publishMapWidgetBundle(widgetBundle);
			
			// Settings become pretty-printed JSON that is gzipped and Base64-encoded by
			// getObjectAsString, so they travel as one text field.
			String widgetSettings = getObjectAsString(new WidgetSettings(storeWrapper.getGeoStore()));
			
			String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);

			MapSubmission mapSubmission = new MapSubmission(storeUuid, MAP_API_VERSION, images, storeString, routing, widgetSettings, storeHash, getBundleHash(widgetBundle));
			postToCloudServer(mapSubmission, mapSubmission.getStoreUuid(), "/submission/2.0/uploadWidget", null, null);
		} catch (IOException e) {
			log.error("L45110 : Unable to parse geostore", e);
			throw new PricerCloudCommunicationException("Unable to parse geostore", e);
		}
	}

	@Override
	@LicenseRequired(value = LicenseFeature.HIDDEN_FEATURE_CLOUD_ITEMS, silent = true)
	public void addLabelForSubmission(ValidESLBarcode barcode, Connection connection) {
		// Queues a label for the scheduled upload, writing through the caller's JDBC connection so
		// the insert runs in that connection's work.
		if (!isCloudRegistrationCompleted()) {
			return;
		}

		// Broadcast labels and IRKEY display types are never queued, so they never reach the
		// cloud.
		if(barcode.isBroadcastESL()) {
			return;
		}
		
		EslDisplayType displayType = reader.getDriverType(barcode).getDisplayType();
		if (displayType == EslDisplayType.IRKEY) {
			log.debug("L45098 : {} IRKEY not sent to cloud.", barcode);
			return;
		}

		cloudLabelUpdateRequestRepository.saveLegacy(barcode, connection);
	}
	
	@Override
	public ServerRegistrationResponse registerServer(String username, String password) throws IOException, URISyntaxException {
		// Registration needs a licensed store hash; without one it reports NO_LICENSE instead of
		// throwing.
		byte[] storeHash = getStoreHash();
		if(storeHash == null){
			log.warn("L44329 : A valid license is required to register the store.");
			return ServerRegistrationResponse.NO_LICENSE;
		}
		String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);
		String storeName = systemParameter.getString(SystemParameters.STORE_NAME);
		
		ServerRegistrationSubmission serverRegistrationSubmission = new ServerRegistrationSubmission(storeUuid, storeName, storeHash);
		
		// The username and password become basic credentials scoped to the cloud server's host and
		// port; the method returns SUCCESS only if the post returned status 200, since any other
		// status throws.
		postToCloudServer(serverRegistrationSubmission, storeUuid, "/submission/basic/2.0/register", username, password);
		return ServerRegistrationResponse.SUCCESS;
	}
	
	@Override
	public String pingServer() throws IOException, URISyntaxException {
		// Returns the server's reply body on success, "No license" without a store hash, and
		// "Connection failure" for any exception raised by the post.
		byte[] storeHash = getStoreHash();
		if(storeHash == null){
			log.warn("L45123 : A valid license is required to ping the server.");
			return "No license";
		}
		String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);

		Ping ping = new Ping(storeUuid, storeHash);
		try {
			return postToCloudServer(ping, storeUuid, "/submission/basic/2.0/ping");
		}catch(Exception e){
			return "Connection failure";
		}
	}

	@Override
	public String requestStoreLicense() {
		// The chain license supplies the chain hash and license id; the request goes to the
		// license server without credentials and its response body is returned as is.
		String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);
		String chainId = systemParameter.getString(SystemParameters.CHAIN_UUID);
		LicenseKey chainLicense = licenseService.getChainLicense();
		StoreInformation storeInformation = storeInformationService.getStoreInformation();
		StoreLicenseRequest licenseRequest = new StoreLicenseRequest(storeUuid, chainId, chainLicense.getChainHash(), chainLicense.getLicenseId(), storeInformation);
		return postToLicenseServer(licenseRequest, "/api/1/requestStoreLicense", null, null);
	}
	
	/**
	 * Uploads only the bundle's SHA-256 first; a 404 reply is taken as a sign that the cloud lacks
	 * this bundle, and the full bytes are then sent with the same payload. Other error statuses
	 * are logged and swallowed.
	 */
	private void publishMapWidgetBundle(byte[] widgetBundle) {
		byte[] storeHash = getStoreHash();
		if (storeHash == null) {
			log.error("L44470 : No valid license found.");
			throw new PricerRuntimeException("No valid license found.");
		}

		String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);
		byte[] widgetBundleHash = getBundleHash(widgetBundle);

		// Reports the version of the esl-serverapi module, or "UNKNOWN" when it is not among the
		// parsed jar versions.
		String version = JarVersionParser.getVersions().stream().filter(ve -> ve.getModule().equals("esl-serverapi"))
				.map(VersionEntry::getVersion).findFirst().orElse("UNKNOWN");

		// The bundle bytes field starts as null so the first post carries only the hash.
		MapWidgetBundleSubmission widgetBundleSubmission = new MapWidgetBundleSubmission(storeUuid, storeHash, widgetBundleHash, null, version);
		try {
			postToCloudServer(widgetBundleSubmission, widgetBundleSubmission.getStoreUuid(), "/submission/2.0/uploadWidgetBundle");
		}catch(PricerCloudCommunicationException e){
			if(e.getStatus() == 404){
				widgetBundleSubmission.setMapWidgetBundle(widgetBundle);
				postToCloudServer(widgetBundleSubmission, widgetBundleSubmission.getStoreUuid(), "/submission/2.0/uploadWidgetBundle", null, null);
			}else{
				log.warn("L44475 : Error from cloud server: {}", e.getMessage());
			}
		}
	}

	/**
	 * Returns the 32-byte SHA-256 digest of the whole bundle; it is used both for the bundle
	 * upload and in the map submission, so both refer to the same bundle.
	 */
	private byte[] getBundleHash(byte[] widgetBundle) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new PricerRuntimeException("Failed to compute hash.", e);
		}
		md.update(widgetBundle);
		return md.digest();
	}
	
	/**
	 * Scans active license keys in the order the license service returns them and takes the first
	 * non-null store hash; null means none has one.
	 */
	private byte[] getStoreHash() {
		for (LicenseKey key : licenseService.getAllActiveLicenseKeys()) {
			byte[] storeHash = key.getStoreHash();
			if(storeHash != null){
				return storeHash;
			}
		}
		return null;
	}

	/**
	 * Runs 60 s after startup and then 60 s after each previous run ends; it is silent when the
	 * license feature is missing.
	 */
	@Override
	@Scheduled(fixedDelay = 60000, initialDelay = 60000)
	@LicenseRequired(value = LicenseFeature.HIDDEN_FEATURE_CLOUD_ITEMS, silent = true)
	public void submitLabelsToCloud() {
		try {
			if (!isCloudRegistrationCompleted()) {
				return;
			}
			// IDs are gathered and deleted only after all posts have succeeded, so a failed post
			// leaves every request of this run queued for the next run.
			List<Long> processed = new LinkedList<>();
			Page<CloudLabelUpdateRequest> page = cloudLabelUpdateRequestRepository.findAll(new PageRequest(0, 100));

			if (page.getNumberOfElements() == 0) {
				return;
			}

			// At most 50 pages of 100 requests, so up to 5,000 queued rows per run. Rows are not
			// deleted between pages, so nextPageable offsets stay valid while paging.
			for (int i = 0; i < 50; i++) {
				StoreItemSubmission storeItemSubmission = getStoreItemSubmission(page);
				postToCloudServer(storeItemSubmission, storeItemSubmission.getStoreUuid(), "/submission/2.0/uploadItems", null, null);
				page.getContent().forEach(o -> processed.add(o.getId()));
				if(!page.hasNext()) {
					break;
				}
				page = cloudLabelUpdateRequestRepository.findAll(page.nextPageable());
			}

			// Reached only when every post in the loop succeeded; a communication error skips this
			// and is logged below without rethrowing.
			processed.forEach(cloudLabelUpdateRequestRepository::delete);
		} catch (PricerCloudCommunicationException e) {
			log.warn("L45112 : Cloud communication error.");
		}
	}
	
	/**
	 * Sends unsubmitted article groups that have a position, 100 at a time, marking each batch
	 * submitted after its post.
	 */
	@Override
	public void submitArticleGroupsToCloud(boolean deleteOldArticleGroups) {
		if(!isCloudRegistrationCompleted()){
			return;
		}
		Page<ArticleGroup> page = articleGroupDao.findBySubmittedAndPositionNotNull(new PageRequest(0, 100), false);
		while(true){
			// The delete-old flag goes only with the first batch; isFirst is always true here
			// because every query asks for page 0, so the reset below is what limits it.
			ArticleGroupsSubmission articleGroupsSubmission = getArticleGroupsSubmission(page, deleteOldArticleGroups && page.isFirst());
			// A failing post throws out of the loop, leaving that batch unsubmitted for a later
			// call.
			postToCloudServer(articleGroupsSubmission, articleGroupsSubmission.getStoreUuid(), "/submission/2.0/uploadArticleGroups", null, null);
			page.getContent().forEach(o -> o.setSubmitted(true));
			// Persisting the submitted flag is what removes this batch from the next query, which
			// is why page 0 is requested again rather than the next page.
			articleGroupDao.update(page);
			if(!page.hasNext()){
				break;
			}
			deleteOldArticleGroups = false;
			page = articleGroupDao.findBySubmittedAndPositionNotNull(new PageRequest(0, 100), false);
		}
	}
	
	@Override
	public Optional<StoreFingerprint> getFingerprintState() {
		// Both a licensed store hash and completed registration are needed; either missing gives
		// an empty result without contacting the cloud.
		byte[] storeHash = getStoreHash();
		if(storeHash == null){
			log.warn("L45101 : IR positions is not supported by license.");
			return Optional.empty();
		}
		
		if(!isCloudRegistrationCompleted()){
			return Optional.empty();
		}
		
		String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);
		String result = getFromCloudServer(storeHash, "/submission/2.0/" + storeUuid + "/fingerprint");
		// Unknown JSON properties are ignored so extra fields in the cloud response do not break
		// parsing.
		ObjectMapper mapper = new ObjectMapper();
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		try {
			// An empty 200 response body is read as "no fingerprint yet" and returns empty.
			if (result == null || result.isEmpty()) {
				return Optional.empty();
			} else {
				return Optional.of(mapper.readValue(result, StoreFingerprint.class));
			}
		} catch (IOException e) {
			log.warn("L45104 : Failed to get data from cloud server. Path: " + SimpleCacheFactory.path, e);
			throw new PricerCloudCommunicationException("Failed to get data from cloud server. Path: " + SimpleCacheFactory.path, e);
		}

	}
	
	/**
	 * Performs a GET with the store hash as a URL-safe Base64 query parameter and returns the body
	 * for status 200. Other statuses throw with the status code, and I/O or URI errors are wrapped
	 * without one.
	 */
	private String getFromCloudServer(byte[] storeHash, String path) {
		try {
			String serverUrl = systemParameter.getString(SystemParameters.CUSTOMER_ACCESS_SERVER);
			String storeHashBase64 = Base64.encodeBase64URLSafeString(storeHash);
			URI url = new URI(serverUrl + path + "?storeHash=" + storeHashBase64);

			try (CloseableHttpClient client = httpClientFactory.createHttpClient()) {
				HttpGet httpGet = new HttpGet(url);
				CloseableHttpResponse response = client.execute(httpGet);
				HttpEntity entity = response.getEntity();
				// The body is read before the status check so it can be included in the error
				// message.
				String result = IOUtils.toString(entity.getContent(), "UTF-8");
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != 200) {
					log.warn("L45102 : Failed to get data from cloud server. URL: " + url.toString());
					throw new PricerCloudCommunicationException(
							"Failed to get data from cloud server. URL: " + url.toString() + " HttpResult:" + System.lineSeparator() + result, statusCode);
				}
				String responseString = result;
				return responseString;
			}
		} catch (IOException | URISyntaxException e) {
			log.warn("L45103 : Failed to get data from cloud server. Path: " + path, e);
			throw new PricerCloudCommunicationException("Failed to get data from cloud server. Path: " + path, e);
		}
	}
	
	@Override
	public SubmitIrPositionResponse submitIrPositionRequest(Collection<IrpsRequestLabelData> labelData, IrpsRequestType irpsRequestType, List<ValidESLBarcode> fingerprintsForRemoval, Long jobStartedTimestamp) {
		try {
			// Every transceiver of every basestation is described; a single transceiver without a
			// position aborts the whole request with Failure.
			List<Basestation> basestations = infraService.getAllBasestations();
			List<IrpsRequestTransceiverData> transceiverData = new ArrayList<>();
			for (Basestation bs : basestations) {
				for(Transceiver trx : bs.getTransmissionEngine().getTransceivers()) {
					Position position = trx.getLocation().getPosition();
					if(position == null) {
						log.warn("L44979 : Failed to generate IR position request - Transceiver position not set.");
						return new SubmitIrPositionResponse(null, SubmitIrPositionResponse.Status.Failure);
					}
					IrpsLocation location = new IrpsLocation(position.getX(), position.getY(), trx.getLocation().getHeight(), position.getFloor());
					// A transceiver counts as ready only when it is in APPLICATION state and its
					// basestation is ready.
					boolean trxReady = trx.getState() == TransceiverState.APPLICATION && !bs.getState().isNotReady();
					// Transceivers are identified as "basestationName|trxId"; subcells below list
					// their transceivers in the same form so the cloud can match them.
					transceiverData.add(new IrpsRequestTransceiverData(trx.getBsName() + "|" + trx.getTRXIdForDB(), trx.getHardwareID(), trx.getSoftwareID(), location, trx.getLocation().getRotation(), trxReady));
				}
			}
			List<Subcell> subcells = subcellService.getAllSubcells();
			List<IrpsRequestSubcellData> subcellData = new ArrayList<>();
			for(Subcell subcell : subcells) {
				String bsName = subcell.getBasestation().getName().getName();
				List<String> trxs = subcell.getTrxAddresses().stream().map(address -> bsName + "|" + address.getTrxAddress()).collect(Collectors.toList());
				subcellData.add(new IrpsRequestSubcellData(subcell.getSubcellId(), subcell.getState() == SubcellState.ENABLED, !subcell.getBasestation().getState().isNotReady(), trxs));
			}

			String serverVersion = JarVersionParser.getVersion("esl-r3server");
			// The request carries the job start time and the current time, plus the barcodes whose
			// fingerprints are to be removed.
			IrpsRequest irpsRequest = new IrpsRequest(serverVersion, jobStartedTimestamp, System.currentTimeMillis(), labelData, transceiverData, subcellData, fingerprintsForRemoval.stream().map(ValidESLBarcode::getBarcode).collect(Collectors.toList()), irpsRequestType);

			log.info("L45032 : Starting compression of IrpsRequest");
			byte[] irpsRequestGziped;
			// The JSON goes through a counting stream, then gzip, then a byte buffer. The count is
			// of uncompressed bytes, and the nested blocks close gzip, writing its trailer, before
			// the buffer is read.
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				try (GZIPOutputStream gzos = new GZIPOutputStream(baos)) {
					try (CountingOutputStream cos = new CountingOutputStream(gzos)) {
						ObjectMapper mapper = new ObjectMapper();
						mapper.writeValue(cos, irpsRequest);
						log.info("L45021 : IR position request size before compression: " + cos.getByteCount());
					}
				}
				irpsRequestGziped = baos.toByteArray();
			}

			// Nothing needs sending when no label data was serialized and no fingerprints are to
			// be removed; that case returns NoTransmissionNeccessary rather than Failure.
			if(labelData.stream().noneMatch(IrpsRequestLabelData::isWasSerialized) && fingerprintsForRemoval.isEmpty()) {
				log.warn("L45141 : The fingerprint ESLs have no manual position, failing job.");
				return new SubmitIrPositionResponse(null, SubmitIrPositionResponse.Status.NoTransmissionNeccessary);
			}

			log.info("L45028 : IR position request size after compression: " + irpsRequestGziped.length);

			byte[] storeHash = getStoreHash();
			if(storeHash == null){
				log.warn("L44954 : IR positions is not supported by license.");
				return new SubmitIrPositionResponse(null, SubmitIrPositionResponse.Status.Failure);
			}
			String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);

			IrPositionRequestSubmission irPositionRequestSubmission = new IrPositionRequestSubmission(storeUuid, storeHash, "gzip", irpsRequestGziped);
			// The response body of the upload becomes the token used later by
			// downloadIrPositionResponse.
			String result = postToCloudServer(irPositionRequestSubmission, storeUuid, "/submission/2.0/uploadIrPositionRequest");
			return new SubmitIrPositionResponse(new IrpsRequestToken(result), SubmitIrPositionResponse.Status.OK);
		} catch (IOException | PricerCloudCommunicationException e ) {
			log.error("L44953 : Exception when submitting ir position data to cloud.", e);
			throw new PricerCloudCommunicationException("Exception when submitting ir position data to cloud.", e);
		}
	}
	
	@Override
	public Optional<CalculationResponse> downloadIrPositionResponse(IrpsRequestToken requestToken) {
		byte[] storeHash = getStoreHash();
		if(storeHash == null){
			log.warn("L44959 : IR positions is not supported by license.");
			return Optional.empty();
		}

		String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);
		// The token's URL is posted back together with the store identity to fetch the calculation
		// result.
		IrPositionDownloadResponse irPositionDownloadResponse = new IrPositionDownloadResponse(storeUuid, storeHash, requestToken.getUrl());
		String result = null;
		try {
			result = postToCloudServer(irPositionDownloadResponse, storeUuid, "/submission/2.0/downloadIrPositionResponse");
			ObjectMapper mapper = new ObjectMapper();
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			try {
				// A parse failure throws inside the outer try, so it passes through the same
				// status check below.
				return Optional.of(mapper.readValue(result, CalculationResponse.class));
			} catch (IOException e) {
				log.error("L45107 : Unable to parse cloud response.");
				throw new PricerCloudCommunicationException("Unable to parse cloud response.", e);
			}
		}catch(PricerCloudCommunicationException e){
			// A 404 status gives an empty result instead of an error; any other failure is logged
			// with the response body and rethrown, the body being null when the post itself threw.
			if(e.getStatus() == 404){
				return Optional.empty();
			}else{
				log.warn("L44960 : Error from cloud server: {}", result);
				throw new PricerCloudCommunicationException("Error when communicating with cloud.", e);
			}
		}
	}

	/**
	 * Posts the object as a JSON multipart field named "data" and discards the reply body on
	 * success. Credentials are attached only when a username is given, and a non-200 reply throws
	 * with its status code.
	 */
	private void postToCloudServer(Object object, String storeUuid, String path, String username, String password) {
		try {
			String serverUrl = systemParameter.getString(SystemParameters.CUSTOMER_ACCESS_SERVER);
			// The query string is "<storeUuid>-<current millis>", so each request URL differs from
			// the previous one.
			URI url = new URI(serverUrl + path + "?" + storeUuid + "-" + System.currentTimeMillis());

			CredentialsProvider credentialsProvider = null;
			if(username != null) {
				credentialsProvider = new BasicCredentialsProvider();
				credentialsProvider.setCredentials(new AuthScope(url.getHost(), url.getPort()), new UsernamePasswordCredentials(username, password));
			}

			try (CloseableHttpClient client = httpClientFactory.createHttpClient(credentialsProvider)) {
				ObjectMapper mapper = new ObjectMapper();

				String data = mapper.writeValueAsString(object);

				HttpEntity entity = MultipartEntityBuilder.create()
						.addTextBody("data", data, ContentType.APPLICATION_JSON)
						.build();

				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(entity);

				log.debug("L44254 : Post to cloud server. URL: {}, ContentLength: {}", url, entity.getContentLength());
				// The size limit is checked before the request is executed, so nothing is sent
				// when the body is too large.
				if(entity.getContentLength() > MAX_CONTENT_LENGTH){
					log.error("L45026 : Failed to post data to cloud server. Max content length exceeded (" + MAX_CONTENT_LENGTH + ")");
					throw new PricerCloudCommunicationException("Failed to post data to cloud server. Max content length exceeded (" + MAX_CONTENT_LENGTH + ")");
				}
				HttpResponse response = client.execute(httpPost);

				String result = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != 200) {
					log.error("L44253 : Failed to post data to cloud server. URL: {} Result: {} Status: {}", url.toString(), result, statusCode);
					throw new PricerCloudCommunicationException(
							"Failed to post data to cloud server. URL: " + url.toString() + " HttpResult:" + System.lineSeparator() + result, statusCode);
				}
			}
		} catch (IOException | URISyntaxException e) {
			log.error("L45109 : Error when communicating with cloud server.");
			throw new PricerCloudCommunicationException("Error when communicating with cloud server.", e);
		}
	}
	
	/**
	 * Same as the five-argument post but with no credentials, and it returns the 200 reply body,
	 * which callers use as a ping reply, an IRPS token or a calculation result.
	 */
	private String postToCloudServer(Object object, String storeUuid, String path) {
		try {
			String serverUrl = systemParameter.getString(SystemParameters.CUSTOMER_ACCESS_SERVER);
			URI url = new URI(serverUrl + path + "?" + storeUuid + "-" + System.currentTimeMillis());

			try (CloseableHttpClient client = httpClientFactory.createHttpClient()) {
				ObjectMapper mapper = new ObjectMapper();

				String data = mapper.writeValueAsString(object);
				
				HttpEntity entity = MultipartEntityBuilder.create()
						.addTextBody("data", data, ContentType.APPLICATION_JSON)
						.build();
				
				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(entity);
				
				log.debug("L45022 : Post to cloud server. URL: {}, ContentLength: {}", url, entity.getContentLength());
				if(entity.getContentLength() > MAX_CONTENT_LENGTH){
					log.error("L45027 : Failed to post data to cloud server. Max content length exceeded (" + MAX_CONTENT_LENGTH + ")");
					throw new PricerCloudCommunicationException("Failed to post data to cloud server. Max content length exceeded (" + MAX_CONTENT_LENGTH + ")");
				}
				HttpResponse response = client.execute(httpPost);

				String result = IOUtils.toString(response.getEntity().getContent(), "UTF-8");
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != 200) {
					log.error("L44471 : Failed to post data to cloud server. URL: " + url.toString());
					throw new PricerCloudCommunicationException(
							"Failed to post data to cloud server. URL: " + url.toString() + " HttpResult:" + System.lineSeparator() + result, statusCode);
				}
				String responseString = result;
				return responseString;
			}
		} catch (IOException | URISyntaxException e) {
			log.error("L45106 : Error when communicating with license server.");
			throw new PricerCloudCommunicationException("Error when communicating with cloud server.", e);
		}	
	}

	/**
	 * Posts to the LICENSE_SERVER address instead of the cloud server. The body is sent without
	 * the JSON content type and the reply is read with the default charset, and non-200 errors
	 * carry no status code.
	 */
	private String postToLicenseServer(Object object, String path, String username, String password) {
		try {
			String serverUrl = systemParameter.getString(SystemParameters.LICENSE_SERVER);
			String storeUuid = systemParameter.getString(SystemParameters.STORE_UUID);
			URI url = new URI(serverUrl + path + "?" + storeUuid + "-" + System.currentTimeMillis());

			CredentialsProvider credentialsProvider = null;
			if(username != null) {
				credentialsProvider = new BasicCredentialsProvider();
				credentialsProvider.setCredentials(new AuthScope(url.getHost(), url.getPort()), new UsernamePasswordCredentials(username, password));
			}

			try (CloseableHttpClient client = httpClientFactory.createHttpClient(credentialsProvider)) {
				log.debug("L44417 : Post to cloud server. URL: {}", url);
				ObjectMapper mapper = new ObjectMapper();

				String data = mapper.writeValueAsString(object);

				HttpEntity entity = MultipartEntityBuilder.create()
						.addTextBody("data", data)
						.build();

				HttpPost httpPost = new HttpPost(url);
				httpPost.setEntity(entity);

				HttpResponse response = client.execute(httpPost);

				String result = IOUtils.toString(response.getEntity().getContent());
				if (response.getStatusLine().getStatusCode() != 200) {
					log.error("L44418 : Failed to post data to cloud server. URL: " + url.toString());
					throw new PricerCloudCommunicationException(
							"Failed to post data to cloud server. URL: " + url.toString() + " HttpResult:" + System.lineSeparator() + result);
				}
				return result;
			}
		} catch (IOException | URISyntaxException e) {
			log.error("L45105 : Error when communicating with license server.");
			throw new PricerCloudCommunicationException("Error when communicating with license server.", e);
		}	
	}

	private StoreItemSubmission getStoreItemSubmission(Page<CloudLabelUpdateRequest> page) {
		// Sizing the set and map at 1.5 times the page size keeps them under the 0.75 load factor;
		// for 100 elements the capacity is 150, above the 133 at which they would resize.
		Set<ValidESLBarcode> handledLabels = new HashSet<>((int) (page.getNumberOfElements() * 1.5));
		Map<ValidItemId, Item> items = new HashMap<>((int) (page.getNumberOfElements() * 1.5));
		List<LabelSubmission> labelSubmissions = new ArrayList<>(page.getNumberOfElements());

		for(CloudLabelUpdateRequest request : page) {
			ValidESLBarcode barcode = request.getBarcode();

			// A barcode queued more than once on this page is sent once; duplicates on different
			// pages are sent again in each page's batch.
			if(handledLabels.contains(barcode)) {
				continue;
			}
			handledLabels.add(barcode);

			// The items map is shared across the page so an item linked from several labels is
			// loaded from the item service only once.
			List<ItemSubmission> itemSubmissions = getItems(items, barcode);
			PricerLabel pricerLabel = pricerLabelService.getPricerLabel(barcode);

			labelSubmissions.add(new LabelSubmission(barcode.getBarcode(), pricerLabel.getGeoLocation(), itemSubmissions));
		}

		// A missing store hash is only logged here; the submission is still built with a null
		// hash.
		byte[] storeHash = getStoreHash();
		if(storeHash == null){
			log.warn("L44403 : Item submission is not supported by license.");
		}
		// The apiVersion sent is fixed at 1.
		return new StoreItemSubmission(systemParameter.getString(SystemParameters.STORE_UUID), 1, labelSubmissions, storeHash);
	}
	
	private ArticleGroupsSubmission getArticleGroupsSubmission(Page<ArticleGroup> page, boolean deleteOldArticleGroups) {
		List<ArticleGroupSubmission> articleGroupSubmissions = new ArrayList<>(page.getNumberOfElements());
		
		for(ArticleGroup articleGroup : page){
			// Each group is sent as its configured property name and value plus its position and
			// shape.
			articleGroupSubmissions.add(new ArticleGroupSubmission(articleGroup.getArticleGroupConfiguration().getPropertyName(), articleGroup.getPropertyValue(), articleGroup.getPosition(), articleGroup.getShape()));
		}
		byte[] storeHash = getStoreHash();
		if(storeHash == null){
			log.warn("L44795 : Article group submission is not supported by license.");
		}
		// Like the item submission, this still returns with a null store hash when none is found.
		return new ArticleGroupsSubmission(systemParameter.getString(SystemParameters.STORE_UUID), 1, articleGroupSubmissions, deleteOldArticleGroups, storeHash);
	}
	
	/**
	 * Builds one submission per unique item linked to the label; a label without a multi-link
	 * yields an empty list.
	 */
	private List<ItemSubmission> getItems(Map<ValidItemId, Item> items, ValidESLBarcode barcode){
		// The property list is a comma-separated system parameter read on every call; for example
		// "price,unit" gives two lookups per item, and the map keys come from the names the item
		// returns.
		List<String> properties = Arrays.asList(systemParameter.getString(SystemParameters.CLOUD_API_PROPERTIES).split(","));

		MultiLink multiLink = pricerLabelService.getMultiLink(barcode);
		Set<ValidItemId> uniqueItemLinks;
		if(multiLink != null) {
			uniqueItemLinks = multiLink.getUniqueItemLinks();
		} else {
			uniqueItemLinks = new HashSet<>();
		}
		List<ItemSubmission> itemSubmissions = new ArrayList<>(uniqueItemLinks.size());

		for(ValidItemId itemId : uniqueItemLinks) {
			Item item = items.get(itemId);
			if(item == null) {
				try {
					// Items that no longer exist are logged and skipped, so the label is still
					// sent with its remaining items.
					item = itemService.getItem(itemId);
				} catch (ItemNotExistException e) {
					log.error("L44252 : Linked item was not found.", e);
					continue;
				}
				items.put(itemId, item);
			}

			Map<String, String> itemPropertyMap = new HashMap<>();
			for(String property : properties) {
				ItemPropertyName itemPropertyName = new ItemPropertyName(property);
				ItemPropertyValue itemProperty = item.getItemProperty(itemPropertyName);
				itemPropertyMap.put(itemProperty.getName().getName(), itemProperty.getValue());
			}
			itemSubmissions.add(new ItemSubmission(itemId.getItemId(), item.getItemName(), itemPropertyMap));
		}
		return itemSubmissions;
	}
	
	/**
	 * Registers custom serializers for dimensions and points so geo objects inside the widget
	 * settings can be written.
	 */
	private ObjectMapper getObjectMapper() {
		ObjectMapper mapper = new ObjectMapper();
		
		SimpleModule module = new SimpleModule("GeoModule", new Version(1,0,0,null));
		module.addSerializer(new DimensionSerializer());
		module.addSerializer(new PointSerializer());
		
		mapper.registerModule(module);
		
		return mapper;
	}
	
	/**
	 * Turns an object into pretty-printed JSON, gzips it and returns standard Base64 text; the
	 * JSON bytes use the platform default charset.
	 */
	private String getObjectAsString(Object o) throws IOException{
		ObjectMapper mapper = getObjectMapper();
		String json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(o);
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(json.getBytes());
		// Closing gzip writes the trailer, which must happen before the buffer is read.
		gzip.close();
		json = java.util.Base64.getEncoder().encodeToString(out.toByteArray());
		
		return json;
	}

	/**
	 * Payload for registerServer. Lombok adds accessors and a constructor in field order, and
	 * Jackson serializes by getter, so the field names become the JSON keys and byte arrays are
	 * written as Base64 strings.
	 */
	@Data
	@AllArgsConstructor
	public static class ServerRegistrationSubmission {
		private String storeUuid;
		private String storeName;
		private byte[] storeHash;

	}

	/**
	 * One batch of queued labels for the item upload, each label carrying its position and linked
	 * items.
	 */
	@Data
	@AllArgsConstructor
	public static class StoreItemSubmission {
		private String storeUuid;
		private int apiVersion;
		private List<LabelSubmission> labels;
		private byte[] storeHash;

	}

	/**
	 * Position is the label's geo location as the label service returns it.
	 */
	@Data
	@AllArgsConstructor
	public static class LabelSubmission {
		private String barcode;
		private String position;
		private List<ItemSubmission> items;
	}

	@Data
	@AllArgsConstructor
	public static class ItemSubmission {
		private String itemId;
		private String itemName;
		Map<String, String> itemProperties;
	}

	/**
	 * The delete flag is true only on the first batch of a submitArticleGroupsToCloud call that
	 * asked for it.
	 */
	@Data
	@AllArgsConstructor
	public static class ArticleGroupsSubmission{
		private String storeUuid;
		private int apiVersion;
		private List<ArticleGroupSubmission> articleGroups;
		private boolean deleteOldArticleGroups;
		private byte[] storeHash;
	}
	
	@Data
	@AllArgsConstructor
	public static class ArticleGroupSubmission{
		private String propertyName;
		private String propertyValue;
		private String position;
		private String shape;
	}
	
	/**
	 * The irpsRequest bytes are the gzipped JSON request, and the encoding field is set to "gzip"
	 * to say so.
	 */
	@Data
	@AllArgsConstructor
	public static class IrPositionRequestSubmission{
		private String storeUuid;
		private byte[] storeHash;
		private String irpsRequestContentEncoding;
		private byte[] irpsRequest;
	}

	/**
	 * Posted, not received: it carries the token URL used to fetch a calculation result.
	 */
	@Data
	@AllArgsConstructor
	public static class IrPositionDownloadResponse{
		private String storeUuid;
		private byte[] storeHash;
		private String url;
	}

	/**
	 * Sent only to the license server; it carries the chain license identity and the store
	 * information.
	 */
	@Data
	@AllArgsConstructor
	private static class StoreLicenseRequest {
		private String storeId;
		private String chainId;
		private byte[] chainHash;
		private Long chainLicenseId;
		private StoreInformation storeInformation;
	}

	/**
	 * The bundle bytes are null on the first upload and filled in only for the retry after a 404.
	 */
	@Data
	@AllArgsConstructor
	public static class MapWidgetBundleSubmission {
		private String storeUuid;
		private byte[] storeHash;
		private byte[] mapWidgetBundleHash;

		private byte[] mapWidgetBundle;
		private String serverVersion;
	}

	/**
	 * Minimal payload for pingServer, identifying the store by UUID and store hash.
	 */
	@Data
	@AllArgsConstructor
	public static class Ping {
		private String storeUuid;
		private byte[] storeHash;
	}
}
