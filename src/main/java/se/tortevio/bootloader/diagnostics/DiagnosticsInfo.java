/*
 * Collects one diagnostics snapshot: generation time, stack traces and thread info keyed by thread
 * name, version strings, license features, and nested service, queue and scheduler snapshots. The
 * constructor creates the maps, the list, the time and a zero-valued subcell entry, so the add
 * methods work right away. The transmission, scheduler, queue and lifecycle fields stay null until
 * their Lombok setters are called.
 */
package se.tortevio.bootloader.diagnostics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import se.tortevio.license.LicenseFeatureInfo;

@Data
public class DiagnosticsInfo implements Serializable {
	
	private DiagnosticsInfoTime generatedAt;
	private Map<String, String> stacktraces;
	private Map<String, DiagnosticsInfoThreadInfo> threadInfos;
	private Map<String, String> versionInfo;
	private DiagnisticsInfoSubcellService subcellService;
	private DiagnosticsInfoTransmissionRequestService transmissionRequestService;
	private List<LicenseFeatureInfo> licenseInfo;
	private DiagnosticsInfoTransmissionScheduler transmissionScheduler;
	private DiagnosticsInfoPLRequestQueue requestQueue;
	private DiagnosticsInfoPLGeneratorQueue generatorQueue;
	private DiagnosticsInfoPLLifeCycleService lifeCycleService;
	
	
	public DiagnosticsInfo() {
		this.generatedAt = new DiagnosticsInfoTime();
		this.stacktraces = new HashMap<>();
		this.threadInfos = new HashMap<>();
		this.versionInfo = new HashMap<>();
		this.licenseInfo = new ArrayList<>();
		this.subcellService = new DiagnisticsInfoSubcellService(0,0,0);
	}
	
	/**
	 * A repeated thread name replaces the earlier trace.
	 */
	public void addStackTrace(String threadName, String stacktrace) {
		this.stacktraces.put(threadName, stacktrace);
	}
	
	public void addStackThreadInfo(String threadName, DiagnosticsInfoThreadInfo ti) {
		this.threadInfos.put(threadName, ti);
	}
	
	/**
	 * Incoming values overwrite versions already held under the same key.
	 */
	public void addVersionInfo(Map<String, String> versions) {
		versionInfo.putAll(versions);
	}

	public void addLicenseInfo(Collection<LicenseFeatureInfo> infos) {
		licenseInfo.addAll(infos);
	}
	
}
