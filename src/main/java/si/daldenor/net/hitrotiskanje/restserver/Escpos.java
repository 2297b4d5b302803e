/*
 * Immutable pair of an id and an optional geslo; the one-argument constructor leaves geslo null.
 */
package si.daldenor.net.hitrotiskanje.restserver;

public class Escpos {
	
    public final int id;
    public final String geslo;
	
    public Escpos(int id, String geslo) {
        this.id = id;
        this.geslo = geslo;
    }

    public Escpos(int id) {
        this(id, null);
    }

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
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
		return "Escpos [id=" + id + ", geslo=" + geslo + "]";
	}
}
