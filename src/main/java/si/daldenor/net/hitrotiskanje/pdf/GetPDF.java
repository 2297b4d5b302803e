/*
 * Asks the configured server to render one document as a PDF. It POSTs a small JSON request and
 * saves the binary reply to a timestamped file in the system temp directory. Server settings and
 * credentials come from the same preferences node and keys as the ESC/POS download. The
 * constructor seeds a DokumentResponse with the document's id and enostavniracun value. Download
 * then fills in either the saved file name or an error message and returns that same object.
 */
package si.daldenor.net.hitrotiskanje.pdf;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.prefs.Preferences;

import si.daldenor.net.hitrotiskanje.App;
import si.daldenor.net.hitrotiskanje.restserver.Dokument;
import si.daldenor.net.hitrotiskanje.restserver.DokumentResponse;

public class GetPDF {
	final String API_PDF_URL = "/api2/glavadokumenta/pdf";
	/**
     * Size of the buffer to read/write data
     */
    private static final int BUFFER_SIZE = 4096;
	Preferences prefs = Preferences.userNodeForPackage(App.class);
	private Dokument dokument;
	private DokumentResponse dokumentResponse;
	final String QUIBIURL = "daldenor_url";
	final String QUIBISSL = "daldenor_ssl";
	
	
	public GetPDF(Dokument dokument){
		this.dokument = dokument;
		this.dokumentResponse = new DokumentResponse(dokument.id, dokument.enostavniracun);
		// Prints the configured host and SSL flag to standard output, showing the defaults when
		// unset.
		System.out.println(prefs.get(QUIBIURL, "server.example"));
		System.out.println(prefs.get(QUIBISSL, "1"));
	}
	
	// escapes backslashes and quotes so the value stays inside its JSON string
	private static String escapeJson(String value){
		// String.valueOf turns a null value into the text "null", so a missing language is sent as
		// the string "null" and not as JSON null.
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	public DokumentResponse Download() throws IOException{
		URL url = null;
		if(prefs.get(QUIBISSL, "1").compareTo("1") == 0){
			url = new URL( "https://" + prefs.get(QUIBIURL, "server.example") + API_PDF_URL);
		}else{
			url = new URL( "http://" + prefs.get(QUIBIURL, "server.example") + API_PDF_URL);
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
		
		// For id 7, jezik "sl" and upn true, the body is {"Glavadokumenta":{"id": 7,"natisni":1,
		// "jezik":"sl", "upn":true}}. The upn field is written as a bare JSON boolean.
		String input = "{\"Glavadokumenta\":{\"id\": " + Integer.toString(dokument.getId()) + ",\"natisni\":1, \"jezik\":\"" + escapeJson(dokument.getJezik()) + "\", \"upn\":" + dokument.isUpn() + "}}";
		// The stream must be written and closed before getResponseCode, which is the call that
		// sends the request and waits for the reply.
		try (OutputStream os = httpConn.getOutputStream()) {
			os.write(input.getBytes(StandardCharsets.UTF_8));
			os.flush();
		}
		
		int responseCode = httpConn.getResponseCode();
		
		// always check HTTP response code first
		if (responseCode == HttpURLConnection.HTTP_OK) {
			String saveDir = System.getProperty("java.io.tmpdir");
			Timestamp timestamp = new Timestamp(System.currentTimeMillis());
			// The millisecond suffix keeps repeated downloads of the same document apart, for
			// example Dokument_7_<millis>.pdf.
			String fileName = "Dokument_" + Integer.toString(dokument.getId()) + "_" + Long.toString(timestamp.getTime()) + ".pdf";
			String disposition = httpConn.getHeaderField("Content-Disposition");
		    String contentType = httpConn.getContentType();
		    // HttpURLConnection reports -1 here when the server sends no length; the value is only
		    // logged and does not limit the copy loop.
		    int contentLength = httpConn.getContentLength();
		    System.out.println("Content-Type = " + contentType);
		    System.out.println("Content-Disposition = " + disposition);
		    System.out.println("Content-Length = " + contentLength);
		    System.out.println("fileName = " + fileName);
		    
		    // Any content type except text/html is treated as the PDF and written to disk; an HTML
		    // reply is read as an error page instead.
		    if(!httpConn.getContentType().startsWith("text/html")){
		    	// opens input stream from the HTTP connection
		        InputStream inputStream = httpConn.getInputStream();
		        String saveFilePath = saveDir + File.separator + fileName;
		        
		        // opens an output stream to save into file
		        try (inputStream; FileOutputStream outputStream = new FileOutputStream(saveFilePath)) {
			        int bytesRead = -1;
			        byte[] buffer = new byte[BUFFER_SIZE];
			        while ((bytesRead = inputStream.read(buffer)) != -1) {
			            outputStream.write(buffer, 0, bytesRead);
			        }
		        } catch (IOException e) {
		        	new File(saveFilePath).delete();
		        	throw e;
		        }
		        // Only the bare file name is stored, without the temp directory path.
		        dokumentResponse.setDatoteka(fileName);
		    }else{
		    	BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), StandardCharsets.UTF_8));
		        String inputLine;
		        StringBuffer response = new StringBuffer();
		        // Lines are joined with no separator, so the HTML message loses its line breaks.
		        while ((inputLine = in.readLine()) != null) {
		            response.append(inputLine);
		    	}
		        
		        in.close();
		        dokumentResponse.setError(true);
				dokumentResponse.setMessage(response.toString());
		    }
		    
		} else {
			dokumentResponse.setError(true);
			// Any status other than 200, redirects included, produces this message with the
			// numeric code.
			dokumentResponse.setMessage("No file to download. Server replied HTTP code: " + responseCode);
		}
		
		httpConn.disconnect();
		
		return dokumentResponse;
	}
}
