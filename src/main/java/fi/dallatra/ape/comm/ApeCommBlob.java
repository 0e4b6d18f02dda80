/*
 * Builds the text of an XML message by appending to one buffer. startingElement records that an
 * opening tag has been written without its closing '>', so attributes can still be added; each
 * writer except WriteAttribute closes such a tag first. The calls must run in this order:
 * BeginMessage, then element writers, then EndMessage, then toString.
 */
package fi.dallatra.ape.comm;

public class ApeCommBlob {
	private StringBuilder sbEncap;
	private boolean startingElement = false; 
	
	public ApeCommBlob() {
		sbEncap = new StringBuilder(256);
	}
	
	public void BeginMessage (String action, String type) {
		sbEncap.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		// This overload always writes seqnum 0, and both overloads ask for GZip compression.
		sbEncap.append("<message><action>" + action + "</action><type>" + type + "</type><seqnum>0</seqnum>");
		sbEncap.append("<requestedCompression>GZip</requestedCompression>");
		startingElement = false;
	}
	
	public void BeginMessage (String action, String type, int seqNum) {
		sbEncap.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		sbEncap.append("<message><action>" + action + "</action><type>" + type + "</type><seqnum>" + seqNum + "</seqnum>");
		sbEncap.append("<requestedCompression>GZip</requestedCompression>");
		startingElement = false;
	}
	
	public void EndMessage() {
		if(startingElement) sbEncap.append(">");
		sbEncap.append("</message>");
		startingElement = false;
	}
	
	/**
	 * For example, WriteStartElement("a"), WriteAttribute("x","1"), WriteText("t") and
	 * WriteEndElement("a") give <a x="1">t</a>.
	 */
	public void WriteStartElement (String name) {
		if(startingElement) sbEncap.append(">");
		sbEncap.append("<" + name);
		startingElement = true;
	}
	/**
	 * Appends to the tag that is still open, so it has to follow WriteStartElement before any
	 * other writer is called.
	 */
	public void WriteAttribute (String name, String value) {
		sbEncap.append(" ");
		sbEncap.append(name);
		sbEncap.append("=\"");
		sbEncap.append(value);
		sbEncap.append("\"");		
	}
	/**
	 * The element name is not tracked, so the caller must match the nesting. An element with no
	 * content comes out as <a></a>.
	 */
	public void WriteEndElement(String name) {
		if(startingElement) sbEncap.append(">");
		sbEncap.append("</" + name + ">");
		startingElement = false;
	}
	
	public void WriteText(String text) {
		if(startingElement) sbEncap.append(">");
		sbEncap.append(text);
		startingElement = false;
	}
	
	public void WriteElementString(String name, String value){
		if(startingElement) sbEncap.append(">");
		sbEncap.append("<" + name + ">" + value + "</" + name + ">");
		startingElement = false;
	}
	public void WriteCDATAElementString(String name, String value){
		if(startingElement) sbEncap.append(">");
		sbEncap.append("<" + name + "><![CDATA[" + value + "]]></" + name + ">");
		startingElement = false;
	}
	public void WriteFileElement(String base64data, String compression) {
		if(startingElement) sbEncap.append(">");
		sbEncap.append("< file compressed=\"" + compression + "\">" + base64data + "< /file>");
		startingElement = false;
	}
	
	/**
	 * The buffer is never reset, so a second BeginMessage on the same object appends a second
	 * message after the first.
	 */
	@Override
	public String toString() {
		return sbEncap.toString();
	}
}
