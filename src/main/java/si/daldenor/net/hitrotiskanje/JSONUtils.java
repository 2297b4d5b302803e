package si.daldenor.net.hitrotiskanje;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	/**
	 * @return true, ko je besedilo JSON objekt ali seznam
	 */
	public static boolean isJSONValid(String besedilo) {
		// Tries an object first, then an array; any other text, such as ZPL or plain receipt text,
		// gives false.
		try {
			new JSONObject(besedilo);
		} catch (JSONException e) {
			try {
				new JSONArray(besedilo);
			} catch (JSONException e1) {
				return false;
			}
		}
		return true;
	}
}
