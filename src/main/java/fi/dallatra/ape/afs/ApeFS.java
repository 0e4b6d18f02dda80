/*
 * Keeps the app's local files in Android's private files directory: outgoing messages as ".que"
 * queue files, longer-lived ".sto" storage files, and Java-serialized snapshots of cargo books,
 * the drive meter and the hour warranty. Queue and storage files are named type prefix plus id
 * plus extension, so a listing by prefix and extension finds every file of one message type. The
 * constructor counts pending travel and payment queue files, deletes receipt files older than
 * seven days and builds the shared XML parser. Snapshot file names are built from the current
 * session's user and car ids, so a session must exist before any snapshot is read or written.
 */
package fi.dallatra.ape.afs;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.DriveMeter;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.ApeCommMsg;
import fi.dallatra.ape.hourwarranty.HourWarranty;
import fi.dallatra.ape.pricecalc.CargoBook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ApeFS
{	
	/**
	 * Prefixes for queue and storage file names; the message type is the start of the file name,
	 * e.g. TRAVEL_FILE with id "42" becomes "travel_42.que".
	 */
	public static final String ORDER_FILE = "order_",
							   RECEIPT_FILE = "receipt_",
							   PAYMENT_FILE = "payment_",
							   PB_FILE = "pb_",
							   TRAVEL_FILE = "travel_",
							   MISC_FILE = "misc_";
	
	/**
	 * Snapshot prefixes, each followed by user id, "_", car id and ".save". deleteSavedTravelInfo
	 * removes files starting with "saved_", which covers the first three prefixes but not
	 * LMK_SAVED_HOUR_WARRANTY.
	 */
	public static final String LMK_SAVED_MASSCARGOBOOKS_PREFIX = "saved_cargobooks_";
	public static final String LMK_SAVED_CARRYCARGOBOOK_PREFIX = "saved_carrycargobook_";
	public static final String LMK_SAVED_DRIVEMETER_PREFIX = "saved_drivemeter_";
	public static final String LMK_SAVED_HOUR_WARRANTY = "hourwarranty_";
	
	/**
	 * KPN_TRIP_JSON is the file name used by KPNSaveTripJSON, KPNLoadTrip, KPNTripJSONExists and
	 * KPNDeleteTrip.
	 */
	public static final String KPN_TRIP_JSON = "kpn_trip.json";
	public static final String KPN_TRIP_FILE = "kpn_trip.dat";
	
	/**
	 * The list methods filter on these suffixes, so a queue file and a storage file with the same
	 * prefix and id are kept apart.
	 */
	public static final String EXTENSION = ".que";
	public static final String EXTENSION_STORAGE = ".sto";
	
	/**
	 * Set once in the constructor and not updated when queue files are added or deleted later.
	 */
	private int numOfTravelFilesAtStartup = 0;
	private int numOfPaymentFilesAtStartup = 0;
	
	/**
	 * Directory that listFiles and purgeOldFiles scan directly as a java.io.File; the other
	 * methods reach files through the Context's private-file API instead.
	 */
	private final String AbsoluteRoot; 
	
	private final Context mContext;
	private final Logger log;
	
	public int getNumOfTravelFilesAtStartup()
	{
		return numOfTravelFilesAtStartup;
	}
	
	public int getNumOfPaymentFilesAtStartup()
	{
		return numOfPaymentFilesAtStartup;
	}
	
	public ApeFS(Context context, String RootPath) throws IOException
	{
		AbsoluteRoot = RootPath;
		// Keeps the application context instead of the caller's, so this object can outlive an
		// Activity without holding on to it.
		mContext = context.getApplicationContext();		
		log = LogManager.getLogger("AFS");
		
		log.info("AFS root mounted at: " + mContext.getFilesDir().getPath());
		
		String[] sarray = mContext.fileList();
		log.info("*** LS OF AFS ROOT ***");
		for(int i = 0; i < sarray.length; i++)
		{
			log.info("* "+sarray[i]);
		}
	
		// Counts are taken before the purge below, which only touches receipt files and so cannot
		// change them.
		numOfTravelFilesAtStartup = queueListFiles(TRAVEL_FILE).length;		
		numOfPaymentFilesAtStartup = queueListFiles(PAYMENT_FILE).length;
		
		log.info("Tr    : "+numOfTravelFilesAtStartup);
		log.info("Pa    : "+numOfPaymentFilesAtStartup);
		log.info("Total : "+sarray.length+" files.");
		
		// Cutoff is the moment of construction minus seven days; created at noon on day 10,
		// receipt files last modified before noon on day 3 are deleted.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -7);
		purgeOldFiles(RECEIPT_FILE, cal.getTime());
		
		// Both the parser and the transformer are built in the constructor; if either fails,
		// construction fails with IOException, so an ApeFS that exists always has a
		// documentBuilder.
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			documentBuilder = docFactory.newDocumentBuilder(); 
			 
			TransformerFactory transFactory = TransformerFactory.newInstance();
			transformer = transFactory.newTransformer();
		}
		catch(Exception e)
		{
			throw new IOException("XML DocumentBuilder/Transformer init failed.", e);
		}

	}
	
	/**
	 * The shared DocumentBuilder is not thread-safe, so readXmlDocument is synchronized: the comm
	 * thread and the UI thread both call it.
	 */
	DocumentBuilder documentBuilder;
	Transformer transformer;
	
	/**
	 * Creates a new Transformer on each call, so unlike readXmlDocument it shares no state and
	 * needs no lock. The whole DOM is serialized with default output settings.
	 */
	public String stringifyXmlDocument(Document xml) throws TransformerException
	{
		StringWriter sw = new StringWriter();
		
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		Result result = new StreamResult(sw);
		Source source = new DOMSource(xml);
		transformer.transform(source, result);			
	
		return sw.getBuffer().toString();		
	}
	
	/**
	 * Same as stringifyXmlDocument but writes to the caller's stream, which this method does not
	 * close.
	 */
	public void writeXmlDocument(OutputStream output, Document xml) throws TransformerException
	{			
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		Result result = new StreamResult(output);
		Source source = new DOMSource(xml);
		transformer.transform(source, result);		
	}
	
	/**
	 * IO and parse errors propagate to the caller; the stream is left open for the caller to
	 * close.
	 */
	public synchronized Document readXmlDocument(InputStream input) throws IOException, SAXException
	{
		return documentBuilder.parse(input);
	}
	
	/**
	 * Unlike the stream overload, this one catches parse and IO errors and returns null, so
	 * callers must check for null even though the signature declares the exceptions.
	 */
	public synchronized Document readXmlDocument(String xml) throws IOException, SAXException
	{
		try 
		{
			InputSource is = new InputSource(new StringReader(xml));
			return documentBuilder.parse(is);
		} 
		catch (IOException e) 
		{
		}
		catch (SAXException e) 
		{
		}
		return null;
	}
	
	/**
	 * Matches the ".que" suffix only, so every queue file of every type is returned, in the order
	 * given by Context.fileList.
	 */
	public String[] queueListAllQueuesFiles()
	{
		ArrayList<String> temp = new ArrayList<String>();	
		
		String[] sarray = mContext.fileList();
		for(int i = 0; i < sarray.length; i++)
			if(sarray[i].endsWith(EXTENSION))
				temp.add(sarray[i]);
		
		String ret[] = new String[temp.size()];
		temp.toArray(ret);
		return ret;
	}
	
	/**
	 * Needs both the prefix and the ".que" suffix: "travel_" matches "travel_7.que" but not
	 * "travel_7.sto". An empty msgType matches every queue file.
	 */
	public String[] queueListFiles(String msgType)
	{		
		Vector<String> temp = new Vector<String>();	
		
		String[] sarray = mContext.fileList();
		for(int i = 0; i < sarray.length; i++)
		{
			if(sarray[i].startsWith(msgType))
			{
				if(sarray[i].endsWith(EXTENSION))
				{
					temp.add(sarray[i]);
				}
			}
		}
	
		String ret[] = new String[temp.size()];
		temp.toArray(ret);
		return ret;
	}
	
	/**
	 * Writes the UTF-8 bytes and replaces any file with the same name. IO errors are logged and
	 * swallowed, so the caller cannot tell whether the file was written.
	 */
	public void queueSaveFile(String type, String id, String content)
	{
		try {
			String path = type + id + EXTENSION;
			FileOutputStream fOut = mContext.openFileOutput(path, Context.MODE_PRIVATE);
			fOut.write(content.getBytes("UTF-8"));
			fOut.close();
		} catch (IOException e) {
			log.error("saveQueueFile: "+e.getMessage());
		}
	}
	
	/**
	 * The file holds four lines: "QSEND", the Base64 of the UTF-8 content, "0", and the file's own
	 * name. NO_WRAP keeps the Base64 on one line, so the line count stays at four. Every exception
	 * is logged and swallowed.
	 */
	public void queueSaveFile_QSEND(String type, String id, String content)
	{
		String path = type + id + EXTENSION;
		try 
		{
			log.debug(".que save: "+path);
			StringBuilder sb = new StringBuilder();
			sb.append("QSEND\n");
			sb.append(Base64.encodeToString(content.getBytes("UTF-8"), Base64.NO_WRAP));
			sb.append("\n");
			sb.append("0");
			sb.append("\n");
			sb.append(path);
			
			FileOutputStream fOut = mContext.openFileOutput(path, Context.MODE_PRIVATE);
			fOut.write(sb.toString().getBytes("UTF-8"));
			fOut.close();
		} 
		catch (Exception e) 
		{
			log.error("queueSaveFile_QSEND: "+e.getMessage());
		}		
	}
	
	/**
	 * Queues a header line followed by raw XML under MISC_FILE plus order_id; a second call for
	 * the same order replaces a file that is still pending.
	 */
	public void sendOrderStateInfoToServer(String order_id, String order_status)
	{		
		String outmsg = "SEND_OrderStateInfo\n";
      	String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
      	xml = xml + "<OrderStateInfo>";
      	xml = xml + "<order_id>"+order_id+"</order_id>";
      	xml = xml + "<status>"+order_status+"</status>";
      	xml = xml + "</OrderStateInfo>";      	
      	outmsg = outmsg + xml;
      	
		try
		{
			queueSaveFile(MISC_FILE, order_id, outmsg);			
		}
		catch(Exception e)
		{
			log.error("sendOrderStateInfoToServer: "+e.getMessage());
		}		
	}
	
	/**
	 * The id is "email" followed by the current milliseconds, e.g. "misc_email123456.que", so
	 * separate calls get separate files unless they fall in the same millisecond.
	 */
	public void queueOfflineSend(ApeCommMsg message)
	{
		String fileId = "email";
		fileId = fileId + System.currentTimeMillis();
		String outmsg = message.getTmcpMsgNoEOF();
		queueSaveFile(MISC_FILE, fileId, outmsg);			
	}
	
	/**
	 * Keyed by export_system_id, the same name sendReservationFinishedToServer uses, so whichever
	 * of the two runs later replaces the other's pending file.
	 */
	public void sendReservationStateInfoToServer(String export_system_id, String reservations_state)
	{		
		String outmsg = "SEND_ReservationStateInfo\n";
      	String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
      	xml = xml + "<ReservationStateInfo>";
      	xml = xml + "<export_system_id>"+export_system_id+"</export_system_id>";
      	xml = xml + "<status>"+reservations_state+"</status>";
      	xml = xml + "</ReservationStateInfo>";      	
      	outmsg = outmsg + xml;
      	
		queueSaveFile(MISC_FILE, export_system_id, outmsg);		
	}
	
	/**
	 * Sends status "2" and the actual start, end and km. The same status is then written to the
	 * local reservation row.
	 */
	public void sendReservationFinishedToServer(String export_system_id, Date actual_start, Date actual_end, float kms)
	{
		// Locale.US keeps the digits ASCII whatever the device locale is, e.g. "yyyy/MM/dd
		// HH:mm:ss" becomes four-digit year, slash, month, and so on.
		SimpleDateFormat dt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
		String outmsg = "SEND_ReservationUpdate\n";
      	String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
      	xml = xml + "<ReservationUpdate>";

      	xml = xml + "<export_system_id>"+export_system_id+"</export_system_id>";
      	xml = xml + "<status>"+ "2" +"</status>";

      	xml = xml + "<reservations_actual_starttime>"+ dt.format(actual_start) +"</reservations_actual_starttime>";
      	xml = xml + "<reservations_actual_endtime>"+ dt.format(actual_end) +"</reservations_actual_endtime>";
      	xml = xml + "<reservations_actual_kms>"+ String.valueOf(kms) +"</reservations_actual_kms>";

      	xml = xml + "</ReservationUpdate>";      	
      	outmsg = outmsg + xml;
      	
		queueSaveFile(MISC_FILE, export_system_id, outmsg);		
		
		// Runs whether or not the queue file was written, because queueSaveFile swallows its
		// errors. The export id is passed as a bound SQL argument, not concatenated into the
		// query.
		AppGlobals.Database(mContext).getDatabase().execSQL("UPDATE vehicle_reservations SET reservations_state='2' WHERE reservations_export_system_id=?", new Object[] { export_system_id });
	}
	
	/**
	 * The three route point methods wrap the XML differently from the order methods: it is
	 * Base64-encoded onto one line under a "RoutePointStateInfo2" header, and only brief goes
	 * through htmlEncode. All three save under MISC_FILE plus routepoint_id, so start, stop and
	 * school messages for one point replace each other while still queued.
	 */
	public void sendRoutePointStateInfoStart(String routepoint_id, String status, String lat, String lon, String time, String starttime, String brief) {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
		xml = xml + "<SendRoutepointStateInfo routepoints_id=\"" + routepoint_id + "\">";
		xml = xml + "<routepoints_actual_time>" + time + "</routepoints_actual_time>";
		xml = xml + "<routepoints_point_state>" + status + "</routepoints_point_state>";
	    xml = xml + "<routepoints_actual_lat>" + lat + "</routepoints_actual_lat>";
	    xml = xml + "<routepoints_actual_lon>" + lon + "</routepoints_actual_lon>";
	    xml = xml + "<routepoints_actual_brief>" + TextUtils.htmlEncode(brief) + "</routepoints_actual_brief>";
	    xml = xml + "<routepoints_actual_starttime>" + starttime + "</routepoints_actual_starttime>";
	    xml = xml + "</SendRoutepointStateInfo>";
	          	
	    StringBuilder outbound = new StringBuilder();
		outbound.append("RoutePointStateInfo2\n");
		try 
		{
			// UTF-8 is a charset every Java platform must support, so this catch is not reached.
			// If it were, the file would hold only the header line.
			outbound.append(Base64.encodeToString(xml.toString().getBytes("UTF-8"), Base64.NO_WRAP));
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
      	          			
		queueSaveFile(MISC_FILE, routepoint_id, outbound.toString());
	}
	
	public void sendRoutePointStateInfoStop(String routepoint_id, String status, String lat, String lon, String stoptime, String finalMeters, String brief) {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
		xml = xml + "<SendRoutepointStateInfo routepoints_id=\"" + routepoint_id + "\">";
	    xml = xml + "<routepoints_point_state>" + status + "</routepoints_point_state>";
	    xml = xml + "<routepoints_destination_actual_lat>" + lat + "</routepoints_destination_actual_lat>";
	    xml = xml + "<routepoints_destination_actual_lon>" + lon + "</routepoints_destination_actual_lon>";
	    xml = xml + "<routepoints_actual_brief>" + TextUtils.htmlEncode(brief) + "</routepoints_actual_brief>";
	    xml = xml + "<routepoints_actual_stoptime>" + stoptime + "</routepoints_actual_stoptime>";
	    xml = xml + "<routepoints_point_amount>" + finalMeters + "</routepoints_point_amount>";
	    // The unit element is always sent as the literal "km".
	    xml = xml + "<routepoints_point_amount_unit>km</routepoints_point_amount_unit>";
	    xml = xml + "</SendRoutepointStateInfo>";

		StringBuilder outbound = new StringBuilder();		
		outbound.append("RoutePointStateInfo2\n");
      	try 
      	{
			outbound.append(Base64.encodeToString(xml.toString().getBytes("UTF-8"), Base64.NO_WRAP));
		} 
      	catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		queueSaveFile(MISC_FILE, routepoint_id, outbound.toString());  
	}
	
	public void sendRoutePointStateInfoSchool(String routepoint_id, String status, String lat, String lon, String time, String starttime, String stoptime, String brief) {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>";
		xml = xml + "<SendRoutepointStateInfo routepoints_id=\"" + routepoint_id + "\">";
	    xml = xml + "<routepoints_point_state>" + status + "</routepoints_point_state>";
	    xml = xml + "<routepoints_actual_lat>" + lat + "</routepoints_actual_lat>";
	    xml = xml + "<routepoints_actual_lon>" + lon + "</routepoints_actual_lon>";
	    xml = xml + "<routepoints_actual_brief>" + TextUtils.htmlEncode(brief) + "</routepoints_actual_brief>";
	    xml = xml + "<routepoints_actual_time>" + time + "</routepoints_actual_time>";
	    xml = xml + "<routepoints_actual_starttime>" + starttime + "</routepoints_actual_starttime>";
	    xml = xml + "<routepoints_actual_stoptime>" + stoptime + "</routepoints_actual_stoptime>";
	    xml = xml + "</SendRoutepointStateInfo>";
	   
	    StringBuilder outbound = new StringBuilder();				    
	    outbound.append("RoutePointStateInfo2\n");
		try 
		{
			outbound.append(Base64.encodeToString(xml.toString().getBytes("UTF-8"), Base64.NO_WRAP));
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
	          			
		queueSaveFile(MISC_FILE, routepoint_id, outbound.toString());
	}
	
	
	/**
	 * Takes a full file name as returned by the list methods, not a type and id; a null name does
	 * nothing.
	 */
	public void queueDeleteFile(String fname)
	{
		if(fname != null)
		{			
			mContext.deleteFile(fname);
		}
	}
	
	//STORAGE
	public String[] storageListFiles(String msgType)
	{		
		// Same matching as queueListFiles, but on the ".sto" suffix.
		Vector<String> temp = new Vector<String>();	
		
		String[] sarray = mContext.fileList();
		for(int i = 0; i < sarray.length; i++)
		{
			if(sarray[i].startsWith(msgType))
			{
				if(sarray[i].endsWith(EXTENSION_STORAGE))
				{
					temp.add(sarray[i]);
				}
			}
		}
	
		String ret[] = new String[temp.size()];
		temp.toArray(ret);
		return ret;
	}
	
	/**
	 * getFileStreamPath resolves the name inside the private files directory without opening or
	 * creating the file.
	 */
	public boolean storageFileExists(String type, String id)
	{
		String path = type + id + EXTENSION_STORAGE;
		File file = mContext.getFileStreamPath(path);
		return file.exists();
	}
	
	/**
	 * Same as queueSaveFile but with the ".sto" suffix; errors are logged and swallowed.
	 */
	public void storageSaveFile(String type, String id, String content)
	{
		try 
		{
			String path = type + id + EXTENSION_STORAGE;
			log.debug(".sto save: " + path);
			FileOutputStream fOut = mContext.openFileOutput(path, Context.MODE_PRIVATE);
			fOut.write(content.getBytes("UTF-8"));
			fOut.close();
		} 
		catch (IOException e) 
		{
			log.error("saveQueueFile: "+e.getMessage());
		}
	}
	
	/**
	 * Unlike the String overload, failures propagate to the caller. A new Transformer serializes
	 * the DOM straight into the file.
	 */
	public void storageSaveFile(String type, String id, Document content) throws Exception 
	{
		String path = type + id + EXTENSION_STORAGE;
		log.debug(".sto save: " + path);
		FileOutputStream fOut = mContext.openFileOutput(path, Context.MODE_PRIVATE);
		
		TransformerFactory tf = TransformerFactory.newInstance();
		
		Transformer transformer = tf.newTransformer();
		
		StreamResult result = new StreamResult(fOut);
		DOMSource source = new DOMSource(content);
		transformer.transform(source, result);
		
		fOut.flush();
		fOut.close();
	}
	
	/**
	 * Builds the name the same way as storageSaveFile, so the same type and id remove that file.
	 */
	public void storageDeleteFile(String type, String id)
	{
		String path = type + id + EXTENSION_STORAGE;
		mContext.deleteFile(path);
		log.debug(".sto delete: " + path);
	}
	
	public void deleteFile(String path)
	{
		mContext.deleteFile(path);
		log.debug("delete file: " + path);
	}
	
	/**
	 * Expects the full file name, e.g. one from storageListFiles. It parses through the
	 * synchronized readXmlDocument, and the finally block closes the stream even when parsing
	 * throws.
	 */
	public Document storageOpenXmlFile(String filename) throws Exception
	{
		Document retval = null;
		
		if(filename == null)
			throw new NullPointerException("storageOpenXmlFile filename is null");
		
		FileInputStream fis = null;
		try 
		{
			fis = mContext.openFileInput(filename);
			retval = readXmlDocument(fis);
		}
		finally
		{
			if(fis != null)
				fis.close();
		}				
		
		return retval;
	}
	
	/**
	 * Uses the name exactly as given, with no prefix or extension added, so the list methods only
	 * see these files if the name happens to match their filters.
	 */
	public void saveMiscFile(String filename, String content) throws Exception 
	{
		log.debug("misc save: " + filename);
		FileOutputStream fOut = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
		fOut.write(content.getBytes("UTF-8"));
		fOut.flush();
		fOut.close();
	}
	
	public InputStream openMiscFile(String fileName) throws Exception 
	{
		return mContext.openFileInput(fileName);
	}
	
    /**
     * Builds one line per file in AbsoluteRoot with name, size in bytes and last-modified time,
     * then a total line.
     */
    public String listFiles()
    {
    	StringBuilder sb = new StringBuilder();
    	
    	File dir = new File(AbsoluteRoot);
    	SimpleDateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
    	File[] files = dir.listFiles();    	
    	
    	sb.append(AbsoluteRoot).append(":\n");
    	for(int i = 0; i < files.length; i++)
    	{
    		Date d = new Date(files[i].lastModified());
    		sb.append(files[i].getName()).append(" ").append(files[i].length()).append(" ").append(dfmt.format(d)).append("\n");
    	}
    	sb.append("Total "+files.length+" files.");
    	
    	return sb.toString();
    }
	
    /**
     * Filters on the prefix only, so both ".que" and ".sto" files with the prefix can be deleted.
     * Age comes from the last-modified time, and deletion goes through the Context by bare name,
     * so AbsoluteRoot is expected to be the Context's files directory.
     */
    public void purgeOldFiles(final String queuePrefix, Date older)
    {
        FilenameFilter filter = new FilenameFilter() 
        {
            @Override
            public boolean accept(File file, String filename) 
            {
            	if(filename.startsWith(queuePrefix)) 
            		return true;
                return false;
            }
        };
        
        // Files whose last-modified time equals the cutoff are kept, because before() is strict.
        File[] files = new File(AbsoluteRoot).listFiles(filter);
        
        log.debug("Purging files older than: "+older);
        for(int i = 0; i < files.length; i++)
        {
        	Date d = new Date(files[i].lastModified());
        	if(d.before(older))
        	{
        		log.debug("PURGE: "+files[i].getName());
                mContext.deleteFile(files[i].getName());        		
        	}
        }
    }
    
    /**
     * Copies a file from AppGlobals.AppDataRoot to the root of external storage. It does nothing
     * if that root is not writable, and deletes an existing target before copying.
     */
    public static void copyInternalToExternal(String intern, String ext) throws IOException
    {
    	File in = new File(AppGlobals.AppDataRoot, intern);
    	File rpath = Environment.getExternalStorageDirectory();
    	if( rpath.canWrite())
        {    
    		File out = new File(rpath, ext);
    		Log.d("ApeFS", "intToExt copy: " +in.toString()+" -> "+out.toString());
    		if(out.exists()) out.delete();
    		
    		FileChannel inc = new FileInputStream(in).getChannel();
    		FileChannel outc = null;
    		try
    		{
    			outc = new FileOutputStream(out).getChannel();
    		
                long size = inc.size();
                outc.transferFrom(inc, 0, size);  
    		}
    		finally
    		{
    			// The nested finally closes the output channel even when closing the input channel
    			// throws.
    			try
    			{
    				inc.close();
    			}
    			finally
    			{
    				if(outc != null) outc.close();
    			}
    		}
    	}    	
    }
    
    /**
     * Overwrites the trip file with the object's string form, written in the platform's default
     * charset. IO errors are only logged.
     */
    public void KPNSaveTripJSON(JSONObject object)
    {
    	try {
    		OutputStreamWriter outputStreamWriter = new OutputStreamWriter(mContext.openFileOutput(KPN_TRIP_JSON, Context.MODE_PRIVATE));
    		outputStreamWriter.write(object.toString());
    		outputStreamWriter.close();
    	}
    	catch (IOException e) 
    	{
    		Log.e("Exception", "File write failed: " + e.toString());
    	}
    }

    /**
     * Throws if the file is missing, so callers check KPNTripJSONExists first. Lines are joined
     * without newlines; the single-line output of JSONObject.toString makes that harmless for
     * files written by KPNSaveTripJSON.
     */
    public JSONObject KPNLoadTrip() throws Exception
    {
		InputStream inputStream = mContext.openFileInput(KPN_TRIP_JSON);

		String ret = "";

		if ( inputStream != null ) 
		{
		    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		    String receiveString = "";
		    StringBuilder stringBuilder = new StringBuilder();
		 
		    while ( (receiveString = bufferedReader.readLine()) != null ) 
		    {
		        stringBuilder.append(receiveString);
		    }
		 
		    inputStream.close();
		    ret = stringBuilder.toString();
		}
		return new JSONObject(ret);    	
    }
    
    public boolean KPNTripJSONExists()
    {
    	File file = mContext.getFileStreamPath(KPN_TRIP_JSON);
    	return file.exists();
    }
    
    public void KPNDeleteTrip()
    {
       	mContext.deleteFile(KPN_TRIP_JSON);
    }
    
    
    /**
     * Uses Java serialization, so CargoBook must be Serializable. Files are named from the current
     * session's user and car ids, so another user or car gets separate files.
     */
    public void writeCargobooksToFile(ArrayList<CargoBook> massCarryCargoBooks, CargoBook carryCargoBook) throws Exception
    {    	
    	ApeComm c = AppGlobals.Comm(mContext.getApplicationContext());
    	
    	ApeComm.SessionInfo sessionInfo = c.getSessionInfo();

    	// The list is written only when it is non-null and non-empty, so saving an empty list
    	// leaves an older saved list in place.
    	if(massCarryCargoBooks != null && massCarryCargoBooks.size() > 0)
    	{
	    	String fileName = LMK_SAVED_MASSCARGOBOOKS_PREFIX
	    			+sessionInfo.UserId
	    			+"_"+sessionInfo.CarId
	    			+".save";
	    	
			FileOutputStream f = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(f);
			oos.writeObject(massCarryCargoBooks);
			oos.close();
			f.close();
    	}
    	
    	if(carryCargoBook != null)
    	{
	    	String filename2 = LMK_SAVED_CARRYCARGOBOOK_PREFIX
	    			+sessionInfo.UserId
	    			+"_"+sessionInfo.CarId
	    			+".save";
	    			
			FileOutputStream f2 = mContext.openFileOutput(filename2, Context.MODE_PRIVATE);
			ObjectOutputStream oos2 = new ObjectOutputStream(f2);
			oos2.writeObject(carryCargoBook);
			oos2.close();
			f2.close();
    	}
    }
    
    /**
     * Any failure, including a missing file, returns an empty list rather than null.
     */
    public ArrayList<CargoBook> loadCargobooksFromFile()
    {
    	ApeComm c = AppGlobals.Comm(mContext.getApplicationContext());
    	
    	ApeComm.SessionInfo sessionInfo = c.getSessionInfo();
    	
    	String fileName = LMK_SAVED_MASSCARGOBOOKS_PREFIX
    			+sessionInfo.UserId
    			+"_"+sessionInfo.CarId
    			+".save";

    	FileInputStream f = null;
    	try
    	{
		    f = mContext.openFileInput(fileName);
	        ObjectInputStream ois = new ObjectInputStream(f);	        
	        // Unchecked cast; a file holding some other serialized type fails here and is handled
	        // by the catch as an empty result.
	        ArrayList<CargoBook> retval = (ArrayList<CargoBook>)ois.readObject();
	        ois.close();
	        f.close();
	        
	        Log.d("testiii", "found saved cargobooks");
	        return retval;
    	}
    	catch(Exception e)
    	{
    		Log.d("testiii", "error loading cargobooks: "+e.getMessage());
    		return new ArrayList<CargoBook>();
    	}
    	finally
    	{
    		if(f != null) try { f.close(); } catch(IOException e) {}
    	}
    }    

    
    /**
     * Returns null when the file is missing or cannot be deserialized.
     */
    public CargoBook loadCarryCargoBookFromFile()
    {    
    	ApeComm c = AppGlobals.Comm(mContext.getApplicationContext());
    	
    	ApeComm.SessionInfo sessionInfo = c.getSessionInfo();
    	
    	String fileName2 = LMK_SAVED_CARRYCARGOBOOK_PREFIX
    			+sessionInfo.UserId
    			+"_"+sessionInfo.CarId
    			+".save";

    	CargoBook retval2 = null;
    	FileInputStream f2 = null;
    	try
    	{
	    	f2 = mContext.openFileInput(fileName2);
	        ObjectInputStream ois2 = new ObjectInputStream(f2);	        
	        retval2 = (CargoBook) ois2.readObject();
	        ois2.close();
	        f2.close();
	        
	        Log.d("testiii", "found saved carry cargobook");
    	}
    	catch(Exception e)
    	{
    		Log.d("testiii", "error loading carry cargobook: "+e.getMessage());
    	}
    	finally
    	{
    		if(f2 != null) try { f2.close(); } catch(IOException e) {}
    	}
    		
    	return retval2;
    }

    /**
     * Overwrites the drive meter snapshot for the current user and car. Whether this file exists
     * is what unfinishedTripFound reports.
     */
    public void writeDriveMeterToFile(DriveMeter dm) throws Exception
    {
    	ApeComm c = AppGlobals.Comm(mContext.getApplicationContext());
    	ApeComm.SessionInfo sessionInfo = c.getSessionInfo();
    	
    	String filename = LMK_SAVED_DRIVEMETER_PREFIX
    			+sessionInfo.UserId
    			+ "_" + sessionInfo.CarId
    			+ ".save";

		FileOutputStream f = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
		ObjectOutputStream oos = new ObjectOutputStream(f);
		oos.writeObject(dm);
		oos.close();
		f.close();
    }
    
    /**
     * Same naming scheme as the other snapshots, using the hour warranty prefix. IO errors
     * propagate to the caller.
     */
    public void writeShiftInfoToFile(HourWarranty hw) throws IOException 
    {
    		ApeComm c = AppGlobals.Comm(mContext.getApplicationContext());
    		ApeComm.SessionInfo sessionInfo = c.getSessionInfo();
        	
        	String filename = LMK_SAVED_HOUR_WARRANTY
        			+ sessionInfo.UserId
        			+ "_" + sessionInfo.CarId
        			+ ".save";
        	
    		FileOutputStream f = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
    		ObjectOutputStream oos = new ObjectOutputStream(f);
    		oos.writeObject(hw);
    		oos.close();
    		f.close();
    		
    		Log.wtf("hourwarranty", "hour warranty written");
    }
    
    /**
     * Returns null when no snapshot exists for the current user and car, or when it cannot be
     * read.
     */
    public HourWarranty loadShiftInfoFromFile() 
    {
    	ApeComm c = AppGlobals.Comm(mContext.getApplicationContext());
	    ApeComm.SessionInfo sessionInfo = c.getSessionInfo();
    	
		String filename = LMK_SAVED_HOUR_WARRANTY
		+sessionInfo.UserId
		+ "_" + sessionInfo.CarId
		+ ".save";
		
		// The existence check looks under AppGlobals.AppDataRoot while the read goes through the
		// Context, so both must point at the same directory for the file to be found.
		File testi = new File(AppGlobals.AppDataRoot, filename);
		if(testi.exists())
		{
			FileInputStream f = null;
			try 
			{
		    	f = mContext.openFileInput(filename);
		        ObjectInputStream ois = new ObjectInputStream(f);
		        HourWarranty retval = (HourWarranty) ois.readObject();
		        ois.close();
		        f.close();
		        
		        Log.wtf("hourwarranty", "found saved hw");
		        return retval;
			}
			catch(Exception e)
			{
				Log.wtf("hourwarranty", "error loading saved hw "+e.getMessage());
				return null;
			}
			finally
			{
				if(f != null) try { f.close(); } catch(IOException e) {}
			}
		}
		else 
		{
			Log.wtf("hourwarranty", "saved hw not found");
			return null;
		}
    }
    
    /**
     * Deletes every hour warranty file in the directory, for all users and cars, not only the
     * current session's.
     */
    public void deleteHourWarranty() 
    {    	
    	ApeComm c = AppGlobals.Comm(mContext.getApplicationContext());
   	    c.getSessionInfo();
       	
    	File rdir = new File(AppGlobals.AppDataRoot);
    	File[] delete = rdir.listFiles(new FilenameFilter() 
    	{
			@Override
			public boolean accept(File dir, String name) 
			{
				if(name.startsWith(LMK_SAVED_HOUR_WARRANTY))
					return true;
				else
					return false;
			}
		});
    	
    	for(int i = 0; i < delete.length; i++)
    	{
    		log.info("delete "+delete[i].getName()+": "+delete[i].delete());
    		Log.wtf("hourwarranty", "delete "+delete[i].getName()+": "+delete[i].delete());
    	}
    }
    
    /**
     * Same existence check and read path as loadShiftInfoFromFile, for the drive meter snapshot.
     */
    public DriveMeter loadDriveMeterFromFile()
    {
    	ApeComm c = AppGlobals.Comm(mContext.getApplicationContext());
    	
    	ApeComm.SessionInfo sessionInfo = c.getSessionInfo();
    	
    	String filename = LMK_SAVED_DRIVEMETER_PREFIX
    			+sessionInfo.UserId
    			+"_"+sessionInfo.CarId
    			+".save";
    	
    	File testi = new File(AppGlobals.AppDataRoot, filename);
    	
    	if(testi.exists())
    	{
	    	FileInputStream f = null;
	    	try 
	    	{
		    	f = mContext.openFileInput(filename);
		        ObjectInputStream ois = new ObjectInputStream(f);
		        DriveMeter retdm = (DriveMeter) ois.readObject();
		        // The flag is set only on the object returned; the file on disk is not rewritten
		        // with it.
		        retdm.firstUpdate = true;
		        ois.close();
		        f.close();
		        
		        Log.d("testiii", "found saved dm");
		        return retdm;
	    	}
	    	catch(Exception e)
	    	{
	    		Log.d("testiii", "error loading saved dm");
	    		return null;
	    	}
	    	finally
	    	{
	    		if(f != null) try { f.close(); } catch(IOException e) {}
	    	}
    	}
    	else
    	{
    		Log.d("testiii", "saved dm not found");
    		return null;
    	}
    }
    
    /**
     * Deletes every file starting with "saved_" for all users and cars: saved cargo book lists,
     * carry cargo books and drive meters. Hour warranty files survive; deleteHourWarranty removes
     * those.
     */
    public void deleteSavedTravelInfo()
    {
    	ApeComm c = AppGlobals.Comm(mContext.getApplicationContext());
    	c.getSessionInfo();
    	
    	File rdir = new File(AppGlobals.AppDataRoot);
    	File[] delete = rdir.listFiles(new FilenameFilter() 
    	{
			
			@Override
			public boolean accept(File dir, String name) 
			{
				if(name.startsWith("saved_"))
					return true;
				else
					return false;
			}
		});
    	
    	for(int i = 0; i < delete.length; i++)
    	{
    		log.info("delete "+delete[i].getName()+": "+delete[i].delete());
    	}
    	
    	return;
    }
    
    /**
     * Returns true only when the current user and car have a drive meter snapshot. It does not
     * check that the file deserializes, so loadDriveMeterFromFile can still return null.
     */
    public boolean unfinishedTripFound()
    {
    	ApeComm c = AppGlobals.Comm(mContext.getApplicationContext());
    	
    	ApeComm.SessionInfo sessionInfo = c.getSessionInfo();
    	
    	String filename = LMK_SAVED_DRIVEMETER_PREFIX
    			+sessionInfo.UserId
    			+"_"+sessionInfo.CarId
    			+".save";
    	File testi = new File(AppGlobals.AppDataRoot, filename);
    	if(testi.exists())
    	{
    		return true;
    	}
    	else
    		return false;
    }
}
