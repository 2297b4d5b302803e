/*
 * Fetches the ESC/POS data for one document from a server by HTTP GET, taking the host, the scheme
 * and the credentials from the user preferences node of the App package. The constructor keeps the
 * request and creates one response object. Download builds the URL from the document id, reads the
 * UTF-8 body and records it in that response. A non-200 status becomes an error message.
 */
package si.daldenor.net.hitrotiskanje.pdf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.prefs.Preferences;

import si.daldenor.net.hitrotiskanje.App;
import si.daldenor.net.hitrotiskanje.JSONUtils;
import si.daldenor.net.hitrotiskanje.restserver.Escpos;
import si.daldenor.net.hitrotiskanje.restserver.EscposResponse;

public class GetEscpos {
	final String API_ESCPOS_URL = "/api2/glavadokumenta/escpos";
	Preferences prefs = Preferences.userNodeForPackage(App.class);
	private Escpos escpos;
	/**
	 * One response per instance; the shown code only ever sets its error flag to true, so a second
	 * Download call keeps an earlier error flag and overwrites only the message.
	 */
	private EscposResponse escposResponse;
	final String QUIBIURL = "daldenor_url";
	final String QUIBISSL = "daldenor_ssl";
	
	
	public GetEscpos(Escpos escpos){
		this.escpos = escpos;
		this.escposResponse = new EscposResponse();
	}
	
	public EscposResponse Download() throws IOException{
		URL url = null;
		if(prefs.get(QUIBISSL, "1").compareTo("1") == 0){
			url = new URL( "https://" + prefs.get(QUIBIURL, "server.example") + API_ESCPOS_URL + "/" + escpos.getId());
		}else{
			url = new URL( "http://" + prefs.get(QUIBIURL, "server.example") + API_ESCPOS_URL + "/" + escpos.getId());
		}
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setUseCaches(false);
		httpConn.setDefaultUseCaches (false);
		httpConn.setRequestMethod("GET");
		httpConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		// Credentials travel as plain request headers named username and password; a missing
		// preference sends an empty value.
		httpConn.setRequestProperty("username", prefs.get("daldenor_uporabniskoime", ""));
		httpConn.setRequestProperty("password", prefs.get("daldenor_geslo", ""));
		
		int responseCode = httpConn.getResponseCode();
		
		if( responseCode == HttpURLConnection.HTTP_OK ) {
			BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), StandardCharsets.UTF_8));
	        String inputLine;
	        StringBuffer response = new StringBuffer();
	        // readLine strips line endings, so one "\n" is appended per line to keep the body's
	        // line structure.
	        while ((inputLine = in.readLine()) != null) {
	            response.append(inputLine);
	            response.append("\n");
	    	}
	        
	        in.close();
	        
	        // A body that parses as JSON is marked as an error, with the JSON as the message; any
	        // other body is stored as the message and the error flag is left unchanged.
	        if(JSONUtils.isJSONValid(response.toString())){
	        	escposResponse.setError(true);
	        	escposResponse.setMessage(response.toString());
	        }else{
	        	escposResponse.setMessage(response.toString());
	        }
		} else {
			escposResponse.setError(true);
			escposResponse.setMessage("Error! Server replied with HTTP code: " + responseCode);
		}
		
		httpConn.disconnect();
		
		return escposResponse;
	}
}
