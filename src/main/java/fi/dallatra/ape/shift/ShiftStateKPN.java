package fi.dallatra.ape.shift;

/**
 * The KPN shift state that ShiftStatisticsKPN keeps in its own file (shift_kpn.dat). It has the
 * same fields as ShiftState.
 */
public class ShiftStateKPN extends ShiftState {
    static final long serialVersionUID = 1;
}
