/*
 * Builds CargoBook objects from the "vaakakirja" elements of an XML document, copying each
 * required child element's text, parsing numbers and timestamps, and treating three address fields
 * as optional. After the XML fields are read, each book gets a worksite id and name and a foreman
 * name from lookups in the SQLite database given to the constructor. It also adds handled
 * cargobook ids to a string set in the app preferences, and classifies a vehicle as car, trailer
 * or both, where a session flag can force the trailer answer.
 */
package fi.dallatra.ape;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fi.dallatra.ape.pricecalc.CargoBook;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CargoBookManager {

	private SQLiteDatabase db;
	private Context context;
	/**
	 * Both "aika" and "vaakausaikaleima" must match this pattern, otherwise parse throws
	 * ParseException and createFromXML fails as a whole.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	
	public CargoBookManager(SQLiteDatabase tempdb,Context context1){
		context=context1.getApplicationContext();
		db=tempdb;
	}
	
	public void setCargobookHandled(CargoBook c,Context cc){
		 // The stored set is copied into a new HashSet before adding, because the set returned by
		 // getStringSet must not be modified in place; adding an id that is already present leaves
		 // the set unchanged.
		 Set<String> tmpSet = new HashSet<String>(AppGlobals.appPrefs(cc.getApplicationContext()).getStringSet("handled_cargobooks", new HashSet<String>()));
		 tmpSet.add(c.id);
		 Log.wtf("cbtest","added "+c.id+" to handled list");
		 // apply writes in the background, so a read right after this call still sees the new set
		 // in memory.
		 AppGlobals.appPrefs(cc.getApplicationContext()).edit().putStringSet("handled_cargobooks", tmpSet).apply();
	}
	/**
	 * Returns the text of the first descendant with tag n, or "" when there is none, so a missing
	 * optional field never throws.
	 */
	private String optGetElementString(Element p,String n){
		NodeList s = p.getElementsByTagName(n);
		if (s.getLength()>0)return s.item(0).getTextContent();
		else return "";
	}
	/**
	 * Any required child that is missing makes item(0) null and throws NullPointerException, a
	 * non-numeric integer throws NumberFormatException, and a bad date throws ParseException; no
	 * partial array is returned, and the array length equals the count of "vaakakirja" elements
	 * anywhere in the document.
	 */
	public CargoBook[] createFromXML(Document d) throws Exception {
		NodeList cargos = d.getElementsByTagName("vaakakirja");
		CargoBook[] ret = new CargoBook[cargos.getLength()];
		
		for (int a=0; a<cargos.getLength(); a++) {
			Element cargo = (Element)cargos.item(a);
			CargoBook cb = new CargoBook(false,false);
			
			cb.id = cargo.getElementsByTagName("id").item(0).getTextContent();
			Log.wtf("CBM","reading cargobook "+cb.id);

			cb.aika = sdf.parse(cargo.getElementsByTagName("aika").item(0).getTextContent());
			cb.autotyyppi = Integer.parseInt(cargo.getElementsByTagName("autotyyppi").item(0).getTextContent());
			cb.hinnastosektori = cargo.getElementsByTagName("hinnastosektori").item(0).getTextContent();
			cb.koneasemapiiri = cargo.getElementsByTagName("koneasemapiiri").item(0).getTextContent();
			cb.kuormasuunta = Integer.parseInt(cargo.getElementsByTagName("kuormasuunta").item(0).getTextContent());
			cb.massanimi = cargo.getElementsByTagName("massanimi").item(0).getTextContent();
			cb.massatunnus = cargo.getElementsByTagName("massatunnus").item(0).getTextContent();
			cb.materiaaliryhma = Integer.parseInt(cargo.getElementsByTagName("materiaaliryhma").item(0).getTextContent());
			cb.nettopainon = Integer.parseInt(cargo.getElementsByTagName("nettopainon").item(0).getTextContent());
			cb.nettopainop = Integer.parseInt(cargo.getElementsByTagName("nettopainop").item(0).getTextContent());
			cb.rekisterinumero = cargo.getElementsByTagName("rekisterinumero").item(0).getTextContent();
			cb.taarapainon = Integer.parseInt(cargo.getElementsByTagName("taarapainon").item(0).getTextContent());
			cb.taarapainop = Integer.parseInt(cargo.getElementsByTagName("taarapainop").item(0).getTextContent());
			cb.tilaavapiiri = cargo.getElementsByTagName("tilaavapiiri").item(0).getTextContent();
			cb.tuotantokausi = cargo.getElementsByTagName("tuotantokausi").item(0).getTextContent();
			cb.tyonjohtajanumero = cargo.getElementsByTagName("tyonjohtajanumero").item(0).getTextContent();
			cb.tyonumero = cargo.getElementsByTagName("tyonumero").item(0).getTextContent();
			// The placeholder 0 is replaced by the lookup below, which itself yields 0 when no
			// worksite row matches.
			cb.tyonumeroID = 0;
			cb.vaakanro = cargo.getElementsByTagName("vaakanro").item(0).getTextContent();
			cb.vaakatilnro = cargo.getElementsByTagName("vaakatilnro").item(0).getTextContent();
			cb.vaakausaikaleima = sdf.parse(cargo.getElementsByTagName("vaakausaikaleima").item(0).getTextContent());
			cb.tyo_osoite1 = optGetElementString(cargo,"tyo_osoite1");
			cb.tyo_osoite2 = optGetElementString(cargo,"tyo_osoite2");
			cb.tyo_postipaikka = optGetElementString(cargo,"tyo_postipaikka");
			
			// The worksite key is the production season, the ordering district and the work number
			// together.
			TyonumeroEntry te = getWorksiteID(cb.tuotantokausi, cb.tilaavapiiri, cb.tyonumero);
			cb.tyonumeroID = te.ID;
			cb.tyomaaNimi = te.TyoNimi;
			
			cb.tyonjohtajaNimi = getTyonjohtajaNimi(cb.tyonjohtajanumero);
			
			ret[a] = cb;
			Log.wtf("CBM","reading cargobook done"+cb.id);
		}		
		
		return ret;
	}
	
	public class TyonumeroEntry {
		public long ID; public String Sektori; public String TyoNimi;
	}

	public TyonumeroEntry getWorksiteID(String tuotantokausi, String tilaavapiiri, String tyonumero) {
		TyonumeroEntry ret = new TyonumeroEntry();
		// These defaults are returned unchanged when no row matches; when several rows match, only
		// the first is used.
		ret.ID = 0; ret.Sektori = "KY"; ret.TyoNimi = "?";
		Log.d("testiii", "tuotantok: "+tuotantokausi+", tilaava: "+tilaavapiiri+", tn: "+tyonumero);
		Cursor c = db.rawQuery("SELECT id,hinnastosektori,nimi FROM tyonumerot WHERE tuotantokausi=? AND piirinumero=? AND tyonumero=?", new String[]{tuotantokausi,tilaavapiiri,tyonumero});
		if (c.moveToNext()) {
			Log.d("CBM", "Found tyonumeroID "+c.getLong(0));
			ret.ID = c.getLong(0);
			ret.Sektori = c.getString(1);
			ret.TyoNimi = c.getString(2);
		}
		Log.d("testiii","id: "+ret.ID+", sek: "+ret.Sektori+", tyonimi: "+ret.TyoNimi);
		c.close();
		return ret;
	}

	/**
	 * Returns "?" when no foreman row matches the number.
	 */
	public String getTyonjohtajaNimi(String tJnro) {
		String ret = "?";
		Cursor c = db.rawQuery("SELECT tyonjohtajanimi FROM tyonjohtajat WHERE tyonjohtajanumero=?", new String[]{tJnro});
		if (c.moveToNext()) {
			ret = c.getString(0);
		}
		c.close();
		return ret;
		
	}
	// 0 = car, 1 = trailer, 2 = car + trailer
	public int typifyCar(int cargoAu,int trailAu) {
		// A session CarFlags value of 1 forces the trailer result whatever the arguments are.
		if (AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().CarFlags==1) {
			return 1;
		}
		
		// For example, (3, 2) gives 2 and (0, 2) gives 1, while (3, 0) or any zero or negative
		// trailer value gives 0.
		if (cargoAu>0 && trailAu>0) return 2;
		else if (trailAu>0) return 1;
		else return 0;
	}
}
