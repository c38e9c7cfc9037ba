/*
 * Stores, per label PLID, the next transmit time in milliseconds, with timeToPlid as a time-sorted
 * reverse index of the PLIDs due at each time. The two maps change together, only inside the
 * synchronized methods. Each update first purges times before now, so expired entries vanish only
 * when an update runs; broadcast barcodes and unknown PLIDs read as 0.
 */
package se.tortevio.pricerlabel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.DateUtil;
import se.tortevio.bootloader.PricerApplicationContextHolder;

@Service("NextTransmitTimeService")
public class NextTransmitTimeServiceImpl implements NextTransmitTimeService {

	private final static Logger log = LogManager.getLogger(NextTransmitTimeServiceImpl.class);

	private final Map<Long, Long> plidToTime = new HashMap<>();
	private final TreeMap<Long, List<Long>> timeToPlid = new TreeMap<>();

	public static NextTransmitTimeService getInstance() {
		return PricerApplicationContextHolder.getBean(NextTransmitTimeService.class);
	}

	@Override
	public synchronized long getNextTransmitTime(ValidESLBarcode validBarcode) {
		if (validBarcode.isBroadcastESL()) return 0;
		Long time = plidToTime.get(validBarcode.getPLId());
		return time != null ? time : 0;
	}

	@Override
	public synchronized void updateNextTransmitTime(ValidESLBarcode validBarcode, long next) {
		cleanOldEntries();
		if (validBarcode.isBroadcastESL()) return;
		// Times more than ten minutes ahead are replaced by one minute from now
		if (next - System.currentTimeMillis() > 10 * 60 * 1_000) {
			// E.g. 15 minutes ahead: 900,000 ms exceeds 600,000, so next becomes about now +
			// 60,000.
			next = System.currentTimeMillis() + 1_000 * 60;
		}
		Long prev = plidToTime.put(validBarcode.getPLId(), next);
		// Moves the PLID out of its old time bucket, dropping emptied buckets, so the reverse
		// index matches plidToTime.
		if (prev != null) {
			List<Long> old = timeToPlid.get(prev);
			if (old != null) {
				old.remove(Long.valueOf(validBarcode.getPLId()));
				if (old.isEmpty()) timeToPlid.remove(prev);
			}
		}
		List<Long> times = timeToPlid.computeIfAbsent(next, k -> new ArrayList<>());
		times.add(validBarcode.getPLId());
		if (log.isDebugEnabled()) log.debug("{} : {} Next Transmit Time: {}/{} registered", "L42347", validBarcode, next, DateUtil.getDateStringIncludingMilliSecondsFromDate(new Date(next)));
	}

	private void cleanOldEntries() {
		// Covers times from 0 up to, but not including, now; removing through this view's iterator
		// deletes from timeToPlid itself.
		Iterator<Map.Entry<Long, List<Long>>> iter = timeToPlid.subMap(0L, System.currentTimeMillis()).entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<Long, List<Long>> entry = iter.next();
			for (Long plid : entry.getValue()) {
				plidToTime.remove(plid);
			}
			iter.remove();
		}
	}

}
