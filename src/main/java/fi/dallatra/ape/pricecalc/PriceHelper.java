/*
 * Static predicates that read an int type ID. Most test single bit flags (2, 4, 8, 64, 128, 256,
 * 512, 1024, with bit 1 combined in IsYhdistelma), and a few compare the whole value. HHMM formats
 * a TimeSpan.
 */
package fi.dallatra.ape.pricecalc;

public class PriceHelper {
	public static boolean IsYhdistelma(int typeID) {
		// Needs bit 1 and at least one of bits 2 and 4: 3 and 5 give true, while 1 and 6 give
		// false.
		return (typeID&1)!=0 && ((typeID&4)!=0 || (typeID&2)!=0);
	}

	/**
	 * "15h39min"
	 */
    public static String HHMM(TimeSpan timespan)
    {
        // The parts are concatenated as returned, with no zero padding added here.
        return timespan.Hours() + "h" + timespan.Minutes() + "min";
    }
    
    public static boolean IsMassaOnly(int ID)
    {
        return ID == 1;
    }
    
    public static boolean IsMassaOrMurskeUrakka(int ID)
    {
        return ID == 1 || ID == 33;
    }

    public static boolean IsMurskeOnly(int ID)
    {
        return ID == 33;
    }
    
    public static boolean IsSiirtoOnly(int ID)
    {
        // Exact match only: 6 has both siirto bits and returns false here, while HasSiirto(6)
        // returns true.
        return ID == 4 || ID == 2;
    }

    public static boolean IsSiirtoType1(int ID)
    {
        return (ID & 2) != 0;
    }  
    
    public static boolean IsSiirtoType2(int ID)
    {
        return (ID & 4) != 0;
    }

    public static boolean HasSiirto(int ID)
    {
        return (ID & 4) != 0 || (ID & 2) != 0;
    }

    public static boolean isPaluu(int ID)
    {
        return (ID & 8) == 8;
    }

    public static boolean IsSiirtoTypeLMK(int ID)
    {
        return (ID & 4) != 0; // same check as IsSiirtoType2
    }
    
    public static boolean IsSiirtoOma(int ID)
    {
        return (ID & 2) != 0; // same check as IsSiirtoType1
    }

    public static boolean IsTuntityo(int ID)
    {
        return (ID & 128) == 128;
    }

    public static boolean IsPettuajo(int ID)
    {
        return (ID & 64) == 64;
    }

    public static boolean IsExtraAjo1(int ID)
    {
        return (ID & 512) == 512;
    }

    public static boolean IsExtraAjo2(int ID)
    {
        return (ID & 1024) == 1024;
    }
    
    public static boolean isKmAjo(int ID)
    {
        return (ID & 256) == 256;
    }
}
