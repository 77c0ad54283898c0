// Stand-in for the parts of the phone that Robolectric, the host here, leaves out: the data
// partition's storage figures, taken from the real disk that holds the program's files, and a
// mounted external storage.
package com.melderio.dale.rubbishkiller.host;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

public class Phone {

	/**
	 * Gives the data partition the size, free and available space of the disk under user.dir, and
	 * mounts the external storage.
	 */
	public static void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File disk = new File(System.getProperty("user.dir"));
		ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks(disk.getTotalSpace()),
				blocks(disk.getFreeSpace()), blocks(disk.getUsableSpace()));
	}

	private static int blocks(long bytes) {
		return (int) (bytes / ShadowStatFs.BLOCK_SIZE);
	}
}
