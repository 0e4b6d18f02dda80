/*
 * Checks by logging that price data survives being turned into another form. TransportInfo goes
 * through JSON and back, PriceBreakdown shows its accessor and raw field values side by side, and
 * DriveMeter goes through Java object serialization. Each test fills its objects with fixed sample
 * values and logs the results; nothing is asserted. The DriveMeter test also writes its bytes to
 * external storage so they can be inspected outside the run.
 */
package fi.dallatra.ape.test;

import android.os.Environment;
import android.util.Log;

import fi.dallatra.ape.ConfigureLog4J;
import fi.dallatra.ape.DriveMeter;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.PriceBreakdown;
import fi.dallatra.ape.pricecalc.TransportInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class SerializationTests {

	static final String TAG = "SerializTest";

	protected void setUp() {
		Log.d(TAG, "--- SerializTest starting ---");
		ConfigureLog4J.configureForUnitTests();
	}

	public void testJSONDeserialize() throws Exception {
		TransportInfo ti = new TransportInfo();
		
		// Test init values
		ti.ExtraKilometers = 1;
		ti.CargoLeftFront = 20000;
		ti.CargoLeftRear = 22000;
		ti.CarryTripIsTimeBased = true;
		ti.Distance = 11.1f;
		ti.DistanceS = 11.2f;
		ti.TripTimeM = 360.12f;
		ti.TripTimeS = 361.21f;
		ti.HourworkOnly = true;
		ti.BailHours.addMinutes(30);
		ti.WaitHours.addMinutes(20);
		ti.WorkHours.addMinutes(10);
	    ti.WorkHours_secondary.addMinutes(12);
	    ti.WaitHours_secondary.addMinutes(22);
		ti.TravelType = 3;
		
		JSONObject obj = ti.toJSONObject();
		// Indents with one space per level. Parsing the printed text again on the next line shows
		// that the output is valid JSON and that fromJSONObject can read it.
		String objstr = obj.toString(1); // pretty print
		Log.d(TAG, objstr);
		obj = new JSONObject(objstr);
		
		TransportInfo ti2 = new TransportInfo();
		ti2.fromJSONObject(obj);
		
		Log.d(TAG, ti2.ToStringDBG());
	}
	
	public void testPriceBreakdown() {
		PriceBreakdown pb = new PriceBreakdown();
		pb.MassPart = 69.8f;	/*Kuljetushinta*/
		pb.CarryPart = 20.246578f;	/*Siirtomaksu*/
		pb.HourworkPrice = 30.378664f;	/*TT kuljetus*/
		pb.WaitingPrice = 11.936038f;	/*Odotusaika*/

		// Each line logs the accessor result next to the raw field, so any rounding the accessor
		// applies is visible. For example the raw value 20.246578f appears next to the result of
		// CarryPart().
		Log.d(TAG, "MassPart: " + pb.MassPart() + " " + pb.MassPart);
		Log.d(TAG, "CarryPart: " + pb.CarryPart() + " " + pb.CarryPart);
		Log.d(TAG, "HourworkPrice: " + pb.HourworkPrice() + " " + pb.HourworkPrice);
		Log.d(TAG, "WaitingPrice: " + pb.WaitingPrice() + " " + pb.WaitingPrice);
		Log.d(TAG, pb.toString());
	}
	
	public void testDriveMeterSerialization() {
		Log.d("DriveMeter", "*** Serialization test ***");
		
		TransportInfo ti = new TransportInfo();
		
		// Test init values
		ti.VehicleType = 2;
		ti.ExtraKilometers = 1;
		ti.CargoLeftFront = 20000;
		ti.CargoLeftRear = 22000;
		ti.CarryTripIsTimeBased = true;
		ti.Distance = 11.1f;
		ti.DistanceS = 11.2f;
		ti.TripTimeM = 360.12f;
		ti.TripTimeS = 361.21f;
		ti.HourworkOnly = true;
		ti.BailHours.addMinutes(30);
		ti.WaitHours.addMinutes(20);
		ti.WorkHours.addMinutes(10);
	    ti.WorkHours_secondary.addMinutes(12);
	    ti.WaitHours_secondary.addMinutes(22);
		ti.TravelType = 3;
		// Sets the same values as testJSONDeserialize, plus VehicleType and lastStopKilometers, so
		// both the trip data and its stop state get serialized.
		ti.te.lastStopKilometers = 66.7f;

		Calendar c = new GregorianCalendar();
		CargoBook cb = new CargoBook(true, false);
		cb.tuotantokausi = "" + c.get(Calendar.YEAR);
		cb.aika = c.getTime();
		cb.autotyyppi = 2; //0-2
		cb.ce_todistusnumero = "";
		cb.id = CargoBook.generateManualId(7, false, false);
		cb.hinnastosektori = "KY";
		cb.koneasemapiiri = "217";
		cb.massanimi = "AB-16";
		cb.massatunnus = "11";
		cb.materiaaliryhma = 1; //0-2
		cb.nettopainon = 20000;
		cb.nettopainop = 22000;
		cb.rekisterinumero = "JGT-242";
		cb.tilaavapiiri = "217";
		cb.tyonumero = "2001";
		cb.tyonumeroID = 434343434;
		cb.vaakanro = "6022";
		cb.vaakatilnro = "313";
		cb.vaakausaikaleima = c.getTime();

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);

			DriveMeter dm = new DriveMeter(cb, ""/*apeFS dir*/);
			dm.setTransportInfo(ti);
			
			Log.d("DriveMeter", dm.toString());

			// Serializes the whole object graph reachable from the DriveMeter. Any object in it
			// that is not Serializable throws, and the error is logged at the catch below.
			oos.writeObject(dm);

			byte[] buf = baos.toByteArray(); // Get the bytes of the serialized object
			oos.close();

			Log.d("DriveMeter", "BAOS size: " + buf.length);

			// Writing to external storage needs a writable volume and the matching permission. A
			// failure is caught below, and then the deserialize step does not run.
			File f = new File(Environment.getExternalStorageDirectory(), "DriveMeter.dat");
			FileOutputStream fos = new FileOutputStream(f); 
			try {
				fos.write(buf);
			} finally {
				fos.close();
			}
			Log.d("DriveMeter", "Copied to " + f); 

			// Reads the object back from the in-memory bytes, not from the file, so this step does
			// not depend on the file write above.
			ByteArrayInputStream bais = new ByteArrayInputStream(buf);
			ObjectInputStream ois = new ObjectInputStream(bais);
			// The restored object is logged through its toString, for comparison with the dump
			// written before serialization.
			Log.d("DriveMeter", "====== DESERIALIZE ======\n" + ois.readObject());
			ois.close();
		} catch (Exception ex) {
			Log.e("DriveMeter", "Serialization failure", ex);
		}
	}
}
