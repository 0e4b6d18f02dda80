package fi.dallatra.ape.comm;

/**
 * Told when a document from the server has been written to a private file (e.g. pricelist.xml);
 * the argument is that file name, for openFileInput. Called on the receive thread.
 */
public interface IXmlFileHandler {
	void handle(String fileName);
}
