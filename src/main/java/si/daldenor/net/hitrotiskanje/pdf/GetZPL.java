/*
 * Sends one label request to a server set in user preferences and returns the outcome in a
 * NalepkaResponse. The constructor keeps the Nalepka. Download builds the request path from its
 * id, model and geslo, then POSTs a JSON body of its quantity, extra field and rows. It sorts the
 * reply into label text or an error message. The same response object is filled on every call to
 * Download.
 */
package si.daldenor.net.hitrotiskanje.pdf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.prefs.Preferences;

import org.json.JSONObject;

import si.daldenor.net.hitrotiskanje.App;
import si.daldenor.net.hitrotiskanje.JSONUtils;
import si.daldenor.net.hitrotiskanje.restserver.Nalepka;
import si.daldenor.net.hitrotiskanje.restserver.NalepkaResponse;

public class GetZPL {
	/**
	 * Endpoint used when the Nalepka carries a geslo, which is then added to the path as a last
	 * segment.
	 */
	final String API_ZPL_URL = "/api2/nalepke/zplopen";
	/**
	 * Endpoint used when geslo is null; the stored user name and password are then sent as request
	 * headers.
	 */
	final String API_ZPL_PRIJAVA_URL = "/api2/nalepke/zpl";

	Preferences prefs = Preferences.userNodeForPackage(App.class);
	private Nalepka nalepka;
	private NalepkaResponse nalepkaResponse;

	/**
	 * Preference keys for the server host and the HTTPS switch; with nothing stored, the host is
	 * server.example and the switch is "1" (HTTPS).
	 */
	final String QUIBIURL = "daldenor_url";
	final String QUIBISSL = "daldenor_ssl";

	public GetZPL(Nalepka nalepka) {
		this.nalepka = nalepka;
		this.nalepkaResponse = new NalepkaResponse();
	}

	public NalepkaResponse Download() throws IOException {
		URL url = null;
		// Example: id 5, model "A B" and geslo "x/y" give /api2/nalepke/zplopen/5/A%20B/x%2Fy.
		String pot = API_ZPL_URL + "/" + nalepka.getId() + "/" + segment(nalepka.getModel()) + "/" + segment(nalepka.getGeslo());
		// A null geslo switches to the login endpoint without the geslo segment; otherwise segment
		// would have added the text null.
		if (nalepka.getGeslo() == null) {
			pot = API_ZPL_PRIJAVA_URL + "/" + nalepka.getId() + "/" + segment(nalepka.getModel());
		}
		try {
			// Any stored value other than "1" selects plain HTTP.
			if (prefs.get(QUIBISSL, "1").compareTo("1") == 0) {
	        	url = new URI("https://" + prefs.get(QUIBIURL, "server.example") + pot).toURL();
	        }
			else {
	        	url = new URI("http://" + prefs.get(QUIBIURL, "server.example") + pot).toURL();
	        }
		} catch (URISyntaxException e) {
			// A bad host setting surfaces as an IOException, so callers handle a single exception
			// type.
			throw new IOException(e);
		}
		
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setUseCaches(false);
        httpConn.setDefaultUseCaches(false);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", 
                "application/json; charset=UTF-8");
        // Credentials go only to the login endpoint; if a preference is missing, an empty string
        // is sent.
        if (nalepka.getGeslo() == null) {
        	httpConn.setRequestProperty("username", prefs.get("daldenor_uporabniskoime", ""));
        	httpConn.setRequestProperty("password", prefs.get("daldenor_geslo", ""));
        }
        
        JSONObject json = new JSONObject();
        JSONObject nalepke = new JSONObject();
        JSONObject vrstice = new JSONObject();
        // Id and quantity are sent as JSON strings, while the row quantities below stay integers.
        nalepke.put("id", Integer.toString(nalepka.getNalepkaId()));
        nalepke.put("kolicina", Integer.toString(nalepka.getKolicina()));
        nalepke.put("dodatnopolje", nalepka.getDodatnoPolje());
        json.put("Nalepke", nalepke);
        
        // Each row id maps to an object holding its quantity, e.g. {"r1":{"kolicina":2}}; with no
        // rows, Vrstica is an empty object.
        for (Map.Entry<String, Integer> entry : nalepka.vrstice.entrySet()) {
        	vrstice.put(entry.getKey(), new JSONObject().put("kolicina", entry.getValue()));
        }
        json.put("Vrstica", vrstice);
        
        String input = json.toString();
        
        // The body has to be written and the stream closed before getResponseCode, which completes
        // the exchange.
        try (OutputStream os = httpConn.getOutputStream()) {
			os.write(input.getBytes(StandardCharsets.UTF_8));
			os.flush();
		}
		
		int responseCode = httpConn.getResponseCode();

		if (responseCode == HttpURLConnection.HTTP_OK) {
			// A successful label arrives as text/html; any other content type is treated as an
			// error.
			if (httpConn.getContentType().startsWith("text/html")) {
				BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), StandardCharsets.UTF_8));
				String inputLine;
				StringBuffer response = new StringBuffer();
	 
				// readLine drops the line breaks, so the stored body is one joined line.
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				
				// a JSON body instead of ZPL means the server reported an error
				if (JSONUtils.isJSONValid(response.toString())) {
					nalepkaResponse.setError(true);
					nalepkaResponse.setMessage(response.toString());
				}
				else {
					nalepkaResponse.setNalepka(response.toString());
				}
			}
			else {
				// Bodies of other content types are read in full and reported as the error
				// message.
				BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), StandardCharsets.UTF_8));
				String inputLine;
				StringBuffer response = new StringBuffer();
	 
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				
				nalepkaResponse.setError(true);
				nalepkaResponse.setMessage(response.toString());
			}
		}
		else {
			nalepkaResponse.setError(true);
			// The body of a non-200 reply is not read; only the status code is reported.
			nalepkaResponse.setMessage("Error! Server replied with HTTP code: " + responseCode);
		}
		
		httpConn.disconnect();
		return nalepkaResponse;
	}

	// a path segment with its reserved characters escaped, e.g. a space as %20 and / as %2F
	private static String segment(String value) {
		// URLEncoder writes spaces as + for form data, and a path would not read that as a space,
		// so + is swapped for %20; a null value is encoded as the text null.
		return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8).replace("+", "%20");
	}
}
