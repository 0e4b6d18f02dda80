package fi.dallatra.ape.tds;

/**
 * Station events from TDS, called on the locator or comm thread.
 */
public interface ITdsHandler {
	void tds_handleEnterStation(Poi poi);
	void tds_handleLeaveStation();
	void tds_handleOrderAccept(String orderId);
}
