package fi.dallatra.ape.comm;

/**
 * A failed server operation. The message is the reason key as such (e.g. apecomm_auth), which
 * LoginActivity maps to a string resource.
 */
public class ApeCommException extends Exception {

	public ApeCommException(String reason) {
		super(reason);
	}
}
