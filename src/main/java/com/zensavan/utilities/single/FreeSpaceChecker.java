package com.zensavan.utilities.single;

import android.annotation.TargetApi;
import android.os.Environment;
import android.os.StatFs;

/** Check the free space using the Android FS API. */
@TargetApi(18)
public class FreeSpaceChecker extends StorageBase {

	public FreeSpaceChecker(Single app) {
		super(app);
	}

	/**
	 * Free space on the external storage (or in the files dir when it is not mounted) in units of
	 * {@code block}, or -1 on error. */
	@Override
	public long getFreeSpaceUnits(long block) {
		long free;
		long total;
		try {
			String uri = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())?
				Environment.getExternalStorageDirectory().toString()
				: host.context.getFilesDir().toString();
			final StatFs fs = new StatFs(uri);
			free = fs.getAvailableBlocksLong();
			total = fs.getBlockSizeLong();
		}
		catch (Exception e) {
			return -1;
		}
		// Computed in long arithmetic, so large counts keep full precision.
		// Example: 1000 free blocks of 4096 bytes with block 1024 give 4000.
		return free*total/block;
	}
}
