/*
 * Holds one label print request: ids, model, quantity, an extra field, an optional geslo and a map
 * of row quantities filled through addVrstica. GetZPL reads these values to build its request path
 * and JSON body. It picks the login endpoint when geslo is null.
 */
package si.daldenor.net.hitrotiskanje.restserver;

import java.util.HashMap;
import java.util.Map;

public class Nalepka {
	
    public final int id;
    public final String model;
    public final int nalepkaId;
    public final int kolicina;
    public final String dodatnoPolje;
    public final String geslo;
    /**
     * Only the map reference is final, so entries can still change; HashMap keeps no fixed row
     * order.
     */
    public final Map<String, Integer> vrstice = new HashMap<>();
	
    public Nalepka(int id, String model, int nalepkaId, int kolicina, String dodatnoPolje, String geslo) {
        this.id = id;
        this.model = model;
        this.nalepkaId = nalepkaId;
        this.kolicina = kolicina;
        this.dodatnoPolje = dodatnoPolje;
        this.geslo = geslo;
    }

    public Nalepka(int id, String model, int nalepkaId, int kolicina, String dodatnoPolje) {
        // Leaves geslo null, which makes GetZPL send credentials in headers instead of a geslo
        // path segment.
        this(id, model, nalepkaId, kolicina, dodatnoPolje, null);
    }
    
    public void addVrstica(String id, Integer value) {
    	// An existing row id has its quantity replaced, not added to, e.g. 2 and then 3 leaves 3.
    	vrstice.put(id, value);
    }

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the model
	 */
	public String getModel() {
		return model;
	}

	/**
	 * @return the nalepkaId
	 */
	public int getNalepkaId() {
		return nalepkaId;
	}

	/**
	 * @return the kolicina
	 */
	public int getKolicina() {
		return kolicina;
	}

	/**
	 * @return the dodatnoPolje
	 */
	public String getDodatnoPolje() {
		return dodatnoPolje;
	}

	/**
	 * @return the geslo
	 */
	public String getGeslo() {
		return geslo;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Nalepka [id=" + id + ", model=" + model + ", nalepkaId=" + nalepkaId + ", kolicina=" + kolicina
				+ ", dodatnoPolje=" + dodatnoPolje + ", geslo=" + geslo + ", vrstice=" + vrstice + "]";
	}
    
}
