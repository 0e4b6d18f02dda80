/*
 * Named int constants, distinct and consecutive from Uusimaa at 0 to KAINUUN_SORA at 33, 34 codes
 * in all; the class holds no state or methods.
 */
package fi.dallatra.ape.pricecalc;

public class PriceCalcType {
    public static final int Uusimaa = 0;
    public static final int SJK = 1;
    public static final int Sova = 2;
    public static final int Turku = 3;
    public static final int LPR = 4;
    public static final int Tampere = 5;
    public static final int Kuopio = 6;
    public static final int Lahti = 7;
    public static final int Kouvola = 8;
    /**
     * The three Lahti_ variants take their own codes, 9 to 11, separate from Lahti at 7, so a
     * comparison against Lahti alone does not match them.
     */
    public static final int Lahti_KTimonen = 9;
    public static final int Lahti_LHTimonen = 10;
    public static final int Lahti_Sorhei = 11;
    public static final int Kotka = 12;
    public static final int JKL = 13;
    public static final int JNS = 14;
    public static final int Pori = 15;
    public static final int REM = 16;
    public static final int Kokkola = 17;
    public static final int HML = 18;
    public static final int ELY_Himmi = 19;
    public static final int Vaasa = 20;
    public static final int Raahe_Ylivieska = 21;
    public static final int Mikkeli = 22;
    public static final int Sverige = 23;
    public static final int Tornio = 24;
    public static final int ELY_Etela = 25;
    public static final int JUTLAND = 26;
    public static final int SAVONLINNA = 27;
    public static final int SEALAND = 28;
    public static final int OULU_ELY_LAPPI = 29;
    public static final int PORI_MAKIVAARA = 30;
    public static final int ELY_POHJOINEN = 31;
    public static final int KULJETUS_POLAR = 32;
    /**
     * As the highest value, 33 is the last one; a new constant that keeps the sequence would take
     * 34.
     */
    public static final int KAINUUN_SORA = 33;
}
