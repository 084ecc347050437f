package com.obvivia.plugin.oxygen.workspace;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import ro.sync.exml.workspace.api.standalone.StandalonePluginWorkspace;

/**
 * Listens on a random loopback port and stores the port in user preferences under
 * "port.com.obvivia.www". Each file path a client sends is opened in the plugin workspace. run()
 * returns only on an IOException.
 */
public class ExtractServerThread implements Runnable { 

    private StandalonePluginWorkspace pluginWorkspaceAccess;
	private String extractFilename;
	
	/**
	 * Constructor.
	 * 
	 * @param pwsAccess Access object to the Oxygen plugin workspace.
	 */
	public ExtractServerThread(StandalonePluginWorkspace pwsAccess) {
		this.pluginWorkspaceAccess = pwsAccess;
	}

	/**
	 * 
	 * Generates a random port number.
	 *  
	 * @return the port number.
	 */
	public static int GetRandomPortNumber() {
		Random rnd = new Random();
		
		// nextInt(8000) gives 0 to 7999, so the port falls in 1000 to 8999.
		return rnd.nextInt( 8000 ) + 1000;
		
		
	}

	/*
	 * 
	 * Starts a server thread that listens.
	 * 
	 */
	public void run() {
		boolean socketBound = false;
		// This is only an initial value and is replaced before the first bind.
		int port = 8060;
		SocketChannel sChannel = null;
		
		// The server channel is intentionally never closed.
	    try
	    {
	    	Selector selector = Selector.open();
	    	ServerSocketChannel ssChannel= ServerSocketChannel.open();
	    	ssChannel.socket().setSoTimeout(1000);
	    	ssChannel.configureBlocking(false);
	    	
	        // A new random port is tried until a bind succeeds. Every bind failure is swallowed
	        // and retried.
	        do{
				 port = GetRandomPortNumber();				 
				 InetSocketAddress addr = new InetSocketAddress( InetAddress.getLoopbackAddress(), port );
				 try{ 
					 ssChannel.socket().bind(addr);
					 socketBound = true;
					 String PREF_KEY = "port.com.obvivia.www";
					 Preferences userPref = Preferences.userRoot();
					 // The port is stored only after its bind succeeds, so the preference always
					 // names the port this thread bound.
					 userPref.put(PREF_KEY, String.valueOf(port));					 
		    	 }
				 catch(Exception e){addr = null;	}
			} while (! socketBound);
	        // The channel is registered for accepts only after binding. The loop below serves
	        // connections forever.
	        ssChannel.register(selector, SelectionKey.OP_ACCEPT);

	        while (true) {
	            /*
	             * This method performs a blocking selection operation. It
	             * returns only after at least one channel is selected, this
	             * selector's wakeup method is invoked, the current thread is
	             * interrupted, or the given timeout period expires, whichever
	             * comes first.
	             */
	            selector.select();
	            Set keySet= selector.selectedKeys();
	            Iterator iter= keySet.iterator();
	            while (iter.hasNext()) {
	                SelectionKey key= (SelectionKey) iter.next();
	                // Remove the key so we don't process it on the next pass;
	                // this is so we don't keep getting the same connection
	                // every time we call select().
	                iter.remove();

	                if (key.isAcceptable()) {
	                    try {
							sChannel = ssChannel.accept();
	                    	if (sChannel != null) {// guard against "phantom accepts"
								ByteBuffer buf = ByteBuffer.allocate(1024);
					            
								try {
									buf.clear(); //make buffer ready for read
									// An accepted channel is blocking by default, so this waits
									// for the client's first data. Only this one read, of at most
									// 1024 bytes, is used as the file path.
									int numBytesRead = sChannel.read(buf);
									// -1 means the client closed without sending anything.
									if (numBytesRead == -1) {
										sChannel.close();
										continue;
									}
									buf.flip(); //make buffer ready for get
									Charset charset=Charset.forName("UTF-8");
						            CharsetDecoder decoder = charset.newDecoder();						            
									// The bytes must be valid UTF-8. A new decoder reports
									// malformed input as a CharacterCodingException, which the
									// IOException handler below catches.
									extractFilename  = decoder.decode(buf).toString();   
									pluginWorkspaceAccess.open(new URL("file", null, extractFilename));
								} catch (IOException e) {
									e.fillInStackTrace();
									JOptionPane.showMessageDialog(null, "inner exception: " + e.toString());
									if ( sChannel != null)
									   		sChannel.close();	
								} //end inner catch
	                    	} // end if
						} catch (SocketTimeoutException ste) {
							
						} // end accept
	                } // end if			
	            } // end while (iter)
	        } // end while (true)
	   } // end first try
	   catch (IOException e){ //catch for the open/register of the server socket
		    
		    JOptionPane.showMessageDialog(null, "outer exception in the socket server");
		    if ( sChannel != null){		
		    	try{
				   sChannel.close();
				}
				catch (IOException ee) {
					ee.printStackTrace();
				}
		    }
	}
  }
}
