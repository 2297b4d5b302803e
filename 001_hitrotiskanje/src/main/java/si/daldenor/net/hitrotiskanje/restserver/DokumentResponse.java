package si.daldenor.net.hitrotiskanje.restserver;

public class DokumentResponse {
	public final int id;
	public final boolean enostavniracun;
	public boolean error = false;
	public String datoteka = "";
	public String message = "";
	
	
	public DokumentResponse(int id, boolean enostavniracun){
		this.id = id;
		this.enostavniracun = enostavniracun;
	}


	public boolean isError() {
		return error;
	}


	public void setError(boolean error) {
		this.error = error;
	}


	public String getDatoteka() {
		return datoteka;
	}


	public void setDatoteka(String datoteka) {
		this.datoteka = datoteka;
	}


	public String getMessage() {
		return message;
	}


	public void setMessage(String message) {
		this.message = message;
	}


	@Override
	public String toString() {
		return "DokumentResponse [id=" + id + ", enostavniracun=" + enostavniracun + ", error=" + error + ", datoteka=" + datoteka
				+ ", message=" + message + "]";
	}
}
