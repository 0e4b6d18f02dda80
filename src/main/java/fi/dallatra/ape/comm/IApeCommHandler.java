/*
 * Base class with one empty method for each kind of incoming message, so a subclass overrides only
 * the ones it needs and any other call does nothing. Some methods take the raw XML text, some a
 * parsed DOM Element, and others only decoded values or no arguments at all.
 */
package fi.dallatra.ape.comm;

import org.w3c.dom.Element;

public abstract class IApeCommHandler {
	/**
	 * Gets the line-based message type and its parameters as separate strings.
	 */
	public void handleTmcp(String type, String[] params) {};

	public void handlePhoneBook(String xmldata) {};
	public void handleOpenOrders(String xmldata) {};
	public void handleFILE_GET(String xmldata) {};
	public void handleMyStatus(String xmldata) {};
	public void handleAccountReport(String xmldata) {};
	/**
	 * The Element-based methods get a parsed DOM node, so the overriding code reads child elements
	 * directly instead of parsing text.
	 */
	public void handleUpdateRegional(Element doc) {};
	public void handleErrorInputEnabled(String xmldata) {};
	public void handleGetOrdersDigest(String xmldata) {};
	public void handlePricelist(String xmldata) {};
	public void handleStationInfo(String xmldata) {};
	public void handleChangeUpdateSqlite(String xmldata) {};
	public void handleSQLiteUpdateCSV(String xmldata) {};
	public void handleFeeTable(String xmldata) {};
	public void handleTdsOrder(String xmldata) {};
	public void handleXmlReport(Element xmldata) {};
	public void handleXmlReportTravels(Element xmldata) {};
	public void handlePreOrders(String xmldata) {};
	
	/**
	 * Methods with no parameters only report that the event happened.
	 */
	public void handleDupeConnection() {};
	public void handleCancelTrip() {};
	public void handleKPNNewCustomer(String xmldata) {};
	public void handleKPNBulletins(Element xmldata) {};
	public void handleKPNNewWorksite(String xmldata) {};
	
	public void handleIMsg(boolean silent, String authTo, String subject, String message) {};
	/**
	 * Gets the version code and URL already pulled from the message, so overriding code does no
	 * parsing of its own.
	 */
	public void handleAppVersionUpdate(int verCode, String url) {};
	
	public void handleKalustoFeaturesHandler(String xmldata) {};
	
	public void handleUpdateTravelAnswer(Element xmldata) {};
	public void handleKpnUpdateTravel(String xmldata) {};
	public void handleUpdateRegionID(int regId) {};

	public void handleLocationsUpdate(String xmldata) {};
}
