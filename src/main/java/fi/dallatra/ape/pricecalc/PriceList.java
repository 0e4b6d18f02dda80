/*
 * Loads a price list from an XML DOM document into in-memory hash maps and answers rate and preset
 * lookups from them. Load must run before any lookup, since it creates every map; it records the
 * first travel price group id as the default sector. Lookups build keys of the form "sector;name"
 * and use the default sector when the caller passes null or an empty sector. A missing key either
 * throws or returns a caller-supplied fallback. Presets can be listed filtered by travel type and,
 * when the sub-region setting asks for it, by preset ids read from the vehicleTypes database
 * table, then sorted.
 */
package fi.dallatra.ape.pricecalc;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.RegionalManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PriceList {
	/**
	 * An optional add-on read from an extra element; AddedCount is the quantity chosen for it and
	 * starts at 0.
	 */
	public class ExtraPriceEntry {
		public String toString() { return Description; }
		public float SubTotal() {
			// For unit "min" the count is taken as minutes and turned into hours, so 90 added at
			// price 40 gives 1.5 * 40 = 60; any other unit multiplies the count directly.
			float t = Unit.equals("min") ? (float)AddedCount / 60.0f : (float)AddedCount;
			return t * Price;
		}
		@Override
		public boolean equals(Object obj) {
			// Equality and hashCode use Id alone, so two entries with the same Id but different
			// counts are equal and hash alike.
			if (!(obj instanceof ExtraPriceEntry)) return false;
			String otherId = ((ExtraPriceEntry)obj).Id;
			return Id == null ? otherId == null : Id.equals(otherId);
		}
		@Override
		public int hashCode() {
			return Id == null ? 0 : Id.hashCode();
		}
		public String Id;
		public String Description;
		public String ExtraField;
		public float Price;
		public int MaxAmount;
		public int AddedCount = 0;
		public String Unit;
		public boolean RequireBrief;
	}

	/**
	 * A named price; Amount comes from the element's text and Unit and Desc from its attributes.
	 */
	public class PriceEntry {
		public String Id;
		public String Desc;
		public float Amount;
		public String Unit;
	}

	public class PresetEntry {
		
		public String toString() { return Desc; }
		/**
		 * Lists every preset field in one string for logging.
		 */
		public String toStringFull() {
			final StringBuffer sb = new StringBuffer("PresetEntry{");
			sb.append("Id='").append(Id).append('\'');
			sb.append(", Desc='").append(Desc).append('\'');
			sb.append(", MateriaaliRyhma=").append(MateriaaliRyhma);
			sb.append(", MateriaaliTunnus='").append(MateriaaliTunnus).append('\'');
			sb.append(", Tyonjohtaja='").append(Tyonjohtaja).append('\'');
			sb.append(", Piiri='").append(Piiri).append('\'');
			sb.append(", TilaavaPiiri='").append(TilaavaPiiri).append('\'');
			sb.append(", Tyonumero='").append(Tyonumero).append('\'');
			sb.append(", VaakaNro='").append(VaakaNro).append('\'');
			sb.append(", Extra1='").append(Extra1).append('\'');
			sb.append(", Extra2='").append(Extra2).append('\'');
			sb.append(", Extra3='").append(Extra3).append('\'');
			sb.append(", Extra4='").append(Extra4).append('\'');
			sb.append(", TravelType=").append(TravelType);
			sb.append('}');
			return sb.toString();
		}


		public String Id;
		public String Desc;
		public int MateriaaliRyhma;
		public String MateriaaliTunnus;
		public String Tyonjohtaja;
		public String Piiri;
		public String TilaavaPiiri;
		public String Tyonumero;
		public String VaakaNro;
		public String Extra1;
		public String Extra2;
		public String Extra3;
		public String Extra4;
		public int TravelType;
	}

	private String pricelistDescription = "<Not loaded>";
	private String pricelistId = "";
	/**
	 * Set only while it is still null, so a second Load keeps the default sector found by the
	 * first.
	 */
	private String defaultSector = null;

	/**
	 * Keys are "sector;tableId", with tableId being the price table number looked up by GetKmRate.
	 */
	private HashMap<String, KilometerPriceTable> kmTables;
	/**
	 * Keys are "sector;priceName"; time- and axle-specific prices use longer names under the same
	 * scheme.
	 */
	private HashMap<String, PriceEntry> namedPricesTable;
	private HashMap<String, ExtraPriceEntry> extraPricesTable;
	/**
	 * Keys are "presetId;group", the form GetPresetByName expects.
	 */
	private HashMap<String, PresetEntry> presetTable;
	/**
	 * Maps each sector name to itself and so works as a set of the sectors seen.
	 */
	private HashMap<String, String> sectorList;

	private static final String TAG = "PriceList";
	private Context context;
	
	public PriceList(Context context) {
		this.context = context;
	}

	public HashMap<String, ExtraPriceEntry> getExtraPricesTable() {
		return extraPricesTable;
	}

	/**
	 * Every map is replaced here, so entries from an earlier document do not survive a reload.
	 */
	public void Load(Document doc) {
		Element root = doc.getDocumentElement();
		pricelistDescription = root.getAttribute("desc");
		pricelistId = root.getAttribute("pricelist_id");

		// The travelPrices and namedPrices elements are required; without them item(0) is null and
		// the next call throws a NullPointerException.
		Element pricesNode = (Element) root.getElementsByTagName("travelPrices").item(0);
		NodeList priceGroups = pricesNode.getElementsByTagName("priceGroup");

		kmTables = new HashMap<String, KilometerPriceTable>();
		namedPricesTable = new HashMap<String, PriceEntry>();
		extraPricesTable = new HashMap<String, ExtraPriceEntry>();
		sectorList = new HashMap<String, String>();
		presetTable = new HashMap<String, PresetEntry>();

		for (int pgIndex = 0; pgIndex < priceGroups.getLength(); pgIndex++) {
			Element pg = (Element) priceGroups.item(pgIndex);
			String sectorName = pg.getAttribute("id");
			if (defaultSector == null) defaultSector = sectorName;
			sectorList.put(sectorName, sectorName);

			// Each child node is cast to Element, so groups and tables must contain only element
			// children; a text node would fail the cast.
			NodeList priceTables = pg.getChildNodes();
			for (int ptIndex = 0; ptIndex < priceTables.getLength(); ptIndex++) {
				Element pt = (Element) priceTables.item(ptIndex);
				String tableName = pt.getAttribute("id");
				KilometerPriceTable kmPrices = new KilometerPriceTable();

				NodeList rows = pt.getChildNodes();
				for (int rowIndex = 0; rowIndex < rows.getLength(); rowIndex++) {
					Element row = (Element) rows.item(rowIndex);
					// The row's id attribute is the kilometre key and its text is the price; both
					// must parse as numbers or Load throws.
					kmPrices.AddPrice(Integer.parseInt(row.getAttribute("id")),
						Float.parseFloat(row.getTextContent()));
				}
				// A table with id 2 in sector "A" is stored as "A;2", the same key GetKmRate
				// builds for ptNum 2.
				kmTables.put(sectorName + ";" + tableName, kmPrices);
			}
		}

		Element nppricesNode = (Element) root.getElementsByTagName("namedPrices").item(0);
		NodeList nppriceGroups = nppricesNode.getElementsByTagName("priceGroup");
		for (int pgIndex = 0; pgIndex < nppriceGroups.getLength(); pgIndex++) {
			Element ppg = (Element) nppriceGroups.item(pgIndex);
			String sectorName = ppg.getAttribute("id");
			// Named price groups add sectors but never change the default sector.
			sectorList.put(sectorName, sectorName);

			NodeList priceNodes = ppg.getChildNodes();

			for (int pnIndex = 0; pnIndex < priceNodes.getLength(); pnIndex++) {
				Element pe = (Element) priceNodes.item(pnIndex);
				String priceName = pe.getAttribute("id");

				PriceEntry entry = new PriceEntry();
				entry.Id = priceName;
				entry.Amount = Float.parseFloat(pe.getTextContent());
				entry.Unit = pe.getAttribute("unit");
				entry.Desc = pe.getAttribute("desc");

				// A later entry with the same sector and name replaces the earlier one.
				namedPricesTable.put(sectorName + ";" + priceName, entry);
			}
		}

		// Parse extras too
		Element extrasNode = (Element) root.getElementsByTagName("extraPrices").item(0);
		// Extras and presets are optional sections, unlike the two price sections above.
		if (extrasNode != null) {
			NodeList extras = extrasNode.getElementsByTagName("extra");
			for (int extraIndex = 0; extraIndex < extras.getLength(); extraIndex++) {
				Element ee = (Element) extras.item(extraIndex);
				ExtraPriceEntry entry = new ExtraPriceEntry();
				entry.Id = ee.getAttribute("id");
				entry.Description = ee.getAttribute("desc");
				entry.Price = Float.parseFloat(ee.getAttribute("price"));
				entry.Unit = ee.getAttribute("unit");
				// maxvalue and price must be present and numeric; DOM returns an empty string for
				// a missing attribute, which fails to parse.
				entry.MaxAmount = Integer.parseInt(ee.getAttribute("maxvalue"));
				// Only the exact value "0" turns the flag off, so a missing attribute (empty
				// string) means true.
				entry.RequireBrief = !ee.getAttribute("requireBrief").equals("0");
				entry.ExtraField = ee.getAttribute("extraField");

				extraPricesTable.put(entry.Id, entry);
			}
		}

		Element presetsNode = (Element) root.getElementsByTagName("presets").item(0);
		if (presetsNode != null) {
			NodeList presets = presetsNode.getElementsByTagName("preset");
			for (int presetIndex = 0; presetIndex < presets.getLength();
				 presetIndex++) {
				Element ee = (Element) presets.item(presetIndex);
				PresetEntry preset = new PresetEntry();

				preset.Id = ee.getAttribute("id");
				preset.MateriaaliRyhma = Integer.parseInt(ee.getAttribute("materiaaliRyhma"));
				preset.Desc = ee.getAttribute("desc");
				preset.MateriaaliTunnus = ee.getAttribute("materiaaliTunnus");
				preset.Tyonjohtaja = ee.getAttribute("tyonjohtajanumero");
				preset.Piiri = ee.getAttribute("piirinumero");
				preset.TilaavaPiiri = ee.getAttribute("tilaavaPiirinumero");
				preset.Tyonumero = ee.getAttribute("tyonumero");
				preset.VaakaNro = ee.getAttribute("vaakanumero");
				preset.Extra1 = ee.getAttribute("extra1");
				preset.Extra2 = ee.getAttribute("extra2");
				preset.Extra3 = ee.getAttribute("extra3");
				preset.Extra4 = ee.getAttribute("extra4");
				// travelType is optional and falls back to 0 when empty.
				if(ee.getAttribute("travelType") != null && !ee.getAttribute("travelType").isEmpty()){
					preset.TravelType = Integer.parseInt(ee.getAttribute("travelType"));
				}else{
					preset.TravelType = 0;
				}


				// Presets sharing id and group overwrite each other.
				presetTable.put(preset.Id + ";" + preset.MateriaaliRyhma, preset);
			}
		}
		
		
	}
	
	/**
	 * With ptNum 2 and an empty sector the key is the default sector followed by ";2".
	 */
	public float GetKmRate(int km, int ptNum, String sector) throws Exception {
		String tableName = ((sector == null || sector.isEmpty()) ? defaultSector : sector) + ";" + ptNum;
		if(!kmTables.containsKey(tableName))
			throw new Exception("GetKmRate(" + km + "," + ptNum + "," + sector + "): key not found");
		
		KilometerPriceTable table = kmTables.get(tableName);
		return table.GetPrice(km);
	}
	
	public float GetRate(String priceName, String sector) throws Exception {
		// Whitespace is stripped from the name, so "Base Fee" and "BaseFee" find the same entry.
		priceName = priceName.replaceAll("\\s", "");
		String entryName = ((sector == null || sector.isEmpty()) ? defaultSector : sector) + ";" + priceName;
		if(!namedPricesTable.containsKey(entryName))
			throw new Exception("GetRate(" + entryName + "): key not found");
		PriceEntry entry = namedPricesTable.get(entryName);
		return entry.Amount;
	}

	/**
	 * Same key rules as GetRate, but returns the entry's description instead of its amount.
	 */
	public String GetDesc(String priceName, String sector) throws Exception {
		String desc = "";
		priceName = priceName.replaceAll("\\s", "");
		String entryName = ((sector == null || sector.isEmpty()) ? defaultSector : sector) + ";" + priceName;
		if(!namedPricesTable.containsKey(entryName))
			throw new Exception("GetRate(" + entryName + "): key not found");
		desc = namedPricesTable.get(entryName) !=null ? namedPricesTable.get(entryName).Desc : desc;
		return desc;
	}
	
	/**
	 * Same lookup as GetRate but returns defValue instead of throwing when the key is absent.
	 */
	public float optGetRate(String priceName, String sector, float defValue) {
		priceName = priceName.replaceAll("\\s", "");
		String entryName = ((sector == null || sector.isEmpty()) ? defaultSector : sector) + ";" + priceName;
		if(!namedPricesTable.containsKey(entryName))
			return defValue;
		PriceEntry entry = namedPricesTable.get(entryName);
		return entry.Amount;
		
	}
	
	/**
	 * Uses the sector as given, with no default substitution and no whitespace stripping. It tries
	 * the axle-specific key first and then the plain one: name "X", sector "S" and 3 axles look up
	 * "S;X.3", then "S;X".
	 */
	public float GetRateByAxle(String priceName, String sector, int axleCount) throws Exception {
		String entryName = String.format("%s;%s.%d", sector, priceName, axleCount);
		String fallbackKey = String.format("%s;%s", sector, priceName);
		if(namedPricesTable.containsKey(entryName))
			return namedPricesTable.get(entryName).Amount;
		else if(namedPricesTable.containsKey(fallbackKey))
			return namedPricesTable.get(fallbackKey).Amount;
		else
			throw new Exception("GetRateByAxle(" + entryName + "): not found");	
	}
	
	public float GetTimeRate(String priceName, int time, String sector) throws Exception {
		priceName = priceName.replaceAll("\\s", "");
		String sName = (sector == null || sector.isEmpty()) ? defaultSector : sector;
		String tableName = sName + ";" + priceName;
		// The time is appended with no separator, so name "Hour" with time 4 looks up
		// "sector;Hour4".
		String entryName = tableName + time;
		if(!namedPricesTable.containsKey(entryName))
			throw new Exception("GetRate(" + entryName + "): key not found");
		PriceEntry entry = namedPricesTable.get(entryName);
		return entry.Amount;
	}
	
	/**
	 * The GetRate call only logs a diagnostic and any exception is swallowed; the answer comes
	 * from the final check, which uses the sector exactly as passed.
	 */
	public boolean NamedPriceExists(String priceName, String sector) {
		Log.d(TAG, "Testing if namedprice :" + priceName + " from sector: " + sector + " is found from the pricelist");
		try{
			float temp = GetRate(priceName, sector);
			Log.d(TAG, "Result: "  + namedPricesTable.containsKey(sector + ";" + priceName) + " with price:" + temp);
		}catch (Exception e){
			Log.e(TAG, "Error while trying to fetch price for namedPrice :" + e.getMessage() + "\r\n" + e.getStackTrace());
		}

		priceName = priceName.replaceAll("\\s", "");
		return namedPricesTable.containsKey(sector + ";" + priceName);
	}

	/**
	 * These getters return the maps' live value views, in no defined order.
	 */
	public Collection<ExtraPriceEntry> GetExtras() {
		return extraPricesTable.values();
	}

	public Collection<PriceEntry> GetNamedPrices() {
		return namedPricesTable.values();
	}

	public void PrintNamedPricesToLog(){
		Log.d(TAG, "PrintNamedPrices: " + namedPricesTable.toString());
	}

	public Collection<PresetEntry> GetPresets () {
		return presetTable.values();
	}

	public class PresetComparator
            implements Comparator<PresetEntry>{
		/**
		 * Travel types are compared as strings, so 128 sorts before 16 because '2' < '6'. Equal
		 * types fall back to ordering by description.
		 */
		public int compare(PresetEntry left, PresetEntry right){
			String leftTravelType = String.valueOf(left.TravelType);
			String rightTravelType = String.valueOf(right.TravelType);
			int compareTravelTypes = leftTravelType.compareTo(rightTravelType);

			if(compareTravelTypes == 0){
				return left.Desc.compareTo(right.Desc);
			}else{
				return compareTravelTypes;
			}
		}
	}

	/**
	 * A travelType above 0 keeps only presets of that type, while 0 or less keeps all types. When
	 * the sub-region enables vehicle filtering, presets of type 128 are kept only if their trimmed
	 * id appears in the vehicleTypes list. If that list is empty, only the three built-in hour
	 * work ids are kept; other types always pass.
	 */
	public ArrayList<PresetEntry> GetPresetsOrdered (int travelType){
		ArrayList<PresetEntry> presetsArray = new ArrayList<PresetEntry>();
		ArrayList<String> filteredVehicles = new ArrayList<String>();
		// The table is read only when filtering is on; ids are trimmed so they match the trimmed
		// preset ids below.
		if(RegionalManager.getInstance(context).getSubRegionJSON().optBoolean("filterVehicleTypes")){
			SQLiteDatabase db = AppGlobals.Database(context).getDatabase();
			Cursor c = db.rawQuery("SELECT * FROM vehicleTypes ORDER BY id ASC", null);
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// adds nothing.
			c.moveToFirst();
			while(!c.isAfterLast()){
				String presetId = c.getString(c.getColumnIndex("preset_id"));
				filteredVehicles.add(presetId.trim());
				c.moveToNext();
			}
			c.close();
		}

		for (PresetEntry preset: presetTable.values()) {
			if(travelType > 0){
				if(preset.TravelType == travelType){

					if(RegionalManager.getInstance(context).getSubRegionJSON().optBoolean("filterVehicleTypes")){
						if(preset.TravelType == 128){
							// Use the vehicle type filter if it has entries, otherwise keep only the default hour work presets
							if(filteredVehicles.size() > 0){
								if(filteredVehicles.contains(preset.Id.trim())){
									presetsArray.add(preset);
								}
							}else{
								if (preset.Id.trim().equals("HourWork4Small") || preset.Id.trim().equals("HourWork4Cart3") || preset.Id.trim().equals("HourWorkCityTrailer")) {
									presetsArray.add(preset);
								}
							}
						}else{
							presetsArray.add(preset);
						}
					}else{
						presetsArray.add(preset);
					}

				}
			}else{

				if(RegionalManager.getInstance(context).getSubRegionJSON().optBoolean("filterVehicleTypes")){
					if(preset.TravelType == 128){
						// Use the vehicle type filter if it has entries, otherwise keep only the default hour work presets
						if(filteredVehicles.size() > 0){
							if(filteredVehicles.contains(preset.Id.trim())){
								presetsArray.add(preset);
							}
						}else{
							if (preset.Id.trim().equals("HourWork4Small") || preset.Id.trim().equals("HourWork4Cart3") || preset.Id.trim().equals("HourWorkCityTrailer")) {
								presetsArray.add(preset);
							}
						}
					}else{
						presetsArray.add(preset);
					}
				}else{
					presetsArray.add(preset);
				}

			}
		}
		// Sort by travel type, then by description

		Collections.sort(presetsArray, new PresetComparator());

		return presetsArray;
	}

	/**
	 * Reads the preset ids from vehicleTypes whether or not filtering is enabled, and does not
	 * trim them.
	 */
	public ArrayList<String> getFilteredCarTypes (){

		ArrayList<String> filteredCarTypes = new ArrayList<String>();

		SQLiteDatabase db = AppGlobals.Database(context).getDatabase();
		Cursor c = db.rawQuery("SELECT * FROM vehicleTypes ORDER BY id ASC", null);
		c.moveToFirst();
		while(!c.isAfterLast()){
			String presetId = c.getString(c.getColumnIndex("preset_id"));
			filteredCarTypes.add(presetId);
			c.moveToNext();
		}
		c.close();
		return filteredCarTypes;
	}

	/**
	 * The name must be the combined "id;group" key used when presets were stored.
	 */
	public PresetEntry GetPresetByName(String name) {
		return presetTable.get(name);
	}
	
	public String DefaultSector() {
		return defaultSector;
	}

	public String DescriptionField() {
		return pricelistDescription;
	}

	public String PricelistId() {
		return pricelistId;
	}


}
