/*
 * Result holder with an error flag that defaults to false and a message that defaults to empty,
 * reachable as public fields or bean accessors.
 */
package si.daldenor.net.hitrotiskanje.restserver;

public class EscposResponse {
	
	public boolean error = false;
	public String message = "";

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
}
