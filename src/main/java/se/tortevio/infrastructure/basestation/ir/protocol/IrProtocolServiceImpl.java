/*
 * Spring service that maps a label barcode to its protocol through the device capability reader.
 * It also keeps a per-protocol retransmission count table, filled once in init after injection and
 * afterwards only read by getRetransmissions.
 */
package se.tortevio.infrastructure.basestation.ir.protocol;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.StreamSupport;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.jpa.repositories.RetransmissionDetailRepository;

@Service("IrProtocolService")
public class IrProtocolServiceImpl implements IrProtocolService {

	@Autowired
    private RetransmissionDetailRepository repo;
	
	@Autowired
    private DeviceCapabilityReaderInternal devCap;

	private Map<ProtocolSpecification, Integer> retrans = new HashMap<>(ProtocolSpecification.values().length);
	
    /**
     * Seeding every enum constant with 0 first means a lookup for any protocol finds a value, 0
     * when the database has no row for it. If several rows share a protocol, the row read last
     * wins.
     */
    @PostConstruct
    public void init() {
        // start with zero retransmissions for every protocol
        Arrays.stream(ProtocolSpecification.values()).forEach(e -> {Integer integer = this.retrans.put(e, 0);});
        // then overwrite values loaded from database
        StreamSupport.stream(this.repo.findAll().spliterator(), false).forEach(e -> {Integer integer = this.retrans.put(e.getProtocol(), e.getRetransmissions());});
    }

    @Override
	public ProtocolSpecification get(final ValidESLBarcode barcode) {
		return this.devCap.getDriverType(barcode).getProtocol();
	}

	/**
	 * Returns the count cached by init, so database changes made after init are not reflected
	 * here.
	 */
	@Override
	public int getRetransmissions(final ProtocolSpecification protocol) {
		return this.retrans.get(protocol).intValue();
	}
}
