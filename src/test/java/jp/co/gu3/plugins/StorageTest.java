/*
 * Checks that free space is available blocks, the last count registered and not the free count,
 * times the block size, returned as a long beyond the int range.
 */
package jp.co.gu3.plugins;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
	@Test
	public void freeBytesPastTheIntRange() {
		ShadowStatFs.registerStats("/data", 2000000, 1500000, 1000000);
		assertEquals(1000000L * ShadowStatFs.BLOCK_SIZE, Storage.getStorageFree("/data"));
	}
}
