/*
 * Sends one text request by HTTP POST to a fixed server address on a background thread, then
 * passes the reply to the main canvas. The constructor replaces spaces with underscores and works
 * out the body length up front. run then performs the request and turns underscores in the reply
 * back into spaces before handing it on. The request body is the text's modified UTF-8 bytes
 * without the two-byte length prefix.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HTTPConnection extends Thread
{
	private static final String adres = "http://host.example:8080/gamma/req?";
	private String text;
	private String dlugosc_tekstu;
	HttpConnection connection;
	InputStream inputStream;
	OutputStream outputStream;

	/*
	 * Przygotowuje tekst zapytania (spacje zamienione na '_') i jego długość. 
	 */
	public HTTPConnection(boolean po, String text ) {
		this.text = text.replace( ' ', '_' );
		// The header value counts encoded bytes, not characters: "ąb" has two characters, and the
		// header gets "3" because "ą" takes two bytes.
		dlugosc_tekstu = Integer.toString( writeUTF( this.text ).length );
	}

	private byte[] writeUTF(String src )
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( bos );
		
		try
		{
			dos.writeUTF( src );
			dos.flush();
			bos.flush();
		} catch (IOException e)
		{
		}
		
		// pomija dwubajtowy prefiks długości zapisany przez writeUTF
		byte[] tmp = bos.toByteArray();
		// For an empty string writeUTF writes only the two prefix bytes, so the body is empty and
		// the length is "0".
		byte[] res = new byte[ tmp.length-2];
		System.arraycopy( tmp, 2, res, 0, tmp.length-2 );
		
		return res;
	}
	
	/*
	 * Metoda tworzy zapytanie główne i zwraca odpowiedź jako String. 
	 */
	String doRequestUNIWERSALNY()
	{
		connection = null;
		inputStream = null;
		outputStream = null;
		
		try
		{
			connection =
				(HttpConnection) Connector.open(adres, Connector.READ_WRITE, true);
			connection.setRequestMethod(HttpConnection.POST);
			
			connection.setRequestProperty( "Content-Language", "en-US" );
			connection.setRequestProperty( "Content-Length", dlugosc_tekstu );
	        
			outputStream = connection.openOutputStream();
			byte data[] = writeUTF( text );
			outputStream.write(data);
			
			outputStream.close();			
			inputStream = connection.openInputStream();
			
			// A non-OK status is thrown as an IOException, so the catch below returns the literal
			// "error" instead of the body.
			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {	    		
        		throw new IOException( connection.getResponseMessage() );
	    	}
	    	
	    	//Daje nadchodzace dane
			DataInputStream dis = new DataInputStream(inputStream) ;		
			int ch;
			ByteArrayOutputStream messagebuffer = new ByteArrayOutputStream();
			while ((ch = dis.read()) != -1) 
				{
				messagebuffer.write( ch );
				}
			
			return new String( messagebuffer.toByteArray(), "UTF-8" );
		} catch (Exception e)
		{
			System.out.println( e.toString() );
			return "error";
		} finally
		{
			try
			{
				if (inputStream != null ) inputStream.close();
				if (connection != null ) connection.close();
				// These closes run on every path; the output stream is closed again here in case
				// the write failed before its own close.
				if (outputStream != null ) outputStream.close();
			} catch (IOException e) { }
		}
	}
	
	/*
	 * Jako osobny wątek metoda wykonuje zapytanie i przekazuje wynik 
	 * do obiektu głównego programu. 
	 */
	public void run() {
		// An "error" result goes through the same underscore-to-space replacement and trimming
		// before it reaches the canvas.
		MainCanvas.canvas.requestResult( doRequestUNIWERSALNY().replace( '_',' ' ).trim() );
	}
}
