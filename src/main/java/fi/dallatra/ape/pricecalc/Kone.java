package fi.dallatra.ape.pricecalc;

import java.io.Serializable;
import java.util.Objects;

/**
 * One cargo unit (a machine) on board. Units travel in Intents and in the saved DriveMeter, so
 * equality goes by ID: a copy that came back through an Intent still matches its original.
 */
public class Kone implements Serializable {
    static final long serialVersionUID = 1L;

    public String ID;
    public String Type;
    public boolean AddedAlready = false;
    public boolean Dropped = false;

    public Kone(String id, String type) {
        this.ID = id;
        this.Type = type;
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof Kone && Objects.equals(((Kone) obj).ID, ID));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ID);
    }

    // CarryBoardCargounitsActivity splits this back on the space into ID and type.
    @Override
    public String toString() {
        return ID + " " + Type;
    }
}
