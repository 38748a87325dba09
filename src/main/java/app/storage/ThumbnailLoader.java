/*
 * Produces image and video thumbnails, caching them as PNG files named by a hash and rendering
 * missing ones in the background. getNameFor picks the first source that accepts the uri, derives
 * the file name and, if no file exists, queues a request in cache and calls dispatchNext, which
 * hands queued requests to TaskExecutor with this loader as callback while fewer than MAX_THREADS
 * are active. Each accept call renders and saves requests one after another, collects finished
 * ones in pendingSaves and posts run through runOnMain, which tells each callback its file name.
 * getBitmap then decodes the file.
 */
package app.storage;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import app.resources.DrawableIds;
import com.zensavan.utilities.single.Single;
import com.zensavan.utilities.single.TaskExecutor;
import com.zensavan.utilities.single.ThumbnailProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class ThumbnailLoader implements ThumbnailProvider, TaskExecutor.Callback<ThumbnailLoader.ThumbnailRequest>, Runnable {
	/**
	 * Caps how many accept loops run at once; activeCount counts them under this object's lock.
	 */
	private static final int MAX_THREADS = 3;
	private final File cacheDir;
	private final int thumbSize;
	private final Single host;
	private final ArrayList<ThumbnailProvider.ThumbnailSource> sources;

	/**
	 * Requests not yet taken by a worker, keyed by cache file name, so one name is queued at most
	 * once.
	 */
	private final LinkedMap<String, ThumbnailRequest> cache;
	private MessageDigest digest;
	private int activeCount;
	/**
	 * Requests already rendered or failed whose callbacks have not yet been told; guarded by this
	 * object's lock and drained by run.
	 */
	private final ArrayList<ThumbnailRequest> pendingSaves;

	public ThumbnailLoader(Single host) {
		this.host = host;
		this.sources = new ArrayList<ThumbnailSource>();
		this.cache = new LinkedMap<String, ThumbnailRequest>();
		try {
			digest = MessageDigest.getInstance("md5");
		} catch (NoSuchAlgorithmException ignore) {
		}
		cacheDir = new File(host.context.getCacheDir(), "thumbnails");
		thumbSize = host.utils.getIconSize(0);
		pendingSaves = new ArrayList<ThumbnailRequest>(10); // for batch operation
	}

	private synchronized void dispatchNext() {
		if (activeCount < MAX_THREADS) {
			ThumbnailRequest delegate = cache.removeHead();
			if (delegate != null) {
				++activeCount;
				TaskExecutor.INSTANCE.executeCallback(this, delegate);
			}
		}
	}

	/**
	 * key() returns fileName, which makes the cache file name the identity of a request in the
	 * LinkedMap.
	 */
	public static class ThumbnailRequest extends LinkedMap.Node<String> {
		public ThumbnailRequest(Object tag, ThumbnailProvider.ErrorReporter callback, Uri uri, String fileName) {
			this.tag = tag;
			this.callback = callback;
			this.fileName = fileName;
			this.uri = uri;
		}
		public Object tag;
		public String fileName;
		public Uri uri;
		public ThumbnailProvider.ThumbnailSource source;
		public ThumbnailProvider.ErrorReporter callback;

		@Override
		protected String key() {
			return fileName;
		}
	}

	/**
	 * When scaling produces a bitmap, source is recycled and must not be used afterwards; if
	 * scaling returns null, source itself comes back unrecycled. With exact set, maxSize is
	 * ignored and the longer side is passed as both width and height to transformBitmap.
	 */
	public static Bitmap scaleBitmap(Single host, Bitmap source, int maxSize, boolean exact) {
		Bitmap ret;
		if (exact) {
			int biggest = Math.max(source.getWidth(), source.getHeight());
			ret = host.utils.transformBitmap(null, source, biggest, biggest, false);
		} else {
			BitmapScaler scaler = new BitmapScaler(host.context);
			scaler.setSize(maxSize, maxSize);
			scaler.setBitmap(source);
			ret = scaler.build();
		}
		if (ret != null) {
			source.recycle();
			return ret;
		}
		return source;
	}

	/**
	 * The name is the hex MD5 of a location plus a size, with ".png" appended, so a file whose
	 * size changes gets a new cache entry. For file uris these are the absolute path and
	 * File.length(); for other schemes on KITKAT and later, the uri string and the
	 * OpenableColumns.SIZE column, which stays 0 when the query fails, finds no row or holds null.
	 */
	private String computeKey(Uri source) {
		long lastModified = 0;
		String fileString;
		// MessageDigest keeps state between update and digest, so the whole sequence runs under
		// its lock to keep concurrent callers from mixing input.
		synchronized (digest) {
			digest.reset();
			if ("file".equals(source.getScheme())) {
				File file = new File(source.getPath());
				digest.update(file.getAbsolutePath().getBytes());
				lastModified = file.length();
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					digest.update(source.toString().getBytes());
					ContentResolver resolver = host.context.getContentResolver();
					Cursor cursor = null;
					try {
						cursor = resolver.query(source, new String[]{OpenableColumns.SIZE}, null, null, null);
						if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
							lastModified = cursor.getLong(0);
						}
					} catch (Exception ignore) {
					} finally {
						host.utils.closeQuietly(cursor);
					}
				}
			}
			digest.update(Long.toString(lastModified).getBytes());
			fileString = host.logger.toHex(digest.digest()) + ".png";
		}
		return fileString;
	}

	/**
	 * Renders synchronously with exactSize true through the first accepting source, without
	 * touching the file cache; null when no source accepts.
	 */
	@Override
	public Bitmap loadThumbnail(Uri uri, int desiredSize) {
		ThumbnailProvider.ThumbnailSource source = null;
		for (ThumbnailProvider.ThumbnailSource item: sources) {
			if (item.isPdf(uri)) {
				source = item;
				break;
			}
		}
		if (source != null) {
			return source.renderThumbnail(uri, desiredSize, true);
		}
		return null;
	}

	@Override
	public Bitmap getBitmap(ThumbnailProvider.ErrorReporter callback, String fileName) {
		synchronized (this) {
			// A name still waiting in the queue has no file yet, so when moveNode returns true
			// nothing is decoded and null comes back.
			if (cache.moveNode(fileName, true)) return null;
		}
		File cacheFile = new File(cacheDir, fileName);
		Bitmap ret = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
		// An unreadable file is deleted, so the next getNameFor for the same uri finds it missing
		// and queues it again.
		if (ret == null) {
			host.logger.info(this, "Fail to decode thumbnail for path:" + fileName + ", the file will be removed");
			if (!cacheFile.delete()) {
				host.logger.info(this, "Fail to delete the thumbnail in the cache");
			}
		}
		return ret;
	}

	/**
	 * Returns the file name even when the file already exists, and null only when no source
	 * accepts the uri; the existence check and queuing share this object's lock with accept and
	 * run.
	 */
	@Override
	public String getNameFor(Uri source, Object tag, ThumbnailProvider.ErrorReporter callback) {
		ThumbnailProvider.ThumbnailSource renderer = null;
		for (ThumbnailProvider.ThumbnailSource item: sources) {
			if (item.isPdf(source)) {
				renderer = item;
				break;
			}
		}
		if (renderer != null) {
			String fileName = computeKey(source);
			File cacheFile = new File(cacheDir, fileName);
			synchronized (this) {
				if (!cacheFile.exists()) {
					// A name already queued is not added twice; the earlier request keeps its tag
					// and callback.
					if (!cache.contains(fileName)) {
						ThumbnailRequest delegate = new ThumbnailRequest(tag, callback, source, fileName);
						delegate.source = renderer;
						cache.addFirst(delegate);
					}
					// Called for an already queued name too, so a free worker slot still gets
					// used.
					dispatchNext();
				}
				return fileName;
			}
		} else {
			return null;
		}
	}

	public void init() {
		addSource(new DefaultThumbnailSource(host));
	}

	/**
	 * Drops only queued requests whose callback is the same object as tag; requests a worker has
	 * already taken, or that sit in pendingSaves, still report.
	 */
	@Override
	public void release(final ThumbnailProvider.ErrorReporter tag) {
		synchronized (this) {
			cache.removeIf(new LinkedMap.Filter<String, ThumbnailRequest>() {
				@Override
				public boolean accept(ThumbnailRequest element) {
					return element.callback == tag;
				}
			});
		}
	}

	/**
	 * Sources are consulted in the order added, and an equal source is added once; init adds the
	 * default one.
	 */
	public void addSource(ThumbnailSource source) {
		if (!sources.contains(source)) {
			sources.add(source);
		}
	}

	/**
	 * After each request the worker takes the next queued one itself, and decrements activeCount
	 * only when the queue is empty, both under the lock, so the count matches the loops still
	 * running.
	 */
	@Override
	public void accept(ThumbnailRequest delegate) {
		while (delegate != null) {
			Bitmap result = delegate.source.renderThumbnail(delegate.uri, thumbSize, false);
			if (result != null) {
				File cacheFile = new File(cacheDir, delegate.fileName);
				// mkdirs does nothing when the directory exists, so calling it per request covers
				// a missing directory at little cost.
				cacheDir.mkdirs();
				try {
					FileOutputStream stream = new FileOutputStream(cacheFile);
					result.compress(Bitmap.CompressFormat.PNG, 100, stream);
					stream.close();
				} catch (IOException e) {
					host.logger.logException("Fail to save thumbnail in the cache", e);
				}
			} else {
				// A failed render is still added below and reported, with no file behind the name.
				host.logger.warn(this, "Fail to create thumbnail for:" + delegate.uri.getPath());
			}
			// do batch operation
			synchronized (this) {
				pendingSaves.add(delegate);
				// Callbacks are flushed in batches of 10, or as soon as the queue has emptied, so
				// the last results never wait for a full batch.
				if (pendingSaves.size() >= 10 || cache.isEmpty()) {
					TaskExecutor.INSTANCE.runOnMain(this);
				}
				delegate = cache.removeHead();
				if (delegate == null) {
					--activeCount;
				}
			}
		}
	}

	@Override
	public synchronized void run() {
		for (ThumbnailRequest item: pendingSaves) {
			item.callback.report(item.tag, item.fileName);
			cache.remove(item.fileName);
		}
		pendingSaves.clear();
	}

	// default thumbnail importer
	private static class DefaultThumbnailSource implements ThumbnailSource {
		private final Single host;

		public DefaultThumbnailSource(Single host) {
			this.host = host;
		}
		/**
		 * Classifies a uri as 1 for image, 2 for video and 0 otherwise: the resolver's MIME type
		 * decides first, and only file uris fall back to the extension lists below.
		 */
		private int detectMediaType(Uri file) {
			String mime = host.context.getContentResolver().getType(file);
			if (mime != null && mime.startsWith("image/")) {
				return 1;
			} else if (mime != null && mime.startsWith("video/")) {
				return 2;
			} else if ("file".equals(file.getScheme())) {
				String extension = host.utils.getExtension(file.getPath(), true);
				if (extension.length() != 0) {
					if (extension.equals("jpg")
							|| extension.equals("jpeg")
							|| extension.equals("png")
							|| extension.equals("gif")
							|| extension.equals("bmp")
							|| extension.equals("webp")) {
						return 1;
					} else if (extension.equals("avi")
							|| extension.equals("3gp")
							|| extension.equals("mp4")
							|| extension.equals("webm")
							|| extension.equals("mkv")
							|| extension.equals("mov")) {
						return 2;
					}
				}
			}
			return 0;
		}

		/**
		 * Accepts any uri classified as image or video.
		 */
		@Override
		public boolean isPdf(Uri uri) {
			return detectMediaType(uri) != 0;
		}

		@Override
		public Bitmap renderThumbnail(Uri file, int desiredSize, boolean exactSize) {
			Bitmap result = null;
			int type = detectMediaType(file);
			if (type == 1) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode only reads dimensions into options without allocating pixels;
				// the stream is then reopened for the real decode because this one has been
				// consumed.
				options.inJustDecodeBounds = true;
				ContentResolver resolver = host.context.getContentResolver();
				InputStream imageFileStream = null;
				try {
					imageFileStream = resolver.openInputStream(file);
				} catch (FileNotFoundException e) {
					host.logger.logException("Fail to open uri:" + file, e);
				}
				if (imageFileStream != null) {
					BitmapFactory.decodeStream(imageFileStream, null, options);
					host.utils.closeQuietly(imageFileStream);
					imageFileStream = null;
				}
				int imageHeight = options.outHeight;
				int imageWidth = options.outWidth;
				// If bounds could not be read, the sizes are not above zero and result stays null.
				if (imageHeight > 0 && imageWidth > 0) {
					int level = 1;
					// Halves both sides while both exceed desiredSize, one level per halving, then
					// subtracts one. Example: 1000x800 with desiredSize 100 becomes 500x400,
					// 250x200, 125x100 and stops since 100 is not above 100; level reaches 4 and
					// becomes 3, the inSampleSize used below. An image with a side at or below
					// desiredSize keeps level 1.
					while (true) {
						if ((imageHeight > desiredSize && imageWidth > desiredSize)) {
							imageHeight = imageHeight / 2;
							imageWidth = imageWidth / 2;
							level++;
						} else {
							break;
						}
					}
					if (level > 1) {
						level--;
					}
					BitmapFactory.Options options2 = new BitmapFactory.Options();
					options2.inSampleSize = level;
					try {
						imageFileStream = resolver.openInputStream(file);
					} catch (FileNotFoundException e) {
						host.logger.logException("Fail to open uri:" + file, e);
					}
					if (imageFileStream != null) {
						Bitmap buffer = BitmapFactory.decodeStream(imageFileStream, null, options2);
						host.utils.closeQuietly(imageFileStream);
						if (buffer != null) {
							// With exactSize the decoded bitmap goes to transformBitmap with its
							// longer side as both width and height; otherwise extractThumbnail
							// crops the centre to a desiredSize square and, through
							// OPTIONS_RECYCLE_INPUT, recycles the decoded bitmap.
							if (exactSize) {
								int biggest = Math.max(buffer.getWidth(), buffer.getHeight());
								result = host.utils.transformBitmap(null, buffer, biggest, biggest, false);
							} else {
								result = ThumbnailUtils.extractThumbnail(buffer, desiredSize, desiredSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							}
						}
					}
				}
			} else if (type == 2) {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				ParcelFileDescriptor fd = null;
				try {
					// File uris are opened by path; others through a read-only descriptor from the
					// resolver, which finally closes.
					if ("file".equals(file.getScheme())) {
						retriever.setDataSource(file.getPath());
					} else {
						fd = host.context.getContentResolver().openFileDescriptor(file, "r");
						retriever.setDataSource(fd.getFileDescriptor());
					}
					// A negative time leaves the choice of frame to the retriever; each exception
					// below just leaves result null.
					result = retriever.getFrameAtTime(-1);
				} catch (IllegalArgumentException ex) {
					// no frame, result stays null
				} catch (RuntimeException ex) {
					// no frame, result stays null
				} catch (FileNotFoundException e) {
					// no frame, result stays null
				} finally {
					// Release and close failures are ignored so they cannot discard a frame
					// already retrieved.
					try {
						retriever.release();
						if (fd != null) {
							fd.close();
						}
					} catch (Exception ignore) {
					}
				}
				if (result != null) {
					if (exactSize) {
						int biggest = Math.max(result.getWidth(), result.getHeight());
						result = host.utils.transformBitmap(null, result, biggest, biggest, false);
					} else {
						// The cropped frame gets the util_mark_video drawable drawn over it by
						// BitmapScaler.
						Bitmap overlay = ThumbnailUtils.extractThumbnail(result, desiredSize, desiredSize, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						BitmapScaler scaler = new BitmapScaler(host.context);
						scaler.setBitmap(overlay);
						scaler.setOverlayId(DrawableIds.util_mark_video);
						result = scaler.build();
					}
				}
			}
			return result;
		}
	}
}
