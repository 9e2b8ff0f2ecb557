/*
 * Verifies with Robolectric that MainActivity serves successive Bluetooth clients. A shadow
 * adapter records the server socket the activity opens, and the test polls until it appears. It
 * then connects a fake remote device twice, expecting 1024 zero bytes on each socket and waiting
 * for each disconnect before the next connection.
 */
package belrelin.nl.qtbug_67672;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.KeptAdapter.class)
public class MainActivityTest {
    @Implements(BluetoothAdapter.class)
    public static class KeptAdapter extends ShadowBluetoothAdapter {
        /**
         * Volatile so that an assignment made on the thread that calls listen is seen by the
         * test's polling loop.
         */
        static volatile BluetoothServerSocket server;

        @Implementation
        protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
            return server = super.listenUsingRfcommWithServiceRecord(name, uuid);
        }
    }

    @Test(timeout = 60000)
    public void servesEachClient() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        while (KeptAdapter.server == null) Thread.sleep(10);
        BluetoothDevice client = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The second pass checks that the server accepts another client after the first one drops.
        for (int i = 0; i < 2; i++) {
            BluetoothSocket socket = shadowOf(KeptAdapter.server).deviceConnected(client);
            byte[] received = new byte[1024];
            // readFully blocks until all 1024 bytes arrive; the 60-second test timeout bounds any
            // hang.
            new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(received);
            assertArrayEquals(new byte[1024], received);
            while (socket.isConnected()) Thread.sleep(10);
        }
    }
}
