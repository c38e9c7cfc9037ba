/*
 * Collects a diagnostics snapshot of the running JVM, writes it as gzip-compressed JSON into a
 * local folder, and deletes such files once they pass a given age. generateTransmissionDiagnostics
 * first gathers version maps. It then records a stack trace and a ThreadInfo for each other live
 * thread and suspends those threads. While they are paused, every GeneratesDiagnosticsInfo bean in
 * the Spring context adds its data; the threads are then resumed and writeJSON stores the result.
 * cleanOldEntries works on the same folder and extension constants used for writing.
 */
package se.tortevio.bootloader.diagnostics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.general.ServerVersion;
import se.tortevio.basesupport.pojo.general.VersionEntry;
import se.tortevio.basesupport.pojo.general.VersionParser;
import se.tortevio.basesupport.util.FileDirUtils;
import se.tortevio.commons.version.JarVersionParser;
import se.tortevio.util.VersionUtilInternal;

@Service("DiagnosticsService")
public class DiagnosticsServiceImpl implements DiagnosticsServiceInternal {

	private static final Logger log = LogManager.getLogger(DiagnosticsServiceImpl.class);

	/**
	 * Lowercase substrings; a thread whose lowercased name contains any of them is left out of the
	 * dump and is not suspended.
	 */
	private final static String[] thread_exclude = { "rebel", "gc daemon", "destroyjavavm" };

	private static final String DIAGNOSTICS_EXT = "diz";
	
	/**
	 * Relative path, so it resolves against the process working directory.
	 */
	private static final String DIAGNOSTICS_FOLDER = "./diagnostics_info";

	private final VersionUtilInternal versionUtil;

	private final ApplicationContext context;

	@Autowired
	public DiagnosticsServiceImpl(VersionUtilInternal versionUtil, ApplicationContext context) {
		this.versionUtil = versionUtil;
		this.context = context;
	}

	@Override
	public void generateTransmissionDiagnostics() {
		DiagnosticsInfo di = new DiagnosticsInfo();
		di.addVersionInfo(this.versionUtil.getVersionInfo().getAllVersions());
		di.addVersionInfo(getSystemVersion());

		// getAllStackTraces returns a new map, so removing from its key set only shapes this local
		// snapshot. The calling thread is dropped so it never suspends itself, which would stall
		// the rest of this method.
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		threads.remove(Thread.currentThread());
		Iterator<Thread> iter = threads.iterator();
		while (iter.hasNext()) {
			Thread t = iter.next();
			for (String excludes : DiagnosticsServiceImpl.thread_exclude) {
				if (t.getName().toLowerCase().contains(excludes)) {
					iter.remove();
					log.debug("L44617 : Removing thread from suspension and handling: " + t.getName());
				}
			}
		}

		// Indexes the kept threads by id so the MXBean results, which cover all threads, can be
		// matched back to the same filtered set.
		Map<Long, Thread> threadIds = new HashMap<Long, Thread>();
		threads.forEach(t -> {
			Thread thread = threadIds.put(t.getId(), t);
		});

		ThreadMXBean bean = ManagementFactory.getThreadMXBean();
		// The two true flags request locked monitors and locked synchronizers; generateThreadinfo
		// reads the synchronizers.
		ThreadInfo[] tis = bean.getThreadInfo(bean.getAllThreadIds(), true, true);

		Map<Thread, ThreadInfo> threadInfos = new HashMap<Thread, ThreadInfo>();
		for (ThreadInfo ti : tis) {
			Thread t = threadIds.get(ti.getThreadId());
			if (t != null) {
				threadInfos.put(t, ti);
			}
		}

		// Traces and thread info are taken before suspension; a thread with no matching ThreadInfo
		// gets only a stack trace.
		threads.forEach(t -> {
			generateStackTraces(di, t);
			generateThreadinfo(di, t, threadInfos.get(t));
		});

		try {
             // A SecurityException ends the forEach at the failing thread, so later threads keep
             // running.
             threads.forEach(t -> t.suspend());
		} catch (SecurityException sec) {
			log.error("L44615 : Diag: Unable to suspend thread: " + sec.getMessage(), sec);
		}

		try {
			// Contributor beans run while the other threads are paused; an exception from one
			// still reaches the resume block, then propagates so no file is written.
			Map<String, GeneratesDiagnosticsInfo> beans = this.context.getBeansOfType(GeneratesDiagnosticsInfo.class);
			for (GeneratesDiagnosticsInfo info : beans.values()) {
				info.addDiagnosticsInfo(di);
			}
		} finally {
			try {
				threads.forEach(t -> t.resume());
			} catch (SecurityException sec) {
				log.error("L44616 : Diag: Unable to resume thread: " + sec.getMessage(), sec);
			}
		}

		writeJSON(di);
	}

	@Override
	public void cleanOldEntries(int daysToKeep) {
		File folder = new File(DIAGNOSTICS_FOLDER);
		if (!folder.exists()) {
			return;
		}

		// listFiles returns null on an I/O error or when the path is not a directory, hence the
		// check below.
		File[] files = folder.listFiles((dir, filename) -> filename.toLowerCase().endsWith(DIAGNOSTICS_EXT.toLowerCase()));

		if (files == null) {
			return;
		}

		for (File fp : files) {
			BasicFileAttributes bfa;
			try {
				// NOFOLLOW_LINKS reads a symlink's own attributes, so the link's age decides, not
				// its target's; unreadable entries are skipped.
				bfa = Files.readAttributes(fp.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			} catch (IOException e) {
				log.warn("L44627 : Unable to read attributes for {}", fp.toString());
				continue;
			}

			// Example: daysToKeep 7 deletes files created more than 604,800,000 ms ago, and 0
			// deletes any file created before this check.
			if (bfa.creationTime().toMillis() < System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysToKeep)) {
				if (!fp.delete()) {
					log.warn("L44628 : Unable to delete old diagnostics file {}", fp.toString());
				}
			}
		}
	}

	private void generateStackTraces(DiagnosticsInfo di, Thread t) {
		StringBuffer buf = new StringBuffer();
		for (StackTraceElement ste : t.getStackTrace()) {
			buf.append(ste.toString());
			buf.append("\n");
		}
		di.addStackTrace(t.getName(), buf.toString());
	}

	/**
	 * Stores the ThreadInfo text plus the identity hash codes of held ownable synchronizers. On a
	 * runtime error, that error's stack trace is stored instead, so one thread cannot abort the
	 * dump.
	 */
	private void generateThreadinfo(DiagnosticsInfo di, Thread t, ThreadInfo ti) {
		if (ti == null) {
			return;
		}
		try {
			LockInfo[] lockedSynchronizers = ti.getLockedSynchronizers();
			DiagnosticsInfoThreadInfo dti = new DiagnosticsInfoThreadInfo();
			dti.setFullString(ti.toString());
			if (lockedSynchronizers != null) {
				for (LockInfo li : lockedSynchronizers) {
					dti.addIdHashCodes(li.getIdentityHashCode());
				}
			}
			di.addStackThreadInfo(t.getName(), dti);
		} catch (RuntimeException ex) {
			di.addStackThreadInfo(t.getName(), new DiagnosticsInfoThreadInfo(ExceptionUtils.getFullStackTrace(ex)));
		}
	}

	private void writeJSON(DiagnosticsInfo di) {
		Path folder = Paths.get(DIAGNOSTICS_FOLDER);
		if (!folder.toFile().exists()) {
			log.debug("L44624 : Diagnostics info folder does not exist, creating.");
			if (!folder.toFile().mkdirs()) {
				log.warn("L44625 : Unable to create diagnostics folder.");
				return;
			}
		}
		
		// Name is diagnostics-, the date suffix, then .diz; if two runs yield the same suffix,
		// TRUNCATE_EXISTING makes the later file replace the earlier.
		String filename = new StringBuilder().append("diagnostics-").append(FileDirUtils.getFileDateSuffix()).append(".").append(DIAGNOSTICS_EXT).toString();
		Path fp = Paths.get(folder.toString(), filename);
		
		// The JSON is compressed fully in memory before disk is touched. The inner try closes the
		// GZIP stream, writing its trailer, before toByteArray reads the bytes, so they form a
		// complete gzip file.
		try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
			ObjectMapper mapper = new ObjectMapper();
			ObjectWriter writer = mapper.writerWithDefaultPrettyPrinter();
			try (OutputStream zos = new GZIPOutputStream(os)) {
				writer.writeValue(zos, di);
				zos.flush();
			}
			os.flush();
			try {
				Files.write(fp, os.toByteArray(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
			} catch (IOException writeException) {
				log.warn("L44626 : Unable to write diagnostics info, reason: " + writeException.getMessage(), writeException);
			}
		} catch (IOException e) {
			log.warn("L44618 : Error when generating json: " + e.getMessage(), e);
		}
	}

	/**
	 * Module entries share one map with the Server version key, so a repeated module name
	 * overwrites the earlier entry.
	 */
	private Map<String, String> getSystemVersion() {
		Map<String, String> versionInfo = new HashMap<String, String>();

		ServerVersion version = VersionParser.getServerVersion();
		if (version != null) {
			versionInfo.put("Server version", version.toString());
		} else {
			versionInfo.put("Server version", "Not availble.");
		}

		List<VersionEntry> versions = JarVersionParser.getVersions();
		if (versions != null && !versions.isEmpty()) {
			for (VersionEntry entry : versions) {
				versionInfo.put(entry.getModule(), entry.getVersion());
			}
		} else {
			versionInfo.put("Server version per module", "Not availble.");
		}

		return versionInfo;
	}

}
