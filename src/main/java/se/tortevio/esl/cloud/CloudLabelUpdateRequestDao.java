/*
 * Declares storage of cloud label update requests: save, page through and delete by id. saveLegacy
 * takes a barcode together with a JDBC Connection the caller supplies, so that connection stays
 * owned by the caller.
 */
package se.tortevio.esl.cloud;

import java.sql.Connection;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.CloudLabelUpdateRequest;

public interface CloudLabelUpdateRequestDao {

	void save(CloudLabelUpdateRequest cloudLabelUpdateRequest);

	Page<CloudLabelUpdateRequest> findAll(Pageable pageable);

	void delete(Long id);

	void saveLegacy(ValidESLBarcode barcode, Connection connection);
}
