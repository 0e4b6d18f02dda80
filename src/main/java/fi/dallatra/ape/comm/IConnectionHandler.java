package fi.dallatra.ape.comm;

/**
 * Told the result of connect and AUTH: (true, "") or (false, the ApeCommException reason key).
 * Called on the sender thread.
 */
public interface IConnectionHandler {
	void connectionEvent(boolean success, String reason);
}
