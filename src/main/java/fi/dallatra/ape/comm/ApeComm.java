/*
 * Keeps one authenticated TLS connection to the server for the logged-in driver and car, and
 * exchanges newline-separated TMCP messages over it, each ended by an <EOF> marker. start()
 * launches a sender thread that connects, sends AUTH and waits for AREP, then starts a receiver
 * thread and drains an in-memory send queue. A second thread resends files from a disk queue every
 * ten seconds until the server acknowledges them. Replies pass through processMessage, and APECOMM
 * XML payloads through processApecommXmlMessage, to handlers registered with the setters. The
 * threads coordinate through the volatile connected, authed and connectionStayActive flags and the
 * shared socket field.
 */
package fi.dallatra.ape.comm;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import fi.dallatra.ape.ApeCommCertificates;
import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.ProductInfo;
import fi.dallatra.ape.RegionalManager;
import fi.dallatra.ape.TravelsActivity;
import fi.dallatra.ape.car_preset.CarPreset;
import fi.dallatra.ape.hourwarranty.HourWarranty;
import fi.dallatra.ape.kpn.ApeCargobook;
import fi.dallatra.ape.kpn.ApeTripData;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.Kone;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.RapeTravel;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.ape.shift.ShiftStatisticsKPN;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.Locale;

import javax.xml.transform.TransformerException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApeComm
{
    private static final String TAG = "ApeComm";

    /**
     * Private file names that the LOCATIONS, LocationsDatabase and Pricelist replies are unpacked
     * into. The same names are then passed to the XML file handlers, which open the files
     * themselves.
     */
    final String LOCATIONS_XML_FILE = "locations.xml";
	final String PRICELIST_XML_FILE = "pricelist.xml";

	final String[] TLS_SELECT_CIPHERSUITES = { 
		"TLS_RSA_WITH_AES_128_CBC_SHA",
		"TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
		};

	/**
	 * Logged user session information
	 */
    @SuppressWarnings("serial")
	public class SessionInfo implements Serializable
    {
    	public String UserId;
        public int ShortUserId;
        public String UserFullname;
        public String CarRegNumber;
        public Date LoginTimestamp;
        public String CPIN;
        public int CarId;
        public int MaxRearWeight;
        public int MaxFrontWeight;
        public int TareFrontWeight;
        public int TareRearWeight;
        public int ReceiptBaseID;
        public int TravelBaseID;
        public int LavettiTyyppi;
        public String PrivilegesBitField;
        public int MinimumCargoWeight;
        public int AxleCount;
        public int AxleCountCombination = 7;
        public int CarFlags;
        public int MinimumCargoWeightKasetti;
        public int MinimumCargoWeightPuolipera;
        public String AuthIMEI;
        public int Kilometers;
        public String YID;
        public int logOutKilometers;
        public float MurskeAlePros;
        public String UserPIN;
        /**
         * Stays -1 unless the AREP reply has more than 21 lines. The AREP branch changes the
         * region only when this is above -1 and no car presets arrived.
         */
        public int priceCalcType = -1; // contractPriceCalc
        public int billingCompanyId = -1;
        public JSONArray carPresets;
        /**
         * When set, its billingCompanyId takes precedence over the session one in the
         * seven-argument setClientStatus.
         */
        public CarPreset selectedCarPreset;
        public boolean isSiirtoOn = false; // Siirto-ajossa

        /**
         * Returns summary of session information
         */
        public String toString()
        {
            return "[" + LoginTimestamp + ": " + CarRegNumber + " " + UserId + "]";
        }
    };

    // <editor-fold desc="Status statics">
    public static final int STATE_KEEPCURRENT = -1;
    public static final int STATE_OFFLINE = 0;
    public static final int STATE_VACANT = 1;
    public static final int STATE_OCCUPIED = 2;
    public static final int STATE_WAITING = 3;
    public static final int STATE_HOURWORK = 4;
    public static final int STATE_BREAK = 5;
    public static final int STATE_BAIL = 6;

    /**
     * Values sent as cargobookState by AckCargobook. The SREP branch acknowledges manually sent
     * cargobooks with CARGOBOOKSTATE_Received.
     */
    public static final int CARGOBOOKSTATE_Error = -1;
    public static final int CARGOBOOKSTATE_Declined = -2;
    public static final int CARGOBOOKSTATE_Undelivered = 0;
    public static final int CARGOBOOKSTATE_Received = 1;
    public static final int CARGOBOOKSTATE_Completed = 2;
    public static final int CARGOBOOKSTATE_RetroactivelyAborted = 3;

    // </editor-fold>

    private SessionInfo sessionInfo = new SessionInfo();

    private Thread senderThread;
	/**
	 * Filled by sendQueued and drained by SenderThread about every 100 ms. connect() clears it, so
	 * any message not yet written when a connection drops is lost. Durable sends go through the
	 * file queue instead.
	 */
	private LinkedBlockingDeque<ApeCommMsg> sendQueue;
	/**
	 * Not final because SenderThread rewrites it after each failure, based on the failure count.
	 * The actual wait is this value plus a random 0 to RECONNECT_RANDOM_DELAY-1 ms.
	 */
	int RECONNECT_MINIMUM_DELAY = 10000;
    final int RECONNECT_RANDOM_DELAY = 20000;

    /**
     * Each handler stays null until its setter runs. Most branches of processMessage copy the
     * field into a local and skip the call when it is null, so a message with no handler
     * registered is dropped.
     */
    private IConnectionHandler connHandler;
    private IApeCommHandler imsgHandler;
    private IApeCommHandler tdsOrderHandler;
    private IApeCommHandler fileGetHandler;
    private IApeCommHandler openOrdersHandler;
    private IApeCommHandler preOrdersHandler;
    private IApeCommHandler phoneBookHandler;
    private IApeCommHandler stationInfoHandler;
    private IApeCommHandler accountReportHandler;
    private IApeCommHandler errorInputEnabledHandler;
    private IApeCommHandler feetableHandler;
    private IXmlFileHandler locationsUpdateHandler;
    private IApeCommHandler appVersionUpdateHandler;
    private IApeCommHandler ordersDigestHandler;
    private IApeCommHandler myStatusHandler;
    private IApeCommHandler sqliteUpdateCSVHandler;
    private IApeCommHandler changeUpdateSqliteHandler;
    private IApeCommHandler kalustoFeaturesHandler;
    private IXmlFileHandler pricelistUpdateHandler;
    private IApeCommHandler xmlReportHandler;
    private IApeCommHandler updateTravelAnswerHandler;
    private IApeCommHandler kpnNewCustomerHandler;
    private IApeCommHandler kpnNewWorksiteHandler;
    private IApeCommHandler kpnBulletinsHandler;
    private IApeCommHandler kpnUpdateTravelHandler;
    private IApeCommHandler updateRegionalHandler;
    private IApeCommHandler updateRegionIDHandler;
    private IApeCommHandler xmlReportTravelsHandler;
    private IApeCommHandler dupeConnectionHandler;
    private IApeCommHandler cancelTripHandler;

    /**
     * Bounded to five documents by the constructor. processXmlRecords fills it and callers drain
     * it with nextCargobook.
     */
    private LinkedBlockingDeque<Document> receivedCargobooks;

	/**
	 * Locale.US keeps the digits and separators ASCII whatever the device locale is, so the server
	 * can parse the timestamps.
	 */
	private final DateFormat SERVER_DATETIME_FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); 
	private final DateFormat SERVER_DATE_FMT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

	private Logger log;

	/**
	 * Send queue: messages are stored as TMCP files in this path
	 */
	private File queueSubPath;

    private Thread persistentSendQueueThread;

	private PersistentSendQueueHandler persistentSendQueueHandler;

	/**
	 * Maps queue file name to the millisecond time its content was sent. It is created when the
	 * queue thread starts and guarded by syncObject, because the receiver thread removes entries
	 * when acks arrive.
	 */
	private HashMap<String, Long> persistentSendsInFlight;

    /**
     * Milliseconds allowed for the plain TCP connect, on both the main socket and the
     * single-request sockets.
     */
    final int CONNECT_TIMEOUT = 10000;
    final int AUTH_TIMEOUT = 21000;
	private String[] serverAddressesArr;
	private int serverPort;
	private ApeCommCertificates apeCommCertificates;
	/**
	 * True from start() until stop(); every thread loop in this class ends once it reads false.
	 */
	private volatile boolean connectionStayActive = true;
	/**
	 * Set true in connect() right after the TLS socket is created and before AUTH is sent. It goes
	 * false through closeSocket, a receive error, or a receive timeout detected in sendQueued.
	 */
	private volatile boolean connected = false;
    /**
     * True only after an AREP reply has been fully processed. The receiver thread does not read
     * the socket while this is false.
     */
    private volatile boolean authed = false;
    private long lastRxTimestamp;
	private volatile Socket socket;
	private SSLSocketFactoryEx sslFactory;
	/**
	 * Written by setSelfDriveOffStatus. sendWaypoint turns it into the trackable element, with
	 * true giving 1.
	 */
	private boolean selfDriveOff = true;
    private String connectedServerAddr = "";
    private int apeVersion = 0;
    private Context context = null;
    /**
     * Lock object for persistentSendsInFlight, shared by the queue thread and the receiver
     * thread's ack handling.
     */
    private Object syncObject = new Object();
	/**
	 * Last state given to a setClientStatus overload that records it. The AREP branch resends it
	 * after each successful authentication.
	 */
	private int latestClientStatus = STATE_OFFLINE;

	/**
	 * @param serverAddresses String separated by ";" (without quotes) addresses. Addresses are 
	 * tried in order.
	 * @param serverPort Server port to be connected 
	 * @param apeCommCertificates Handle to make Certificates and SSLContext available to AWS job
	 * @param apeVersion Integer version code for testing application version. Other side often 
	 * wants to see this one.
	 * @param queueDirName Directory for storing undelivered messages
	 * @throws NoSuchAlgorithmException 
	 * @throws KeyManagementException 
	 */
	public ApeComm(String serverAddresses, int serverPort, ApeCommCertificates apeCommCertificates, int apeVersion,
                   Context context, String queueDirName) throws NoSuchAlgorithmException, KeyManagementException
	{
		this.apeCommCertificates = apeCommCertificates;
		// Split keeps the addresses in the given order. connect() and connectOnly() try them from
		// first to last and stop at the first that works.
		this.serverAddressesArr = serverAddresses.split(";");
		this.serverPort = serverPort;

		senderThread = null;
		sendQueue = new LinkedBlockingDeque<ApeCommMsg>();
		random = new Random();
		this.apeVersion = apeVersion;
        // File, preference and system-service calls below use this stored application context, not
        // the one passed in.
        this.context = context.getApplicationContext();

		log = LogManager.getLogger(TAG);
		log.info("ApeComm initialized. Total server addresses: " + serverAddressesArr.length);

		queueSubPath = new File(context.getFilesDir(), queueDirName);
		// mkdir() also returns false when the directory already exists, so only the isDirectory
		// check below decides whether creation failed.
		log.info("ApeComm queue path: " + queueSubPath + " " + queueSubPath.mkdir());
        if (!queueSubPath.isDirectory())
        {
            log.error(TAG + ": queue path creation failed: " + queueSubPath);
        }

        sslFactory = this.apeCommCertificates.getSSLSocketFactory();

        // With capacity 5, add() on this deque throws IllegalStateException once five documents
        // are waiting.
        receivedCargobooks = new LinkedBlockingDeque<>(5);
	}

    private void rxPing()
    {
        // Called on every received chunk and at the start of each connect, so rxIsTimeouted
        // measures silence on the current connection only.
        lastRxTimestamp = System.currentTimeMillis();
    }

    private boolean rxIsTimeouted()
    {
        // Example: the last data arrived 130 000 ms ago, so delta_ms is 130 000, which exceeds 120
        // 000, and the method returns true.
        long delta_ms = System.currentTimeMillis() - lastRxTimestamp;
        if (delta_ms > 120000) // 120 seconds
        {
            log.error("rxIsTimeouted: NO DATA RECEIVED FOR " + delta_ms);
            return true;
        }

        return false;
    }

    public void setSelfDriveOffStatus(boolean selfDriveOn)
    {
        // The argument is stored as given into selfDriveOff, which sendWaypoint reports as
        // trackable 1 when true.
        this.selfDriveOff = selfDriveOn;
    }

    public void setConnHandler(IConnectionHandler connHandler)
    {
        this.connHandler = connHandler;
    }

    public void setImsgHandler(IApeCommHandler imsgHandler)
    {
        this.imsgHandler = imsgHandler;
    }

    public void setTdsOrderHandler(IApeCommHandler tdsOrderHandler)
    {
        this.tdsOrderHandler = tdsOrderHandler;
    }

    public void setFileGetHandler(IApeCommHandler fileGetHandler)
    {
        this.fileGetHandler = fileGetHandler;
    }

    public void setOpenOrdersHandler(IApeCommHandler openOrdersHandler)
    {
        this.openOrdersHandler = openOrdersHandler;
    }

    public void setPreOrdersHandler(IApeCommHandler preOrdersHandler)
    {
        this.preOrdersHandler = preOrdersHandler;
    }

    public void setStationInfoHandler(IApeCommHandler stationInfoHandler) { this.stationInfoHandler = stationInfoHandler; }

    public void setPhoneBookHandler(IApeCommHandler phoneBookHandler)
    {
        this.phoneBookHandler = phoneBookHandler;
    }

    public void setAccountReporthandler(IApeCommHandler accountReportHandler)
    {
        this.accountReportHandler = accountReportHandler;
    }

    public void setErrorInputEnabledHandler(IApeCommHandler errorInputEnabledHandler)
    {
        this.errorInputEnabledHandler = errorInputEnabledHandler;
    }

    public void setFeetableHandler(IApeCommHandler feetableHandler) {
        this.feetableHandler = feetableHandler;
    }

    public void setLocationsUpdateHandler(IXmlFileHandler locationsUpdateHandler)
    {
        this.locationsUpdateHandler = locationsUpdateHandler;
    }

    public void setAppVersionUpdateHandler(IApeCommHandler appVersionUpdateHandler)
    {
        this.appVersionUpdateHandler = appVersionUpdateHandler;
    }

    public void setOrdersDigestHandler(IApeCommHandler ordersDigestHandler)
    {
        this.ordersDigestHandler = ordersDigestHandler;
    }

    public void setMyStatusHandler(IApeCommHandler myStatusHandler)
    {
        this.myStatusHandler = myStatusHandler;
    }

    public void setSqliteUpdateCSVHandler(IApeCommHandler sqliteUpdateCSVHandler){ this.sqliteUpdateCSVHandler = sqliteUpdateCSVHandler;}
    public void setChangeUpdateSqliteHandler(IApeCommHandler changeUpdateSqliteHandler)
    {
        this.changeUpdateSqliteHandler = changeUpdateSqliteHandler;

    }

    public void setKalustoFeaturesHandler(IApeCommHandler kalustoFeaturesHandler)
    {
        this.kalustoFeaturesHandler = kalustoFeaturesHandler;
    }

    public void setPricelistUpdateHandler(IXmlFileHandler pricelistUpdateHandler)
    {
        this.pricelistUpdateHandler = pricelistUpdateHandler;
    }

    public void setXmlReportHandler(IApeCommHandler xmlReportHandler)
    {
        this.xmlReportHandler = xmlReportHandler;
    }

    public void setUpdateTravelAnswerHandler(IApeCommHandler updateTravelAnswerHandler)
    {
        this.updateTravelAnswerHandler = updateTravelAnswerHandler;
    }

    public void setKPNNewCustomerHandler(IApeCommHandler kpnNewCustomerHandler)
    {
        this.kpnNewCustomerHandler = kpnNewCustomerHandler;
    }

    public void setKPNNewWorksiteHandler(IApeCommHandler kpnNewWorksiteHandler)
    {
        this.kpnNewWorksiteHandler = kpnNewWorksiteHandler;
    }
    public void setKPNBulletinsHandler(IApeCommHandler kpnBulletinsHandler)
    {
        this.kpnBulletinsHandler = kpnBulletinsHandler;
    }

    public void setKpnUpdateTravelHandler(IApeCommHandler kpnUpdateTravelHandler) {
        this.kpnUpdateTravelHandler = kpnUpdateTravelHandler;
    }

    public void setUpdateRegionalHandler(IApeCommHandler updateRegionalHandler)
    {
        this.updateRegionalHandler = updateRegionalHandler;
    }

    public void setUpdateRegionIDHandler(IApeCommHandler updateRegionIDHandler)
    {
        this.updateRegionIDHandler = updateRegionIDHandler;
    }
    public void setKpnTravelUpdateHandler(IApeCommHandler kpnUpdateTravelHandler) {
        this.kpnUpdateTravelHandler = kpnUpdateTravelHandler;
    }

    public void setXmlReportTravelsHandler(IApeCommHandler xmlReportTravelsHandler)
    {
        this.xmlReportTravelsHandler = xmlReportTravelsHandler;
    }

    public void setDupeConnectionHandler(IApeCommHandler dupeConnectionHandler)
    {
        this.dupeConnectionHandler = dupeConnectionHandler;
    }

    public void setCancelTripHandler(IApeCommHandler cancelTripHandler)
    {
        this.cancelTripHandler = cancelTripHandler;
    }

    /**
     * Directory scanned by the persistent queue thread; each file in it holds one TMCP message
     * waiting for acknowledgement.
     */
    public File QueuePath()
	{
		return queueSubPath;
	}

	/**
	 * Connects to server and authenticates.
	 * @param userId
	 * @param carRegNumber
	 * @param cpin
	 * @param kilometers
	 * @param userPin
	 * @param authImei
	 */
	public void start(String userId, String carRegNumber, String cpin, int kilometers, String userPin, String authImei)
	{
        // Does nothing while a sender thread exists. stop() clears that field only at the end of
        // its background cleanup, so a start() issued right after stop() can return without
        // starting.
        if (senderThread != null) return;

        sessionInfo.UserId = userId;
        sessionInfo.CarRegNumber = carRegNumber;
        sessionInfo.CPIN = cpin;
        sessionInfo.Kilometers = kilometers;
        // CarId is reset to 0 until AREP supplies the real one, so waypoints and statuses built
        // before then carry car id 0.
        sessionInfo.CarId = 0;
        sessionInfo.UserPIN = userPin;
        sessionInfo.AuthIMEI = authImei;

        log.info("start login using " + sessionInfo.AuthIMEI);

        // Set before either thread starts, because both loops exit as soon as they read false.
        connectionStayActive = true;
		senderThread = new Thread(new SenderThread());
		senderThread.setName("ApeCommSender");
		senderThread.start();

		// A new queue handler is made on each start; its run() creates a fresh in-flight map.
		persistentSendQueueHandler = new PersistentSendQueueHandler(context);
		persistentSendQueueThread = new Thread(persistentSendQueueHandler);
		persistentSendQueueThread.setName("PSQ");
		persistentSendQueueThread.start();

	}

    public SessionInfo getSessionInfo()
    {
        return sessionInfo;
    }

	/**
	 * Stop and throw away current session. Used as LOGOUT.
	 * @param logOutKilometers
	 */
	public void stop(int logOutKilometers)
    {
		// Copied into a final local so the anonymous Runnable below can capture it.
		final int logOutKm = logOutKilometers;
		// Cleanup runs on its own thread because joining the sender thread can block for a long
		// time, for example while it sleeps before a reconnect.
		new Thread(new Runnable()
		{
			public void run()
			{
				log.debug("<<< CLEANUP");
		        // Cleared before anything else so that each loop stops at its next check of the
		        // flag.
		        connectionStayActive = false;

                // Interrupting wakes the queue thread from its ten-second sleep; since the flag is
                // already false, it then leaves its loop.
                if (persistentSendQueueThread != null)
                    persistentSendQueueThread.interrupt();

                // QUIT is sent only on an authenticated link. It is written with sendDirect
                // because the sender thread, which drains the queue, may already be stopping.
                if (authed)
                {
                    try
                    {
                        sendDirect(new ApeCommMsg("QUIT").addParam(String.valueOf(logOutKm)));
                        log.debug("QUIT sent");
                    }
                    catch (Exception e)
                    {
                        log.error("QUIT: " + e.getMessage());
                    }
                }

                // Closing the socket makes blocked reads and writes in the receiver and sender
                // threads fail, so they reach their flag checks and end.
                closeSocket();

                try
                {
                    log.debug("Join senderThread...");
                    // Only the sender thread is joined; the receiver thread ends on its own once
                    // the flag is false.
                    senderThread.join();
                    log.debug("senderThread joined");
                }
                catch (Exception e)
                {
                    log.error("JOIN: " + e.getMessage());
                }

                senderThread = null;
                persistentSendQueueThread = null;

	            log.debug(">>> END CLEANUP");
			}
		}).start();

		// These fields are blanked at once on the caller's thread, while the cleanup thread may
		// still be running.
		sessionInfo.UserId = "";
        sessionInfo.CarRegNumber = "";
        sessionInfo.CPIN = "";
        sessionInfo.UserPIN = "";
	}

	protected void sendQueued(ApeCommMsg msg) throws ApeCommException
	{
        // A send doubles as the receive-timeout check. Clearing connected here makes
        // SenderThread's next pass throw and start a reconnect.
        if (connected && rxIsTimeouted())
        {
            log.warn("NO DATA RECEIVED - connection timeout detected at " + msg.getTmcpMsg().substring(0, 5));
            connected = false;
        }

		// The message string is the error code that callers receive, in the same style as the
		// codes thrown by connect().
		if (!connected) throw new ApeCommException("apecomm_notconnected");

		// Only queued here; SenderThread writes it within about 100 ms if the link is still up.
		sendQueue.addLast(msg);
	}

	/**
	 * Synchronized so that the PONG from the receiver thread, the QUIT from stop() and queue
	 * draining from SenderThread never interleave their bytes on the stream.
	 */
	protected synchronized void sendDirect(ApeCommMsg msg) throws IOException
	{
		socket.getOutputStream().write(msg.getTmcpBytes());
		socket.getOutputStream().flush();
	}

	/**
	 * Shuts down both directions first, so peers and blocked reads see the end, then closes.
	 * Errors are ignored because the socket may already be half closed. Both flags are reset even
	 * when no socket exists.
	 */
	protected void closeSocket()
	{
		if( socket != null )
		{
			log.debug("closing Socket");
			try { socket.shutdownInput(); socket.shutdownOutput(); } catch( Exception e ) {}
			try { socket.close(); } catch( Exception e ) {}
			log.debug("closed Socket");
		}

		connected = false;
		authed = false;
		socket = null;
	}

	protected void processMessage(String msg) throws Exception
	{
		try
		{
			String[] parts = msg.split("\n");
			String msgType = parts[0];

			if (msgType.equals("PING"))
			{
				// Answered directly instead of being queued, so the reply goes out without waiting
				// for the send queue.
				sendDirect(new ApeCommMsg("PONG"));
			}
			else if (msgType.equals("AREP")) // AUTH REPLY
			{
                log.debug(msg);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
				sessionInfo.LoginTimestamp = sdf.parse(parts[1]);
				sessionInfo.ShortUserId = Integer.parseInt(parts[3]);
                // Stored in preferences so that the driver id outlives the session object.
                AppGlobals.appPrefs(context).edit().putInt("saved_sessioninfo_driver_id",sessionInfo.ShortUserId).apply();
				sessionInfo.UserFullname = parts[4];
				sessionInfo.MaxFrontWeight = Integer.parseInt(parts[5]);
				sessionInfo.MaxRearWeight = Integer.parseInt(parts[6]);
				sessionInfo.TareFrontWeight = Integer.parseInt(parts[7]);
				sessionInfo.TareRearWeight = Integer.parseInt(parts[8]);
				sessionInfo.LavettiTyyppi = Integer.parseInt(parts[9]);
				sessionInfo.PrivilegesBitField = parts[10];
				sessionInfo.MinimumCargoWeight = Integer.parseInt(parts[11]);
				sessionInfo.AxleCount = Integer.parseInt(parts[12]);
				sessionInfo.CarFlags = Integer.parseInt(parts[13]);
				sessionInfo.MinimumCargoWeightKasetti = Integer.parseInt(parts[14]);
				sessionInfo.MinimumCargoWeightPuolipera = Integer.parseInt(parts[15]);
				sessionInfo.CarId = Integer.parseInt(parts[16]);
                AppGlobals.appPrefs(context).edit().putInt("saved_sessioninfo_car_id", sessionInfo.CarId).apply();
				sessionInfo.CarRegNumber = parts[17];
				sessionInfo.YID = parts[18];

				try
				{
					sessionInfo.MurskeAlePros = Float.parseFloat(parts[19]);
					sessionInfo.AxleCountCombination = Integer.parseInt(parts[20]);
				}
				catch (Exception e) {}

				if (parts.length > 21)
				{
					sessionInfo.priceCalcType = Integer.parseInt(parts[21]);
				}

                if (parts.length > 22)
                {
                    if(parts[22] != null) {
                        sessionInfo.billingCompanyId = Integer.parseInt(parts[22]);
                        if(parts.length >= 24 && parts[23] != null){
                            JSONArray s = new JSONArray(parts[23]);
                            if(s.length() == 0){
                                AppGlobals.appPrefs(context).edit().putInt("saved_sessioninfo_billing_id",sessionInfo.billingCompanyId).apply();
                                Log.wtf("instancetest","saving billing id "+sessionInfo.billingCompanyId+" to prefs");
                            }else{
                                Log.wtf("instancetest","NOT saving billing id, presets available");
                            }
                        }else{
                            AppGlobals.appPrefs(context).edit().putInt("saved_sessioninfo_billing_id",sessionInfo.billingCompanyId).apply();
                            Log.wtf("instancetest","saving billing id "+sessionInfo.billingCompanyId+" to prefs");
                        }
                    }
                }

                if (parts.length > 23 && parts[23] != null && new JSONArray(parts[23]).length() > 0)
                {
                    sessionInfo.carPresets = new JSONArray(parts[23]);
                }
                else if(sessionInfo.priceCalcType > -1)
                {
                    sessionInfo.carPresets = null;

                    if(sessionInfo.priceCalcType != RegionalManager.getInstance(context).getRegionNumber()){
                        log.debug("changing region from " + RegionalManager.getInstance(context).getRegionNumber() + " to " + sessionInfo.priceCalcType);
                        RegionalManager.getInstance(context).setRegion(AppGlobals.Conf.getString("region"), sessionInfo.priceCalcType);
                        AppGlobals.Conf.put("contractPriceCalcType", sessionInfo.priceCalcType);
                        AppGlobals.saveClientConf();
                        PriceCalculator.getInstance().ChangePriceCalcType(sessionInfo.priceCalcType);
                    }
                }
                else
                {
                    sessionInfo.carPresets = null;
                }

                log.info("AREP received carId " + sessionInfo.CarId + ": " + sessionInfo);
				// After every login or reconnect, a status above offline is sent again. It stays
				// in the queue because connect() cleared the queue before AUTH and connected is
				// already true at this point.
				if (getClientStatus() > 0)
                {
                    setClientStatus(getClientStatus(), "");
                }

				// Set last, so the receiver thread, which waits on this flag, starts reading only
				// after all session fields are filled.
				authed = true;
			}
			else if (msgType.equals("FAIL")) // SECURITY FAIL for AUTH
            {
                IApeCommHandler accountReportHandler = this.accountReportHandler;
                if(accountReportHandler != null){
                    accountReportHandler.handleAccountReport(parts[1]);
                }
			}
			else if (msgType.equals("TALK"))
			{
				// [ Line2[B64(Msg)] ] [ Line3[B64(Msg)] ] ... ]
			}
			else if (msgType.equals("GETORDERMANUALLY"))
			{
				log.debug(msg);
				// Payloads of this and most later types are Base64 without line wraps, decoded as
				// UTF-8.
				String orderData = new String(Base64.decode(parts[1], Base64.NO_WRAP), "UTF-8");
				IApeCommHandler tdsOrderHandler = this.tdsOrderHandler;
				if(tdsOrderHandler != null)
				{
					tdsOrderHandler.handleTdsOrder(orderData);
				}
			}
			else if (msgType.equals("FILE_GET"))
			{
				String fileName = parts[1];
				log.debug("FILE_GET " + fileName);
				try
				{
					Runtime rt = Runtime.getRuntime();
					// Only logs memory figures; a failure there is logged and the file request
					// still goes to the handler.
					log.info("Memory usage free: " + (rt.freeMemory()/1024) + "K total: " + (rt.totalMemory()/1024) + "K used: " + ((rt.totalMemory()-rt.freeMemory())/1024) + "K");
				}
				catch (Exception e)
				{
					log.error("error getting meory usage: " + e.getMessage());
				}
				IApeCommHandler fileGetHandler = this.fileGetHandler;
				if(fileGetHandler != null){
					fileGetHandler.handleFILE_GET(fileName);
				}
	        }
			else if (msgType.equals("CHCONF_SET"))
	        {
	        	String confString = new String(Base64.decode(parts[1], Base64.NO_WRAP), "UTF-8");

	        	// Rejects quotes, CR and LF, then splits on '='. Example: "a=b" stores key a with
	        	// value b. "a=b=c" stores only b, because the split yields three parts and only
	        	// index 1 is used.
	        	if (confString.indexOf('"') != -1 || confString.indexOf('\n') != -1 || confString.indexOf('\r') != -1)
	        	{
	        		throw new InvalidParameterException("invalid characters detected in confstring: " + confString);
	        	}

	        	String[] confParts = confString.split("=");
	        	AppGlobals.Conf.put(confParts[0], confParts[1]);
	        	log.debug("ChConf: " + confParts[0] + " = " + confParts[1]);
	        	// The reply is queued before the configuration is written, so the server gets OK
	        	// even if saving fails afterwards.
	        	sendChConfResult("OK" + " " + confParts[0] + " = " + confParts[1]);

	        	AppGlobals.saveClientConf();
	        }
	        else if (msgType.equals("CHCONF_GET"))
	        {
	        	sendChConfResult(AppGlobals.Conf.toString());
	        }
	        else if (msgType.equals("SREP"))
	        {
	        	String filename = parts[2];

                Log.wtf("cargobook", "srep: "+parts[2]);
	        	if (parts[1].equals("OK"))
	        	{
					// Cargobook tracking when sent manually
					if (filename.startsWith("CB_"))
					{
						try
						{
							File f = new File(queueSubPath, filename);
							FileInputStream fis = new FileInputStream(f);
							String content;
							try
							{
								BufferedReader br = new BufferedReader(new InputStreamReader(fis));
								// The first line of the queue file is skipped; the second is the
								// Base64 content that saveAsOfflineSEND put there.
								br.readLine();

								content = new String(Base64.decode(br.readLine(), Base64.NO_WRAP), "UTF-8");
							}
							finally
							{
								fis.close();
							}

                            Document doc = AppGlobals.AFS(context).readXmlDocument(content);
                            String volzID = doc.getElementsByTagName("vaakakirjat_pats_id").item(0).getTextContent();
                            String tuotannonKausi = doc.getElementsByTagName("vaakakirjat_tuotantokaudet_kausinumero").item(0).getTextContent();

							// A preference named after the file exists only when the flagged
							// sendCargoBookManually overload wrote it. Its flag is forwarded and
							// the key removed.
							if(AppGlobals.appPrefs(context).contains(filename)){
								log.debug("ACK manual cargobook, overwrite volz: "+AppGlobals.appPrefs(context).getBoolean(filename, false));
								AckCargobook(volzID, tuotannonKausi, CARGOBOOKSTATE_Received, true, AppGlobals.appPrefs(context).getBoolean(filename, false));
								AppGlobals.appPrefs(context).edit().remove(filename).apply();
							}else{
								AckCargobook(volzID, tuotannonKausi, CARGOBOOKSTATE_Received, true);
							}
						}
						catch (Exception e)
						{
							log.error("Error in srep: "+e.getMessage());
						}
					}

	        		// Deletes the queue file and its in-flight entry, so the file is not resent.
	        		persistentSendQueueHandler.ackReceivedFile(filename);
	        	}
	        	else
	        	{
	        		Log.d(TAG, "SREP failure: " + parts[1]);
	        	}
	        	// The in-flight entry is also cleared on failure, so the queue thread resends the
	        	// file, which still exists, on its next scan.
	        	synchronized (syncObject) { persistentSendsInFlight.remove(filename); }
	        }
	        else if (msgType.equals("QSENDREP"))
	        {
	        	String filename = parts[1];

	        	// The log is skipped only for a file named exactly wp.xml.
	        	if (!filename.equals("wp.xml"))
	        		log.debug("QSENDREP " + filename);

	        	// Acknowledged without checking any result: the file is deleted at once.
	        	synchronized (syncObject) { persistentSendsInFlight.remove(filename); }
        		persistentSendQueueHandler.ackReceivedFile(filename);
	        }
			else if (msgType.equals("TDS_OPENORDERS"))
			{
				String orders = new String(Base64.decode(parts[1], Base64.NO_WRAP), "UTF-8");
				IApeCommHandler openOrdersHandler = this.openOrdersHandler;
				if(openOrdersHandler != null)
				{
					openOrdersHandler.handleOpenOrders(orders);
				}
			}
            else if (msgType.equals("ENNAKOT"))
            {
                String orders = "";

                // A reply without a payload line reaches the handler as an empty string.
                if (parts.length > 1)
                    orders = new String(Base64.decode(parts[1], Base64.NO_WRAP), "UTF-8");

                IApeCommHandler preOrdersHandler = this.preOrdersHandler;
                if(preOrdersHandler != null)
                {
                    preOrdersHandler.handlePreOrders(orders);
                }
            }
			else if (msgType.equals("STATIONINFO_JSON"))
			{
				String stationJsonInfo = new String(Base64.decode(parts[1], Base64.NO_WRAP), "UTF-8");
				IApeCommHandler stationInfoHandler = this.stationInfoHandler;
				if(stationInfoHandler != null){
					stationInfoHandler.handleStationInfo(stationJsonInfo);
				}
			}
            else if (msgType.equals("PHBK"))
            {
            	// A phone book reply without a payload line is ignored.
            	if (parts.length > 1)
            	{
            		String phoneBook = new String(Base64.decode(parts[1], Base64.NO_WRAP), "UTF-8");
            		IApeCommHandler phoneBookHandler = this.phoneBookHandler;
                    if(phoneBookHandler != null){
                    	phoneBookHandler.handlePhoneBook(phoneBook);
                    }
            	}
            }
            else if (msgType.equals("ACCT"))
            {
                String account = new String(Base64.decode(parts[1], Base64.NO_WRAP), "UTF-8");
                IApeCommHandler accountReportHandler = this.accountReportHandler;
                if(accountReportHandler != null){
                	accountReportHandler.handleAccountReport(account);
                }
            }
            else if (msgType.equals("FEETABLE"))
            {
                String feetable = new String(Base64.decode(parts[1], Base64.NO_WRAP), "UTF-8");
                IApeCommHandler feetableHandler = this.feetableHandler;
                if(feetableHandler != null){
                	feetableHandler.handleFeeTable(feetable);
                }
            }
            else if (msgType.equals("LOCATIONS"))
            {
                // The GZip payload is unpacked into a private file, and the handler is then given
                // that file's name.
                byte[] compressed = Base64.decode(parts[1], Base64.NO_WRAP);
                log.debug("Compressed data length: " + compressed.length);
                decompressGZipDocumentToFile(compressed, LOCATIONS_XML_FILE);
                IXmlFileHandler locationsUpdateHandler = this.locationsUpdateHandler;
                if(locationsUpdateHandler != null){
                	locationsUpdateHandler.handle(LOCATIONS_XML_FILE);
                }
            }
            else if (msgType.equals("GetKalustoFeatures"))
            {
				Log.d("ShowKalustoQuery", "getKalustFeature: "+ parts[1]);
                IApeCommHandler kalustoFeaturesHandler = this.kalustoFeaturesHandler;
                if(kalustoFeaturesHandler != null){
                    // Decoded with the platform default charset, unlike the UTF-8 branches above.
                    kalustoFeaturesHandler.handleKalustoFeaturesHandler(new String(Base64.decode(parts[1], Base64.NO_WRAP)));
                }
            }
            else if (msgType.equals("APP_VERSION_UPDATE"))
            {
                int versionCode = Integer.parseInt(parts[1]);
                String versionUrl = parts[2];
                IApeCommHandler appVersionUpdateHandler = this.appVersionUpdateHandler;
                if(appVersionUpdateHandler != null){
                    appVersionUpdateHandler.handleAppVersionUpdate(versionCode, versionUrl);
                }
            }
            else if (msgType.equals("MYSTATUS"))
            {
                IApeCommHandler myStatusHandler = this.myStatusHandler;
                if(myStatusHandler != null){
                    myStatusHandler.handleMyStatus(new String(Base64.decode(parts[1], Base64.NO_WRAP), "UTF-8"));
                }
            }
            else if (msgType.equals("APECOMM"))
            {
                // The XML text is decoded with the platform default charset and then dispatched on
                // its action element.
                processApecommXmlMessage(new String(Base64.decode(parts[1], Base64.NO_WRAP)));
            }
            else if (msgType.equals("APECOMMACK"))
            {
                Log.d("ApeComm", "APECOMMACK: "+ parts[1]);
                // Deletes the queue file named in the ack, which is how files stored by
                // saveAsOfflineAPECOMM leave the queue.
                persistentSendQueueHandler.ackReceivedFile(parts[1]);
            }
			else if (msgType.equals("GETISEIRA"))
			{
				IApeCommHandler errorInputEnabledHandler = this.errorInputEnabledHandler;
				if(errorInputEnabledHandler != null){
					errorInputEnabledHandler.handleErrorInputEnabled(parts[1]);
				}
			}
			else
			{
                // Unknown types are only logged and produce no reply.
                log.warn("Unknown TMCP message: " + msg);
			}
		}
		catch (Exception e)
		{
			// Any failure is rethrown as a plain Exception. In RxThread this reaches the general
			// catch, which drops connected and authed so SenderThread reconnects. In
			// syncWaitForAREP it makes connect() move on to the next address.
			log.error("processMessage", e);
			log.debug("MSG:"+msg);
			throw new Exception("processMessage failed");
		}
	}

	private void processApecommXmlMessage(String msg) throws Exception{

	    // A null result is treated as malformed input and ignored, without any reply.
	    Document xml = AppGlobals.AFS(context).readXmlDocument(msg);
        log.debug("APECOMMXML_MSG: MESSAGE WAS RECEIVED");

        if(xml == null){
            log.debug("APECOMMXML_MSG: XML was not well formet");
            return;
        }

        Element rootElement = xml.getDocumentElement();

        // Takes the first action, type and seqnum elements found under the root. seqnum is passed
        // back as the message id of SqlMessageResponse replies.
        String action = rootElement.getElementsByTagName("action").item(0).getTextContent();
        String messagetype = rootElement.getElementsByTagName("type").item(0).getTextContent();
        int seqnum = Integer.parseInt(rootElement.getElementsByTagName("seqnum").item(0).getTextContent());

        log.debug("APECOMMXML_MSG: " + action + " " + messagetype + " " + seqnum);

        // params stays null when the message has no params element; the branches below that read
        // it assume it is present.
        Element params = null;
        NodeList param_list = rootElement.getElementsByTagName("params");
        if(param_list.getLength() > 0){
            params = (Element)param_list.item(0);
        }

        Log.d("testiii","action: "+action);
        if(action.equals("PATSDataUpdate_CSV"))
        {
            // The CSV blob is unpacked into a fixed file name, and the handler reads that file.
            saveCompressedApecommFile("apecomm_file.blob", rootElement);
            sqliteUpdateCSVHandler.handleSQLiteUpdateCSV("apecomm_file.blob");
        }
        else if (action.equals("DupeHandler"))
        {
            this.dupeConnectionHandler.handleDupeConnection();
        }
        else if(action.equals("Pricelist"))
        {
            // The pricelist is saved and the handler notified only when attached is "yes"; any
            // other value is ignored.
            String attached = params.getElementsByTagName("attached").item(0).getTextContent();
            if (attached.equals("yes"))
            {
                String pricelistVersion = params.getElementsByTagName("version").item(0).getTextContent();
                Log.d(TAG, "NEW PRICELIST LOADED version: "+ pricelistVersion);
                saveCompressedApecommFile(PRICELIST_XML_FILE, rootElement);
                if(this.pricelistUpdateHandler != null)
                {
                    pricelistUpdateHandler.handle(PRICELIST_XML_FILE);
                }
            }
        }
        else if (action.equals("ReloadPricelist"))
        {
            // Asks again for the pricelist using a fixed old version string, and answers OK at
            // once without waiting for the pricelist to arrive.
            GetPricelistXml("2000-01-01");
            SendSqlMessageResponse("OK", "Pricelist loaded", seqnum);
        }
        else if(action.equals("GetCarInfo"))
        {
            // Builds a plain-text device report line by line. Any exception leaves a partial
            // report, which is still sent with result OK.
            StringBuilder report = new StringBuilder();

            try {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                String isPowerSaveMode = "";
                // Below API 21 the power-save line is left empty.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (powerManager.isPowerSaveMode())
                    {
                        isPowerSaveMode = "Kyllä";
                    }
                    else
                    {
                        isPowerSaveMode = "Ei";
                    }
                }
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                String gps= "Kyllä";
                int maxSatellites = 0;
                if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                    gps = "Ei";
                }
                // The maximum satellite count is read only when fine location permission is
                // granted; otherwise it stays 0.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    GpsStatus status = locationManager.getGpsStatus(null);
                    maxSatellites = status.getMaxSatellites();
                }

                long timeSinceBoot = SystemClock.elapsedRealtime()/1000;

                // The Satelliitit line always carries "?"; only the maximum count is measured.
                report.append("Osasto: ").append(RegionalManager.getInstance(context).getSubRegionJSON().optString("comment")).append("\n").append("Hinnasto: ").append(PriceCalculator.getInstance().PriceList().DescriptionField()).append("\n").append("Laite: ").append(ApeUtil.getDeviceName()).append(" ").append(Build.VERSION.RELEASE).append("\n").append("Versio: ").append(ProductInfo.getApeVersion(context)).append("\n").append("Virransäästö: ").append(isPowerSaveMode).append("\n").append("GPS päällä: ").append(gps).append("\n").append("Satelliitit: ").append("?").append("\n").append("maxSatelliitit: ").append(maxSatellites).append("\n").append("Laite päällä: ").append(ApeFormat.secondsToDDHH(timeSinceBoot)).append("\n").append("Verkko: ").append(ApeUtil.getNetworkClass(context)).append("\n").append("\n").append("Alueasetukset:").append("\n");

                // Appends every key and value of the current sub-region JSON after the fixed
                // lines.
                Iterator<String> keys = RegionalManager.getInstance(context).getSubRegionJSON().keys();

                while(keys.hasNext())
                {
                    String key = keys.next();

                    report.append(key).append(": ").append(RegionalManager.getInstance(context).getSubRegionJSON().get(key)).append("\n");
                }

            }
            catch (Exception e) { e.printStackTrace(); }


            SendSqlMessageResponse("OK", report.toString(), seqnum);
        }
        else if(action.equals("LocationsDatabase"))
        {
            Log.d(TAG, "Locations retrieved.");

            // Uses the same file as the LOCATIONS branch, so either reply replaces the other.
            saveCompressedApecommFile(LOCATIONS_XML_FILE, rootElement);

            if(this.locationsUpdateHandler != null)
            {
                locationsUpdateHandler.handle(LOCATIONS_XML_FILE);
            }
        }
        else if(action.equals("PATSDataUpdate"))
        {
            // The attached file is decoded to text, and processXmlRecords decides whether it is a
            // cargobook to queue.
            String record = readAttachedApecommFile(rootElement);
            Log.d(TAG, "record: "+ record);
            log.debug("record: "+ record);
            processXmlRecords(record);
        }
        else if(action.equals("IMsg"))
        {
            // The id and timestamp are read but not passed on; the handler receives false, the
            // sender uid and name, and the text.
            String imsgId = params.getElementsByTagName("id").item(0).getTextContent();
            String imsgMessage = params.getElementsByTagName("message").item(0).getTextContent();
            String imsgSenderUid = params.getElementsByTagName("senderUid").item(0).getTextContent();
            String imsgSenderName = params.getElementsByTagName("senderName").item(0).getTextContent();
            String imsgTimestamp = params.getElementsByTagName("timestamp").item(0).getTextContent();

            if( imsgHandler != null )
            {
                imsgHandler.handleIMsg(false, imsgSenderUid, imsgSenderName, imsgMessage);
            }
        }
        else if(action.equals("Report"))
        {
            if(xmlReportHandler != null)
            {
                xmlReportHandler.handleXmlReport(params);
            }
        }
        else if(action.equals("ReportTravels"))
        {
            if(xmlReportTravelsHandler   != null)
            {
                xmlReportTravelsHandler.handleXmlReportTravels(params);
            }
        }
        else if(action.equals("UpdateTravelAnswer")) // Update travel info
        {
            if(updateTravelAnswerHandler!= null)
            {
                updateTravelAnswerHandler.handleUpdateTravelAnswer(params);
            }
        }
        else if (action.equals("ChConf"))
        {
            // Each confItem supplies one key and value through its attributes.
            NodeList confItemNodes = params.getElementsByTagName("confItem");
            for (int uu = 0; uu < confItemNodes.getLength(); uu++)
            {
                Element item = (Element)confItemNodes.item(uu);
                log.info(item.getAttribute("key") + "=" + item.getAttribute("value"));
                String key = item.getAttribute("key");
                String val = item.getAttribute("value");

                // The exact strings "true" and "false" are stored as booleans; any other value is
                // stored as a string.
                if (val.equals("true"))
                    AppGlobals.Conf.put(key, true);
                else if (val.equals("false"))
                    AppGlobals.Conf.put(key, false);
                else
                    AppGlobals.Conf.put(key, val);
            }

            // The configuration is saved once, after all items are applied.
            AppGlobals.saveClientConf();

            SendSqlMessageResponse("OK", "New conf saved", seqnum);
        }
        else if (action.equals("GetConf"))
        {
            String key = params.getElementsByTagName("key").item(0).getTextContent();
            SendSqlMessageResponse("OK", AppGlobals.Conf.getString(key), seqnum);
        }
        else if (action.equals("GetFile"))
        {
            try
            {
                Runtime rt = Runtime.getRuntime();
                log.info("Memory usage free: " + (rt.freeMemory()/1024) + "K total: " + (rt.totalMemory()/1024) + "K used: " + ((rt.totalMemory()-rt.freeMemory())/1024) + "K");
            }
            catch (Exception e)
            {
                log.error("error getting memory usage: " + e.getMessage());
            }

            IApeCommHandler fileGetHandler = this.fileGetHandler;
            if(fileGetHandler != null){
                // The path element is handed to the same handler that FILE_GET uses.
                fileGetHandler.handleFILE_GET(params.getElementsByTagName("path").item(0).getTextContent());
            }
        }
        else if (action.equals("DeleteFile"))
        {
            try
            {
                File f = new File(params.getElementsByTagName("path").item(0).getTextContent());
                // The canonical-path check rejects anything outside the app data directory. The
                // exception becomes an ERROR reply.
                if (!isInsideAppDataDir(f))
                {
                    throw new InvalidParameterException("path outside app data directory: " + f.getPath());
                }
                // The reply is OK whether or not delete() returned true.
                f.delete();
                SendSqlMessageResponse("OK", "rm " + f.getPath(), seqnum);
            }
            catch (Exception e)
            {
                SendSqlMessageResponse("ERROR", e.getMessage(), seqnum);
            }
        }
        else if (action.equals("WriteFile"))
        {
            try
            {
                log.info("WriteFile");
                String filepath = params.getElementsByTagName("path").item(0).getTextContent();
                // openFileOutput takes a bare name under the app files directory and throws
                // IllegalArgumentException for names containing a separator. The catch below turns
                // that into an ERROR reply.
                FileOutputStream fos = context.openFileOutput(filepath, Context.MODE_PRIVATE);
                try
                {
                    String data = params.getElementsByTagName("data").item(0).getTextContent();
                    fos.write(data.getBytes("UTF-8"));
                }
                finally
                {
                    fos.close();
                }
                SendSqlMessageResponse("OK", "created " + filepath, seqnum);
            }
            catch (Exception e)
            {
                SendSqlMessageResponse("ERROR", e.getMessage(), seqnum);
            }
        }
        else if (action.equals("MJ_CREATE_CUSTOMER")) // user adds new customer -> response
        {
            if(this.kpnNewCustomerHandler  != null)
            {
                // The creation_result text is passed on unchanged.
                kpnNewCustomerHandler.handleKPNNewCustomer(params.getElementsByTagName("creation_result").item(0).getTextContent());
            }
        }
        else if (action.equals("MJ_CREATE_WORKSITE")) // user adds new worksite -> response
        {
            if(this.kpnNewWorksiteHandler  != null)
            {
                kpnNewWorksiteHandler.handleKPNNewWorksite(params.getElementsByTagName("creation_result_name").item(0).getTextContent());
            }
        }
        else if (action.equals("CompanyBulletin"))
        {
            IApeCommHandler kpnBulletinsHandler = this.kpnBulletinsHandler;
            if(kpnBulletinsHandler  != null)
            {
                kpnBulletinsHandler.handleKPNBulletins(params);
            }
        }
        else if (action.equals("updateRegional"))
        {
            if(updateRegionalHandler != null)
            {
                updateRegionalHandler.handleUpdateRegional(params);
            }
        }

        else if (action.equals("updateRegionID"))
        {
            // A non-numeric regionID throws NumberFormatException, which escapes to processMessage
            // and ends in its failure path.
            int id = Integer.valueOf(params.getElementsByTagName("regionID").item(0).getTextContent());
            if(updateRegionIDHandler != null)
            {
                updateRegionIDHandler.handleUpdateRegionID(id);
            }
        }
        else if (action.equals("UpdateTravel"))  // user edits travel -> update Travel
        {
            String result = params.getElementsByTagName("result").item(0).getTextContent();

            if(kpnUpdateTravelHandler != null){
                kpnUpdateTravelHandler.handleKpnUpdateTravel(result);
            }
        }
        else if (action.equals("cancelTrip"))
        {
            if(cancelTripHandler != null)
            {
                cancelTripHandler.handleCancelTrip();
            }
            else
            {
                Log.wtf("testi", "handler NULL");
            }
        }
        else
        {
            log.warn("Unknown message: "+msg);
            // Unknown actions get a FAIL reply with message id 0 instead of the request's seqnum.
            SendSqlMessageResponse("FAIL", "Unknown TMCP message: " + action, 0);
        }
    }

    private boolean isInsideAppDataDir(File f) throws IOException
    {
        // Both paths are canonical, so ".." and links are resolved first. Example: with base /b,
        // the path /b/../c resolves to /c and is rejected. The separator is appended, so /b itself
        // and /bc are rejected too.
        String base = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
        String path = f.getCanonicalPath();
        return path.startsWith(base + File.separator);
    }

    private void processXmlRecords(String record){
        // Silently returns unless the root is Xml2Sql and a vaakakirjat element exists. Any parse
        // error is logged, not thrown.
        Log.wtf("xmltest", "xmlrecords: "+record);
        try
        {
            Document xml = AppGlobals.AFS(context).readXmlDocument(record);
            Element root = xml.getDocumentElement();

            if (!root.getTagName().equals("Xml2Sql"))
            {
                log.debug("This is not an Xml2Sql: " + root.getTagName());
                throw new Exception("This is not an Xml2Sql: " + root.getTagName());
            }

            if(xml.getElementsByTagName("vaakakirjat").getLength() == 0){
                Log.wtf("xmltest", "not cargobook, return");
                log.debug("not cargobook, return");
                return;
            }

            //checking if this cargobook is return asphalt
            String homeWarehouse = xml.getElementsByTagName("tilaavapiiri").item(0).getTextContent().trim();
            String workNumber = xml.getElementsByTagName("tyonumero").item(0).getTextContent().trim();
            if(homeWarehouse.equals("85600") && workNumber.equals("600001")){
                log.debug("Ignoring return asphalt cargobook");
                return;
            }else{
                Element vaakakirjat = (Element) xml.getElementsByTagName("vaakakirjat").item(0);
                String tagName = vaakakirjat.getTagName();
                if (tagName.equals("vaakakirjat")) {
                    // When five documents already wait, add() throws IllegalStateException, and
                    // the catch below logs it and drops this document.
                    receivedCargobooks.add(xml);
                    Log.d(TAG, "New CargoBooks queued.");
                    log.debug("new cargobooks queued.");
                } else {
                    log.debug("elContainer.getTagName() not equal to [vaakakirjat] !!!");
                }
            }


        }
        catch (Exception e)
        {
            log.error("processXmlRecord: " + e.getMessage(), e);
        }
    }

    public boolean nextCargobookIsAwaiting(){
        // True while at least one received cargobook waits in the queue.
        return receivedCargobooks.peekFirst() != null;
    }

    /**
     * Returns the oldest waiting cargobook and removes it, or null when none is waiting.
     */
    public Document nextCargobook(){
        try {
            Log.wtf("cbtest", "doc: "+AppGlobals.AFS(context).stringifyXmlDocument(receivedCargobooks.peekFirst()));
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return receivedCargobooks.pollFirst();
    }

    public void addCargobookToList(Document cb){
        // Puts a cargobook back at the end of the queue. It throws IllegalStateException when five
        // are already queued, because nothing here catches it.
        receivedCargobooks.add(cb);
    }

    private void saveCompressedApecommFile(String filename, Element rootElement) throws Exception
    {
        // Only the first file element is used, and only when its compressed attribute is "GZip";
        // otherwise nothing is written.
        NodeList file_list = rootElement.getElementsByTagName("file");
        if(file_list.getLength() > 0)
        {
            Element fileElement = (Element) file_list.item(0);
            Log.d(TAG, "Comp: "+fileElement.getAttribute("compressed"));
            if (fileElement.getAttribute("compressed").equals("GZip"))
            {
                byte[] compressed = Base64.decode(fileElement.getTextContent(), Base64.NO_WRAP);

                int bytes = decompressGZipDocumentToFile(compressed, filename);
                log.debug("ACfile: " + bytes + " -> " + filename);
            }
        }
    }

    private String readAttachedApecommFile(Element rootElement) throws Exception
    {
        // Returns null when the message has no file element. The text is decoded with the platform
        // default charset.
        NodeList file_list = rootElement.getElementsByTagName("file");
        String record = null;
        if(file_list.getLength() > 0)
        {
            Element fileElement = (Element) file_list.item(0);
            record = new String(Base64.decode(fileElement.getTextContent(), Base64.NO_WRAP));

        }
        return record;
    }

    private void deleteReservation(String reservation_id){
        // Deletes the reservation and its route points by the same export-system id, passed as a
        // bound parameter.
        AppGlobals.Database(context).getDatabase().execSQL("DELETE FROM vehicle_reservations WHERE reservations_export_system_id = ?", new Object[]{reservation_id});
        AppGlobals.Database(context).getDatabase().execSQL("DELETE FROM vehicle_reservations_routepoints WHERE reservations_export_system_id = ?", new Object[]{reservation_id});
    }

	private int decompressGZipDocumentToFile(byte[] data, String filename) throws Exception
	{
		// MODE_PRIVATE truncates any earlier file of the same name, so each reply replaces the
		// previous content.
		FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try
		{
			byte[] buffer = new byte[8192];
			int c;
			int total = 0;
			ByteArrayInputStream zbis = new ByteArrayInputStream(data);
			GZIPInputStream in = new GZIPInputStream(zbis);
			// read() returns -1 at the end of the stream, which ends the loop. The return value
			// counts decompressed bytes, not the compressed input.
			while ((c = in.read(buffer)) > 0)
			{
				fos.write(buffer, 0, c);
				total += c;
			}
			in.close();
			return total;
		}
		finally
		{
			fos.close();
		}
	}

	/**
	 * Cuts one message off the front of the buffer. Example: "AB<EOF>CD" returns "AB" and leaves
	 * "CD". With no marker it returns null and leaves the buffer untouched, so the caller appends
	 * more data and tries again.
	 */
	public static String nextTMCPToken( StringBuilder chunkBuf )
	{
		final String marker = "<EOF>";
		int end = chunkBuf.indexOf(marker);
		if( end == -1 )
			return null;

		String str = chunkBuf.substring(0, end);
		end += marker.length();
		chunkBuf.delete(0, end);
		return str;
	}

	public boolean isConnected() { return connected; }

    /**
     * Supplies the random part of the reconnect delay in SenderThread.
     */
    private Random random;

	/**
	 * Idle socket while waiting for TMCP AREP response message coming.
	 *
	 * @param socket
	 * @throws Exception
	 */
	private void syncWaitForAREP(Socket socket) throws Exception
	{
		log.info("wait for AREP..");
		StringBuilder chunkBuf = new StringBuilder(2048);
		byte[] rxBuffer = new byte[2048];

		while (connectionStayActive)
		{
			int bytes = socket.getInputStream().read(rxBuffer, 0, 2048);
			if (bytes > 0)
			{
				chunkBuf.append(new String(rxBuffer, 0, bytes));
				String msg;
				while ((msg = nextTMCPToken(chunkBuf)) != null)
				{
					if (msg.startsWith("AREP"))
					{
						processMessage(msg);
						log.info("Auth O.K.");
						return;
					}
					else if (msg.startsWith("FAIL"))
					{
						log.debug("Got FAIL: " + msg);
						processMessage(msg);
						// FAIL is first passed to processMessage so the handler sees the reason.
						// apecomm_auth is then thrown, and connect() records it before trying the
						// next address.
						throw new ApeCommException("apecomm_auth");
					}
				}
			}
			else
			{
				throw new IOException("inputStream EOF reached at AUTH");
			}
		}
	}

	public void sendChConfResult(String result) throws Exception
	{
		ApeCommMsg msg = new ApeCommMsg("CHCONF_RESULT");
		// The result text travels as Base64 of its UTF-8 bytes in a single parameter.
		msg.addParam(Base64.encodeToString(result.getBytes("UTF-8"), Base64.NO_WRAP));
		sendQueued(msg);
	}

	public void sendChConfResultCompressed(byte[] buffer) throws Exception
	{
		log.debug("Length uncompressed: " + buffer.length);

		Deflater deflater = new Deflater();
		deflater.setInput(buffer);
		deflater.finish();
	
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] tmp = new byte[8192];
		// Example: input that compresses to 9 000 bytes takes two passes through the 8 192-byte
		// buffer, writing 8 192 bytes and then 808.
		while (!deflater.finished())
		{
			int lh = deflater.deflate(tmp);
			bos.write(tmp, 0, lh);
		}
	
		deflater.end();
	
		byte[] result = bos.toByteArray();
		log.debug("Length compressed: " + result.length);
		
		ApeCommMsg msg = new ApeCommMsg("CHCONF_RESULT_DEFLATE");
		msg.addParam(Base64.encodeToString(result, Base64.NO_WRAP));
		sendQueued(msg);
	}

	/**
	 * Start single request using own socket. Does not wait reply.
	 *
	 * @param msg
	 */
	public void sendSingleRequest(ApeCommMsg msg, IApeCommHandler resultHandler)
	{
		// Each request gets its own thread and socket, separate from the main connection and its
		// queue.
		SingleSenderThread sst = new SingleSenderThread(msg, resultHandler);
		Thread t = new Thread(sst);
		t.setName("SingleSenderThread");
		t.start();
	}

	public void sendACAR(String carId, String driverName, String kilometers, IApeCommHandler resultHandler)
	{
		// Sent on a one-off socket. The handler receives the first reply message, or nulls on
		// failure.
		ApeCommMsg msg = new ApeCommMsg("ACAR");
		msg.addParam(carId);
		msg.addParam(driverName);
		msg.addParam(kilometers);
		sendSingleRequest(msg,resultHandler);
	}

	///////////////////////////////////////////////// Background asynchronous sends /////////////////////////////////////////////

	public void sendAcceptTds(int receiptBaseID, int productId) throws ApeCommException
	{
		// Queues a SETLOCATION message with the receipt base id and the product id as its two
		// parameters.
		ApeCommMsg msg = new ApeCommMsg("SETLOCATION");
		msg.addParam(String.valueOf(receiptBaseID));
		msg.addParam(String.valueOf(productId));
		sendQueued(msg);
	}


	public void sendWaypoint(float latitude, float longitude, int status, float speed, float direction, int travelID) throws ApeCommException
	{
		StringBuilder xml = new StringBuilder();

		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		xml.append("<tm_waypoints>");
		xml.append("  <latitude>").append(latitude).append("</latitude>");
		xml.append("  <longitude>").append(longitude).append("</longitude>");
		xml.append("  <status>").append(status).append("</status>");
		xml.append("  <speed>").append(speed).append("</speed>");
		xml.append("  <direction>").append(direction).append("</direction>");
		xml.append("  <car_id>").append(sessionInfo.CarId).append("</car_id>");
		xml.append("  <timestamp>").append(SERVER_DATETIME_FMT.format(new Date())).append("</timestamp>");
		xml.append("  <travel_id>").append(travelID).append("</travel_id>");
		xml.append("  <trackable>").append(selfDriveOff ? "1" : "0").append("</trackable>");
		xml.append("</tm_waypoints>");

		long instant = System.currentTimeMillis();
		// 300 000 ms is five minutes, so every waypoint in the same five-minute slot gets the same
		// name. Example: 1 000 000 ms gives wp3.xml. A newer waypoint in that slot overwrites a
		// file that has not been sent yet.
		String filename = "wp" + (instant/300000) + ".xml"; // Max 12 per hour

		// Stored in the file queue instead of the memory queue, so waypoints survive disconnects
		// and wait for an SREP ack.
		saveAsOfflineSEND(xml.toString(), filename);
	}

	public void saveAsOfflineSEND(String content, String filename)
	{
		// Writes one SEND message, with the Base64 content and the file name, to a queue file.
		// Errors are only logged, so the caller cannot tell whether the file was written.
		FileOutputStream fos;
        try
        {
            File f = new File(queueSubPath, filename);
			// Waypoints are not logged, to keep the frequent wp files out of the log.
			if (!filename.startsWith("wp"))
				log.debug("SEND "+filename);
            fos = new FileOutputStream(f);
            try
            {
                ApeCommMsg msg = new ApeCommMsg("SEND");
                msg.addParam(Base64.encodeToString(content.getBytes("UTF-8"), Base64.NO_WRAP));
                msg.addParam(filename);
                msg.toFile(fos);
            }
            finally
            {
                fos.close();
            }
        }
        catch (Exception e)
        {
            log.error("saveAsOfflineSEND: " + e.getMessage());
        }
	}

	public void saveAsOfflineAPECOMM(String content, String filename)
	{
		FileOutputStream fos;
		// Same as saveAsOfflineSEND, but stores an APECOMM message, which the queue is cleared of
		// by APECOMMACK.
		try
		{
			File f = new File(queueSubPath, filename);
			log.debug("APECOMM "+filename);
			ApeCommMsg msg = new ApeCommMsg("APECOMM");
			msg.addParam(Base64.encodeToString(content.getBytes("UTF-8"), Base64.NO_WRAP));
			msg.addParam(filename);
			fos = new FileOutputStream(f);
			try
			{
				msg.toFile(fos);
			}
			finally
			{
				fos.close();
			}
		}
		catch (Exception e)
		{
			log.error("saveAsOfflineSEND: " + e.getMessage());
		}
	}

	public void setTrackableStatus(boolean selfControl) throws ApeCommException
	{
		// Goes through the memory queue, so it throws apecomm_notconnected while offline and is
		// lost if the link drops before it is written.
		ApeCommBlob cblob = new ApeCommBlob();
		cblob.BeginMessage("SetStatus", "Q");
		cblob.WriteStartElement("params");
		cblob.WriteElementString("isTrackable", selfControl ? "1" : "0");
		cblob.WriteEndElement("params");
		cblob.EndMessage();

		commSend(cblob);
	}

    protected void sendAsSEND(String content, String filename) throws ApeCommException
    {
        // Queued in memory, not stored on disk. The file name only labels the content for the
        // server.
        try
        {
            ApeCommMsg msg = new ApeCommMsg("SEND");
            msg.addParam(Base64.encodeToString(content.getBytes("UTF-8"), Base64.NO_WRAP));
            msg.addParam(filename);
            sendQueued(msg);
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            log.error("IMPOSSIBLE: JVM doesn't support UTF-8");
        }
    }

	public void getOpenOrders() throws ApeCommException
	{
		ApeCommMsg qmsg = new ApeCommMsg("TDS_GETOPENORDERS");
		sendQueued(qmsg);
	}

    public void getPreOrders() throws ApeCommException
    {
        ApeCommMsg qmsg = new ApeCommMsg("GETENNAKOT");
        sendQueued(qmsg);
    }

	public void getStationInfo() throws ApeCommException
	{
		ApeCommMsg qmsg = new ApeCommMsg("GETSTATIONINFO_JSON");
		sendQueued(qmsg);
	}

	public void getPhoneBook() throws ApeCommException
    {
        ApeCommMsg qmsg = new ApeCommMsg("GETP");
        // Uses the YID from the session of the instance that AppGlobals.Comm returns.
        qmsg.addParam(AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().YID);
        sendQueued(qmsg);
    }

    public void getSQLiteChangeUpdate(String count) throws ApeCommException
    {
        ApeCommMsg qmsg = new ApeCommMsg("A_SQLiteChangeUpdateRequest");
        qmsg.addParam(count);
        sendQueued(qmsg);
    }

    public void getAccountReport(String carRegNum, String driverId, String yid, String beginDate, String endDate) throws ApeCommException
    {
        // Example: begin and end dates of the same day become that day plus " 00:00" and that day
        // plus " 23:59", covering the whole day.
        final String startDateTime = beginDate + " 00:00";
        final String endDateTime = endDate + " 23:59";

        // While offline nothing is sent and no exception is raised.
        if (connected)
        {
            ApeCommMsg msg = new ApeCommMsg("GETA");
            msg.addParam(startDateTime); // 0
            msg.addParam(endDateTime);  // 1
            msg.addParam(carRegNum); // 2
            msg.addParam(driverId); // 3
            msg.addParam(yid); // 4
            sendQueued(msg);
        }
    }
    public void sendMsg(String text) throws UnsupportedEncodingException, ApeCommException
    {
        // The text is sent as Base64 of its UTF-8 bytes in a single parameter.
        String imsg64 = Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
        ApeCommMsg msg = new ApeCommMsg("BTLK");
        msg.addParam(imsg64);
        sendQueued(msg);
    }

    public void sendMulticastMsg(String yids[], String text) throws UnsupportedEncodingException, ApeCommException
    {
        String imsg64 = Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
        ApeCommMsg msg = new ApeCommMsg("MTLK");
        // Parameter layout: sender YID, recipient count, each recipient, then the text. Example:
        // two recipients make five parameters.
        msg.addParam(AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().YID);
        msg.addParam(String.valueOf(yids.length));
        for(int i = 0; i < yids.length; i++)
        {
            msg.addParam(yids[i]);
        }
        msg.addParam(imsg64);
        sendQueued(msg);
    }

    public void getOrdersDigest() throws ApeCommException
	{
		ApeCommMsg qmsg = new ApeCommMsg("TDS_GET_ORDERS_DIGEST");
		sendQueued(qmsg);
	}

	public void takeOpenOrder(String myNumber) throws ApeCommException
    {
        // The server's GETORDERMANUALLY reply goes to tdsOrderHandler.
        ApeCommMsg qmsg = new ApeCommMsg("GETORDERMANUALLY");
        qmsg.addParam(myNumber);
        sendQueued(qmsg);
    }

    public void sendAcceptTdsOrder(String tdsOrderKey, String jobNumber) throws ApeCommException
    {
        ApeCommMsg msg = new ApeCommMsg("ORDER_ACCEPT");
        msg.addParam(tdsOrderKey);
        msg.addParam(jobNumber);
        sendQueued(msg);
    }

    public void sendDeclineTdsOrder(String tdsOrderKey) throws ApeCommException
    {
        ApeCommMsg msg = new ApeCommMsg("ORDER_DECLINE");
        msg.addParam(tdsOrderKey);
        sendQueued(msg);
    }

    public void sendReleaseTdsOrder(String tdsOrderKey) throws ApeCommException
    {
        ApeCommMsg msg = new ApeCommMsg("ORDER_RELEASE");
        msg.addParam(tdsOrderKey);
        sendQueued(msg);
    }

    /**
     * Request for feetable
     */
    public void getFeetable() throws ApeCommException
    {
        ApeCommMsg qmsg = new ApeCommMsg("GET_FEETABLE_VALID");
        sendQueued(qmsg);
    }

    public void getLocationsXml(String currentVersion) throws ApeCommException
    {
        ApeCommMsg qmsg = new ApeCommMsg("GETLOCATIONS_NODTD");
        qmsg.addParam(currentVersion);
        // The second parameter asks for a GZip payload, which the LOCATIONS branch unpacks.
        qmsg.addParam("GZip");
        sendQueued(qmsg);
    }

    public void getAppVersionUpdate(int currentVersionCode, String rank) throws ApeCommException
    {
        ApeCommMsg qmsg = new ApeCommMsg("GET_APP_VERSION_UPDATE");
        qmsg.addParam(String.valueOf(currentVersionCode));
        qmsg.addParam(rank);
        sendQueued(qmsg);
    }

	public void sendEmail(String recipient, String subject, String body) throws ApeCommException
	{
		ApeCommMsg qmsg = new ApeCommMsg("SEND_EMAIL");
		qmsg.addParam(recipient);
		// The subject and body are added with addParamBase64.
		qmsg.addParamBase64(subject);
		qmsg.addParamBase64(body);
		sendQueued(qmsg);
	}

    //<editor-fold desc="XML messages">
    /**
     * Queue an APECOMM XML message to server.
     * @param xmlContent
     * @throws ApeCommException
     */
    private void commSendInternal(String xmlContent) throws ApeCommException
	{
		// Every XML message built with ApeCommBlob goes through here, so each one needs a live
		// connection and is queued only in memory.
		ApeCommMsg msg = new ApeCommMsg("APECOMM");
		msg.addParamBase64(xmlContent);
		sendQueued(msg);
	}

	/**
	 * Queue an APECOMM XML message to server. The blob is
	 * converted to string.
	 * @param blob
	 * @throws ApeCommException
	 */
	public void commSend(ApeCommBlob blob) throws ApeCommException
	{
		commSendInternal(blob.toString());
	}

    public void getKPNBulletins() throws ApeCommException
    {
        ApeCommBlob ablob = new ApeCommBlob();
        ablob.BeginMessage("GetBulletins", "Q");
        ablob.WriteStartElement("params");
        ablob.WriteElementString("yid", AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().YID);
        ablob.WriteEndElement("params");
        ablob.EndMessage();
        commSend(ablob);
    }

    public void GetPatsDataUpdateCSV(boolean fullUpdate, String date) throws ApeCommException
    {
        ApeCommBlob ablob = new ApeCommBlob();
        ablob.BeginMessage("PATSUpdateRequest_CSV", "Q");
        ablob.WriteStartElement("params");
        // The flag is sent as the strings True and False.
        ablob.WriteElementString("fullUpdate", fullUpdate ? "True" : "False");
        ablob.WriteElementString("since", date);
        ablob.WriteEndElement("params");
        ablob.EndMessage();
        commSend(ablob);
    }

    public void SendPatsDataUpdateAck(Date timestamp, boolean success, String info) throws ApeCommException
    {
        ApeCommBlob ablob = new ApeCommBlob();
        ablob.BeginMessage("PATSUpdateAck","R");
        ablob.WriteStartElement("params");
        // The timestamp uses the US-locale server format.
        ablob.WriteElementString("timestamp", SERVER_DATETIME_FMT.format(timestamp));
        ablob.WriteElementString("success", success ? "True" : "False");
        ablob.WriteElementString("info", info);
        ablob.WriteEndElement("params");
        ablob.EndMessage();
        commSend(ablob);
    }

	public int getNumberOfUnsentFiles()
	{
		// Returns 0 before start() creates the queue handler. The count includes files already
		// sent and waiting for an ack.
		int ret = 0;
		if (persistentSendQueueHandler != null)
			ret = persistentSendQueueHandler.getQueueSize();
		return ret;
	}

	public int getNumberOfUnsentImportantFiles()
	{
		// Counts queue files whose names do not start with wp, so waypoints are left out; every
		// name is also logged.
		int ret = 0;
		if (persistentSendQueueHandler != null)
		{
			File[] files = persistentSendQueueHandler.listPullableQueueFiles();

			for(File f : files)
			{
				if(!f.getName().startsWith("wp"))
				{
					ret++;
				}
				Log.wtf("filetest", "unsent: "+ f.getName());
			}
			Log.wtf("filetest", "-------------------------------------------------");
		}
		return ret;
	}

	public void setClientStatus(int state, String transportInfo) throws ApeCommException
	{
		// KEEPCURRENT is sent as state -1 while the remembered status stays unchanged.
		if (state != STATE_KEEPCURRENT)
		{
			latestClientStatus = state;
		}
		ApeCommBlob cblob = new ApeCommBlob();
		cblob.BeginMessage("SetStatus", "I");
		cblob.WriteStartElement("params");
		cblob.WriteElementString("state", String.valueOf(state));
		cblob.WriteElementString("transportInfo", transportInfo);
		// The timestamp is taken when the message is built, not when it is written to the socket.
		cblob.WriteElementString("timestamp", ApeFormat.sqlDateTimeFormat().format(new Date()));
		cblob.WriteEndElement("params");
		cblob.EndMessage();
        commSend(cblob);
	}

	public int getClientStatus()
	{
		return latestClientStatus;
	}

	public void setClientStatus(int state, String tyonumeroID, int cargoMassLeft, String cargoMassType, String tyonjohtajaNumero, String transportInfo, String cargobookId) throws ApeCommException
    {
        try
        {
			// Unlike the two-argument form, errors here are logged and not thrown.
			if (state != STATE_KEEPCURRENT)
			{
				latestClientStatus = state;
			}

			ApeCommBlob cblob = new ApeCommBlob();
			cblob.BeginMessage("SetStatus", "I");
			cblob.WriteStartElement("params");
			cblob.WriteElementString("state", String.valueOf(state));
			cblob.WriteElementString("tyonumeroID", tyonumeroID);
            cblob.WriteElementString("cargoMassLeft", String.valueOf(cargoMassLeft));
        	
        	// Concatenating with an empty string turns a null argument into the text null instead
        	// of passing null.
        	cblob.WriteCDATAElementString("cargoMassType", "" + cargoMassType);
			
        	cblob.WriteElementString("tyonjohtajaNumero", "" + tyonjohtajaNumero);
			cblob.WriteElementString("transportInfo", transportInfo);
            cblob.WriteElementString("timestamp", ApeFormat.sqlDateTimeFormat().format(new Date()));
			cblob.WriteElementString("cargobookId", cargobookId);

            // Billing id order: a positive id from the selected preset, else a positive session
            // id, else the id saved in preferences, else 0.
            if(sessionInfo.selectedCarPreset != null){
                if(sessionInfo.selectedCarPreset.billingCompanyId > 0){
                    cblob.WriteElementString("billingCompanyId", String.valueOf(sessionInfo.selectedCarPreset.billingCompanyId));
                }else{
                    cblob.WriteElementString("billingCompanyId", String.valueOf(AppGlobals.appPrefs(context).getInt("saved_sessioninfo_billing_id", 0)));
                }
            }else{
                if(sessionInfo.billingCompanyId > 0){
                    cblob.WriteElementString("billingCompanyId", String.valueOf(sessionInfo.billingCompanyId));
                }else{
                    cblob.WriteElementString("billingCompanyId", String.valueOf(AppGlobals.appPrefs(context).getInt("saved_sessioninfo_billing_id", 0)));
                }
            }

			cblob.WriteEndElement("params");
			cblob.EndMessage();

            commSend(cblob);
        }
        catch (Exception e)
        {
            log.error("SetClientStatus: " + e.getMessage());
        }
    }

	public void GetPricelistXml(String myVersion) throws ApeCommException
	{
		ApeCommBlob bblob = new ApeCommBlob();
		// The server answers with an APECOMM message whose action is Pricelist.
		bblob.BeginMessage("GetPricelist", "R");
		bblob.WriteStartElement("params");
		bblob.WriteElementString("myVersion", myVersion);
		bblob.WriteEndElement("params");
		bblob.EndMessage();
        commSend(bblob);
	}

	public void GetPricelistXmlByPreset(int pricelistId) throws ApeCommException
	{
		ApeCommBlob bblob = new ApeCommBlob();
		bblob.BeginMessage("GetPricelistByPreset", "R");
		bblob.WriteStartElement("params");
		bblob.WriteElementString("pricelistId", String.valueOf(pricelistId));
		bblob.WriteEndElement("params");
		bblob.EndMessage();
		commSend(bblob);
	}

	public void GetLocationsDatabase(String myVersion) throws ApeCommException
	{
		ApeCommBlob bblob = new ApeCommBlob();
		// The server answers with a LocationsDatabase action, which unpacks into the same file as
		// LOCATIONS.
		bblob.BeginMessage("GetLocations", "R");
		bblob.WriteStartElement("params");
		bblob.WriteElementString("myVersion", myVersion);
		bblob.WriteEndElement("params");
		bblob.EndMessage();
        commSend(bblob);
	}

    public void sendTravelEvent(RapeTravel travel)
    {
        // The elapsedRealtime milliseconds make the file name unique for each call within one
        // boot.
        saveAsOfflineSEND(travel.getXml(), "travel_" + SystemClock.elapsedRealtime() );
    }

    public void sendShiftInfo(HourWarranty hw)
    {
        saveAsOfflineSEND(hw.getXml(context), "hourwarranty_" + SystemClock.elapsedRealtime());
    }

    public void sendTransportInfo(String info)
    {
        StringBuilder xml = new StringBuilder();
        Log.wtf("statustest", "status: "+String.valueOf(getClientStatus()));
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
        // The info string is put inside the element without escaping. The status comes from
        // latestClientStatus.
        xml.append("<vehicle_transportinfo insert=\"replace\">");
        xml.append("  <car_id>").append(sessionInfo.CarId).append("</car_id>");
        xml.append("  <timestamp>").append(ApeFormat.sqlDateTimeFormat().format(new Date())).append("</timestamp>");
        xml.append("  <status>").append(getClientStatus()).append("</status>");
        xml.append("  <transportinfo_json>").append(info).append("</transportinfo_json>");
        xml.append("</vehicle_transportinfo>");

        long instant = System.currentTimeMillis();
        // The millisecond time makes every call write a new file instead of replacing a pending
        // one.
        String filename = "ti_"+instant+".xml";
        saveAsOfflineSEND(xml.toString(), filename);
    }

    public void sendCorrection(TravelsActivity.Travel travel, TravelsActivity.Changes changes, String ticket) throws ApeCommException, UnsupportedEncodingException
    {
        ApeCommBlob cblob = new ApeCommBlob();
        cblob.BeginMessage("UpdateTravel", "U");
        cblob.WriteStartElement("params");
        cblob.WriteElementString("travelId", travel.travelId);
        cblob.WriteElementString("cargobookId", travel.cargobookId);
        cblob.WriteElementString("worksiteId", changes.worksiteId);
        cblob.WriteElementString("foremanNumber", changes.foremanNumber);
        cblob.WriteElementString("productId", changes.productId);
        cblob.WriteElementString("productName", travel.massName);
        cblob.WriteElementString("massAmountFront", String.valueOf(changes.massAmountFront));
        cblob.WriteElementString("massAmountRear", String.valueOf(changes.massAmountRear));
        cblob.WriteElementString("machineAmount", String.valueOf(changes.machineAmount));
        cblob.WriteElementString("distanceM", String.valueOf(changes.distanceM));
        cblob.WriteElementString("distanceS", String.valueOf(changes.distanceS));
        cblob.WriteElementString("hourWork", String.valueOf(changes.hourWork));
        cblob.WriteElementString("hourWorkSecondary", String.valueOf(changes.hourWorkSecondary));
        cblob.WriteElementString("waitTime", String.valueOf(changes.waitTime));
        cblob.WriteElementString("waitTimeSecondary", String.valueOf(changes.waitTimeSecondary));
        cblob.WriteElementString("extraTime", String.valueOf(changes.extraTime));
        cblob.WriteElementString("pricingMethod", String.valueOf(changes.pricingMethod));
        cblob.WriteElementString("priceParams", changes.priceParams.toString());
        // Only the ticket is Base64 encoded; every other value is written as plain element text.
        cblob.WriteElementString("ticket", Base64.encodeToString(ticket.getBytes("UTF-8"), Base64.NO_WRAP));
        cblob.WriteEndElement("params");
        cblob.EndMessage();

        // Stored in the file queue as an APECOMM message, so the correction survives disconnects.
        saveAsOfflineAPECOMM(cblob.toString(), "update_travel_" + travel.travelId + "_" + SystemClock.elapsedRealtime());
    }

    public void sendCargoBookManually(CargoBook cargoBook)
    {
        // The CB_ prefix is what the SREP branch uses to send the cargobook acknowledgement once
        // the server has the file.
        saveAsOfflineSEND(cargoBook.getXml(), "CB_" + cargoBook.id);
    }

    public void sendCargoBookManually(CargoBook cargoBook, boolean overwriteVolzData)
    {
        saveAsOfflineSEND(cargoBook.getXml(), "CB_" + cargoBook.id);
        // Stores the overwrite flag under the queue file's name; the SREP branch reads it and
        // removes it.
        AppGlobals.appPrefs(context).edit().putBoolean("CB_" + cargoBook.id, overwriteVolzData).apply();
    }

    public void sendShiftInfo(ShiftStatistics shiftStatistics)
    {
        // Both shift-statistics senders use the fixed name SS, so only the newest unsent one is
        // kept.
        saveAsOfflineSEND(shiftStatistics.toXML(), "SS");
    }

    public void sendShiftInfoKPN(ShiftStatisticsKPN shiftStatistics)
    {
        saveAsOfflineSEND(shiftStatistics.toXML(), "SS");
    }

    public void KPNsendCargoBookManually(ApeCargobook cargobook)
    {
        saveAsOfflineSEND(cargobook.toXml(), "CB_" + cargobook.cargobookId);
    }

    public void KPNsendTravelEvent(ApeTripData tripData)
    {
        saveAsOfflineSEND(tripData.toXml(), "travel_" + SystemClock.elapsedRealtime());
    }

    public void KPNsendTravelEventFront(ApeTripData tripData)
    {
        saveAsOfflineSEND(tripData.toXmlFrontOnly(), "travel_" + SystemClock.elapsedRealtime());
    }

    public void KPNsendTravelEventRear(ApeTripData tripData)
    {
        // This uses the travelrear_ prefix, while the other trip senders use travel_.
        saveAsOfflineSEND(tripData.toXmlRearOnly(), "travelrear_" + SystemClock.elapsedRealtime());
    }

    public void KPNsendTempStorageFront(ApeTripData tripData)
    {
        saveAsOfflineSEND(tripData.toXmlTempStorageFront(context), "tempstorage_" + SystemClock.elapsedRealtime());
    }

    public void KPNsendTempStorageRear(ApeTripData tripData)
    {
        saveAsOfflineSEND(tripData.toXmlTempStorageRear(context), "tempstorage_" + SystemClock.elapsedRealtime());
    }

    public void KPNsendTempStorageFrontAndRear(ApeTripData tripData)
    {
        saveAsOfflineSEND(tripData.toXmlTempStorageFrontAndRear(context), "tempstorage_" + SystemClock.elapsedRealtime());
    }

	/**
	 * Update column data on certain travel undelivered travel events
	 * @param column Column name
	 * @param value Value to be updated in column
	 * @param vaakakirjaId Volz cargobook ID
	 */
	public void updateTravel(String column, String value, String vaakakirjaId, String stopTime, String startTime, Double workPrice) throws ApeCommException
	{
		// Maps column names from the travel view to database column names. Any other name logs a
		// message and sends nothing.
		String actualColumn = "";

		// Translate columns from TravelsActivity to SQL columns
		switch (column)
		{
			case "start_time":
				actualColumn = "travels_start_time";
				break;
			case "end_time":
				actualColumn = "travels_stop_time";
				break;
			case "travels_mass_type":
				actualColumn = "travels_mass_type";
				break;
			case "cargobook_id":
				actualColumn = "travels_vaakakirjat_pats_id";
				break;
			case "amount_front":
				actualColumn = "travels_dropped_mass_f";
				break;
			case "amount_rear":
				actualColumn = "travels_dropped_mass_r";
				break;
			case "distance":
				actualColumn = "travels_trip_distance";
				break;
			default:
				log.debug("UPDATE TRAVEL - Column " + column + " not handled!");
		}
        if(!actualColumn.isEmpty())
        {
			// A positive work price first sends a separate update of travels_work_price for the
			// same cargobook and time span.
			if(workPrice > 0)
			{
				ApeCommBlob cblob = new ApeCommBlob();
				cblob.BeginMessage("UpdateTravel", "I");
				cblob.WriteStartElement("params");
				cblob.WriteElementString("column", "travels_work_price");
				cblob.WriteElementString("value", String.valueOf(workPrice));
				cblob.WriteElementString("cargobook_id",vaakakirjaId);
				cblob.WriteElementString("stop_time", stopTime);
				cblob.WriteElementString("start_time", startTime);
				cblob.WriteEndElement("params");
				cblob.EndMessage();
				commSend(cblob);
			}

			ApeCommBlob cblob = new ApeCommBlob();
			cblob.BeginMessage("UpdateTravel", "I");
			cblob.WriteStartElement("params");
			cblob.WriteElementString("column", actualColumn);
			cblob.WriteElementString("value", value);
			cblob.WriteElementString("cargobook_id",vaakakirjaId);
			cblob.WriteElementString("stop_time", stopTime);
			cblob.WriteElementString("start_time", startTime);
			cblob.WriteEndElement("params");
			cblob.EndMessage();
			commSend(cblob);
        }
	}

	/**
	 * Update cargobook information with values.
	 * @param volzId Volz cargobook id (pats id)
	 * @param tailPrd Tail PRD number
	 * @param materialId Material ID
	 * @param materialName Material name 
	 * @param comment Cargobook comment
	 * @param worksiteId Worksite ID
	 */
	public void updateCargobook(String volzId, String tailPrd, String materialId, String materialName, String comment, String worksiteId, String monttuId, String customerId, String worksiteName) throws ApeCommException
	{
		// Queued in memory as an UpdateCargobook message; it throws when offline.
		ApeCommBlob cblob = new ApeCommBlob();
		cblob.BeginMessage("UpdateCargobook", "I");
		cblob.WriteStartElement("params");
		cblob.WriteElementString("patsId", volzId);
		cblob.WriteElementString("worksiteNumber", tailPrd);
		cblob.WriteElementString("massId", materialId);
		cblob.WriteElementString("massName", materialName);
		cblob.WriteElementString("comment", comment);
		cblob.WriteElementString("worksiteId", worksiteId);
		cblob.WriteElementString("monttuId", monttuId);
		cblob.WriteElementString("customerId", customerId);
		cblob.WriteElementString("worksiteName", worksiteName);
		cblob.WriteEndElement("params");
		cblob.EndMessage();

        commSend(cblob);
	}

    public void setClientStatus(int state, int customerID, int tyonumeroID, int materialID)
    {
        // Unlike the other overloads, this one does not update latestClientStatus. Errors are
        // logged, not thrown.
        try
        {
            ApeCommBlob cblob = new ApeCommBlob();
            cblob.BeginMessage("SetStatus", "I");
            cblob.WriteStartElement("params");
            cblob.WriteElementString("state", String.valueOf(state));
            cblob.WriteElementString("tyonumeroID", String.valueOf(tyonumeroID));
            cblob.WriteElementString("customerID", String.valueOf(customerID));
            cblob.WriteElementString("materialID", String.valueOf(materialID));
            cblob.WriteElementString("tyonjohtajaNumero", "");
            cblob.WriteEndElement("params");
            cblob.EndMessage();
            commSend(cblob);
        }
        catch (Exception e)
        {
            log.error("!!!!! SetClientStatus: " + e.getMessage());
        }
    }

	public void getExtraInputAvailableStatus() throws ApeCommException
	{
		// The reply, GETISEIRA, goes to errorInputEnabledHandler.
		ApeCommMsg msg = new ApeCommMsg("GETISEIRA");
        msg.addParam(String.valueOf(sessionInfo.CarId));
        sendQueued(msg);
	}

	public void sendManualInputRequest(String reason) throws ApeCommException
    {
        ApeCommBlob cblob = new ApeCommBlob();
        // Begins the message with id 0.
        cblob.BeginMessage("ManualInputRequest", "R", 0);
        cblob.WriteStartElement("params");
        cblob.WriteElementString("reason", reason);
        cblob.WriteEndElement("params");
        cblob.EndMessage();

        commSend(cblob);
    }

    public void AckCargobook(String pats_id, String tuotantokaudet_kausinumero, int state, boolean isManual)
    {
        // Stored in the file queue under cbstate_ plus the id, so a newer acknowledgement for the
        // same cargobook replaces one not yet sent.
        ApeCommBlob cblob = new ApeCommBlob();
        cblob.BeginMessage("Cargobook", "Q");
        cblob.WriteStartElement("params");
        cblob.WriteElementString("id", pats_id);
        cblob.WriteElementString("cargobookState", String.valueOf(state));
        cblob.WriteElementString("cargobookOrigin", tuotantokaudet_kausinumero);
        cblob.WriteElementString("isManual", String.valueOf(isManual));
        cblob.WriteEndElement("params");
        cblob.EndMessage();

        saveAsOfflineAPECOMM(cblob.toString(), "cbstate_" + pats_id);
    }

    public void AckCargobook(String pats_id, String tuotantokaudet_kausinumero, int state, boolean isManual, boolean overwriteVolzData)
    {
        // Same as the four-argument form, plus the overwriteVolzData flag as true or false.
        ApeCommBlob cblob = new ApeCommBlob();
        cblob.BeginMessage("Cargobook", "Q");
        cblob.WriteStartElement("params");
        cblob.WriteElementString("id", pats_id);
        cblob.WriteElementString("cargobookState", String.valueOf(state));
        cblob.WriteElementString("cargobookOrigin", tuotantokaudet_kausinumero);
        cblob.WriteElementString("isManual", String.valueOf(isManual));
        cblob.WriteElementString("overwriteVolzData", String.valueOf(overwriteVolzData));
        cblob.WriteEndElement("params");
        cblob.EndMessage();

        saveAsOfflineAPECOMM(cblob.toString(), "cbstate_" + pats_id);
    }

    public void GetKalustoFeatures() throws ApeCommException
    {
        ApeCommMsg msg = new ApeCommMsg("GetKalustoFeatures");
        sendQueued(msg);
    }

    public void sendKalustoQueryResult(String carFeatures) throws Exception
    {
        ApeCommMsg msg = new ApeCommMsg("KalustoQueryReport");
        // The features are sent as Base64 of their UTF-8 bytes.
        String carFeatures64 = Base64.encodeToString(carFeatures.getBytes("UTF-8"), Base64.NO_WRAP);
        msg.addParam(carFeatures64);
        sendQueued(msg);
    }
    /**
     * Returns IP address or host name of connected server.
     * @return
     */
    public String getConnectedServerAddr()
    {
        return connectedServerAddr;
    }

    public void GetDriverReport(Date fromDate, Date toDate, String carRegNumber, String yid) throws ApeCommException
	{
		ApeCommBlob cblob = new ApeCommBlob();
		cblob.BeginMessage("GetReport", "Q");
		cblob.WriteStartElement("params");
		cblob.WriteElementString("reportType", "Driver");
		cblob.WriteElementString("startDate", SERVER_DATE_FMT.format(fromDate));
		cblob.WriteElementString("endDate", SERVER_DATE_FMT.format(toDate));
		// The driver is identified by the short user id from AREP, not by any argument.
		cblob.WriteElementString("DriverID", String.valueOf(sessionInfo.ShortUserId)); // drivers shortid
		cblob.WriteElementString("CarReg", carRegNumber);
		cblob.WriteElementString("yid", "0");
		
		cblob.WriteEndElement("params");
		cblob.EndMessage();
        commSend(cblob);
	}

    public void GetTravelsReport(Date fromDate) throws ApeCommException
    {
        ApeCommBlob cblob = new ApeCommBlob();
        cblob.BeginMessage("GetReport", "Q");
        cblob.WriteStartElement("params");
        cblob.WriteElementString("reportType", "Travels");
        cblob.WriteElementString("date", ApeFormat.sqlDateFormat().format(fromDate));
        // The date uses the format from ApeFormat.sqlDateFormat, not SERVER_DATE_FMT.
        cblob.WriteElementString("driverId", String.valueOf(sessionInfo.ShortUserId));

        cblob.WriteEndElement("params");
        cblob.EndMessage();
        commSend(cblob);
    }

	public void sendPING() throws ApeCommException
	{
		// Queues a PONG; replies to a server PING are written directly by processMessage instead.
		ApeCommMsg qmsg = new ApeCommMsg("PONG");
		sendQueued(qmsg);
	}

	public void SendSqlMessageResponse(String result, String message, int messageID) throws ApeCommException
    {
        ApeCommBlob cblob = new ApeCommBlob();
        // messageID echoes the seqnum of the request being answered, so the server can pair the
        // reply with it.
        cblob.BeginMessage("SqlMessageResponse", "R", messageID);
        
        try
        {
        	// The message goes as a Base64 file element marked "None" for its compression,
        	// followed by a params element holding the result.
        	cblob.WriteFileElement(new String(Base64.encode(message.getBytes("UTF-8"), Base64.NO_WRAP)), "None");
        }
        catch (UnsupportedEncodingException e)
        {
        	//should never happen, utf-8 normally supported
        }
         
        cblob.WriteStartElement("params");
        cblob.WriteElementString("result", result);
        cblob.WriteEndElement("params");
        cblob.EndMessage();
        commSend(cblob);
    }

	public void SendSqlMessageResponse(String result, byte[] message, int messageID) throws ApeCommException
	{
		ApeCommBlob cblob = new ApeCommBlob();
		cblob.BeginMessage("SqlMessageResponse", "R", messageID);
        
		// Same layout as the string form, with the raw bytes Base64 encoded directly.
		cblob.WriteFileElement(new String(Base64.encode(message, Base64.NO_WRAP)), "None");
        
		cblob.WriteStartElement("params");
		cblob.WriteElementString("result", result);
		cblob.WriteEndElement("params");
		cblob.EndMessage();
		commSend(cblob);
	}

	/**
	 *  <paivatakuu_date  type="System.DateTime"         nullable="False" ucol="2" pcol="1" />
	 *	<paivatakuu_car_id type="System.Int32"           nullable="False" ucol="1" pcol="2" />
	 *	<paivatakuu_amount type="System.Double"          nullable="True" ucol="3" />
	 *	<paivatakuu_time0 type="System.Int32"          nullable="True" ucol="4" />
	 *	<paivatakuu_time1 type="System.Int32"          nullable="True" ucol="5" />
	 *	<paivatakuu_time2 type="System.Int32"          nullable="True" ucol="6" />
	 *	<paivatakuu_time3 type="System.Int32"          nullable="True" ucol="7" />
	 *	<paivatakuu_add_amount type="System.Double"          nullable="True" ucol="8" />
	 */
	public void sendTuntitakuuEvent(Date date, float paivatakuuTotalHours, int time0, int time1, int time2, float endAmount)
	{
		StringBuilder xml = new StringBuilder();

		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		xml.append("<rape_paivatakuut insert=\"replace\">");
		
		xml.append("  <paivatakuu_date>").append(SERVER_DATE_FMT.format(date)).append("</paivatakuu_date>");
		xml.append("  <paivatakuu_car_id>").append(sessionInfo.CarId).append("</paivatakuu_car_id>");
		xml.append("  <paivatakuu_amount>").append(paivatakuuTotalHours).append("</paivatakuu_amount>");
		xml.append("  <paivatakuu_time0>").append(time0).append("</paivatakuu_time0>");
		xml.append("  <paivatakuu_time1>").append(time1).append("</paivatakuu_time1>");
		xml.append("  <paivatakuu_time2>").append(time2).append("</paivatakuu_time2>");
		// time3 is always sent as 0.
		xml.append("  <paivatakuu_time3>").append(0).append("</paivatakuu_time3>");
        xml.append("  <paivatakuu_add_amount>").append(endAmount).append("</paivatakuu_add_amount>");

		xml.append("</rape_paivatakuut>");

		// Date.getDay() gives the weekday, 0 to 6, so there are at most seven distinct names. A
		// pending file for the same weekday is replaced.
		String filename = "ttakuu" + date.getDay() + ".xml";
		saveAsOfflineSEND(xml.toString(), filename);
	}

    /**
     * Send command to KPN to add new customer with given name.
     * @param customerName
     * @throws ApeCommException
     */
    public void addNewCustomer(String customerName) throws ApeCommException
    {
        // The server's MJ_CREATE_CUSTOMER reply reaches kpnNewCustomerHandler with its creation
        // result.
        ApeCommBlob cblob = new ApeCommBlob();
        cblob.BeginMessage("MJ_CREATE_CUSTOMER", "R");
        cblob.WriteStartElement("params");
        cblob.WriteElementString("customer_name", customerName);
        cblob.WriteEndElement("params");
        cblob.EndMessage();
        commSend(cblob);
    }

    public void addNewWorksite(String worksiteName, String worksiteNumber, String customerId) throws ApeCommException
    {
        ApeCommBlob cblob = new ApeCommBlob();
        cblob.BeginMessage("MJ_CREATE_WORKSITE", "R");
        cblob.WriteStartElement("params");
        cblob.WriteElementString("worksite_name", worksiteName);
        cblob.WriteElementString("worksite_number", worksiteNumber);
        cblob.WriteElementString("customer_id", customerId);
        cblob.WriteEndElement("params");
        cblob.EndMessage();
        commSend(cblob);
    }

	public void sendCargoIds(int eventtype, Kone[] kones) throws ApeCommException
	{
		// An empty array sends nothing.
		if(kones.length == 0)
			return;
	
		ApeCommBlob cblob = new ApeCommBlob();
		cblob.BeginMessage("SendCargoIds", "Q");
		cblob.WriteStartElement("params");
		for(int i = 0; i < kones.length; i++)
		{
			cblob.WriteStartElement("cargoUnit");
	
			cblob.WriteElementString("cargounit_id", kones[i].ID);
			cblob.WriteElementString("cargounit_desc", kones[i].Type);
	
			// Every unit gets the current time and the last known position from
			// ApeLocationService.
			cblob.WriteElementString("cargounit_event_time", ApeFormat.sqlDateTimeFormat().format(new Date()));
			cblob.WriteElementString("cargounit_event_type", String.valueOf(eventtype));
	
			cblob.WriteElementString("cargounit_lat", String.valueOf(ApeLocationService.latitude));
			cblob.WriteElementString("cargounit_lon", String.valueOf(ApeLocationService.longitude));
	
			cblob.WriteEndElement("cargoUnit");
		}
		cblob.WriteEndElement("params");
		cblob.EndMessage();
		commSend(cblob);
	}

	//</editor-fold>

	/**
	 * Send queue: monitor dir and read TMCP queue files from storage
	 * Shall run on background
	 *
	 */
	class PersistentSendQueueHandler implements Runnable
	{
		private Context context;
	
		public PersistentSendQueueHandler(Context context)
		{
			this.context = context;
		}
	
		int getQueueSize()
		{
			// Counts every file in the queue directory, sent or not.
			return listPullableQueueFiles().length;
		}
	
		private File[] listPullableQueueFiles()
		{
			return queueSubPath.listFiles();
		}
	
		/**
		 * Pull single continuous TMCP message from file.
		 * @param file
		 * @return
		 */
		private String pullQueueFileData(File file)
		{
			// Returns null when the file cannot be read; run() then skips that file on this pass.
			String ret = null;
			FileInputStream fin = null;
			try
			{
				fin = new FileInputStream(file);
				ret = ApeUtil.streamReadToEnd(fin);
			}
			catch (Exception e)
			{
				log.error("pullQueueFileData: " + e.getMessage());
			}
			finally
			{
				try
				{
					fin.close();
				}
				catch (Exception e)
				{
				}
			}
			return ret;
		}
	
		public void ackReceivedFile(String filename)
		{
			// Called from the receiver thread for SREP, QSENDREP and APECOMMACK replies. It
			// removes the in-flight entry under the lock, then deletes the file.
			File file = new File(queueSubPath, filename);
			synchronized (syncObject)
			{
            if (!file.getName().startsWith("wp"))
            {
                log.debug("ACK: " + file.getName() + " of " + persistentSendsInFlight.keySet().size());
            }
			persistentSendsInFlight.remove(filename);
			}
			Log.d(TAG, "ACK del " + file.delete());
		}
	
		@Override
		public void run()
		{
			// Created here, so the map exists only after this thread starts.
			persistentSendsInFlight = new HashMap<String, Long>();
			log.debug("PersistentSendQueueThread started for " + queueSubPath);
			while( connectionStayActive )
			{
				try
				{
					// Sleeps first, so the first scan comes about ten seconds after start.
					Thread.sleep(10000);

					if( !connectionStayActive ) continue;
					// While offline the loop only sleeps; files stay on disk.
					if( !connected ) continue;
					
					File[] files = listPullableQueueFiles();
					for( int i=0; i < files.length; i++)
					{
						String filename = files[i].getName();
						// The lock is held across check, send and record, so an ack arriving on
						// the receiver thread cannot interleave with them.
						synchronized (syncObject)
						{
						if( !persistentSendsInFlight.containsKey(filename) )
						{
                            Log.d(TAG, "SEND:"+filename);
							String data = pullQueueFileData(files[i]);
							if( data != null )
							{
                                Log.d(TAG, data);
								// Each file holds one complete TMCP message, which is queued
								// exactly as stored.
								sendQueued(new ApeCommMsg(data));
								// Recorded only after sendQueued succeeds, so a send that throws
								// leaves the file unmarked for the next scan.
								persistentSendsInFlight.put(filename, new Long(System.currentTimeMillis()));
							}
						}
						else
						{
							// Example: a file sent at second 0 with no ack is still marked at the
							// scans near 10 to 60 s. The first scan past 60 s unmarks it, and the
							// following scan, about 10 s later, sends it again.
							long ageSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - persistentSendsInFlight.get(filename));
							if (ageSeconds > 60)
							{
								log.error("Persistent send response expired: " + filename);
								persistentSendsInFlight.remove(filename);
							}
						}
						}
					}
				}
				catch( InterruptedException ie )
				{
					log.debug("Interrupted.");
				}
				catch( ApeCommException ae )
				{
					log.error("PersistentSendBackgroundQueue: " + ae.getMessage());
				}
				catch( Exception ex )
				{
					log.error("PersistentSendQueueThread", ex);
				}
			}
			log.debug("PersistentSendQueueThread stopped.");
		}
	}

	/**
	 * Thread for sending one message using dedicated
	 * socket
	 * 
	 */
	class SingleSenderThread implements Runnable
	{
		private ApeCommMsg message;
		private IApeCommHandler handler;
		private Socket singleSocket = null;

		/**
		 * Construct a thread for sending message
		 * 
		 * @param message
		 *            Protocol message to send
		 * @param resultHandler
		 *            Results are handled using handler
		 */
		public SingleSenderThread(ApeCommMsg message, IApeCommHandler resultHandler)
		{
			this.message = message;
			handler = resultHandler;
		}

		@Override
		public void run()
		{
			log.debug("SingleSenderThread started");
			String msg;
			StringBuilder chunkBuf = new StringBuilder(4096);
			byte[] rxBuffer = new byte[4096];
			try
			{
				connectOnly();
				// A read waiting more than 10 s throws, ending in the failure path.
				singleSocket.setSoTimeout(10000);
				while (true)
				{
					int bytes = singleSocket.getInputStream().read(rxBuffer, 0, 4096);
					// At the end of the stream read returns -1, and the String constructor then
					// throws, which also leads to the failure path.
					chunkBuf.append(new String(rxBuffer, 0, bytes));
					// Only the first complete message is used; anything after it is discarded.
					if ((msg = nextTMCPToken(chunkBuf)) != null)
					{
						processMessage(msg);
						break;
					}
				}
				log.debug("SingleRequest server response received");
			}
			catch (Exception e)
			{
				log.error("SingleRequest", e);
				// The handler receives nulls for both arguments on any failure: connect, timeout
				// or end of stream.
				handler.handleTmcp(null, null);
			}
			finally
			{
				closeSSocket();
			}

		}

		protected void processMessage(String msg)
		{
			// [MSG block]
			String[] parts = msg.split("\n");
			String msgType = parts[0];
			handler.handleTmcp(msgType, parts);
		}

		private void connectOnly() throws ApeCommException
		{
			// The message is written right after the TLS socket is created. The first address that
			// gets that far wins; when every address fails, the code from the last failure is
			// thrown.
			boolean connectSuccess = false;
			String failMsgRef = "";
			for (int i = 0; i < serverAddressesArr.length; i++)
			{
				try
				{
					// Closes the socket left by a previous failed attempt before trying the next
					// address.
					closeSSocket();
					log.debug("SRESOLVE " + serverAddressesArr[i]);
					InetSocketAddress dest = new InetSocketAddress(serverAddressesArr[i], serverPort);
					log.debug("SCONNECT " + serverAddressesArr[i]);
					Socket socket = new Socket();
					socket.connect(dest, CONNECT_TIMEOUT);

					log.debug("STARTTLS");
					// The final true makes closing the TLS socket also close the plain socket
					// beneath it.
					singleSocket = sslFactory.createSocket(socket,
                            serverAddressesArr[i], serverPort,
                            true);

					singleSocket.getOutputStream().write(message.getTmcpBytes());
					singleSocket.getOutputStream().flush();

					connectSuccess = true;
					break;
				}
				catch (UnknownHostException e)
				{
					log.error("UNKNOWN HOST: " + e.getMessage());
					failMsgRef = "apecomm_unknownhost";
				}
				catch (IOException e)
				{
					log.error("CONNECT I/O: " + e.getMessage());
					failMsgRef = "apecomm_socketerr";
				}
			}

			if (!connectSuccess)
			{
				throw new ApeCommException(failMsgRef);
			}
		}

		private void closeSSocket()
		{
			if( singleSocket != null )
			{
				log.debug("closing SSocket");
				try { singleSocket.shutdownInput(); singleSocket.shutdownOutput(); } catch( Exception e ) {}
				try { singleSocket.close(); } catch( Exception e ) {}
				log.debug("closed SSocket");
			}
			
			singleSocket = null;
		}

	}

	/**
	 * Receiver slave thread
	 */
	class RxThread implements Runnable
	{
		@Override
		public void run()
		{
			log.info("-- ReceiverThread started --");

			StringBuilder chunkBuf = new StringBuilder(4096);
			byte[] rxBuffer = new byte[4096];

			rxPing();
			while (connectionStayActive)
			{
				try
				{
					// These exceptions make the loop sleep one second. While authed is false, the
					// thread stays off the stream that syncWaitForAREP is reading.
					if( !connected ) throw new ApeCommException("RxNotConnectedException");
                    if( !authed ) throw new ApeCommException("NotAuthedYet");

                    int bytes = socket.getInputStream().read(rxBuffer, 0, 4096);
					if (bytes > 0)
					{
                        rxPing();
						chunkBuf.append(new String(rxBuffer, 0, bytes));

						String msg;
						// Processes every complete message in the buffer; a trailing partial
						// message stays for the next read.
						while ((msg = nextTMCPToken(chunkBuf)) != null)
						{
							processMessage(msg);
						}
					}
					else if (bytes == 0)
					{
						Thread.sleep(200);
						log.error("IMPOSSIBLE -- this shouldn't happen (TM)!!!", new Exception());
					}
					else
					{
						// read returned -1, so the server closed the stream.
						throw new IOException("inputStream EOF reached");
					}
				}
				catch (ApeCommException ne)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
					}
				}
				catch (Exception e)
				{
					// A receive failure drops both flags and clears the buffer, so a half message
					// from the old connection is never joined to new data. SenderThread then
					// reconnects.
					log.error("RX I/O: " + e.getMessage() + " " + e.getClass() + " " + chunkBuf.length());
					connected = false;
					authed = false;
					try
					{
						chunkBuf.setLength(0);
						Thread.sleep(500);
					}
					catch (InterruptedException e1)
					{
					}
				}
			}

			log.info("RxThread stopped");
		}
	}

	/**
	 * Owns connection setup and reconnects. It drains the send queue while connected, and starts
	 * the single RxThread after the first successful connect.
	 */
	class SenderThread implements Runnable
	{
		private RxThread rxObject = null;
		private Thread rxSlaveThread = null;

		@Override
		public void run()
		{
			log.info("-- SenderThread started --");

			try
			{
				// A failure here notifies the handler with the error code and clears
				// connectionStayActive. That also ends the queue thread's loop, and the receiver
				// thread is never started.
				connect();
				rxObject = new RxThread();
				rxSlaveThread = new Thread(rxObject);
				rxSlaveThread.start();

				log.debug("connection using " + socket);
				if( connHandler != null)
					connHandler.connectionEvent(true, "");
			}
			catch (Exception e)
			{
				if( connHandler != null)
					connHandler.connectionEvent(false, e.getMessage());
				connectionStayActive = false;
			}
			
			int reconnectCounter = 0;
			while (connectionStayActive)
			{
				try
				{
					// Throwing here sends a dropped link into the reconnect path below.
					if( !connected ) throw new IOException("TxNotConnectedException");
					
					for (;;)
					{
						ApeCommMsg msg = sendQueue.pollFirst();
						if( msg == null ) break;
						sendDirect(msg);
					}
					
					// Wait between queue-draining passes.
					Thread.sleep(100); 
				}
				catch (Exception e )
				{
					authed = false;
					connected = false;
					log.error("NotConnectedException: ", e);
					closeSocket();
					
                    try
                    {
                        // Backoff by failure count. For 0 to 5 failures the wait is 10 to 30 s.
                        // For 6 to 12 it is 60 to 80 s. Beyond 12 it is 120 to 140 s, because the
                        // random part ranges from 0 to 19 999 ms.
                        if (reconnectCounter > 12)
                            RECONNECT_MINIMUM_DELAY = 120000;
                        else if (reconnectCounter > 5)
                            RECONNECT_MINIMUM_DELAY = 60000;
                        else
                            RECONNECT_MINIMUM_DELAY = 10000;

                        int t = RECONNECT_MINIMUM_DELAY + random.nextInt(RECONNECT_RANDOM_DELAY);
                        log.debug("Will reconnect in " + t + " ms...");
                        Thread.sleep(t);

                        // After a reconnect that does not throw, the failure count starts over; it
                        // also starts over when the flag is false and no connect is attempted.
                        if( connectionStayActive )
                            connect();
						reconnectCounter = 0;
					}
					catch (Exception ex)
					{
						log.error("[" + reconnectCounter + "] Reconnect failed: " + ex.getMessage());
						++reconnectCounter;
					}
				}
			}

			log.info("SenderThread stopped");
		}

		protected void connect() throws ApeCommException
		{
			// Resetting the receive time first stops sendQueued from declaring a timeout based on
			// the previous connection while AREP is handled.
			rxPing();
			// Messages queued for the old connection are dropped before the new one starts.
			sendQueue.clear();
			authed = false;
			String failMsgRef = null;

			for (int i = 0; i < serverAddressesArr.length; i++)
			{
				try
				{
                    long connectStartTimestamp = System.currentTimeMillis();
					// An existing socket is closed, and the code pauses one second before the next
					// connect attempt.
					if( ApeComm.this.socket != null )
					{
						closeSocket();
						Thread.sleep(1000);
					}
		
					log.info("RESOLVE " + serverAddressesArr[i]);
					InetSocketAddress dest = new InetSocketAddress(serverAddressesArr[i], serverPort);
					log.info("CONNECT " + dest);
					Socket socket = new Socket();
					socket.connect(dest, CONNECT_TIMEOUT); // Connect using timeout
					// Recorded once TCP connects, even if TLS or authentication fails afterwards.
					connectedServerAddr = serverAddressesArr[i];
		
					ApeComm.this.socket = sslFactory.createSocket(socket,
                            serverAddressesArr[i], serverPort,
                            true);

					// connected is set before AUTH so that the status resent while handling AREP
					// is accepted by sendQueued. authed stays false, so RxThread keeps waiting.
					connected = true;
					authed = false;

                    Log.d("APECOMM", "SECURITY AUTH...");
                    // AUTH is written directly, bypassing the queue, which SenderThread does not
                    // drain during connect.
                    sendDirect(ApeCommMsg.createAUTH(
							sessionInfo.UserId, sessionInfo.CarRegNumber, sessionInfo.CPIN, sessionInfo.Kilometers, apeVersion, sessionInfo.UserPIN, sessionInfo.AuthIMEI));
		
					syncWaitForAREP(ApeComm.this.socket);

                    long authDone = System.currentTimeMillis();
                    // Both times are truncated to whole seconds before subtracting. Example: a
                    // start at 1 999 ms and an end at 3 001 ms give 3 - 1 = 2 s.
                    long diff_s = TimeUnit.MILLISECONDS.toSeconds(authDone) - TimeUnit.MILLISECONDS.toSeconds(connectStartTimestamp);
                    log.info("Connect and AUTH success in " + diff_s + " s");
					return;
				}
				catch( ApeCommException ae )
				{
					failMsgRef = ae.getMessage();
					log.error("AUTH ERROR: " + ae.getMessage());
				}
                catch( InterruptedException ie )
				{
					log.error("INTERRUPT connect");
					failMsgRef = "apecomm_unknown";
				}
				catch (UnknownHostException e)
				{
					log.error("UNKNOWN HOST: " + e.getMessage());
					failMsgRef = "apecomm_unknownhost";
				}
				catch (IOException e)
				{
					log.error("CONNECT I/O: " + e.getMessage());
					failMsgRef = "apecomm_socketerr";
				}
				catch( Exception ex )
				{
					log.error("UNKNOWN: " + ex.getMessage());
					failMsgRef = "apecomm_unknown";
				}

			}

			// With every address failed, the socket is closed and the error code from the last
			// attempt is thrown.
			closeSocket();
			if( failMsgRef != null )
				throw new ApeCommException(failMsgRef);
		}

		public boolean isConnected()
		{
			// Reports the outer instance's connected flag.
			return ApeComm.this.isConnected();
		}
	}
}
