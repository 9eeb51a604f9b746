/*
 * Boots the phone, waits until the first screen is built and running, then taps the centre and
 * expects the language list.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootJobs {
    @Test
    public void splashIsBuiltAndLeftOnATap() throws Exception {
        Phone.boot();
        Phone.waitFor("splash built", () -> Phone.screen().levels.length > 0 && !Phone.screen().paused);
        Phone.tap(120, 160);
        Phone.waitFor("language list", () -> Phone.screen().screen instanceof ItemListScreen);
        assertTrue(Phone.screen().screen instanceof ItemListScreen);
    }
}
