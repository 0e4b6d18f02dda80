/*
 * Tracks whether the driver is inside a station area and turns that into enter and leave events
 * for an ITdsHandler. A background thread polls the global location every five seconds and matches
 * it against the stations in LocationsContainer. start loads the stations, registers the order
 * handler with ApeComm and only then launches the thread. stop sends a last leave event,
 * unregisters the handler and ends the loop after its current sleep. The thread and outside
 * callers share currentPoi, enteringStation and the counter. currentPoi is set only through
 * setEnterStation and never by the thread itself.
 */
package fi.dallatra.ape.tds;

import android.content.Context;
import android.util.Log;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.comm.IXmlFileHandler;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TDS {
	
	public static final int LOCATION_AREA = 0;
	public static final int LOCATION_POI = 1;
	public static final String RESERVATION_STATUS_FINISHED = "2";
	
	private Context context;
	private Logger log = LogManager.getLogger("TDS");
	private static final String TAG = "TDS";
	private ApeComm comm;
	
	private LocationsContainer locationsManager;
	
	private Thread locatorThread = null;
	/**
	 * volatile so that a stop() call on another thread is seen by the locator loop.
	 */
	private volatile boolean running = false;
	/**
	 * True from the moment enterStation fires until a leave. While set, repeated enter
	 * notifications for the station are suppressed.
	 */
	private boolean enteringStation = false;
	/**
	 * Counts down only after something sets it below 10 through setEnterStationCounter. Every
	 * enter resets it to 10.
	 */
	private int enteringStationCounter = 10;
	private long lastEventTimeNanos;		// used to calculate time difference between events periodically
	
    private Poi currentPoi = null;
    private boolean acceptingOrders = false;
    
    private boolean inStationArea = false;
    /**
     * Written by the locator thread on each poll, so a caller sees the result of the last check,
     * up to about five seconds old.
     */
    public boolean isInStationArea() { return inStationArea; }
    
    private IAreaListener tdsAreaListener = null;
    public void setTdsAreaListener(IAreaListener listener) {
    	tdsAreaListener = listener;
    }
    
    private ITdsHandler tdsEventHandler = null;
    public void setTdsEventHandler(ITdsHandler handler) {
    	tdsEventHandler = handler;
    }
    
    public TDS(Context context, ApeComm comm) {
		this.comm = comm;
		this.context = context.getApplicationContext();
		this.locationsManager = new LocationsContainer();
		
		lastEventTimeNanos = System.nanoTime();
    }
    
    public void start() {
        currentPoi = null;
        running = true;

        // Loaded synchronously before the thread starts, so the first poll already sees the
        // stations.
        loadLocations();

        tdsOrderHandler();
        
        log.debug("TDS initialized.");

        runLocatorThread();
    }
    
    public void fetchLocations() {
    	// Each call replaces the previous update handler. When an update arrives, the XML is only
    	// logged, and the stations are reread from the database.
    	comm.setLocationsUpdateHandler(new IXmlFileHandler() {

			@Override
			public void handle(String xml) {
				// we have data from APE
				log.debug("Locations update received: " + xml);
				loadLocations();
			}
		});

    	try {
    		// Sends the current version string. A failure is logged, not rethrown, and the update
    		// handler stays registered.
    		comm.GetLocationsDatabase(getLocationsVersion());
    	} catch (Exception ex) { 
			log.error("getLocationsXml", ex);
		}
    }
    
    static final String LOCATIONS_XML_FILE = "locations.xml";
    
    /**
     * Load stations from database and store to Poi-list.
     */
    public void loadLocations() {
    	
    	// The reload clears the station list first, then refills it from the database.
    	locationsManager.loadLocationsFromDB(context);
    }
    
    private void runLocatorThread() {
        locatorThread = new Thread(
	      		  new Runnable() {
	      		    @Override
	      		    public void run() {
	
	      		    	log.debug("LocatorThread started");
	      		    	
	      		    	while (running) {
	      		    		try {
	      		    			
	      		    			long timeOfThisEvent = System.nanoTime();
	      		    			long diffNanos = timeOfThisEvent - lastEventTimeNanos;
	      		    			long diffSeconds = TimeUnit.NANOSECONDS.toSeconds(diffNanos);
	      		    			lastEventTimeNanos = timeOfThisEvent;
	      		    		
	      		    			// The sleep comes before the position check, so the first check
	      		    			// happens about five seconds after start.
	      		    			Thread.sleep(5000);
	      		    			
	      		    			// Rechecked because stop may have been called during the sleep.
	      		    			// This avoids a late enter or leave event after stopping.
	      		    			if (running) {
	      		    			
		      		    			// Reads the static latitude and longitude last stored by
		      		    			// ApeLocationService; nothing here waits for a fresh fix.
		      		    			Coordinate driversCoords = new Coordinate(ApeLocationService.latitude, ApeLocationService.longitude);
		      		    			
		      		    			Poi poi = locationsManager.runPoiTest(driversCoords);
		      		    			
		      		    			if (poi != null) {
		      		    				inStationArea = true;
		      		    				
		      		    				if (currentPoi != null
		      		    						&& (currentPoi.id == poi.id || enteringStation)) {
		      		    					Log.wtf("stationtest", "current poi not null, not entering");
		      		    				}
		      		    				else {
			      		    				Log.wtf("stationtest","Enter POI: " + poi.name + " " + poi.resultRange);
			      		    				
			      		    				log.debug(String.format("Enter POI: %s at range %.3f", 
			      		    						poi.name, 
			      		    						poi.resultRange));		      		    				
			      		    				
			      		    				// This is the first hit since the last leave: the
			      		    				// counter is reset, the handler is notified and the
			      		    				// enter is marked as pending.
			      		    				if (enteringStation == false) {		      		    					
			      		    					enteringStationCounter = 10;
			      		    					enterStation(poi);
			      		    					enteringStation = true;
			      		    				}
			      		    				
			      		    				// Example: after setEnterStationCounter(3), three
			      		    				// polls inside the station give 2, 1 and 0. At 0 a
			      		    				// leave and a fresh enter are sent and the counter
			      		    				// goes back to 10, which stops the countdown.
			      		    				if(enteringStationCounter < 10)
			      		    					enteringStationCounter--;
			      		    				
			      		    				if (enteringStationCounter <= 0) {
			      		    					leaveStation();
			      		    					enterStation(poi);
			      		    					enteringStation = true;
			      		    					enteringStationCounter = 10;
			      		    				}
			      		    				
			      		    				Log.wtf("stationcounter","counter: " + enteringStationCounter);
		      		    				}
		      		    				
		      		    			}
		      		    			else {
		      		    				// The position is outside every station.
		      		    				inStationArea = false;
										// leaveStation notifies the handler and also clears
										// enteringStation, so the check below then sends no second
										// leave event.
										if (currentPoi != null) {
			      		    				leaveStation();
										}
										// Covers an enter that was never confirmed by
										// setEnterStation: currentPoi is still null, so the
										// handler gets the leave event here instead.
										if (enteringStation) {
			      		    				if (tdsEventHandler != null) tdsEventHandler.tds_handleLeaveStation();
		      		    				}
		      		    				enteringStation = false;
		      		    			}
		      		    			
		      		    			Log.wtf("instation","in factory area: " + inStationArea);
	      		    			}
	      		    			
		      		    	} catch (Exception ex) { 
		    					// The loop goes on after logging, so a failing poll is simply
		    					// retried after the next sleep.
		    					log.error("runLocatorThread: ", ex);
	      		    		}
	      		    	}
	      		    	
	      		    	Log.d(TAG, "LocatorThread ends.");
	      		    	
	      		    }
	      		  }
	      		);
	      	locatorThread.start();
    }

    public void setEnteringStationCounter(int c) {
    	enteringStationCounter = c;
    }
    
    /** Override this to handle entering a POI.
     * Called when a POI is entered; notifies the event handler.
     * @param poi
     */
    protected void enterStation(Poi poi) {
        // Only notifies the handler. currentPoi stays unchanged until setEnterStation is called.
        Log.d(TAG, "enterStation? " + poi);
        if (tdsEventHandler != null) {
        	tdsEventHandler.tds_handleEnterStation(poi);
        }
    }
    
	/**
	 * Runs even when currentPoi is null, as it does from stop, and the handler is still told of a
	 * leave.
	 */
	protected void leaveStation() {
		log.debug("Leave POI: " + currentPoi);
		Log.wtf("stationtest","Leave POI: " + currentPoi);
	    currentPoi = null;
	    enteringStation = false;
	    if (tdsEventHandler != null) {
	    	tdsEventHandler.tds_handleLeaveStation();
	    }
	}

	private void tdsOrderHandler(){
    	comm.setTdsOrderHandler(new IApeCommHandler() {
			
			@Override
			public void handleTdsOrder(String order) {
				log.debug(order);
				// Order acceptance is switched off before the handler sees the order.
				setAcceptingOrders(false);
				
				if (tdsEventHandler != null) {
					tdsEventHandler.tds_handleOrderAccept(order);
				}
			}
		});
    }
    
    /** Call when terminating.  */
    public void stop() {
    	// Called while the event handler is still set, so the final leave event reaches it before
    	// the handler is cleared below.
    	leaveStation();
    	comm.setTdsOrderHandler(null);
    	running = false;
    	tdsEventHandler = null;
    	log.debug("TDS stopped.");
    }

	public boolean isLocationsReady() {
		return locationsManager.isLocationsReady();
	}

	public String getCurrentLocationName() {
		String name = "";
		Poi poi = currentPoi;
		if (poi != null) {
			Coordinate driversCoords = new Coordinate(ApeLocationService.latitude, ApeLocationService.longitude);
			// The range is scaled by 1000 and cut to a whole number. For example 0.1234 gives
			// "Name (123 m)". With no current POI, the result is an empty string.
			int range = (int)(poi.rangeTo(driversCoords) * 1000);
			name = String.format("%s (%d m)", poi.name, range);
		}
		return name;
	}

	public boolean isAcceptingOrders() {
		return acceptingOrders;
	}
	
	public void setAcceptingOrders(boolean set) {
		log.debug("setAcceptingOrders: " + set);
		acceptingOrders = set;
	}

	public String getLocationsVersion() {
		return locationsManager.getVersionString();
	}
	
	/**
	 * Sets the current POI.
	 * @param poi
	 */
	public void setEnterStation(Poi poi) {
		log.debug("enterStation? answer: " + poi);
		// This is the only place that sets currentPoi to a station. That is what stops the locator
		// thread from sending repeated enter events for it.
		currentPoi = poi;
	}
}
