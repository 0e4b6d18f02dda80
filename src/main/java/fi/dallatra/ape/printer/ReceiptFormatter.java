/*
 * Defines the operations a receipt formatter offers and picks a concrete formatter by printer
 * model name.
 */
package fi.dallatra.ape.printer;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.bt.BluetoothService;

import java.io.IOException;

public abstract class ReceiptFormatter {
	public abstract void printL(String text);
	public abstract void printLR(String text1, String text2);
	public abstract void printUnderline();
	public abstract void feed(int count);
	public abstract void sendToPrinter(BluetoothService btService) throws IOException;
	public abstract void load(String data);
	public abstract boolean isConnectedPrintable();

	public static ReceiptFormatter getForModel(String model) {
		ReceiptFormatter rf;

		// Every model, known or not, gets an MTP40ReceiptFormatter; a null model throws
		// NullPointerException from equals.
		if (model.equals("MTP-40")) {
			rf = new MTP40ReceiptFormatter();
		}
		else {
			// Unknown models use the MTP-40 formatter as well
			rf = new MTP40ReceiptFormatter();
		}
		return rf;
	}

	public static ReceiptFormatter getDefault() {
		// The model name is read from the BT.Printer.Model configuration key.
		return getForModel(AppGlobals.Conf.optString("BT.Printer.Model"));
	}
}
