package si.daldenor.net.hitrotiskanje.restserver;

/**
 * Result for one document; id and enostavniracun are fixed at construction, while error, datoteka
 * and message can change through public fields or setters.
 */
public class DokumentResponse {
	
    public final int id;
    public final boolean enostavniracun;
    public boolean error = false;
	/**
	 * Defaults to an empty string, so reads before any setter call return "" instead of null.
	 */
	public String datoteka = "";
	public String message = "";

    public DokumentResponse(int id, boolean enostavniracun) {
        this.id = id;
        this.enostavniracun = enostavniracun;
    }

	/**
	 * @return the error
	 */
	public boolean isError() {
		return error;
	}

	/**
	 * @param error the error to set
	 */
	public void setError(boolean error) {
		this.error = error;
	}

	/**
	 * @return the datoteka
	 */
	public String getDatoteka() {
		return datoteka;
	}

	/**
	 * @param datoteka the datoteka to set
	 */
	public void setDatoteka(String datoteka) {
		this.datoteka = datoteka;
	}

	/**
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * @param message the message to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "DokumentResponse [id=" + id + ", enostavniracun=" + enostavniracun + ", error=" + error + ", datoteka="
				+ datoteka + ", message=" + message + "]";
	}
    
    
}
