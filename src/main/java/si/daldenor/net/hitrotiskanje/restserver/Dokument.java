/*
 * Immutable holder for a document request: an id, a language, simple-invoice and UPN flags, and an
 * optional geslo that stays null when the four-argument constructor is used.
 */
package si.daldenor.net.hitrotiskanje.restserver;

public class Dokument {
	
    public final int id;
    public final String jezik;
    public final boolean enostavniracun;
    public final boolean upn;
    public final String geslo;
	
    public Dokument(int id, boolean enostavniracun, String jezik, boolean upn, String geslo) {
        this.id = id;
        this.enostavniracun = enostavniracun;
        this.jezik = jezik;
        this.upn = upn;
        this.geslo = geslo;
    }

    public Dokument(int id, boolean enostavniracun, String jezik, boolean upn) {
        this(id, enostavniracun, jezik, upn, null);
    }

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @return the jezik
	 */
	public String getJezik() {
		return jezik;
	}

	/**
	 * @return the enostavniracun
	 */
	public boolean isEnostavniracun() {
		return enostavniracun;
	}

	/**
	 * @return the upn
	 */
	public int isUpn() {
		// Converts the flag to an int despite the is prefix: true gives 1 and false gives 0.
		if (upn)
			return 1;
		else
			return 0;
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
		return "Dokument [id=" + id + ", jezik=" + jezik + ", enostavniracun=" + enostavniracun + ", upn=" + upn
				+ ", geslo=" + geslo + "]";
	}
    
}
