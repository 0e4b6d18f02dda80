/*
 * Mutable, serializable record whose public fields callers fill in, rendered as text in two XML
 * layouts. toString wraps each field in uppercase tags inside VAAKAKIRJAT/VAAKAKIRJA, one element
 * per line. getXml writes a single line of pats_vaakakirjat elements with other tag names and
 * fewer fields. Both use the shared DATEFORMAT for the two Date fields. The constructor sets only
 * the two final flags, so id and the other fields must be assigned before rendering, for instance
 * with an id from generateManualId.
 */
package fi.dallatra.ape.pricecalc;

import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("serial")
public class CargoBook implements Serializable {
	/**
	 * Java serialization compares this version on reading, so it must stay 1L for previously
	 * stored instances to load.
	 */
	final static long serialVersionUID = 1L;
	/**
	 * Pattern yields twelve digits: two-digit year, month, day, hour, minute and second.
	 * generateManualId appends it, so ids with the same prefix and number differ when made in
	 * different seconds.
	 */
	public final static SimpleDateFormat DATEFORMAT_ID = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
	public final static SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	public final boolean isManual;
	public final boolean isSiirto;
	
	public CargoBook(boolean isManual, boolean isSiirto) {
		this.isManual = isManual;
		this.isSiirto = isSiirto;
	}

	/**
	 * Field initializers run before the constructor body, so aika and vaakausaikaleima hold the
	 * moment of construction unless overwritten.
	 */
	public Date aika = new Date();
	public String id;

	public String koneasemapiiri;
	public String vaakanro;
	public Date vaakausaikaleima = new Date();
	public String rekisterinumero;
	public int taarapainon;
	public int nettopainon;
	public int taarapainop;
	public int nettopainop;
	public String tilaavapiiri;
	public String tuotantokausi;
	public String tyonumero;
	public long tyonumeroID;
	public String tyomaaNimi;
	public String tyonjohtajanumero;
	public String tyonjohtajaNimi;
	public String massatunnus;
	public String massanimi;
	public String vaakatilnro;
	public String hinnastosektori;
	/**
	 * kuormasuunta, like ce_todistusnumero, is written by toString but not by getXml.
	 */
	public int kuormasuunta;
	public int materiaaliryhma;
	public int autotyyppi;
	public String ce_todistusnumero;
	
	// tyomaa address
	public String tyo_osoite1;
	public String tyo_osoite2;
	public String tyo_postipaikka;
	
	/**
	 * Values are appended without XML escaping, and a null String field appears as the text null
	 * inside its element.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(1024);
		sb.append("<VAAKAKIRJAT><VAAKAKIRJA>\n");
		sb.append("<AIKA>").append(DATEFORMAT.format(aika)).append("</AIKA>\n");
		sb.append("<ID>").append(id).append("</ID>\n");
		sb.append("<KONEASEMAPIIRI>").append(koneasemapiiri).append("</KONEASEMAPIIRI>\n");
		sb.append("<VAAKANRO>").append(vaakanro).append("</VAAKANRO>\n");
		sb.append("<VAAKAUSAIKALEIMA>").append(DATEFORMAT.format(vaakausaikaleima)).append("</VAAKAUSAIKALEIMA>\n");
		sb.append("<REKISTERINUMERO>").append(rekisterinumero).append("</REKISTERINUMERO>\n");
		sb.append("<TAARAPAINON>").append(taarapainon).append("</TAARAPAINON>\n");
		sb.append("<NETTOPAINON>").append(nettopainon).append("</NETTOPAINON>\n");
		sb.append("<TAARAPAINOP>").append(taarapainop).append("</TAARAPAINOP>\n");
		sb.append("<NETTOPAINOP>").append(nettopainop).append("</NETTOPAINOP>\n");
		sb.append("<TILAAVAPIIRI>").append(tilaavapiiri).append("</TILAAVAPIIRI>\n");
		sb.append("<TUOTANTOKAUSI>").append(tuotantokausi).append("</TUOTANTOKAUSI>\n");
		sb.append("<TYONUMERO>").append(tyonumero).append("</TYONUMERO>\n");
		sb.append("<TYOMAANIMI>").append(tyomaaNimi).append("</TYOMAANIMI>\n");
		sb.append("<TYONJOHTAJANUMERO>").append(tyonjohtajanumero).append("</TYONJOHTAJANUMERO>\n");
		sb.append("<MASSATUNNUS>").append(massatunnus).append("</MASSATUNNUS>\n");
		sb.append("<MASSANIMI>").append(massanimi).append("</MASSANIMI>\n");
		sb.append("<VAAKATILNRO>").append(vaakatilnro).append("</VAAKATILNRO>\n");
		sb.append("<HINNASTOSEKTORI>").append(hinnastosektori).append("</HINNASTOSEKTORI>\n");
		sb.append("<KUORMASUUNTA>").append(kuormasuunta).append("</KUORMASUUNTA>\n");
		sb.append("<MATERIAALIRYHMA>").append(materiaaliryhma).append("</MATERIAALIRYHMA>\n");
		sb.append("<AUTOTYYPPI>").append(autotyyppi).append("</AUTOTYYPPI>\n");
		sb.append("<CE_TODISTUSNUMERO_DOP>").append(ce_todistusnumero).append("</CE_TODISTUSNUMERO_DOP>\n");
		sb.append("<TAPAHTUMAKOODI>I</TAPAHTUMAKOODI>\n");
		sb.append("</VAAKAKIRJA></VAAKAKIRJAT>");
		return sb.toString();
	}

	/**
	 * The id is S or M, then A when isAdjustment, then nro zero-padded to at least five digits,
	 * then the twelve-digit timestamp. nro 42 with isSiirto true and isAdjustment false gives
	 * S00042 followed by the timestamp. nro 123456 keeps all six digits, since %05d sets only a
	 * minimum width.
	 */
	public static String generateManualId(int nro, boolean isSiirto, boolean isAdjustment) {
		// S = siirto, M = manuaali, A = adjustment
		String id = String.format("%c%s%05d%s", isSiirto ? 'S' : 'M', isAdjustment ? "A" : "", nro, DATEFORMAT_ID.format(new Date()));
		// Each generated id is logged at wtf level under the tag calculationtest.
		Log.wtf("calculationtest", "generating cargobook with id " + id);
		return id;
	}

	public boolean isSiirtoajo() {
		return isSiirto;
	}
	
	/**
	 * Single-line alternative to toString with pats-prefixed tag names. It omits kuormasuunta,
	 * ce_todistusnumero and tyomaaNimi, writes the status element as a fixed 1 and, like toString,
	 * appends null strings as the text null.
	 */
	public String getXml() {

		final StringBuilder sb = new StringBuilder(1024);
		sb.append("<pats_vaakakirjat>");
		sb.append("<vaakakirjat_pats_id>").append(id).append("</vaakakirjat_pats_id>");
		sb.append("<vaakakirjat_aika>").append(DATEFORMAT.format(aika)).append("</vaakakirjat_aika>");
		sb.append("<vaakakirjat_rekisterinumero>").append(rekisterinumero).append("</vaakakirjat_rekisterinumero>");
		sb.append("<vaakakirjat_koneasema_piirinumero>").append(koneasemapiiri).append("</vaakakirjat_koneasema_piirinumero>");
		sb.append("<vaakakirjat_vaakanumero>").append(vaakanro).append("</vaakakirjat_vaakanumero>");
		sb.append("<vaakakirjat_vaakausaikaleima>").append(DATEFORMAT.format(vaakausaikaleima)).append("</vaakakirjat_vaakausaikaleima>");
		sb.append("<vaakakirjat_taarapaino_nuppi>").append(taarapainon).append("</vaakakirjat_taarapaino_nuppi>");
		sb.append("<vaakakirjat_nettopaino_nuppi>").append(nettopainon).append("</vaakakirjat_nettopaino_nuppi>");
		sb.append("<vaakakirjat_taarapaino_pera>").append(taarapainop).append("</vaakakirjat_taarapaino_pera>");
		sb.append("<vaakakirjat_nettopaino_pera>").append(nettopainop).append("</vaakakirjat_nettopaino_pera>");
		sb.append("<vaakakirjat_tilaavapiiri_piirinumero>").append(tilaavapiiri).append("</vaakakirjat_tilaavapiiri_piirinumero>");
		sb.append("<vaakakirjat_tuotantokaudet_kausinumero>").append(tuotantokausi).append("</vaakakirjat_tuotantokaudet_kausinumero>");
		sb.append("<vaakakirjat_tyonumerot_tyonumero>").append(tyonumero).append("</vaakakirjat_tyonumerot_tyonumero>");
		sb.append("<vaakakirjat_tyonjohtajat_tyonjohtajanumero>").append(tyonjohtajanumero).append("</vaakakirjat_tyonjohtajat_tyonjohtajanumero>");
		sb.append("<vaakakirjat_massatunnus>").append(massatunnus).append("</vaakakirjat_massatunnus>");
		// Only massanimi is wrapped in CDATA, so characters such as < or & in it stay text; the
		// other string fields are written raw.
		sb.append("<vaakakirjat_massanimi><![CDATA[").append(massanimi).append("]]></vaakakirjat_massanimi>");
		sb.append("<vaakakirjat_vaakatilausnumero>").append(vaakatilnro).append("</vaakakirjat_vaakatilausnumero>");
		sb.append("<vaakakirjat_hinnastosektori>").append(hinnastosektori).append("</vaakakirjat_hinnastosektori>");
		sb.append("<vaakakirjat_materiaaliryhmat_id>").append(materiaaliryhma).append("</vaakakirjat_materiaaliryhmat_id>");
		sb.append("<vaakakirjat_tila>1</vaakakirjat_tila>");
		sb.append("<vaakakirjat_autotyyppi>").append(autotyyppi).append("</vaakakirjat_autotyyppi>");
		
		sb.append("</pats_vaakakirjat>");
		return sb.toString();
	}
	
	
}
