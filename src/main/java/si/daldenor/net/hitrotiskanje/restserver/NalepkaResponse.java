/*
 * Same shape of result holder as EscposResponse, plus a nalepka string. All three fields start as
 * false or empty and are public as well as reachable through getters and setters.
 */
package si.daldenor.net.hitrotiskanje.restserver;

public class NalepkaResponse {
	
	public boolean error = false;
	public String message = "";
	public String nalepka = "";

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getNalepka() {
		return nalepka;
	}

	public void setNalepka(String nalepka) {
		this.nalepka = nalepka;
	}
}
