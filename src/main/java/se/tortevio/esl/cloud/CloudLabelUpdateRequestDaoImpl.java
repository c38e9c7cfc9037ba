/*
 * Stores, lists and removes cloud label update requests through the Spring Data repository inside
 * Spring transactions. It can also store a request with a plain SQL insert on a connection that
 * the caller provides. That path has no Spring transaction and runs on the caller's connection.
 */
package se.tortevio.esl.cloud;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.jpa.entity.CloudLabelUpdateRequest;
import se.tortevio.jpa.repositories.CloudLabelUpdateRequestRepository;

@Component
public class CloudLabelUpdateRequestDaoImpl implements CloudLabelUpdateRequestDao {
    private static final Logger log = LogManager.getLogger(CloudLabelUpdateRequestDaoImpl.class);

    @Autowired
    private CloudLabelUpdateRequestRepository cloudLabelUpdateRequestRepository;

    @Override
    @Transactional
    public void save(CloudLabelUpdateRequest cloudLabelUpdateRequest) {
        this.cloudLabelUpdateRequestRepository.save(cloudLabelUpdateRequest);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<CloudLabelUpdateRequest> findAll(Pageable pageable) {
        // Only reads, so it runs in a read-only transaction and returns a single page.
        return this.cloudLabelUpdateRequestRepository.findAll(pageable);
    }

    @Override
    @Transactional
    public void delete(Long id) {
        // Removes the request with the given id.
        this.cloudLabelUpdateRequestRepository.delete(id);
    }

	/**
	 * Only the barcode column is set, so every other column takes its database default.
	 */
	@Override
	public void saveLegacy(ValidESLBarcode barcode, Connection connection) {
		QueryExecutor queryExecutor = new QueryExecutor(connection);
    	try {
    		// Quotes are doubled so the barcode stays inside the SQL string literal
    		queryExecutor.executeUpdate("insert into cloud_label_update_request (barcode) values ('" + String.valueOf(barcode.getBarcode()).replace("'", "''") + "')");
		} catch (SQLException e) {
			// SQL errors are logged and not rethrown, so the caller is not told when the row was
			// not stored.
			log.error("L44248 : Failed to add label to database.", e);
		}
	}
}
