/*
 * Checks that GlobalPrefs gives one shared preferences object and that a committed value reads
 * back from it.
 */
package flipboard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalPrefsTest {
    @Test
    public void oneStoreBuiltOnceAndReadBack() {
        // The two calls return the same instance, not two separate stores.
        assertSame(GlobalPrefs.getGlobalSharedPrefs(), GlobalPrefs.getGlobalSharedPrefs());
        GlobalPrefs.getGlobalSharedPrefs().edit().putInt("k", 7).commit();
        assertEquals(7, GlobalPrefs.getGlobalSharedPrefs().getInt("k", 0));
    }
}
