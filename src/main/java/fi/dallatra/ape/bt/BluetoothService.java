/*
 * Keeps a Bluetooth RFCOMM link to one device and sends queued byte arrays over it on one thread
 * while another thread reads incoming text. start() stores the device address, sets the running
 * flag and launches both threads. The transmit thread owns the link: it creates the device and
 * socket when needed, connects, and then drains the queue once per second. The receive thread
 * waits until the connected flag is set, then reads from that socket and passes each
 * newline-terminated line to processMessage. The socket, connected and running are shared by both
 * threads and close(), so any thread can end or reset the link.
 */
package fi.dallatra.ape.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.Logger;

public class BluetoothService {
    private static final String TAG = "BTS";
    private static final UUID SSP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); 
    private BluetoothAdapter adapter;
    private Logger log;
    private String printerAddress = null;
    private BluetoothDevice btdev = null;
    /**
     * Volatile because the transmit thread creates and replaces the socket, the receive thread
     * reads from it, and close() clears it.
     */
    private volatile BluetoothSocket btdevSocket = null;
    private Thread thread = null, rthread = null;
    /**
     * Vector synchronizes each call, so send() can add at the tail while the transmit thread
     * writes and removes the head, and messages go out in the order they were added.
     */
    private Vector<byte[]> sendQueue;
    /**
     * Each loop checks this once per pass, so a thread stops only after its current sleep or
     * blocking call returns.
     */
    private volatile boolean running = false;
    private String name = "";
    /**
     * Only the transmit thread sets this, after a successful connect; either thread clears it on a
     * failure, and so does close().
     */
    private volatile boolean connected = false;
    private Object queueLock = new Object();
    private long lastRxTimestamp = 0;
	
    public BluetoothService(String name) {
        this.name = name;
        adapter = BluetoothAdapter.getDefaultAdapter();
        log = Logger.getLogger(TAG);
        log.debug("Service " + this.name + " adapter " + adapter);
        sendQueue = new Vector<byte[]>();
    }

    /**
     * Only queues the bytes: they wait until the transmit thread has a connection, and they stay
     * queued across reconnects.
     */
    public void send (byte[] msg) {
        sendQueue.add(msg);
    }
	
	
    public void start (String printerMAC) {
            log.debug("Starting " + printerMAC);

            this.printerAddress = printerMAC;
            // Flags are set before the threads start so both see running true and the link as not
            // yet connected on their first pass.
            running = true;
            connected = false;
            thread = new Thread(new TXThread(), "BTTXThread");
            thread.start();
            rthread = new Thread(new RXThread(), "BTRXThread");
            rthread.start();
    }
	
    public boolean isEndPointConnected() {
            return connected;
    }

    /**
     * running is cleared before the socket is closed, so a thread whose blocking read or connect
     * is cut short ends its loop instead of reconnecting.
     */
    public void close () {
            try {
                    log.debug("Closing " + name);
                    running = false;
                    if (btdevSocket != null) {
                            btdevSocket.close();
                            btdevSocket = null;
                    }
            } catch (Exception e) {
            }

            connected = false;
    }

    private void processMessage(String message) {
        log.debug(message);
    }

	
    class TXThread implements Runnable {
        public void run() {
            int exceptionCnt = 0;
            while (running) {
                try {
                    // With the adapter off, the thread polls every 10 s and touches neither the
                    // device nor the socket.
                    if (!adapter.isEnabled()) {
                        Thread.sleep(10000);
                        continue;
                    }
                    if (btdev == null) {
                        btdev = adapter.getRemoteDevice(printerAddress);
                        android.util.Log.d(TAG, "RemoteDev found: " + btdev.getName());
                    }
                    // The socket is reused across passes and is only rebuilt after an I/O failure
                    // sets it back to null.
                    if (btdevSocket == null) {
                        log.debug("Use UUID: " + SSP_UUID);
                        btdevSocket = btdev.createRfcommSocketToServiceRecord(SSP_UUID);
                    }
                    if (!connected){
                        // An ongoing discovery slows a connection, so it is cancelled before
                        // connect.
                        adapter.cancelDiscovery();
                        android.util.Log.d(TAG, "Connect..");
                        btdevSocket.connect();
                        log.debug("Connected successfully.");
                        // Counts I/O failures since the last successful connect and appears only
                        // in the log text.
                        exceptionCnt = 0;
                        connected = true;
                    }
					
                    OutputStream outputStream = btdevSocket.getOutputStream();
                    // Each message is flushed before it is removed, so if a write throws it stays
                    // at the head and is sent again after the reconnect.
                    while (sendQueue.size() > 0) {
                        outputStream.write(sendQueue.firstElement());
                        outputStream.flush();
                        sendQueue.remove(0);
                    }
                    // Because of this pause a message can wait up to about a second before it is
                    // sent.
                    Thread.sleep(1000);
                } catch (IOException e) {
                    // Close the socket, wait 5 s and drop it, so the next pass builds a new socket
                    // and connects again.
                    exceptionCnt++;
                    log.error("BT I/O failure number " + exceptionCnt + ": ", e);
                    connected = false;
                    try {
                        if (btdevSocket != null)
                            btdevSocket.close();
                        Thread.sleep(5000);
                    } catch (Exception e1) {
                    }
                    btdevSocket = null;
                } catch (Exception e) {
                    log.error("TXThread", e);
                    // Other failures only clear connected; the socket is kept and the next pass
                    // calls connect on it again.
                    connected = false;
                }
            }
            try {
                if (btdevSocket != null)
                    btdevSocket.close();
            } catch (IOException e0) {

            }
            log.debug("TX disconnected");
        }

    }
	
    class RXThread implements Runnable {
        @Override
        public void run() {
            // Holds decoded text past the last newline, so a line split across two reads is joined
            // before it is handled.
            StringBuilder sbBuf = new StringBuilder(512);
            InputStream inputStream = null;
            byte[] buffer = new byte[512];
            int read_in = 0;
            
            MAIN: while(running) {
                try {
                    if(!connected) {
                        // After the transmit thread connects, the first read can start up to 5 s
                        // later.
                        Thread.sleep(5000);
                        continue MAIN;
                    }
	
                    // receive comes in here
                    inputStream = btdevSocket.getInputStream();
                    // Blocks until data arrives and returns -1 at end of stream.
                    read_in = inputStream.read(buffer, 0, 512);
                    if(read_in > 0) {
                        lastRxTimestamp = System.currentTimeMillis();
                        // The bytes are decoded with the platform default charset.
                        sbBuf.append(new String(buffer, 0, read_in));
                        
                        // For example, buffered "A\nB" hands over "A", keeps "B" and goes back to
                        // reading until the next newline arrives.
                        PROCESS: while (true) {
                            // Hand over every complete line, keep the rest buffered
                            String msgBuf = sbBuf.toString();
							
                            int pos = msgBuf.indexOf("\n");
                            if (pos != -1) {
                                sbBuf.delete(0, pos+1);
                                processMessage(msgBuf.substring(0, pos));
                            } else 
                                continue MAIN;
                        }

                    } else if(read_in == 0) {
                        Thread.sleep(200);
                        log.error("IMPOSSIBLE -- this shouldn't happen (TM)!!!", new Exception());
                    } else {
                        // End of stream is turned into an IOException so it takes the same path as
                        // a failed read.
                        throw new IOException("inputStream EOF reached");
                    }
                } catch (InterruptedException e) {
                    log.warn("RX int", e);
                } catch (IOException e) {
                    log.error("RX: " + e.getMessage());
                    
                    try {
                        // Clearing the flag makes the transmit thread call connect again on its
                        // next pass, and this thread then waits in the 5 s poll until it is set.
                        connected = false;
                        Thread.sleep(2000);
                        
                    } catch (InterruptedException e1) {
                    }
                }
            };
			
            log.debug("RX disconnected");
        }
		
    }

    class BluetoothNonFatalException extends Exception {
        public BluetoothNonFatalException(String msg) {
            super(msg);
        }
    }
}
