/*
 * Builds line-based command messages: the command name, then each parameter on its own line after
 * "\n", with "<EOF>" added when the message is read out for sending. The add methods return this,
 * so calls can be chained.
 */
package fi.dallatra.ape.comm;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;

public class ApeCommMsg {
	static final String TMCP_MSG_LINEDELIMITER = "\n";
	static final String TMCP_MSG_EOF = "<EOF>";
	/**
	 * A shared instance: adding parameters to it would change it for every user.
	 */
	public static final ApeCommMsg PONG;
	
	static {
		PONG = new ApeCommMsg("PONG");
	}
    
    private StringBuilder buf;

    public ApeCommMsg(String cmd) {
    	this.buf = new StringBuilder();
    	this.buf.append(cmd);
    }
    
	public ApeCommMsg addParam(String parm) {
        this.buf.append(TMCP_MSG_LINEDELIMITER);
        this.buf.append(parm);
        return this;
    }
    
    public ApeCommMsg addParamBase64(String parm) {
        this.buf.append(TMCP_MSG_LINEDELIMITER);
        // The parameter is encoded from its platform-default bytes with NO_WRAP, so the encoded
        // text has no line break that would split it into extra parameters.
        this.buf.append(Base64.encodeToString(parm.getBytes(), Base64.NO_WRAP));
        return this;
    }
    
    /**
     * For example, new ApeCommMsg("X").addParam("a") gives "X\na<EOF>".
     */
    public String getTmcpMsg() {
        return buf.toString() + TMCP_MSG_EOF; 
    }
    
    public byte[] getTmcpBytes() {
    	return getTmcpMsg().getBytes(); 
    }
    
    public String getTmcpMsgNoEOF() {
        return buf.toString(); 
    }    
    /**
     * Writes the text without the "<EOF>" marker.
     */
    public void toFile (OutputStream os) throws IOException {
    	os.write(buf.toString().getBytes());
    	os.flush();
    }
    
	public static ApeCommMsg createAUTH(String username, String version, String blackhole, int reserved, int verCode, String deviceName, String deviceID) {
    	// The parameters are written in a fixed order, with the literal "0" in the first and third
    	// positions.
    	return new ApeCommMsg("AUTH")
    			.addParam("0")				// ApeId
    			.addParam(username)			// username
    			.addParam("0")				// regionID
    			.addParam("Android/RahtiAPE/" + verCode)	// version
    			.addParam(deviceName)
    			.addParam("IMEI")			// UID NAME
    			.addParam(deviceID);		// UID data
    }
    
}
