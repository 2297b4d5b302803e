package si.daldenor.net.hitrotiskanje.pdf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.prefs.Preferences;

import si.daldenor.net.hitrotiskanje.App;
import si.daldenor.net.hitrotiskanje.JSONUtils;
import si.daldenor.net.hitrotiskanje.restserver.Nalepka;
import si.daldenor.net.hitrotiskanje.restserver.NalepkaResponse;

public class GetZPL {
	final String API_ZPL_URL = "/api2/nalepke/zpl";
	Preferences prefs = Preferences.userNodeForPackage(App.class);
	private Nalepka nalepka;
	private NalepkaResponse nalepkaResponse;
	final String QUIBIURL = "daldenor_url";
	final String QUIBISSL = "daldenor_ssl";
	
	
	public GetZPL(Nalepka nalepka){
		this.nalepka = nalepka;
		this.nalepkaResponse = new NalepkaResponse();
	}
	
	// escapes backslashes and quotes so the value stays inside its JSON string
	private static String escapeJson(String value){
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	public NalepkaResponse Download() throws IOException{
		URL url = null;
		if(prefs.get(QUIBISSL, "1").compareTo("1") == 0){
			url = new URL( "https://" + prefs.get(QUIBIURL, "server.example") + API_ZPL_URL + "/" + nalepka.getId() + "/" + nalepka.getModel());
		}else{
			url = new URL( "http://" + prefs.get(QUIBIURL, "server.example") + API_ZPL_URL + "/" + nalepka.getId() + "/" + nalepka.getModel());
		}
		HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setUseCaches(false);
		httpConn.setDefaultUseCaches (false);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		httpConn.setRequestProperty("username", prefs.get("daldenor_uporabniskoime", ""));
		httpConn.setRequestProperty("password", prefs.get("daldenor_geslo", ""));
		
		String input = "{\"Nalepke\":{\"id\": " + Integer.toString(nalepka.getNalepkaId()) + ",\"kolicina\": " + Integer.toString(nalepka.getKolicina()) + ", \"dodatnopolje\":\"" + escapeJson(nalepka.getDodatnoPolje()) + "\"}}";
		OutputStream os = httpConn.getOutputStream();
		os.write(input.getBytes());
		os.flush();
		
		int responseCode = httpConn.getResponseCode();
		
		if( responseCode == HttpURLConnection.HTTP_OK ) {
		    if(httpConn.getContentType().startsWith("text/html")){
		    	BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
		        String inputLine;
		        StringBuffer response = new StringBuffer();
		        while ((inputLine = in.readLine()) != null) {
		            response.append(inputLine);
		    	}
		        
		        in.close();
		        
		        if(JSONUtils.isJSONValid(response.toString())){
		        	nalepkaResponse.setError(true);
		        	nalepkaResponse.setMessage(response.toString());
		        }else{
		        	nalepkaResponse.setNalepka(response.toString());
		        }
		    }else{
		    	BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
		        String inputLine;
		        StringBuffer response = new StringBuffer();
		        while ((inputLine = in.readLine()) != null) {
		            response.append(inputLine);
		    	}
		        
		        in.close();
				nalepkaResponse.setError(true);
				nalepkaResponse.setMessage(response.toString());
		    }
		    
		} else {
			nalepkaResponse.setError(true);
			nalepkaResponse.setMessage("Error! Server replied with HTTP code: " + responseCode);
		}
		
		httpConn.disconnect();
		
		return nalepkaResponse;
	}
}
