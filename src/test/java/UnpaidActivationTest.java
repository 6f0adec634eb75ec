/*
 * Walks the game to an activation point without calling SmsBilling.pay(), so the billing send
 * refuses, then checks that nothing was sent and no activation record was stored.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The purchase check with the operator answering unpaid. */
public class UnpaidActivationTest {

    @Test
    public void unpaidActivationDestroysTheMidletAndAddsNoRecord() throws Exception {
        Phone.start();
        Phone.open(0);
        Phone.inLevel(1);
        Phone.walkTo(12, 6);
        Phone.openDoor(13, 6);
        Phone.walkTo(23, 2);
        Phone.activate(0);
        // Waits until FW.instance is cleared, with 10000 as the limit given to until.
        Phone.until(new Phone.Check() {
            public boolean holds() {
                return FW.instance == null;
            }
        }, 10000);
        // Without pay(), send throws before it sets sentTo, so sentTo stays null.
        assertNull(SmsBilling.sentTo);
        assertNull(Phone.record(Phone.ACTIVATION));
    }
}
