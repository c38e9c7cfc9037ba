/*
 * Buffers label images in memory by barcode and register and flushes them to the database through
 * PricerLabelImageDbService. Reads, moves and existence checks look in the buffer first and use
 * the database only when the key is not queued. Ordinary operations share the read lock, since the
 * ConcurrentHashMap handles concurrent puts, while saveCache takes the write lock just to snapshot
 * and clear the buffer and then writes outside it. During that write EslLocker marks the flushed
 * keys and barcodes, and operations on them poll until it ends.
 */
package se.tortevio.pricerlabel.service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.globalenum.DmImageType;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.PricerlabelImageEntityPK;

@Service("PricerLabelImageService")
public class PricerLabelImageServiceImpl implements PricerLabelImageServiceInternal {

	private static final Logger log = LogManager.getLogger(PricerLabelImageServiceImpl.class);

	private PricerLabelImageDbService dbService;

	/**
	 * Pending images; a queued entry takes precedence over the database row with the same key.
	 */
	private final Map<PricerlabelImageEntityPK, ImageInfo> queue = new ConcurrentHashMap<PricerlabelImageEntityPK, ImageInfo>();
	private final EslLocker eslLocker = new EslLocker();
	private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
	private final Lock r = rwl.readLock();
	private final Lock w = rwl.writeLock();
	/**
	 * Once more than this many entries are queued, the writing thread flushes the queue itself
	 * rather than waiting for the schedule.
	 */
	private static final int QUEUE_SIZE = 1000;




	@Autowired
	public PricerLabelImageServiceImpl(PricerLabelImageDbService pricerLabelImageDbService) {
		dbService = pricerLabelImageDbService;
	}


	/**
	 * Keeps the image as PNG bytes; getImage decodes a new BufferedImage on each call, and an
	 * IOException on either side becomes a PricerRuntimeException.
	 */
	public static class ImageInfo {
		private final byte[] compressedImage;
		private final DmImageType type;


		public ImageInfo(BufferedImage image, DmImageType type) {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			try {
				ImageIO.write(image, "png", outputStream);
			} catch (IOException e) {
				log.warn("L44386 : Unable to convert buffered image to byte array.");
				throw new PricerRuntimeException("Unable to convert buffered image to byte array.");
			}
			this.compressedImage = outputStream.toByteArray();
			this.type = type;
		}

		public BufferedImage getImage() {
			try {
				return ImageIO.read(new ByteArrayInputStream(compressedImage));
			} catch (IOException e) {
				log.error("L44463 : Failed to convert byte array into  image.");
				throw new PricerRuntimeException("Failed to convert byte array into  image.");
			}
		}

		public byte[] getCompressedImage() {
			return compressedImage;
		}

		public DmImageType getType() {
			return type;
		}
	}


	@Override
	public void writeImage(ValidESLBarcode barcode, int register, BufferedImage image) {
		r.lock();
		try {
			PricerlabelImageEntityPK id = getId(barcode, register);
			// Waits out a flush of this key, so the delete below cannot come before the flushed
			// row is stored.
			eslLocker.eslLockExist(id);
			// copy image into queue
			ImageInfo info = queue.get(id);
			// delete existing image to prevent it from been moved to latest
			if (info == null) {
				// Only the first write since the last flush deletes; later ones just replace the
				// queued entry.
				dbService.deleteImage(id);
			}

			queue.put(id, new ImageInfo(image, DmImageType.UnderProcessing));
		} finally {
			r.unlock();
		}
		// Done after unlocking because saveCache needs the write lock, which a thread still
		// holding the read lock could never obtain.
		if (queue.size() > QUEUE_SIZE) {
			saveCache();
		}
	}


	@Override
	public void removeAllImages(ValidESLBarcode barcode) {
		r.lock();
		try {
			// Waits on the whole barcode, so the database delete comes after any flushed row of
			// any register.
			eslLocker.eslLockExist(barcode);
			// remove queued images as well, so they are not written to db later
			Iterator<Map.Entry<PricerlabelImageEntityPK, ImageInfo>> iter = queue.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<PricerlabelImageEntityPK, ImageInfo> next = iter.next();
				if (next.getKey().getRawBarcode().equals(barcode.getBarcode())) {
					iter.remove();
				}
			}
			dbService.removeAllImages(barcode);
		} finally {
			r.unlock();
		}
	}


	@Override
	public void moveImageFromProcessingToLatest(ValidESLBarcode barcode, int register) {
		r.lock();
		try {
			PricerlabelImageEntityPK id = getId(barcode, register);
			eslLocker.eslLockExist(id);
			ImageInfo info = queue.get(id);
			if (info != null) {
				// Decodes and re-encodes the queued image under Latest, so the next flush stores
				// it as Latest directly.
				queue.put(id, new ImageInfo(info.getImage(), DmImageType.Latest));
			} else {
				dbService.moveImageFromProcessingToLatest(id);
			}
		} finally {
			r.unlock();
		}
	}


	@Override
	public BufferedImage readLatestOKImage(ValidESLBarcode barcode, int register) {
		r.lock();
		try {
			PricerlabelImageEntityPK id = getId(barcode, register);
			eslLocker.eslLockExist(id);
			ImageInfo info = queue.get(id);
			// A queued entry decides alone: an UnderProcessing one yields null without consulting
			// the database.
			if (info != null) {
				// in cache
				if (info.getType() == DmImageType.Latest) {
					return info.getImage();
				} else {
					return null;
				}

			} else {
				// not in cache
				Optional<byte[]> compressed = dbService.readLatestOKImage(id);
				// Empty means no row or a row not of type Latest; both give null.
				if (!compressed.isPresent())
					return null;

				try {
					return ImageIO.read(new ByteArrayInputStream(compressed.get()));
				} catch (IOException e) {
					log.debug("L44387 : Unable to convert byte [] from db to image.");
					throw new PricerRuntimeException("Unable to convert byte [] from db to image.");
				}
			}
		} finally {
			r.unlock();
		}
	}



	@Override
	public boolean imageExists(ValidESLBarcode barcode, int register, DmImageType type) {
		r.lock();
		try {
			PricerlabelImageEntityPK id = getId(barcode, register);
			eslLocker.eslLockExist(id);
			ImageInfo info = queue.get(id);
			if (info != null) {
				return info.getType() == type;
			} else {
				return dbService.imageExists(id, type);
			}
		} finally {
			r.unlock();
		}
	}



	/**
	 * Runs one minute after startup, then 20 seconds after each run ends; synchronized so
	 * scheduled flushes and size-triggered flushes from writeImage never overlap.
	 */
	@Override
	@Scheduled(initialDelay = 60 * 1000, fixedDelay = 20 * 1000)
	public synchronized void saveCache() {
		r.lock();
		try {
			if (queue.isEmpty())
				return;
		} finally {
			r.unlock();
		}

		w.lock();
		Map<PricerlabelImageEntityPK, ImageInfo> queueTmp;
		try {
			// Checked again because another call may have emptied the queue between the two
			// locks.
			if (queue.isEmpty())
				return;

			// Locks are set while writers are excluded, so any operation starting later sees them.
			eslLocker.addLocks(queue.keySet());
			queueTmp = new HashMap<>(queue);
			queue.clear();
		} finally {
			w.unlock();
		}

		boolean written = false;
		try {
			dbService.writeImages(queueTmp);
			written = true;
		} finally {
			if (!written) {
				// On failure the snapshot goes back into the queue; putIfAbsent keeps entries
				// queued during the write, and the exception still propagates.
				queueTmp.forEach(queue::putIfAbsent);
			}
			// Released in every case, so waiting threads resume after success or failure.
			eslLocker.removeLocks();
		}
	}


	private PricerlabelImageEntityPK getId(ValidESLBarcode barcode, int register) {
		return new PricerlabelImageEntityPK(barcode.getBarcode(), register);
	}


	/************************************** Helper Class ***********************************************/


	private static class EslLocker {

		/**
		 * Keys of the running flush, used by the per-register checks; waitSetEsl holds their raw
		 * barcodes for removeAllImages.
		 */
		private final Set<PricerlabelImageEntityPK> waitSetId = new HashSet<PricerlabelImageEntityPK>();
		private final Set<String> waitSetEsl = new HashSet<String>();


		public synchronized void addLocks(Collection<PricerlabelImageEntityPK> locks) {
			waitSetId.addAll(locks);
			locks.forEach(l -> waitSetEsl.add(l.getRawBarcode()));
		}

		public synchronized void removeLocks() {
			waitSetId.clear();
			waitSetEsl.clear();
		}

		public void eslLockExist(PricerlabelImageEntityPK id) {
			// Polls every 10 ms; an InterruptedException does not end the wait.
			while (eslLockExistSync(id)) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}

		public void eslLockExist(ValidESLBarcode barcode) {
			while (eslLockExistSync(barcode)) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
			}
		}

		private synchronized boolean eslLockExistSync(PricerlabelImageEntityPK id) {
			if (waitSetId.isEmpty())
				return false;
			return waitSetId.contains(id);
		}

		private synchronized boolean eslLockExistSync(ValidESLBarcode barcode) {
			if (waitSetEsl.isEmpty())
				return false;
			return waitSetEsl.contains(barcode.getBarcode());
		}

	}



}
