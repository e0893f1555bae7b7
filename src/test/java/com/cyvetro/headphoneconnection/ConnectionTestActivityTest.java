/*
 * Checks that the package's launch intent names ConnectionTestActivity, and that the activity,
 * built from that intent and taken through setup, does not finish at once. A package with no
 * launcher entry gives a null intent and fails the test.
 */
package com.cyvetro.headphoneconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTestActivityTest
{
	@Test
	public void isTheLauncherActivityAndStarts()
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.cyvetro.headphoneconnection");
		assertEquals(ConnectionTestActivity.class.getName(), launch.getComponent().getClassName());
		assertFalse(Robolectric.buildActivity(ConnectionTestActivity.class, launch).setup().get().isFinishing());
	}
}
