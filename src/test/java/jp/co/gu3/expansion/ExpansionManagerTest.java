/*
 * Checks that ExpansionManager places the main expansion file under Android/obb/<package> on
 * external storage with the name shown here. It also checks that no mounted path is given until
 * the file exists and is mounted, and then a content URI for the package is given.
 */
package jp.co.gu3.expansion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import jp.co.gu3.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ExpansionManagerTest {
	@Test
	public void obbPathMountAndMountedPath() throws Exception {
		ExpansionManager.setCurrentActivity(Robolectric.buildActivity(MainActivity.class).setup().get());
		File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/jp.co.gu3.punk/main.1.jp.co.gu3.punk.obb");
		assertEquals(obb.getAbsolutePath(), ExpansionManager.getAbsolutePath("main"));

		// Nothing is mounted yet, so no path.
		assertNull(ExpansionManager.getMountedPath("main"));
		obb.getParentFile().mkdirs();
		obb.createNewFile();
		ExpansionManager.mount("main");
		assertEquals("content://jp.co.gu3.punk/", ExpansionManager.getMountedPath("main"));
	}
}
