/*
 * Holds one cargobook record and turns it into the XML message built by toXml. Four constructors
 * fill it: from the first row of a database cursor, from a given or generated id under a star
 * flag, from a given or generated id chosen by comparing a reason with that id, and from every
 * value passed directly. Generated ids are "M", the car id zero-padded to five digits, and a time
 * in the sdf pattern. toXml reads the fields as they stand when it is called.
 */
package fi.dallatra.ape.kpn;

import android.database.Cursor;
import android.util.Log;

import fi.dallatra.ape.util.ApeFormat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ApeCargobook implements Serializable
{
	/**
	 * Final, so every branch of every constructor assigns it exactly once.
	 */
	public final String cargobookId;	// cargobook ID
	public Date cargobookTime;			// Cargobook weighing time
	public Date cargobookAcceptTime;	// Cargobook accepted time
	
	public String carRegNumber;	
	public int carId;
	public long customerId;		
	public long tyonumeroId;		
	public long materiaaliId;	
	public String materiaaliNimi;		

	public String cargomassType;	
	public double cargoAmountFront;	// Ruufin massa
	public double cargoAmountRear;	// Perän massa

	/**
	 * The "" default survives only in the star and reason constructors; the cursor and all-values
	 * constructors overwrite it, with null if the value is null.
	 */
	public String comment = "";
	/**
	 * No constructor sets this; it stays 0 unless assigned directly, and toXml writes it as is.
	 */
	public int kuormakirja;
	
	/**
	 * Only the cursor constructor sets this; the other paths leave it 0.
	 */
	public long purkupaikkaId;

	/**
	 * Moves the cursor to its first row and reads only that row, looking up columns by name. Ids
	 * are read with getInt and widened to long. The times, cargo amounts and kuormakirja are not
	 * set here.
	 */
	public ApeCargobook(int carId, String carRegNumber, Cursor cursor)
	{
		cursor.moveToFirst();
		
		this.carId = carId;
		this.carRegNumber = carRegNumber;
		this.customerId = cursor.getInt(cursor.getColumnIndex("customer_id"));		
		this.tyonumeroId = cursor.getInt(cursor.getColumnIndex("worksite_id"));		
		this.materiaaliId = cursor.getInt(cursor.getColumnIndex("mass_id"));	
		this.cargomassType = cursor.getString(cursor.getColumnIndex("mass_unit"));	
		this.cargobookId = cursor.getString(cursor.getColumnIndex("cargobook_id"));
		this.materiaaliNimi = cursor.getString(cursor.getColumnIndex("mass_name"));
		this.comment = cursor.getString(cursor.getColumnIndex("comment"));

		this.purkupaikkaId = cursor.getInt(cursor.getColumnIndex("dropzoneId"));
	}
	
	/**
	 * With star false the id is cargobookId, or a generated one when it is empty. With star true,
	 * a given id gets a "*" suffix and a generated one uses a time 1100 ms ahead. cargobookId must
	 * be non-null, since equals is called on it. Example: carId 42, star true, id "" gives
	 * "M00042" followed by twelve time digits. Both time fields end up pointing to the same Date
	 * object.
	 */
	public ApeCargobook(int carId, String carRegNumber, boolean star, String cargobookId) 
	{
		this.carId = carId;
		this.carRegNumber = carRegNumber;
		if(!star) {
			if(!cargobookId.equals("")) {
				this.cargobookId = cargobookId;
			} else {
				// sdf is declared at the end of the class but is already set here, because
				// instance field initialisers run before constructor bodies.
				this.cargobookId = "M" + String.format("%05d", carId) + sdf.format(new Date());
			}
		} else {
			// tähden merkki
			if(!cargobookId.equals("")) {
				this.cargobookId = cargobookId + "*";
			} else {
				Date date = new Date();
				// The 1100 ms shift moves the formatted time into a later second than a plain id
				// made in the same second, so the two generated ids differ.
				date.setTime(date.getTime()+1100);
				this.cargobookId = "M" + String.format("%05d", carId) + sdf.format(date);
			}
		}
		Log.d("cargobookid", "cb id: " + this.cargobookId);
		this.cargobookAcceptTime = this.cargobookTime = new Date();
	}
	
	/**
	 * Compares reason with cargobookId. If they are equal and non-empty, the id is reason plus
	 * "*". If both are empty, a generated id 1100 ms ahead is used. If they are unequal, the id is
	 * cargobookId, or a generated id for now when it is empty. Example: reason "A17" with id "A17"
	 * gives "A17*", while reason "X" with id "A17" gives "A17". Both arguments must be non-null.
	 */
	public ApeCargobook(int carId, String carRegNumber, String reason, String cargobookId) 
	{
		this.carId = carId;
		this.carRegNumber = carRegNumber;
		if(reason.equals(cargobookId)) {
			if(!cargobookId.equals("")) {
				// tähden merkki
				this.cargobookId = reason + "*";
			} else {
				Date date = new Date();
				date.setTime(date.getTime()+1100);
				this.cargobookId = "M" + String.format("%05d", carId) + sdf.format(date);
			}
		} else {
			if(!cargobookId.equals("")) {
				this.cargobookId = cargobookId;
			} else {
				this.cargobookId = "M" + String.format("%05d", carId) + sdf.format(new Date());
			}
		}
		Log.d("cargobookid", "cb id: " + this.cargobookId);
		this.cargobookAcceptTime = this.cargobookTime = new Date();
	}

	/**
	 * Copies each value as given; purkupaikkaId and kuormakirja stay 0.
	 */
	public ApeCargobook(
			String id, 
			Date cargobookTime, 
			Date cargobookAcceptTime, 
			String carRegNumber, 
			int carId, 
			long customerId, 
			long tyonumeroId, 
			long materiaaliId, 
			String materiaaliNimi, 
			String cargomassType, 
			double cargoAmountFront, 
			double cargoAmountRear, 
			String comment) {
		this.cargobookId = id;
		this.cargobookTime = cargobookTime;
		this.cargobookAcceptTime = cargobookAcceptTime;
		this.carRegNumber = carRegNumber;
		this.carId = carId;
		this.customerId = customerId;
		this.tyonumeroId = tyonumeroId;
		this.materiaaliId = materiaaliId;
		this.materiaaliNimi = materiaaliNimi;
		this.cargomassType = cargomassType;
		this.cargoAmountFront = cargoAmountFront;
		this.cargoAmountRear = cargoAmountRear;
		this.comment = comment;
	}

	/**
	 * @return generated cargobook XML
	 */
	public String toXml()
	{		
		// Built by plain concatenation. Only the material name and the comment go inside CDATA;
		// every other value is written as its string form.
		StringBuilder sb = new StringBuilder();
			
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		sb.append("<pats_vaakakirjat>");
		
		sb.append("<vaakakirjat_aika>").
			append(ApeFormat.sqlDateTimeFormat().format(cargobookAcceptTime)).
			append("</vaakakirjat_aika>");
		
		sb.append("<vaakakirjat_vaakausaikaleima>").
			append(ApeFormat.sqlDateTimeFormat().format(cargobookTime)).
			append("</vaakakirjat_vaakausaikaleima>");
								
		sb.append("<vaakakirjat_pats_id>").append(cargobookId).append("</vaakakirjat_pats_id>");
		sb.append("<vaakakirjat_koneasema_piirinumero></vaakakirjat_koneasema_piirinumero>");
		sb.append("<vaakakirjat_vaakanumero></vaakakirjat_vaakanumero>");
		
		sb.append("<vaakakirjat_rekisterinumero>").append(carRegNumber).append("</vaakakirjat_rekisterinumero>");	
		// Tare weights are fixed at 0; only the net weight elements carry the front and rear
		// amounts.
		sb.append("<vaakakirjat_taarapaino_nuppi>0</vaakakirjat_taarapaino_nuppi>");
		
		// Paino desimaalipisteellä, ei pilkulla
		sb.append("<vaakakirjat_nettopaino_nuppi>").
			append(String.valueOf(cargoAmountFront)).
			append("</vaakakirjat_nettopaino_nuppi>");
		
		sb.append("<vaakakirjat_taarapaino_pera>0</vaakakirjat_taarapaino_pera>");
		
		sb.append("<vaakakirjat_nettopaino_pera>").
			append(String.valueOf(cargoAmountRear)).
			append("</vaakakirjat_nettopaino_pera >");
				
		// This and the later district, season, own, state and group elements are written with
		// constant values, whatever the fields hold.
		sb.append("<vaakakirjat_tilaavapiiri_piirinumero>OMA</vaakakirjat_tilaavapiiri_piirinumero>");
		
		sb.append("<vaakakirjat_tuotantokaudet_kausinumero>0</vaakakirjat_tuotantokaudet_kausinumero>");
		
		sb.append("<vaakakirjat_tyonumerot_tyonumero>").
			append(String.valueOf(tyonumeroId)).
			append("</vaakakirjat_tyonumerot_tyonumero>");
		sb.append("<vaakakirjat_tyonjohtajat_tyonjohtajanumero></vaakakirjat_tyonjohtajat_tyonjohtajanumero>");
		sb.append("<vaakakirjat_massatunnus>").append(String.valueOf(materiaaliId)).append("</vaakakirjat_massatunnus>");
		
		// CDATA: jotta erikoismerkit menee läpi
		sb.append("<vaakakirjat_massanimi><![CDATA[").append(materiaaliNimi).append("]]></vaakakirjat_massanimi>");
		sb.append("<vaakakirjat_vaakatilausnumero></vaakakirjat_vaakatilausnumero>");
		sb.append("<vaakakirjat_oma>1</vaakakirjat_oma>");
		sb.append("<vaakakirjat_tila>1</vaakakirjat_tila>");
		sb.append("<vaakakirjat_kommentti><![CDATA[").append(comment).append("]]></vaakakirjat_kommentti>"); 
		sb.append("<vaakakirjat_materiaaliryhmat_id>0</vaakakirjat_materiaaliryhmat_id>");
		sb.append("<vaakakirjat_kuormakirja>").append(this.kuormakirja).append("</vaakakirjat_kuormakirja>");
		
		sb.append("</pats_vaakakirjat>");
		
		return sb.toString();
	}
	
	/**
	 * Includes purkupaikkaId, which toXml does not emit.
	 */
	@Override
	public String toString() 
	{
		return "ApeCargobook{" +
		"cargobookId='" + cargobookId + '\'' +
		", cargobookTime=" + cargobookTime +
		", cargobookAcceptTime=" + cargobookAcceptTime +
		", carRegNumber='" + carRegNumber + '\'' +
		", carId=" + carId +
		", customerId=" + customerId +
		", tyonumeroId=" + tyonumeroId +
		", materiaaliId=" + materiaaliId +
		", materiaaliNimi='" + materiaaliNimi + '\'' +
		", cargomassType='" + cargomassType + '\'' +
		", cargoAmountFront=" + cargoAmountFront +
		", cargoAmountRear=" + cargoAmountRear +
		", comment='" + comment + '\'' +
		", kuormakirja=" + kuormakirja +
		", purkupaikkaId=" + purkupaikkaId +
		'}';
	}

	/**
	 * yyMMddHHmmss gives twelve digits. Locale.US keeps them plain ASCII digits on any device
	 * locale. Each instance has its own formatter, since the field is not static.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
	
	public enum CargoUnit 
	{
		tn, kg, m3;
	}
}
