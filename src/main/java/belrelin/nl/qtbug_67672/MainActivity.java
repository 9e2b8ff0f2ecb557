/*
 * Starts a background thread that opens an RFCOMM server socket under a fixed service UUID, then
 * loops accepting one client at a time, writing 1024 bytes and closing the connection. An
 * IOException from listening, accepting or writing ends the loop and is logged, and
 * try-with-resources closes the server socket.
 */
package belrelin.nl.qtbug_67672;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The work runs off the main thread because accept blocks until a client connects.
        new Thread() {
            @Override
            public void run() {
                UUID transferUuid = UUID.fromString("d93aaf0d-d375-4b2f-95da-eb3c2bffd971");
                try (BluetoothServerSocket serverSocket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord("Qtbug-67672", transferUuid)) {
                    Log.d("Qtbug-67672", "Listening for connections...");
                    while(true) {
                        BluetoothSocket socket = serverSocket.accept();

                        // A new Java array is zero-filled, so every client receives 1024 zero
                        // bytes.
                        byte[] buf = new byte[1024];
                        Log.d("Qtbug-67672", "Sending " + buf.length + " bytes");

                        OutputStream output = null;
                        try {
                            output = socket.getOutputStream();
                            output.write(buf, 0, buf.length);
                            output.flush();
                            Log.d("Qtbug-67672", "All bytes transferred!");
                        } finally {
                            // The finally block closes the client socket even when the write
                            // fails, before that exception leaves the loop.
                            socket.close();
                            Log.d("Qtbug-67672", "Connection closed");
                        }
                    }
                } catch (IOException e) {
                    Log.e("Qtbug-67672", "Failed getting bluetooth connections", e);
                }
            }
        }.start();
    }
}
