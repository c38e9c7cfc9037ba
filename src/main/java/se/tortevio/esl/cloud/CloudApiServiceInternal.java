/*
 * Declares cloud API operations beyond the public CloudApiService. These cover sending store maps,
 * labels and article groups to the cloud, exchanging IR positioning requests and their results,
 * and reading the store fingerprint state.
 */
package se.tortevio.esl.cloud;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import se.tortevio.basesupport.pojo.geo.GeoStoreWrapper;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.common.models.irps_1_0.CalculationResponse;
import se.tortevio.common.models.irps_1_0.StoreFingerprint;
import se.tortevio.esl.cloud.entity.IrpsRequestLabelData;
import se.tortevio.esl.cloud.entity.IrpsRequestToken;
import se.tortevio.esl.cloud.entity.IrpsRequestType;

/**
 * Provides internal CloudApi related access.
 * 
 */
public interface CloudApiServiceInternal extends CloudApiService {
	
	public void submitMapToCloud(GeoStoreWrapper geoStoreWrapper, String mapName, String mimeType, byte[] imageBytes);

	/**
	 * The caller supplies the JDBC connection that the label is written through.
	 */
	public void addLabelForSubmission(ValidESLBarcode barcode, Connection connection);
	
	public void submitArticleGroupsToCloud(boolean submitted); 
	
	public void submitLabelsToCloud();
	
	public SubmitIrPositionResponse submitIrPositionRequest(Collection<IrpsRequestLabelData> list, IrpsRequestType requestType, List<ValidESLBarcode> barcodes, Long labelPurposeId);
	
	/**
	 * The token identifies an earlier positioning request; the result is an Optional rather than a
	 * null.
	 */
	Optional<CalculationResponse> downloadIrPositionResponse(IrpsRequestToken token);

    /**
     * @return the fingerprint state of the Cloud Api
     */
	Optional<StoreFingerprint> getFingerprintState();
}
