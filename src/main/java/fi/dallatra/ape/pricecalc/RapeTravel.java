/*
 * Builds a travel record as XML text in an in-memory buffer and returns it as a string or writes
 * it as UTF-8 bytes. The constructor writes the XML declaration, opens the rape_travels root
 * element and writes the fixed header fields. Each public set method then appends one or more
 * child elements in the order it is called, through the same protected write helpers, which escape
 * text and attribute values. getXml closes the root, adding a booking reference first when
 * enabled, and returns the buffer; writeToStream goes through getXml. Calling a set method twice
 * writes its element twice.
 */
package fi.dallatra.ape.pricecalc;

import android.content.Context;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.RegionalManager;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Travels' XML maker.
 */
public class RapeTravel {

    /**
     * Holds the whole document. Every write helper appends to it and nothing is removed, so
     * element order is call order.
     */
    private StringBuilder sb;
    /**
     * Formats timestamps as year-month-day hours:minutes:seconds on a 24-hour clock in the
     * device's default time zone. Locale.US keeps ASCII digits whatever the device language is.
     */
    private final SimpleDateFormat DATETIME;
    /**
     * Set by the first getXml call, so the booking reference and the closing root tag are written
     * only once.
     */
    private boolean ended = false;
    /**
     * Used to read the shared preferences, the session info and the regional settings that supply
     * fallback values.
     */
    private Context context;

    /**
     * The root is opened before any field so that the header fields land inside it. The billing
     * company id comes from the selected car preset when there is one, and otherwise from the
     * session info. In both cases a value of zero or less falls back to the
     * saved_sessioninfo_billing_id preference, or to 0 when that is unset. For example, a preset
     * id of 0 with a saved preference of 12 writes 12.
     */
    public RapeTravel(String vaakakirjaId, Date travelsStartTime, Date travelsStopTime, Context context) {
        this.context = context;
        sb = new StringBuilder(1024);

        writeStartDocument();
        writeStartElement("rape_travels");

        DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        writeElementString("travels_vaakakirjat_pats_id", vaakakirjaId);
        writeElementString("travels_start_time", DATETIME.format(travelsStartTime));
        writeElementString("travels_stop_time", DATETIME.format(travelsStopTime));
        // These values are turned into text when the object is built, so later changes to the
        // price list or routine do not change what was written.
        writeElementString("travels_pricelist_id", String.valueOf(AppGlobals.PriceCalc.PriceList().PricelistId()));
        writeElementString("travels_price_regional", String.valueOf(AppGlobals.PriceCalc.getPriceCalcRoutine()));

        if (AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().selectedCarPreset != null) {
            if (AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().selectedCarPreset.billingCompanyId > 0) {
                writeElementString("travels_billing_company_id", String.valueOf(AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().selectedCarPreset.billingCompanyId));
            } else {
                writeElementString("travels_billing_company_id", String.valueOf(AppGlobals.appPrefs(context).getInt("saved_sessioninfo_billing_id", 0)));
            }
        } else {
            if (AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().billingCompanyId > 0) {
                writeElementString("travels_billing_company_id", String.valueOf(AppGlobals.Comm(context.getApplicationContext()).getSessionInfo().billingCompanyId));
            } else {
                writeElementString("travels_billing_company_id", String.valueOf(AppGlobals.appPrefs(context).getInt("saved_sessioninfo_billing_id", 0)));
            }
        }
    }

    /** Escapes the XML special characters of a text or attribute value. */
    private static String escapeXml(String value) {
        // Null is passed through unchanged rather than turned into an empty string.
        if (value == null) {
            return null;
        }
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped a second time. For example, "<" becomes "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Must come first in the buffer, which is why the constructor calls it before opening the
     * root.
     */
    protected void writeStartDocument() {
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
    }

    /**
     * Writes a complete element with escaped text content. The name is written as given, so it
     * must already be a valid XML name. For example, name a and value x<y give <a>x&lt;y</a>.
     */
    protected void writeElementString(String name, String value) {
        sb.append("<");
        sb.append(name);
        sb.append(">");
        sb.append(escapeXml(value));
        sb.append("</");
        sb.append(name);
        sb.append(">");
    }

    /**
     * Leaves the element open. Each call needs a matching writeEndElement with the same name, as
     * the root and cargoUnits use.
     */
    protected void writeStartElement(String name) {
        sb.append("<");
        sb.append(name);
        sb.append(">");
    }

    protected void writeEndElement(String name) {
        sb.append("</");
        sb.append(name);
        sb.append(">");
    }

    /**
     * Attribute names and values are paired by index, so attrValues needs at least as many entries
     * as attrNames. Values are escaped, including double quotes, which keeps them inside the
     * quoted attribute. Names are not escaped. The element stays open until a later
     * writeEndElement.
     */
    protected void writeStartElementWithAttrs(String name, String attrNames[], String attrValues[]) {
        sb.append("<");
        sb.append(name);
        for (int i = 0; i < attrNames.length; i++) {
            sb.append(' ');
            sb.append(attrNames[i]);
            sb.append("=\"");
            sb.append(escapeXml(attrValues[i]));
            sb.append("\"");
        }
        sb.append(">");
    }
    /**
     * Uses the same pairing and escaping as writeStartElementWithAttrs but ends the tag with />,
     * so no end call is needed; setExtras relies on this.
     */
    protected void writeElementWithAttrs(String name, String attrNames[], String attrValues[]) {
        sb.append("<");
        sb.append(name);
        for (int i = 0; i < attrNames.length; i++) {
            sb.append(' ');
            sb.append(attrNames[i]);
            sb.append("=\"");
            sb.append(escapeXml(attrValues[i]));
            sb.append("\"");
        }
        sb.append("/>");
    }

    /**
     * Appends the text as is, with no escaping, so it must already be valid XML content.
     */
    protected void writeText(String text) {
        sb.append(text);
    }

    /**
     * For example, the text a]]>b becomes <![CDATA[a]]]]><![CDATA[>b]]>, which a parser reads back
     * as a]]>b.
     */
    protected void writeCData(String text) {
        sb.append("<![CDATA[");
        // A "]]>" inside the text would end the section early, so it is split over two sections
        sb.append(text == null ? null : text.replace("]]>", "]]]]><![CDATA[>"));
        sb.append("]]>");
    }
    /**
     * Used for the comment, the price breakdown and the price params JSON, which go unescaped
     * inside the CDATA section.
     */
    protected void writeElementCDATA(String name, String value) {
        writeStartElement(name);
        writeCData(value);
        writeEndElement(name);
    }

    public void setCargobookId(String cargobookId) {

    }

    public void setStartTime(Date startTime) {

    }

    public void setStopTime(Date stopTime) {

    }

    /**
     * A positive carId is written directly. Zero or less falls back to the
     * saved_sessioninfo_car_id preference, or to 0 when that is missing.
     */
    public void setCarId(int carId) {
        if(carId > 0) {
            writeElementString("travels_car_id", "" + carId);
        } else {
            writeElementString("travels_car_id", "" + AppGlobals.appPrefs(context).getInt("saved_sessioninfo_car_id", 0));
        }
    }

    public void setOrigin(String origin) {
        writeElementString("travels_origin", origin);
    }

    public void setTyonumeroId(String tyonumeroId) {
        writeElementString("travels_tyonumerot_id", tyonumeroId);
    }

    /**
     * Writes two elements, the primary minutes first and then the secondary minutes.
     */
    public void setWorkTime(int minutes, int minutesSecondary) {
        writeElementString("travels_work_time", String.valueOf(minutes));
        writeElementString("travels_work_time_secondary", String.valueOf(minutesSecondary));
    }

    public void setWaitTime(int minutes, int minutesSecondary) {
        writeElementString("travels_wait_time", String.valueOf(minutes));
        writeElementString("travels_wait_time_secondary", String.valueOf(minutesSecondary));
    }

    public void setNightTime(int minutes) {
        writeElementString("travels_night_time", String.valueOf(minutes));
    }

    public void setTravelType(int trackType) {
        writeElementString("travels_travel_type", String.valueOf(trackType));
    }

    /**
     * Same fallback as setCarId: zero or less uses the saved_sessioninfo_driver_id preference,
     * defaulting to 0.
     */
    public void setDriverId(int driverId) {
        if(driverId > 0) {
            writeElementString("travels_drivers_id", String.valueOf(driverId));
        } else {
            writeElementString("travels_drivers_id", String.valueOf(AppGlobals.appPrefs(context).getInt("saved_sessioninfo_driver_id", 0)));
        }
    }
    /**
     * Multiplies by 1000 before formatting. %f always gives six decimals, and Locale.US makes the
     * separator a dot, so 1.5 becomes 1500.000000.
     */
    public void setTripDistance(float tripDistance) {
        writeElementString("travels_trip_distance", String.format(Locale.US,"%f",(tripDistance * 1000)));
    }
    public void setTripDistanceSiirtoajo(float tripDistance) {
        writeElementString("travels_trip_distance_siirtoajo", String.format(Locale.US,"%f",(tripDistance * 1000)));
    }

    public void setDroppedCargounits(int droppedCargounits) {
        writeElementString("travels_dropped_cargounits", String.valueOf(droppedCargounits));
    }
    public void setDroppedMassRear(int droppedMass) {
        writeElementString("travels_dropped_mass_r", String.valueOf(droppedMass));
    }
    public void setDroppedMassFront(int droppedMass) {
        writeElementString("travels_dropped_mass_f", String.valueOf(droppedMass));
    }
    public void setDroppedMassUnitRear(String droppedUnit) {
        writeElementString("travels_dropped_mass_unit_r", String.valueOf(droppedUnit));
    }
    public void setDroppedMassUnitFront(String droppedUnit) {
        writeElementString("travels_dropped_mass_unit_f", String.valueOf(droppedUnit));
    }
    public void setTyonjohtajaNumero(String value) {
        writeElementString("travels_tyonjohtajat_tyonjohtajanumero", value);
    }
    /**
     * Käyttäjän antama kommentti.
     */
    public void setComment(String value) {
        writeElementCDATA("travels_comment", value);
    }

    public void setCarType(int carType) {
        writeElementString("travels_car_type", String.valueOf(carType));
    }

    /**
     * Each part of the breakdown is written with %f under Locale.US, so 12.5 becomes 12.500000
     * whatever the device locale is.
     */
    public void setPrices(PriceBreakdown priceBrk) {
        writeElementString("travels_wait_price", String.format(Locale.US,"%f", priceBrk.WaitingPrice));
        writeElementString("travels_work_price", String.format(Locale.US,"%f", priceBrk.HourworkPrice));
        writeElementString("travels_mass_price", String.format(Locale.US,"%f", priceBrk.MassPart));
        writeElementString("travels_carry_price", String.format(Locale.US,"%f", priceBrk.CarryPart));
        writeElementString("travels_extra_price", String.format(Locale.US,"%f", priceBrk.TransitExtra));
        writeElementString("travels_night_price", String.format(Locale.US,"%f", priceBrk.NightPrice));
    }

    public void setPricingMethod(String pricingMethod) {
        writeElementString("travels_pricing_method", pricingMethod);
    }

    public void setSector(String sector) {
        writeElementString("travels_sector", sector);
    }

    /**
     * Matka-aika.
     */
    public void setTripTime(int transitMinutes) {
        writeElementString("travels_trip_time", String.valueOf(transitMinutes));
    }
    /**
     * Matka-aika siirtoajo.
     */
    public void setTripTimeS(int transitMinutes) {
        writeElementString("travels_trip_time_siirtoajo", String.valueOf(transitMinutes));
    }


    /**
     * Ylimääräiset kilometrit.
     */
    public void setExtraDistance(int minutes) {
        writeElementString("travels_extra_distance", String.valueOf(minutes));
    }

    /**
     * Ylimääräinen työaika.
     */
    public void setExtraWorkTime(int minutes) {
        writeElementString("travels_extra_work_time", String.valueOf(minutes));
    }

    /**
     * The booking reference is added only on the first call. It is added only when the sub-region
     * settings enable bookingReferenceNumber and the reference_number_approved preference is true,
     * and its value comes from the previous_reference_number preference. Later calls skip both
     * steps and return the buffer as it stands.
     */
    public String getXml() {
        if(!ended && RegionalManager.getInstance(context).getSubRegionJSON().optBoolean("bookingReferenceNumber") && AppGlobals.appPrefs(context).getBoolean("reference_number_approved", false)){
            setBookingReference(AppGlobals.appPrefs(context).getString("previous_reference_number", ""));
        }
        if (!ended) {
            writeEndElement("rape_travels");
        }
        ended = true;
        return sb.toString();
    }

    /**
     * UTF-8 matches the encoding named in the XML declaration. Calling this closes the document
     * through getXml.
     */
    public void writeToStream(OutputStream os) throws Exception {
        os.write(getXml().getBytes("UTF-8"));
    }

    /**
     * Each coordinate is written with six decimal places and a dot separator, whatever the device
     * locale is.
     */
    public void setStopCoordinates(float latitude, float longitude) {
        writeElementString("travels_stop_latitude", String.format(Locale.US,"%.6f", latitude));
        writeElementString("travels_stop_longitude", String.format(Locale.US,"%.6f", longitude));
    }

    public void setMassTotalOnboard(int int1) {
        writeElementString("travels_mass_total_onboard", String.valueOf(int1));
    }

    public void setBailTime(int int1) {
        writeElementString("travels_bail_time", String.valueOf(int1));
    }
    /**
     * Toinen vaakakirjan id.
     */
    public void setSecondaryCargobookId(String s) {
        writeElementString("travels_vaakakirjat_pats_secondary_id", s);
    }
    /**
     * Käytetty hinnastopreset.
     */
    public void setSelectedPreset(String preset_ref) {
        // A null preset writes no element at all rather than an empty one.
        if(preset_ref != null) {
            writeElementString("travels_priceparams_preset", preset_ref);
        }
    }
    /**
     * Varauksen viite.
     */
    public void setBookingReference(String b) {
        if(b != null) {
            writeElementString("travels_booking_reference", b);
        }
    }
    public void setPriceBreakdown(String priceBreakdown) {
        writeElementCDATA("travels_price_breakdown", priceBreakdown);
    }
    /**
     * Pudotettujen koneiden id:t ja tyypit nykyisen GPS-sijainnin kanssa.
     */
    public void setDroppedCargounits(Kone[] droppedKones) {
        // Null or empty arrays write nothing. Each unit gets its ID and Type, plus the latitude
        // and longitude read from ApeLocationService's static fields at the moment of writing,
        // rather than a position stored with the unit.
        if(droppedKones != null && droppedKones.length > 0) {
            writeStartElement("cargoUnits");
            for (int i = 0; i < droppedKones.length; i++) {
                writeStartElementWithAttrs("cargoUnit",
                        new String[]{"id","type","lat","lon"},
                        new String[]{droppedKones[i].ID,
                                droppedKones[i].Type,
                                String.valueOf(ApeLocationService.latitude),
                                String.valueOf(ApeLocationService.longitude)});
                writeEndElement("cargoUnit");
            }
            writeEndElement("cargoUnits");
        }
    }

    /**
     * Dumps the price params JSONObject in CDATA.
     */
    public void setPriceparamsSerialJSON(JSONObject priceparams) {
        // priceparams must not be null, because toString is called on it.
        writeElementCDATA("travels_priceparams_serial", priceparams.toString());
    }
    /** Unit prices of the price params on json format. */
    public void setUnitPricesJSON(String unitPrices) {
        // Unlike the price params, the unit prices are escaped as element text and not placed in
        // CDATA.
        writeElementString("travels_unitprices_json", unitPrices);
    }

    /**
     * An empty list writes no extraPrices wrapper. Otherwise each entry becomes a self-closing
     * extra element with its Id, AddedCount, SubTotal() result and Description as attributes.
     */
    public void setExtras(List<PriceList.ExtraPriceEntry> extraPrices) {
        if(extraPrices.size() > 0) {
            writeStartElement("extraPrices");
            for (int i = 0; i < extraPrices.size(); i++) {
                writeElementWithAttrs("extra",
                        new String[]{"id","amount","totalPrice", "brief"},
                        new String[]{extraPrices.get(i).Id,
                                String.valueOf(extraPrices.get(i).AddedCount),
                                String.valueOf(extraPrices.get(i).SubTotal()),
                                extraPrices.get(i).Description});
            }
            writeEndElement("extraPrices");
        }
    }
}
