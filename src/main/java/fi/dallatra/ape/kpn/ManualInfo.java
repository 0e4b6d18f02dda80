/*
 * Serializable holder of three public strings; the six-argument constructor copies manualCustomer,
 * manualWorksite and manualMass into them.
 */
package fi.dallatra.ape.kpn;

import java.io.Serializable;

@SuppressWarnings("serial")
public class ManualInfo implements Serializable {
	public String manualCustomer;
	public String manualWorksite;
	public String manualMass;

	public ManualInfo(String manualCustomer, String manualWorksite, String manualMass, String default1, String default2, String default3) {
		this.manualCustomer = manualCustomer;
		this.manualWorksite = manualWorksite;
		this.manualMass = manualMass;
	}
	
	/**
	 * Starts every field as an empty string rather than null.
	 */
	public ManualInfo() {
		manualCustomer = "";
		manualWorksite = "";
		manualMass = "";
	}
}
