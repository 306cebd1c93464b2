/*
 * Runs one live timing session. It logs in over HTTP to get a session cookie, downloads a key
 * frame, then reads a socket stream in blocks of up to 512 bytes and splits them into packets with
 * a two-byte header. Packets are decrypted when needed and their values written into the shared
 * RaceData instance. Packets that need a key before one is known are copied into encryptedPackets
 * and replayed by setDecryptionKey once obtainDecryptionKey has fetched the key. A ping thread
 * writes one byte every 800 ms; it shares the reconnect budget with the read loop. Progress and
 * failures reach the UI as Handler messages whose "Event" string is "New data parsed" or "Error".
 */
package ru.f1n.lt;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;

public class LiveTiming
{
	/**
	 * Static, so shared by every instance; it holds the last key parsed from the hex reply in
	 * obtainDecryptionKey.
	 */
	private static int decryptionKey = 0;  
	/**
	 * The four connection settings are static and filled in start, so start must run before
	 * authorize, because authorize reads loginHost.
	 */
	private static String host;
	private static String loginHost;
	/**
	 * The "USER" cookie from a successful login; obtainDecryptionKey sends its value as the auth
	 * query parameter.
	 */
	private static Cookie cookie;
    private static String sockethost;
    /**
     * Set by system packet type 1 and used by parseKeyFrame to request the key for that event.
     */
    private String globaleventNo;
    /**
     * Starting at 1 means a system packet type 2 only records the frame number; a new key frame is
     * fetched only while this value is 0 or negative.
     */
    private int frame = 1;
    private boolean connectionEstablished = false;
    private int port = 0;
    private BufferedOutputStream outputStream;
    private BufferedInputStream inputStream;
    private Socket socket;
    private final int MAX_BLOCK_SIZE = 512;
    /**
     * Reused for every socket read; readStream copies it before parsing.
     */
    private byte bytes[] = new byte[MAX_BLOCK_SIZE];
    /**
     * Shared by readStream and ping and only ever decremented: starting from 5, failures 1 to 4
     * each call reconnect, and every failure after that sends an Error message instead.
     */
    private int tryReconnect = 5;
    private Thread pingThread;
    private Decrypter decrypter = new Decrypter();
    /**
     * Mirrors pbuf's length; together they hold the header and payload of the packet being
     * assembled, across block boundaries.
     */
    private int pbuf_length = 0;
    ByteArrayBuffer pbuf = new ByteArrayBuffer(MAX_BLOCK_SIZE);
    /**
     * Copies of encrypted packets that arrived while the decrypter had key -1, kept in arrival
     * order.
     */
    List<Packet> encryptedPackets = new ArrayList<Packet>();
    /**
     * Stop flag read by the read loop, the ping thread and reconnect.
     */
    private boolean noPing = false;
	/**
	 * Stays -1 until parseKeyFrame sets it to 1, and is set back to -1 by system packet type 1;
	 * while it is -1, parseBlock does not hand encrypted packets to the handlers.
	 */
	int key = -1;
	private RaceData raceData = null;
    private Handler handler; 
    
	/**
	 * Every message is sent to this handler from whichever thread does the parsing or pinging.
	 */
	LiveTiming(Handler handler)
	{
		this.handler = handler;
	}
  
 /**
  * Blocks the calling thread for the whole session. Settings are loaded before authorize because
  * authorize reads the static loginHost, and the key frame is fetched before the socket opens.
  */
 public void start(String login, String pass)
 {
	raceData = RaceData.getInstance();
	raceData.clear();
	host = NetworkSettings.getInstance().getHttpHost();
	loginHost = NetworkSettings.getInstance().getHttpLoginUrl();
	port = NetworkSettings.getInstance().getSocketPort();
	sockethost = NetworkSettings.getInstance().getSocketHost();	 
	Log.d("login", login);
	if (authorize(login, pass))
	{
		// A frame of 0 requests "/keyframe.bin" rather than a numbered frame.
		obtainKeyFrame(0);		
		try 
		{
			socket = new Socket(sockethost, port);
			outputStream = new BufferedOutputStream(socket.getOutputStream());
			inputStream = new BufferedInputStream(socket.getInputStream()); 			
			connectionEstablished = true;
		}
		catch(Exception e){ sendDataBlock(null, 1, false); }
		// The ping thread starts even when the socket could not be opened; in that case the read
		// loop never runs. The loop ends when stop is called, and the ping thread and the socket
		// end with it.
		startPingThread();
		// readStream never clears connectionEstablished, so only stop, which sets noPing, ends
		// this loop.
		while (connectionEstablished && !noPing)		
			readStream();		
		stop();
	}
	else 
	{
		// A failed login reports the same "Error" event that network failures use.
		Message msg = new Message();
		Bundle bData = new Bundle();
		bData.putString("Event", "Error");
		msg.setData(bData);
		handler.sendMessage(msg);
		return;
	}
 }

 /**
  * Ends the feed: the read loop and the ping thread stop, and the socket is closed, so a blocked
  * read returns. Reconnects are no longer made.
  */
 public void stop()
 {
	// noPing is set before the socket closes so that a concurrent reconnect returns at once
	// instead of opening a new socket.
	noPing = true;
	connectionEstablished = false;
	if (pingThread != null) pingThread.interrupt();
	try
	{
		if (socket != null) socket.close();
	}
	catch(IOException e){}
 }
   
  /**
   * Succeeds only when the cookie store holds a cookie named "USER" after the form POST; any
   * exception gives false.
   */
  public static boolean authorize(String email, String passwd)
  { 
	boolean result = false;
    try 
    {
	    URL url = new URL(loginHost);
	    DefaultHttpClient httpclient = new DefaultHttpClient();	    
	    // The first GET lets this client's cookie store pick up cookies set by the login page,
	    // which the same client then sends with the POST; consuming the entity frees the
	    // connection for that reuse.
	    HttpGet httpget = new HttpGet(url.toString());    
	    HttpResponse response = httpclient.execute(httpget);    
	    HttpEntity entity = response.getEntity();	
	    if (entity != null) entity.consumeContent(); 		        	      
	    List<Cookie> cookies = httpclient.getCookieStore().getCookies();	    
	    HttpPost httpost = new HttpPost(url.toString());
	    List <NameValuePair> nvps = new ArrayList <NameValuePair>();
	    nvps.add(new BasicNameValuePair("email", email));
	    nvps.add(new BasicNameValuePair("password", passwd));         
		httpost.addHeader("Content-Type","application/x-www-form-urlencoded");	            
	    httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));          
	    response = httpclient.execute(httpost);
	    entity = response.getEntity();  	        
	    if (entity != null) 
	    entity.consumeContent();		    	            
	    cookies = httpclient.getCookieStore().getCookies();
	    if (!cookies.isEmpty()) 
	    {
	        for (int i = 0; i < cookies.size(); i++) 
	        {
	        	if (cookies.get(i).getName().equals("USER")) 
	        	{
	        		cookie = cookies.get(i);
	        		result = true;
	        		break;
	        	}
	        }
	    }	    
    }
    catch(IOException e){}
    catch(SecurityException e){}
    catch(Exception e){}
    return result;
  }   
     
  /**
   * Fetches a key frame and parses it like a stream block. A positive frame is zero-padded to five
   * digits, so frame 42 gives ftmp 2, zeros "000" and "/keyframe_00042.bin"; a number with six or
   * more digits gets no padding. An IOException is reported as an Error event.
   */
  public void obtainKeyFrame(int frame)
  {    
   try
   {
	  String url = "";
	  if (frame > 0)
	  {
		  // frame number is zero-padded to five digits
		  String zeros = "";
		  int ftmp = Integer.toString(frame).length();
	      for (int i = ftmp; i < 5; i++)
	      {
	    	  zeros +="0";
	      }		  
		  url = "/keyframe_" + zeros + Integer.toString(frame) +".bin";	  
	  }
	  else url = "/keyframe.bin";
	  
	  DefaultHttpClient httpclient = new DefaultHttpClient();
	  HttpGet httpget = new HttpGet(host + url);
	  HttpResponse response = httpclient.execute(httpget);
	  HttpEntity entity = response.getEntity();
	  InputStream is = entity.getContent();
	    
	  byte[] data = new byte[65535];
	  ByteArrayBuffer buf = new ByteArrayBuffer(0);
	  int n;
	  try
	  {
	  // Reads until the stream returns 0 or -1, growing buf chunk by chunk.
	  while((n=is.read(data,0,data.length)) > 0)
		  buf.append(data, 0, n);
	  }
	  finally
	  {
	  if (entity != null) entity.consumeContent();
	  // Runs even when reading fails, so the client's connections are released.
	  httpclient.getConnectionManager().shutdown();
	  }
	  
	  parseKeyFrame(buf.toByteArray(), buf.length());
   }
   catch(IOException e){ sendDataBlock(null, 1, false); }
  }
  
  /**
   * The key frame is parsed from a reset decrypter. Afterwards frame is at least 1, and the
   * decrypter and key are set to 1 before the real key is requested. After a successful request
   * the queue is empty, so this check also notifies; a failed request leaves the queue filled and
   * only the error goes out.
   */
  public void parseKeyFrame(byte[] buf, int bytes)
  {
	  decrypter.resetDecryption();
      parseBlock(buf, bytes);     
      if (frame == 0) frame = 1;
      decrypter.resetDecryption();
      decrypter.setKey(1);
      key = 1;
      obtainDecryptionKey(globaleventNo);
      if (encryptedPackets.isEmpty())
    	  sendNewData();
  }
  
  /**
   * Requests host + "/reg/getkey/<eventNo>.asp?auth=<cookie value>" and parses the reply as hex.
   * For example "1a2b" gives 6699. The cast keeps the low 32 bits, so up to eight hex digits
   * survive. Returns the key on success or 0 on failure.
   */
  public int obtainDecryptionKey(String eventNo)
  { 
	int result = 0;
	try
	{ 
		URL url = new URL(host + "/reg/getkey/" + eventNo + ".asp" + "?auth=" + cookie.getValue());
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		try 
		{
		    InputStream in = new BufferedInputStream(urlConnection.getInputStream());	    
			byte[] tmp = new byte[1024];
			// A single read is taken as the whole body; an n of -1 makes the String constructor
			// throw, which lands in the catch below.
			int n = in.read(tmp, 0, 1024);
			String str = new String(tmp, 0, n, "ISO-8859-1");
			// key is sent as a hex string
			decryptionKey = (int) Long.parseLong(str.trim(), 16);  
		}
		catch(Exception e)
		{
			// Queued packets are not replayed with a stale key; the failure is reported instead.
			sendDataBlock(null, 1, false);
			return result;
		}	
		finally 
		{
		    // Runs on the early return as well.
		    urlConnection.disconnect();
		}
		setDecryptionKey(decryptionKey);
		return decryptionKey;
	}
	catch(IOException e){}
	return result;
  }     
  
  /**
   * Installs the key, resets decryption once and then works through the queued packets in arrival
   * order. Packets with a carID other than 0 go to the car parser and the rest to the system
   * parser. One notification follows for the whole batch.
   */
  public void setDecryptionKey(int key)
  {		  
      this.decrypter.setKey(key);
      this.decrypter.resetDecryption();
      for(int i = 0; i < encryptedPackets.size(); i++)
      {  
    	  Packet packet = encryptedPackets.get(i);
    	  packet.longData = this.decrypter.decrypt(packet.longData);   
    	  if (packet.carID != 0)
    		  parseCarPacket(packet);
    	  else
    		  parseSystemPacket(packet);
      }
      encryptedPackets.clear();      	  
      sendNewData();
     
  }
   
  /**
   * One blocking read of up to 512 bytes. A read of 0 bytes does nothing. End of stream and read
   * errors both go to the reconnect budget.
   */
  public void readStream()
  {          
	try 
	{
	  int n = inputStream.read(bytes, 0, MAX_BLOCK_SIZE);                             
	  if (n > 0) 
	  {
		// The whole 512-byte array is copied, but only the first n bytes are parsed.
		byte[] copyBytes = new byte[bytes.length];
		System.arraycopy(bytes, 0, copyBytes, 0, bytes.length);
		sendDataBlock(copyBytes, n, true);
	  }		
	  // End of stream: the server closed the connection, which takes the reconnect path below.
	  else if (n < 0) throw new IOException("end of stream");
	}
	catch (Exception e) 
	{           
	    if (--tryReconnect > 0) 
	    {                  
	    	reconnect();
	    }
	    else
	    {               
	        sendDataBlock(null, 1, false);
	        try
	        {
	        	// Once the budget is used up, each failed read reports an error and waits 800 ms
	        	// before the loop in start tries again.
	        	Thread.sleep(800);
	        }
	        catch (InterruptedException e1){}	                
	    }                                                       
	}
  }
     
  /**
   * With result false the data is ignored and only an Error event is sent; otherwise the block is
   * parsed.
   */
  private void sendDataBlock(byte[] data, int bytes, boolean result)
  {
	if (!result) 
	{
		Message msg = new Message();
		Bundle bData = new Bundle();
		bData.putString("Event", "Error");
		msg.setData(bData);
		handler.sendMessage(msg);
	}    	
	else 
	{      
		parseBlock(data, bytes);
	}
  }
  
  /**
   * Drains every complete packet from the block. The same Packet holder is reused on each pass,
   * and pos carries the read offset between parsePacket calls. An exception from a handler is
   * swallowed for that packet only. At most one notification is sent per block, and only if some
   * packet was handled.
   */
  public void parseBlock(byte[] data, int bytes)
  {
	  AtomicReference<Packet> packet = new AtomicReference<Packet>(new Packet());
	  AtomicReference<Integer> pos = new AtomicReference<Integer>(0);
	  boolean sendData = false;
	  while (parsePacket(packet, data, bytes, pos))   
      {    	  
		  try
		  {
			  // Encrypted packets are skipped while key is -1; parsePacket has already queued a
			  // copy if the decrypter had no key.
			  if ((!packet.get().encrypted)||(key != -1))
			  {
				  if (packet.get().carID == 0)			  
					  if ((packet.get().type == 2)||(packet.get().type == 1))
				     	  decrypter.resetDecryption();			     	  
				  parseNoBufferedPacket(packet.get());
				  sendData = true;
			  }              
		  }
	      catch (Exception e){}
		  // The payload bytes are zeroed once the packet has been handled.
		  if (packet.get().longData != null)
			  for (int i = 0; i<packet.get().longData.length; i++)
			      packet.get().longData[i] = 0;
      }    
      if (sendData)
		  sendNewData();
  } 
     
  void parseNoBufferedPacket(Packet packet)
  {
	  // Positive car IDs are car packets; 0 and negative IDs go to the system parser.
	  if (packet.carID > 0)
		  parseCarPacket(packet);
	  else
		  parseSystemPacket(packet);
  }
  
 /**
  * Synchronized because both the read thread and the ping thread call it. A failure is swallowed,
  * leaving the caller's tryReconnect count to limit the retries.
  */
 public synchronized void reconnect() 
  {		  
	  if (noPing) return;
	  try 
	  {   
	     if (socket != null) socket.close();
	     socket = new Socket(sockethost, port);
	     outputStream = new BufferedOutputStream(socket.getOutputStream());
	     inputStream = new BufferedInputStream(socket.getInputStream());
		 connectionEstablished = true;		     
	  }
	  catch (Exception e1){}      
  }
  
 /**
  * Handles packets not tied to a car, by type: event start (1), frame number (2), commentary (4),
  * weather (9), fastest lap (10) and flag status (11). Parse and index errors are swallowed, which
  * leaves the previous values in place.
  */
 public void parseSystemPacket(Packet packet)
  {
	  String str;
      switch (packet.type) 
      {      
        case 1:                                                         
        	try
            {  
        	    String eventNo = "";
        	    if (packet.longData.length > 0) 
        	    {
        	    	// Byte 0 is skipped; the event number is the remaining packet.length - 1
        	    	// bytes.
        	    	str = new String(packet.longData, 1, packet.length - 1, "ISO-8859-1");
                    eventNo = str;
        	    }
                // A new event clears the key, so encrypted packets are queued until the next key
                // frame sets it again.
                decrypter.setKey(-1);   
                key = -1;
                // The event type is taken from data unless the second payload byte equals 95. Type
                // 4 is stored as 2, so it gets the practice handling.
                if (packet.longData.length <= 0 || packet.longData[1] != 95)
                {
                	raceData.eventType = packet.data;                                             
                    if (raceData.eventType == 4)
                    	raceData.eventType = 2; 
                }
                globaleventNo = eventNo;       
            }
            catch (Exception e){}
        break;
        case 2:         
          try
          {
            // Little-endian: byte 0 is the low byte and byte 1 the high byte, so bytes 0x2A, 0x01
            // give 256 + 42 = 298.
            int number = packet.longData[1]<<8 & 0xFF00  | packet.longData[0] & 0xFF;
            if (frame > 0) 	frame = number;
            else 
            {  
            	if (frame != -1) frame = number;
            	else frame = -2;
               	obtainKeyFrame(number);
            } 
          }
          catch(ArrayIndexOutOfBoundsException e){}
          break;
         
        case 4:
        	try
        	{
                try
                {                                        
                	if (raceData.commentary == null) raceData.commentary = "";
                	// A first byte below 32 marks a formatted chunk whose text starts at byte 2.
                	// Flag bit 2 of byte 1 selects UTF-16LE over UTF-8, and bit 1 appends a blank
                	// line. Any other first byte means the whole payload is ISO-8859-1 text.
                	if (packet.longData[0] < 32)
                	{
                		if ((packet.longData[1] & 2) > 0)
                			str = new String(packet.longData, 2, packet.longData.length - 2, "UTF-16LE");
                		else  
                			str = new String(packet.longData, 2, packet.longData.length - 2, "UTF-8");
                		raceData.commentary += str;
                        if ((packet.longData[1] & 1) > 0)
                        	raceData.commentary+="\n\n"; 
                	}
                	else 
                	{
                		str = new String(packet.longData, "ISO-8859-1");
                		raceData.commentary += str;                    	   
                	}                       
                }
                catch(ArrayIndexOutOfBoundsException e){}
             }
             catch (UnsupportedEncodingException e){}                  
        break;  
        
        case 9:
        	try
            {
        	  // data 1 carries the track temperature and data 2 the air temperature, both as
        	  // decimal text; text that is not a number leaves the old value.
        	  switch (packet.data)
              {
        	  	case 1:
        	  		str = new String(packet.longData, "ISO-8859-1");
        	  		raceData.TrackTemp = Double.parseDouble(str);
        	  		break;
        	  	case 2:                        	    
        	  		str = new String(packet.longData, "ISO-8859-1");
        	    	raceData.AirTemp = Double.parseDouble(str);
        	    	break;                                      
        	  	default:
        	  		break;
              }
        	}
        	catch (UnsupportedEncodingException|NumberFormatException e){}
          break;
        case 10:
        	try
            {
              // The first payload byte selects the field, and the text after it is used only
              // during a race (event type 1).
              switch(packet.longData[0])
              {
              case 6:
                	  if (raceData.eventType == 1)                    	  
                	  {   
                		  str = new String(packet.longData, 1, packet.longData.length - 1, "ISO-8859-1");
                		  raceData.FLDriver = str; 
                	  }    
                	  break;
                  case 7:
                	  if (raceData.eventType == 1)                        		
                	  {  
                		  str = new String(packet.longData, 1, packet.longData.length - 1, "ISO-8859-1");
                		  raceData.FLTime = str;
                	  }
                	  break;
              }
          	}
          	catch (UnsupportedEncodingException|NumberFormatException|StringIndexOutOfBoundsException e){}
            break;
        case 11:
        	try
            {
        	  // Only data 1 is used; its text is parsed as the integer flag status.
        	  switch (packet.data)
              {
                    case 1:
                    	str = new String(packet.longData, "ISO-8859-1");                         
                    	raceData.flagStatus = Integer.parseInt(str);                                   
                    	break;                                    
                  default:
                      break;
              }
        	}
        	catch (UnsupportedEncodingException|NumberFormatException e){}
      break;  
       default:
        break;
      }
  }

 /**
  * Applies the fields common to all events (types 0 to 3), then passes the same packet to the
  * handler for the event type: 1 race, 3 qualifying, anything else practice. Car IDs outside 1 to
  * driversData.size() are dropped before any lookup.
  */
 public void parseCarPacket(Packet packet)
  {	
	  String str = "";
	  if  ((packet.carID > raceData.driversData.size()) || (packet.carID < 1))
		  return;      
      try
      {
        if (packet.length > 0)
        	str = new String(packet.longData, 0, packet.length, "ISO-8859-1");
      }
      catch (UnsupportedEncodingException e){}
      // dd is the list element itself, so the set at the end writes it back into the same slot.
      DriverData dd = raceData.driversData.get(packet.carID-1);
      int ibuf;
      switch (packet.type) 
      {                           
          case 0:                    
             if ((packet.carID-1 < raceData.driversData.size()) && ((packet.carID-1 >= 0)))
             {
            	dd.carID = packet.carID;                     
      	        // Type 0 takes the position from the header data and sets the position colour to
      	        // 7.
      	        dd.pos = packet.data; 
      	        dd.PoscolorData = 7;                    	
             }  
             
          break;
          case 1:                      
        	try
            {
              ibuf = Integer.parseInt(str);
              // A positive position clears the retired flag; 0 or a negative value marks the car
              // retired unless the flag status is 5. Text that is not a number leaves both alone,
              // but the colour below is still updated.
              if (ibuf > 0) 
              {
            	  dd.pos = ibuf;                    
            	  dd.retired = false;
              }
              else if (raceData.flagStatus != 5)dd.retired = true; 
            }
            catch (Exception e){}
        	dd.PoscolorData = packet.data;
        	
          break;
          case 2:                                  
        	try
        	{
        	  dd.NumcolorData = packet.data;
              ibuf = Integer.parseInt(str);
              if (ibuf > 0)
        	    dd.number = ibuf;
        	}   
            catch (Exception e){}
            break;  
          case 3:	   		   	           
            try
        	{
              if (str != "")
                dd.driver = str; 	      		   			   	  		
              dd.NamecolorData = packet.data;
            }
            catch (Exception e){} 
    	    break;
        default: 
      }
      switch (raceData.eventType)
      {
      	case 1:
      	  handleRaceEvent(packet, dd);
      	  break;
      	case 2:
      	  handlePracticeEvent(packet, dd);
      	  break;
      	case 3:  
      	  handleQualiEvent(packet, dd);
      	  break;
      	default: 
      	  handlePracticeEvent(packet, dd); 
      }	    	  
      dd.carID = packet.carID;	        
      raceData.driversData.set(packet.carID-1, dd);		  	     
     
  } 
  
 /**
  * Race columns by type: 4 gap, 5 interval, 6 lap time, 7, 9 and 11 sector times, and 13 pit
  * count. The text is cut to the shorter of the payload and packet.length.
  */
 public void handleRaceEvent(Packet packet, DriverData dd)
  {       
    String str = "";
    try
    {
      int length;
      if (packet.longData.length < packet.length) length = packet.longData.length;
      else length = packet.length;
      if(length > 0)
    	  str = new String(packet.longData, 0, length, "ISO-8859-1");
    }
    catch (UnsupportedEncodingException e){}
    switch (packet.type) 
    {     
      case 4:
      	try
        {
      	  if (packet.length > -1)
      	    dd.gap = str;               	    
          dd.GapcolorData = packet.data;                          	
        }
        catch (Exception e){}                  	
      break;
      case 5:                    
      	try
        {
      	  // The leader's interval column carries the laps completed. If that text is not an
      	  // integer, the exception also skips the leader's interval and its colour.
      	  if (dd.pos == 1) raceData.lapsCompleted = Integer.parseInt(str);                        	  	
          if (packet.length > -1)
        	dd.interval = str; 
          dd.IntervalcolorData = packet.data;                      
        } 
        catch (Exception e){}
      break;
      case 6:                    
      	try
        {
      	   if (packet.length > -1)
           {                         	  
             dd.LapTime = str;
           }
      	}
      	catch (Exception e){} 
      	dd.LapTimecolorData = packet.data;
      	// A lap time of exactly "RETIRED" marks the driver retired until a later positive position
      	// clears it.
      	if (dd.LapTime.equals("RETIRED"))
    	  dd.retired = true;
      break;
      case 7:                    
      	try
        {
          if (packet.length > -1)
      	    dd.S1Time = str; 
          dd.S1Color = packet.data; 
        }
        catch (Exception e){}
      break;
      case 9:                    
        try
        {
          if (packet.length > -1)
      	    dd.S2Time = str;                             	    
          dd.S2Color = packet.data;                             
        }
        catch (Exception e){}
      break;
      case 11:                    
      	try
        {
          if (packet.length > -1)
            dd.S3Time = str; 
          dd.S3Color = packet.data;
        }
        catch (Exception e){}
      break;
      case 13:                    
      	try
        {
      	  dd.numPits = Integer.parseInt(str);
        }
        catch (Exception e){}
      break;      
      default: 
    }    	   
  }

 /**
  * Qualifying: types 4, 5 and 6 carry the Q1, Q2 and Q3 times, 10 the lap count, and 7, 8 and 9
  * the sectors. A time that is not a record gets a gap to the record. For example, record 1:21.500
  * (81500 ms) and time 1:22.034 (82034 ms) give (81500 - 82034) / -1000 = 0.534, formatted as
  * "0.534".
  */
 public void handleQualiEvent(Packet packet, DriverData dd)                
 {                      
	String str = "";
	try
    {
      if (packet.length > 0)
    	str = new String(packet.longData, 0, packet.length, "ISO-8859-1");
    }
    catch (UnsupportedEncodingException e){}
    switch (packet.type) 
    {        
      case 4:                
      	try
        {  	        	  
          dd.Q1Time = str;
          dd.Q1Color = packet.data;
          if (!newRecord(dd.Q1Time, raceData.Q1Record)&&(isValid(raceData.Q1Record)))
          {
        	  if (isValid(raceData.Q1Record))
        	  {
        		  DecimalFormat df = new DecimalFormat("0.000");
        		  dd.gap = df.format((double)(toMsecs(raceData.Q1Record)-toMsecs(dd.Q1Time))/(-1000));
        	  }
          }
          else 
          {
        	  // The else branch also runs whenever no valid record exists yet, even if the new
        	  // time is not valid. Every driver's gap is then recomputed against the new record;
        	  // the holder gets "0.000" and drivers without a valid time get "".
        	  raceData.Q1Record = dd.Q1Time;
          	  DecimalFormat df = new DecimalFormat("0.000");                    	  
          	  for (int i = 0; i < raceData.driversData.size(); i++)
          	  {                       		  
          		DriverData thisdriver = raceData.driversData.get(i);                       		  
                if(isValid(thisdriver.Q1Time))
                  raceData.driversData.get(i).gap =  df.format((double)(toMsecs(dd.Q1Time)-toMsecs(thisdriver.Q1Time))/(-1000));                          		  
                else raceData.driversData.get(i).gap = "";                      		  
          	  }
          }
         }
         catch (Exception e){}  	      	
      break;
      case 5:                
      	try
        {
          dd.Q2Time = str;
          dd.Q2Color = packet.data;
          if (!newRecord(dd.Q2Time, raceData.Q2Record)&&(isValid(raceData.Q2Record)))
          {
        	  if (isValid(raceData.Q2Record))
        	  {
        		  DecimalFormat df = new DecimalFormat("0.000");
        		  dd.gap = df.format((double)(toMsecs(raceData.Q2Record)-toMsecs(dd.Q2Time))/(-1000));
        	  }
          }                    	      	     
          else 
          {
              raceData.Q2Record = dd.Q2Time;
              DecimalFormat df = new DecimalFormat("0.000");                    	  
              for (int i = 0; i < raceData.driversData.size(); i++)
              {                       		  
            	DriverData thisdriver = raceData.driversData.get(i);                       		  
                if(isValid(thisdriver.Q2Time))
                  raceData.driversData.get(i).gap =  df.format((double)(toMsecs(dd.Q2Time)-toMsecs(thisdriver.Q2Time))/(-1000));                          		  
                else raceData.driversData.get(i).gap = "";                      		  
              }
          }                              	  
        }
        catch (Exception e){}
      break;
      case 10:                
      	try
        {
          dd.numLaps = Integer.parseInt(str);
          dd.NumLapscolorData = packet.data;
        }
        catch (Exception e){}
      break;
      case 6:                
      	try
        {
          dd.Q3Time = str;
          dd.Q3Color = packet.data;
          if (!newRecord(dd.Q3Time, raceData.Q3Record)&&(isValid(raceData.Q3Record)))
          {
        	  if (isValid(raceData.Q3Record))
        	  {
        		  DecimalFormat df = new DecimalFormat("0.000");
        		  dd.gap = df.format((double)(toMsecs(raceData.Q3Record)-toMsecs(dd.Q3Time))/(-1000));
        	  }
          }                    	      	      
          else 
          {
        	  raceData.Q3Record = dd.Q3Time;
        	  DecimalFormat df = new DecimalFormat("0.000");                    	  
        	  for (int i = 0; i < raceData.driversData.size(); i++)
        	  {                       		  
        		DriverData thisdriver = raceData.driversData.get(i);                       		  
                if(isValid(thisdriver.Q3Time))
                  raceData.driversData.get(i).gap =  df.format((double)(toMsecs(dd.Q3Time)-toMsecs(thisdriver.Q3Time))/(-1000));                          		  
                else raceData.driversData.get(i).gap = "";                      		  
        	  }
          }
        }                    	      
        catch (Exception e){}
      break;
      case 7:                    
      	try
        {
          if (packet.length > -1)
            dd.S1Time = str; 
          dd.S1Color = packet.data;  
        }
        catch (Exception e){}
      break;
      case 8:                    
      	try
        {
          if (packet.length > -1)
            dd.S2Time = str; 
          dd.S2Color = packet.data; 
        }
        catch (Exception e){}
      break;
      case 9:                    
      	try
        {
          if (packet.length > -1)
            dd.S3Time = str; 
          dd.S3Color = packet.data;
        }
        catch (Exception e){}
      break;
      default: 
    }		    
  }

 /**
  * Practice columns by type: 4 lap time, 5 gap, 6, 7 and 8 sectors, 9 lap count. The type numbers
  * differ from the race layout. Empty lap times and gaps, and lap counts that are not positive,
  * keep the old values.
  */
 public void handlePracticeEvent(Packet packet, DriverData dd)                
 {			
   int ibuf;	
   String str = "";
   try
   {
     int length;
     if (packet.longData.length < packet.length) length = packet.longData.length;
     else length = packet.length;
     if(length > 0)
   	   str = new String(packet.longData, 0, length, "ISO-8859-1");
   }
   catch (UnsupportedEncodingException e){}
   switch (packet.type) 
   {                   
     case 4: 
     	try
        {
          if (packet.length > 0) 
            dd.LapTime = str;
          dd.LapTimecolorData = packet.data;
        }
        catch (Exception e){}
     break;
     case 5:                    
     	try
        {
          if (packet.length > 0)
            dd.gap = str;               	    
          dd.GapcolorData = packet.data;
        }
        catch (Exception e){}
     break;
     case 6:                
     	try
        {
          if (packet.length > -1)
            dd.S1Time = str; 
          dd.S1Color = packet.data; 
        }
        catch (Exception e){}
     break;
     case 7:                   
     	try
        {
          if (packet.length > -1)
            dd.S2Time = str; 
          dd.S2Color = packet.data;
        }
        catch (Exception e){}
     break;
     case 8:                    
     	try
        {
          if (packet.length > -1)
            dd.S3Time = str; 
          dd.S3Color = packet.data;
        }
        catch (Exception e){}
     break;
     case 9:                    
     	try
        {
          ibuf = Integer.parseInt(str);
          if (ibuf > 0)
            dd.numLaps = ibuf;
          dd.NumLapscolorData = packet.data;
        }
        catch (Exception e){}
     break;
     default: 
   }	    
 }   
 
 /**
  * Assembles one packet from buf starting at arPos, keeping partial bytes in pbuf across calls. It
  * returns true with the packet and the new offset in the holders, or false when the block ran
  * out. The payload length and data are read from the two-byte header by LTPackets according to
  * type and car ID.
  */
 public boolean parsePacket(AtomicReference<Packet> arPacket, byte[] buf, int bytes, AtomicReference<Integer> arPos)
 {
     Packet packet = arPacket.get();
     int data_length;
     boolean decrypt = false;
     int pos = arPos.get();
     // the two-byte header may arrive split across blocks
     if (pbuf_length < 2)
     { 
   	      data_length = Math.min(bytes - pos, 2 - pbuf_length);
          pbuf.append(buf, pos, data_length);
          pbuf_length += data_length;
          pos += data_length;
          if (pbuf_length < 2) return false;
     }
     // A packet with no payload whose header ends the block is still held back; the next call
     // returns it, skipping the header step because pbuf_length is already 2.
     if (pos == bytes) return false;
     packet.type = LTPackets.getPacketType(pbuf);                     
     packet.carID = LTPackets.getCarPacket(pbuf);
        // Car packets: type 0 uses the special layout and is not encrypted, type 15 the long
        // layout and any other type the short layout; both of these are encrypted.
        if (packet.carID != 0) 			
        	switch (packet.type)
            {
              case 0:                                           
                packet.length = LTPackets.getSpecialPacketLength(pbuf);
          	    packet.data = LTPackets.getSpecialPacketData(pbuf);
                break;
	          case 15:
                packet.length = LTPackets.getLongPacketLength(pbuf);                    
                packet.data = LTPackets.getLongPacketData(pbuf);
                decrypt = true;
                break;
              default:
                packet.length = LTPackets.getShortPacketLength(pbuf);                    
                packet.data = LTPackets.getShortPacketData(pbuf);
                decrypt = true;
                break;
            }
        else
            switch (packet.type)
            {      
              case 1:
              case 2:
                packet.length = LTPackets.getShortPacketLength(pbuf);
                packet.data = LTPackets.getShortPacketData(pbuf);
                break;
              case 9:
              case 11:
                packet.length = LTPackets.getShortPacketLength(pbuf);
                packet.data = LTPackets.getShortPacketData(pbuf);
                decrypt = true;
                break;
              case 3:                    
              case 5:                    
                packet.length = 0;                    
                packet.data = 0;
                break;
              case 4:                         
              case 10:
              case 6:
            	packet.length = LTPackets.getLongPacketLength(pbuf);                    
                packet.data = LTPackets.getLongPacketData(pbuf);
                decrypt = true;           
                break;
              case 12:
            	packet.length = LTPackets.getLongPacketLength(pbuf);                    
                packet.data = LTPackets.getLongPacketData(pbuf);                 
                break;
              case 7:                    
                packet.length = 2;                    
                packet.data = 0;
                decrypt = true;
                break;
              default:
                packet.length = 0;                    
                packet.data = 0;
                break;
            }
        packet.encrypted = decrypt;
        if (packet.length > 0)
        {
      	  // Takes the lesser of the bytes left in the block and the bytes the packet still needs
      	  // (payload + 2 header − buffered). For example, with length 10, 2 bytes buffered and 4
      	  // left, it takes 4, reaches 6 < 12 and returns false, and the next block supplies the
      	  // last 6.
      	  data_length = Math.min(bytes - pos, packet.length + 2 - pbuf_length);
          pbuf.append(buf, pos, data_length);
          pbuf_length += data_length;
          pos += data_length;
          if (pbuf_length < (packet.length + 2))
          {
             arPos.set(pos);
             arPacket.set(packet);
          	 return false;
          }
          packet.longData = new byte[packet.length];
          for (int i = 0; i < packet.length; i++)
              packet.longData[i] = (byte)pbuf.byteAt(i + 2);
          if (decrypt)				
          {
         	// With a key the payload is decrypted in place; otherwise a copy is queued, and the
         	// packet is still returned for parseBlock to skip.
         	if (decrypter.getKey() != -1)
         	{
          	  packet.longData = decrypter.decrypt(packet.longData);            
         	}  
         	else
         	{	
         	  // keep until the decryption key is known
         	  encryptedPackets.add(new Packet(packet));      	  
         	}  
          }   
        }
        // pbuf is emptied before the packet is returned, so a handler that fetches and parses a
        // key frame (system packet type 2) starts with an empty header buffer.
        pbuf_length = 0;
        pbuf.clear();
        arPos.set(pos);
        arPacket.set(packet);
        return true;    
 }    
  
 /**
  * Pings every 800 ms until noPing is set; the interrupt from stop ends the sleep and the thread.
  */
 public void startPingThread()
 {
	  pingThread = new Thread()
	  {
	  public void run()
	  {
		while(!noPing)
		{ 
		  try{ 	
			  Thread.sleep(800); 
	      }
	      catch( InterruptedException e ){	    	  
	    	  break; 
	      }
	      ping();
	    }
	  }
	};
    pingThread.start();
 }
  
 public void ping()
 {
	 try 
	 {
	  // If the socket never opened, outputStream is null, and the resulting exception also uses up
	  // the reconnect budget.
	  outputStream.write(16);
      outputStream.flush();
     }
     catch (Exception e1)
     {
        if (--tryReconnect > 0) 
        {                
          reconnect();
        }
        else
        { 
          sendDataBlock(null, 1, false);
          try
          {
      	    Thread.sleep(800);
          }
          catch (InterruptedException e2){}	                      
        }	                           
     }
  }
  
 void sendNewData()
 {
	 Message msg = new Message();
     Bundle bData = new Bundle();
     bData.putString("Event", "New data parsed");
     msg.setData(bData);
     handler.sendMessage(msg);
 }
  
 /**
  * Accepts "[minutes:]seconds.fraction" in which each part parses as an integer: "1:23.456" and
  * "23.4" pass, while "1:23", ".5" and "RETIRED" fail.
  */
 public boolean isValid(String time)
 {
	 boolean result = false;
 	 if (time != "")
     { 
      int idx = time.indexOf(":");    
      int idx2;  
      try
      {
        if (idx > -1) Integer.parseInt(time.substring(0, idx)); 
        idx2 = time.indexOf(".", (idx < 0 ? 0:idx));
        if (idx2 > -1)
        {                          
          Integer.parseInt(time.substring(idx+1, idx2));
          Integer.parseInt(time.substring(idx2+1, time.length()));
          result = true;
        }
      }
      catch (NumberFormatException|StringIndexOutOfBoundsException e){}
     }
 	 return result;
 }
  
 public int toMsecs(String time)
 {  
   if (isValid(time))
   { 
     int idx = time.indexOf(":");    
     int idx2;  
     int min = 0;
     int sec = 0;
     int msec = 0;
     if (idx > -1) min = Integer.parseInt(time.substring(0, idx));
     idx2 = time.indexOf(".", (idx < 0 ? 0:idx));
     if (idx2 > -1)
     {                          
        sec = Integer.parseInt(time.substring(idx+1, idx2));          
        String strMS = time.substring(idx2+1, time.length());
        // The fraction is scaled by its digit count: one digit ×100, two ×10, three or more ×1. So
        // "1:23.4" gives 400 + 23000 + 60000 = 83400 ms. An invalid time gives 0.
        msec = Integer.parseInt(strMS) * (strMS.length() < 3 ? ((strMS.length() < 2) ? 100:10):1);
     }
     return msec + sec  * 1000 + min * 60000;
   }
   else return 0;
 }
 
 /**
  * True only when NewTime is valid and Record is not, or when both are valid and NewTime is
  * strictly faster; an equal time is not a record, and an invalid NewTime never is.
  */
 public boolean newRecord(String NewTime, String Record)
 {      
   boolean result = true;               
   if (!isValid(NewTime) || isValid(Record))
   {
     if (isValid(NewTime) || !isValid(Record))
     {
       if (toMsecs(NewTime) < toMsecs(Record)) return true;	          
       else return false;
     }
     else return false;
   }
   return result;
 }
}
