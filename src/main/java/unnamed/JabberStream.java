/*
 * Keeps one XMPP-style connection as an abstract thread: subclasses supply run() and
 * setConnected(), and the constructor starts the thread at once. Incoming stanzas are parsed from
 * input into TreeNode trees by readStanza or readStanzaOnce and passed to handleStanza.
 * handleStanza tests its branches in order and updates shared static state in AppState, Painter,
 * ContactsScreen and the per-slot accounts, often answering through send. send encodes the text
 * and writes it to output. Any I/O failure sets closed, after which reads and writes only call
 * disconnect. Static helpers talk to the station server over ServerApi, which reports each outcome
 * through its static resultCode. The privacy-list exchange runs across requestPrivacyList, three
 * handleStanza branches and sendBlock/sendAllow, which share privacyJid, privacyOrder and the pass
 * flags.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Because the constructor calls start(), run() can begin before a subclass constructor has
 * finished, so a subclass must not rely on its own constructor-set fields being visible in run().
 */
public abstract class JabberStream extends Thread
{
    /**
     * Set to true by the constructor just before the thread starts; nothing in this class clears
     * it.
     */
    public boolean running;

	/**
	 * Becomes true on any exception from parsing or writing; from then on send and the read
	 * methods call disconnect and return without touching the streams.
	 */
	public boolean closed=false;

	/**
	 * Set true at the start of each read and back to false after each parse attempt on an open
	 * stream.
	 */
	public boolean reading=false;

	public boolean paused=false;
	
	// Privacy
	public int privacyOrder=100;
	/**
	 * Jid that the privacy branches of handleStanza compare list items against; requestPrivacyList
	 * must set it before a privacy reply is handled, because the 404 branch calls equals on it.
	 */
	public String privacyJid;
	/**
	 * Set while scanning one received list when it already denies privacyJid; reset to false after
	 * each list is processed.
	 */
	public boolean  jidDenied=false;
	/**
	 * Counterpart of jidDenied for an existing allow item; reset after each list as well.
	 */
	public boolean  jidAllowed=false;
	/**
	 * While true, a received list only decides ContactsScreen.webChatEnabled and nothing is sent
	 * back; cleared by the first matching 404 error or list result.
	 */
	public boolean  firstPrivacyPass=true;
	
	/**
	 * Stream that both read methods parse stanzas from.
	 */
	public InputStream input=null;
	
	/**
	 * Destination of send; while it is null, send drops the text without error.
	 */
	public OutputStream output=null;

	/**
	 * Sets running before start() so the new thread never observes it as false.
	 */
	public JabberStream()
	{
	    running=true;
        this.start();
	}

	/**
	 * Synchronized so that concurrent callers of setConnected(false) from send or the read methods
	 * run one at a time.
	 */
	public synchronized void disconnect()
	{
		setConnected(false);
	}

	/**
	 * Called with false whenever a read or write finds the stream closed.
	 */
	public abstract void setConnected(boolean connected);
	
	/*
	 * This function will connect to Station Server to get Message Board Info and Latest Version
	 */
	public static void connectStation()
	{
	    // The probe runs only while probeRequested is set; the flag is cleared only after both the
	    // version step and the board step succeed, so any failure leaves it set and a later call
	    // repeats both steps.
	    if(AppState.probeRequested)
	    {
	        try
	        {
	            // ServerApi reports its outcome only through this static field, so it is zeroed
	            // before each request to avoid reading a stale code.
	            ServerApi.resultCode=0;
	            VersionInfo vi = ServerApi.fetchBankData("http://www.vendor.example/station/probing_uk.txt");
	            // Codes 0 and 6 both count as success; 6 is recorded as lastResult 1 and 0 as
	            // lastResult 0.
	            if(ServerApi.resultCode==0 || ServerApi.resultCode==6)
	            {
                    if(ServerApi.resultCode==6)
                        Painter.settings.lastResult=1;
                    else if(ServerApi.resultCode==0)
                        Painter.settings.lastResult=0;
	            	
                    // A null result still counts as success; only the stored version, link and
                    // update URL stay unchanged.
                    if(vi!=null)
	            	{
	            		AppState.versionInfo=vi;
                        Painter.settings.latestLink  = vi.link;
                        // latestLink is kept on its own because the subscribe check in
                        // handleStanza compares against its text before the first '.'.
                        Painter.settings.updateUrl = Painter.settings.resource + Painter.settings.latestLink;
	            	}
	            }
	            else
	            {
	                // Any other code reports the error and returns before the board step, leaving
	                // probeRequested set.
	                AppState.showError(true,true, ServerApi.resultCode,false);
	                return;
	            }
	        }
	        catch(Exception ex)
	        {	          
	            // An exception reports whatever resultCode ServerApi last set, which can still be
	            // the 0 written above.
	            AppState.showError(true,true, ServerApi.resultCode,false);
	            return;
	        }
	        
	        try
	        {
	            //fetch message board info
	            ServerApi.resultCode = 0;
	            // The request payload is built from the current session id and key plus a fixed
	            // request type.
	            MessageEncoder data = new MessageEncoder(Painter.settings.sessionId, Painter.settings.sessionKey, "32");
	            // The counter replaces AppState.unreadCounter only when the call succeeds and
	            // returns non-null.
	            UnreadCounter uc = ServerApi.fetchBoardInfo(Painter.settings.boardUrl,data, 2, Painter.settings.boardCode);
	            if(ServerApi.resultCode==0 || ServerApi.resultCode==6)
	            {
                    if(ServerApi.resultCode==6)
                        Painter.settings.lastResult=1;
                    else if(ServerApi.resultCode==0)
                        Painter.settings.lastResult=0;
                                                    
	                if(uc!=null)
                        AppState.unreadCounter=uc;	                
	            }
	            else
	            {
	                AppState.showError(true,true, ServerApi.resultCode,false);
		            return;
	            }
	        } 
	        catch (Exception ex)
	        {
	            AppState.showError(true,true, ServerApi.resultCode,false);
	            return;
	        }
	        // Reached only when both requests ended with code 0 or 6.
	        AppState.probeRequested=false;
	    }
	}
    
    /*
     *  This function will send pending account request to server  
     */
    public static void sendPendingRequests()
    {
        // Runs one pass over all accounts per set of the flag; the flag is cleared afterwards even
        // when some accounts failed.
        if(AppState.sendRequests)
        {
            try
            {
                Account acc = null;
                // register all user accounts as they are
                for(int i = 0;i<Painter.accounts.size();i++)
                {
                    // Reset per account so each outcome is judged on its own request.
                    ServerApi.resultCode=0;
                    acc = (Account)Painter.accounts.elementAt(i);
                    // hasError doubles as an already-sent marker, so accounts registered earlier
                    // in this run are skipped as well as failed ones.
                    if(acc.configured && !acc.hasError)
                    {
                        // Exceptions from a single registration are swallowed; the outcome is then
                        // decided only by resultCode, which may still be the 0 set above.
                        try {
                        // Type 0 accounts are registered without credentials; every other type
                        // sends its username and password in the payload.
                        if(acc.type==0)
                        {
                            MessageEncoder data = new MessageEncoder(Painter.settings.sessionId, Painter.settings.sessionKey, "11");
                			ServerApi.registerAccount(Painter.settings.registerUrl, data, acc);
                        }
                        else
                        {
                            MessageEncoder data = new MessageEncoder(Painter.settings.sessionId, Painter.settings.sessionKey, "11",acc.username, acc.password);
                			ServerApi.registerAccount(Painter.settings.registerUrl, data, acc);
                        }
                        } catch(Exception ex) {}
                        if(ServerApi.resultCode==0 || ServerApi.resultCode==6)
                        {
                            if(ServerApi.resultCode==6)
                                Painter.settings.lastResult=1;
                            else if(ServerApi.resultCode==0)
                                Painter.settings.lastResult=0;
                            // registered: not sent again in this run unless the account is saved
                            acc.hasError = true;
                        }
                        else if(ServerApi.resultCode == -2)
                        {
                            AppState.showError(true,true, ServerApi.resultCode,false);                            
                        }
                    }
                }
                AppState.sendRequests = false;
            }
            catch(Exception ex)
            {
                // An exception outside the per-account try, such as a failed cast, also ends the
                // pass without retry.
                AppState.sendRequests = false;
            }
        }
    }

    // Requests the privacy list and remembers the jid to check against it
    public final void requestPrivacyList(String jid)
    {
        // The reply is handled by handleStanza: a result carrying items reaches the received-list
        // branch, and a 404 cancel error reaches the branch before it.
        send("<iq type=\"get\" id=\"ab31a\" ><query xmlns=\"jabber:iq:privacy\"><list name=\"block_talktome\" /></query></iq>");
        // Stored after the request is written; handleStanza runs on this stream's reading path and
        // reads it when the reply arrives.
        this.privacyJid = jid;
    }

    // Registers the credentials of every account waiting for its transport
    public final void registerTransports()
    {
        // Walks account slots 1 to 4, one per transport.
        for(int i = 1; i < 5; i++)
        {
            Account acc = AppState.getAccount((short)i);
            // Only accounts flagged pendingRegistration get the get-then-set register pair for the
            // host protocolPrefix + domain.
            if(acc.pendingRegistration)
            {
                send("<iq type = \"get\" to = \"" + acc.protocolPrefix + Painter.settings.domain + "\" id = \"ab1aa\" > <query xmlns = \"jabber:iq:register\" /> </iq>");
                send("<iq type = \"set\" to = \"" + acc.protocolPrefix + Painter.settings.domain
                        + "\" id = \"ab1ba\" > <query xmlns = \"jabber:iq:register\" > <x xmlns = \"jabber:x:data\" type = \"submit\" > <field type = \"text-single\" var = \"username\"> <value> "
                        + (acc.type == 2 && acc.username.indexOf("@") != -1 ? acc.username.substring(0, acc.username.indexOf("@")) : acc.username)
                        + " </value> </field> <field type = \"text-private\" var = \"password\"> <value> "
                        + acc.password + " </value> </field> </x> </query> </iq>");
            }
        }
    }
	
	/**
	 * Subclasses implement the reading loop, typically calling readStanza and passing each result
	 * to handleStanza.
	 */
	public abstract void run();
	
	//metodo que procesa los mensajes
	public final void handleStanza(TreeNode stanza)
	{
		/////////////////////////////////// (01) TRANSPORT SUBSCRIBED ///////////////////////////////////////
		if (stanza.getName().equals("iq") && stanza.getAttribute("type").equals("set") &&  
		    stanza.getChild("query").getAttribute("xmlns").equals("jabber:iq:roster") &&
		    stanza.getChild("query").getChild("item").getAttribute("subscription").equals("both") &&
		    stanza.getChild("query").getChild("item").getChildText("group").equals("Transports") ) {
		    
		    // Every branch that handles inbound traffic refreshes lastActivity, which
		    // ActivityMonitor reads as the time of last traffic.
		    ActivityMonitor.lastActivity = System.currentTimeMillis();
            // The pushed item's jid is compared lowercased against each transport host, and
            // available presence is sent only to the one that matched.
            if ( stanza.getChild("query").getChild("item").getAttribute("jid").toLowerCase().equals("msn." + Painter.settings.domain)){
				send("<presence to = \"msn." + Painter.settings.domain + "\"/>");
	    	}
		    else if ( stanza.getChild("query").getChild("item").getAttribute("jid").toLowerCase().equals("yahoo." + Painter.settings.domain )){
				send("<presence to = \"yahoo." + Painter.settings.domain + "\"/>");
	    	}
		    else if ( stanza.getChild("query").getChild("item").getAttribute("jid").toLowerCase().equals("aim." + Painter.settings.domain )){
				send("<presence to = \"aim." + Painter.settings.domain + "\"/>");
	    	}
		    else if ( stanza.getChild("query").getChild("item").getAttribute("jid").toLowerCase().equals("gtalk." + Painter.settings.domain )){
				send("<presence to = \"gtalk." + Painter.settings.domain + "\"/>");
			}
		}
		/////////////////////////////////// (02) ROSTER ///////////////////////////////////////
		else if ( stanza.getName().equals("iq") && 
                  stanza.getChild("query").getAttribute("xmlns").equals("jabber:iq:roster") ){            
		    // Any other roster iq is handled here, whatever its type, because only a pushed set
		    // for a Transports item with subscription both is caught by the branch above.
		    Vector roster = stanza.getChild("query").children;
		    for(int i=0;i<roster.size();i++){		         
	            TreeNode item= (TreeNode)roster.elementAt(i);	            
	            // find out if contact is valid and is added to roster
	            if(item.getAttribute("subscription").equals("both")) 
	            {
	                // Mutual contacts are updated with their roster name and null show and status.
	                AppState.contactsScreen.updateContactPresence(item.getAttribute("jid").toLowerCase(), item.getAttribute("name"), null, null, false);
	            }
	            else if(item.getAttribute("ask").equals("subscribe"))
	            {
	                // Outgoing requests not yet answered show as unavailable with the status
	                // "Pending".
	                AppState.contactsScreen.updateContactPresence(item.getAttribute("jid").toLowerCase(), item.getAttribute("name"), "unavailable", "Pending", false);
	            }
	            else if(item.getAttribute("subscription").equals("remove")){
                    // removed transports are looked up but not acted upon
                    if(item.getAttribute("jid").toLowerCase().equals("msn." + Painter.settings.domain))
	                {
                        boolean autoLogin;
                        Account acc = AppState.getAccount((short)1);
                        autoLogin =  acc.autoLogin;
                	    if(autoLogin){
                	    }
	                }
	                else if(item.getAttribute("jid").toLowerCase().equals("yahoo." + Painter.settings.domain )){
	                	boolean autoLogin;
                        Account acc = AppState.getAccount((short)2);
	                	autoLogin = acc.autoLogin;
	                	if(autoLogin){
	                	}
	            	}
	                else if(item.getAttribute("jid").toLowerCase().equals("aim." + Painter.settings.domain )){
	                    boolean autoLogin;
                        Account acc = AppState.getAccount((short)3);
	                	autoLogin = acc.autoLogin;
	                	if(autoLogin){
	                	}
	                }
	                else if(item.getAttribute("jid").toLowerCase().equals("gtalk." + Painter.settings.domain )){
                        AppState.getAccount((short)4);
	                }
	            }
	            
	            // Refreshed once per roster item, so a long roster keeps the timestamp current to
	            // the last item.
	            ActivityMonitor.lastActivity = System.currentTimeMillis();
		    }
		}
		/////////////////////////////////// (03) DISCO INFO REQUEST ///////////////////////////////////////
	    else if ( stanza.getName().equals("iq") && 
                stanza.getAttribute("type").equals("get") &&
                stanza.getChild("query").getAttribute("xmlns").equals("http://jabber.org/protocol/disco#info") &&
                stanza.getAttribute("from").equals(Painter.settings.domain) ){

			// Answers only the server domain's own disco#info query; the request id is escaped
			// before it is echoed so that it cannot break the markup.
			send( "<iq type='result' to='" + Painter.settings.domain +"' id='" + escapeXml(stanza.getAttribute("id")) + "' >" +                                               
			          "<query xmlns='http://jabber.org/protocol/disco#info'>" +
			                 "<identity category='client' type='phone' name='statiOn#3.5' />"  +
			                 "<feature var='http://jabber.org/protocol/disco#info' />" +
			                 "<feature var='http://jabber.org/protocol/commands' />" +
			                 "<feature var='http://jabber.org/protocol/muc' />" +
			                 "<feature var='jabber:x:data' />" +
			                 "<feature var='http://jabber.org/protocol/chatstates' />" +
			                 "<feature var='http://jabber.org/protocol/mood-notify' />" +
			                 "<feature var='http://jabber.org/protocol/xhtml-im' />" +
			                 "<feature var='http://jabber.org/protocol/bytestreams' />" +
			                 "<feature var='http://jabber.org/protocol/ibb' />" +
			                 "<feature var='http://jabber.org/protocol/si/profile/file-transfer' />" + //FILE-TRANSFER 
			                 "<feature var='http://vendor.example/protocol/statiOn/webcam+notify' />" + //Webcam Status
			                 "<feature var='http://vendor.example/protocol/statiOn/changeNick+notify' />" + // ChangeNick Status 
			          "</query></iq>");
	    }
	    /////////////////////////////////// (04) ROOM INFO ///////////////////////////////////////
        else if ( stanza.getName().equals("iq") && 
                stanza.getChild("query").getAttribute("xmlns").equals("http://jabber.org/protocol/disco#info") ) {                     
                        
            // Any disco#info iq not caught above, such as a reply from a room, is read as room
            // information.
            ActivityMonitor.lastActivity = System.currentTimeMillis();

            // Stays 0 when the form has no muc#roominfo_occupants field.
            int occupants = 0;
            Vector items = stanza.getChild("query").getChild("x").children;
            String roomName = stanza.getChild("query").getChild("identity").getAttribute("name");
            for(int i=0;i <items.size(); i++){
                TreeNode item = (TreeNode) items.elementAt(i);
                if (item.getAttribute("var").equals("muc#roominfo_occupants") ){
                    // The first matching field wins; a value of "4" gives the status "(4)", while
                    // a non-numeric value throws NumberFormatException out of handleStanza.
                    occupants = Integer.parseInt(item.getChildText("value"));
                    break;
                }
            }
            AppState.contactsScreen.updateContactPresence(stanza.getAttribute("from").toLowerCase(), roomName, "roomchat", "("+occupants+")", false);
        }
		/////////////////////////////////// (05) PRESENCE /////////////////////
		else if ( stanza.getName().equals("presence") )	{		                    
            // The first four tests catch available presence from a transport host; each returns at
            // once after updating its slot.
            ActivityMonitor.lastActivity = System.currentTimeMillis();
            if( stanza.getAttribute("from").equals("msn." + Painter.settings.domain) && !stanza.getAttribute("type").equals("unavailable") ){
            	// When sslEnabled is set, the flag is cleared instead of asking for the roster, so
            	// the roster query goes out on that transport's next available presence.
            	if(!AppState.getAccount((short)1).sslEnabled)
                	// query for roster
    				send("<iq type=\"get\" id=\"roster\"><query xmlns=\"jabber:iq:roster\"/></iq>");
                else
                	AppState.getAccount((short)1).sslEnabled = false;
            	
				// Marks slot 1 logged in whether or not the roster was requested.
				AppState.getAccount((short)1).loggedIn = true;            	
            	return;
            }
            else if( stanza.getAttribute("from").equals("yahoo." + Painter.settings.domain) && !stanza.getAttribute("type").equals("unavailable")){
			    if(!AppState.getAccount((short)2).sslEnabled)
    			    // query for roster
                    send("<iq type=\"get\" id=\"roster\"><query xmlns=\"jabber:iq:roster\"/></iq>"); 
                else
                    AppState.getAccount((short)2).sslEnabled = false;           	
			
			    AppState.getAccount((short)2).loggedIn = true;            	
			    return;
            }
            else if( stanza.getAttribute("from").equals("aim." + Painter.settings.domain) && !stanza.getAttribute("type").equals("unavailable")){
			    if(!AppState.getAccount((short)3).sslEnabled)
    			    // query for roster
				    send("<iq type=\"get\" id=\"roster\"><query xmlns=\"jabber:iq:roster\"/></iq>");   
			    else
			        AppState.getAccount((short)3).sslEnabled = false;
			
			    AppState.getAccount((short)3).loggedIn = true;            	
			    return;
            }
            else if( stanza.getAttribute("from").equals("gtalk." + Painter.settings.domain) && !stanza.getAttribute("type").equals("unavailable")){
			    if(!AppState.getAccount((short)4).sslEnabled)
    			    // query for roster
				    send("<iq type=\"get\" id=\"roster\"><query xmlns=\"jabber:iq:roster\"/></iq>");
			    else
			        AppState.getAccount((short)4).sslEnabled = false;
			
				AppState.getAccount((short)4).loggedIn = true;            	
			    return;
            }
            else if( stanza.getAttribute("from").equals("msn." + Painter.settings.domain) &&  stanza.getAttribute("type").equals("unavailable"))
			    AppState.getAccount((short)1).loggedIn = false;
            else if( stanza.getAttribute("from").equals("yahoo." + Painter.settings.domain) &&  stanza.getAttribute("type").equals("unavailable")) 
			    AppState.getAccount((short)2).loggedIn = false;
            else if( stanza.getAttribute("from").equals("aim." + Painter.settings.domain) &&  stanza.getAttribute("type").equals("unavailable"))
			    AppState.getAccount((short)3).loggedIn = false;
            else if( stanza.getAttribute("from").equals("gtalk." + Painter.settings.domain) &&  stanza.getAttribute("type").equals("unavailable"))
			    AppState.getAccount((short)4).loggedIn = false;
	        else if(stanza.getAttribute("type").equals("subscribe") &&
	                stanza.getAttribute("from").substring(stanza.getAttribute("from").indexOf('@'),stanza.getAttribute("from").indexOf('.',stanza.getAttribute("from").indexOf('@'))).
	                    equals(Painter.settings.latestLink.substring(0,Painter.settings.latestLink.indexOf('.')))) {
	           // Settings are persisted before the requester is passed to the contacts screen.
	           Painter.persistSettings();
	           AppState.contactsScreen.setRequester(stanza.getAttribute("from")); 
	           return;
	        }
	        else if(stanza.getAttribute("from").toLowerCase().indexOf("conference",stanza.getAttribute("from").indexOf('@'))!=-1 &&
	    	        stanza.getAttribute("from").toLowerCase().startsWith("station2") ){
                // A departure is posted into the room conversation and the occupant is re-added
                // with the true flag.
                if ( stanza.getAttribute("type").equals("unavailable") ){                    	
                    AppState.contactsScreen.receiveRoomMessage(stanza.getAttribute("from").toLowerCase(), "The user has left the conversation", stanza.getAttribute("to"), stanza.getAttribute("id"));
                    AppState.contactsScreen.addPendingContact(stanza.getAttribute("from").toLowerCase(), null, null,null, true) ;
                    return;
                }

    	    	AppState.contactsScreen.addPendingContact(stanza.getAttribute("from").toLowerCase(), stanza.getAttribute("from").substring(stanza.getAttribute("from").indexOf("/") + 1,stanza.getAttribute("from").length()), null,null, false) ;            	
                return;
            }
	        /////////////////////////////////////// MULTIUSERCONFERENCE ////////////////////////////////////////
    	    else if( stanza.getChild("x").getAttribute("xmlns").equals("http://jabber.org/protocol/muc#user") ){
                // A moderator entry also updates the room contact, using "multiconference" when
                // the presence has no type.
                if ( stanza.getChild("x").getChild("item").getAttribute("role").equals("moderator") && !stanza.getAttribute("type").equals("unavailable") ){
	                AppState.contactsScreen.updateContactPresence(stanza.getAttribute("from").toLowerCase(), "Chat ", stanza.getAttribute("type").equals("") ? "multiconference" : stanza.getAttribute("type"), stanza.getChildText("status"), false) ; 		    	    		
                }
    	        if ( stanza.getAttribute("type").equals("unavailable") ){
    	            AppState.contactsScreen.receiveRoomMessage(stanza.getAttribute("from").toLowerCase(), "The user has left the conversation", stanza.getAttribute("to"), stanza.getAttribute("id"));
    	    		AppState.contactsScreen.setRoomOccupant(stanza.getAttribute("from").toLowerCase(),false);	    	    		
        	    	return;
        	    }
    	        // Any non-unavailable presence in a room marks the sender as present.
    	        AppState.contactsScreen.setRoomOccupant(stanza.getAttribute("from").toLowerCase(),true);    	    		
                return;	
    	    }
            else if ( stanza.getAttribute("type").equals("unsubscribe") || stanza.getAttribute("type").equals("subscribed") ){
            }
    	    else{/////////////////////////////////// NORMAL CASE ///////////////////////////////////////
                // An empty type means available, so the show child (such as away) is passed;
                // otherwise the type itself, such as unavailable, is used.
                AppState.contactsScreen.updateContactPresence(stanza.getAttribute("from").toLowerCase(), null, stanza.getAttribute("type").equals("")?stanza.getChildText("show"):stanza.getAttribute("type"), stanza.getChildText("status"), false) ;
		    }
		}
		//////////////////////////////////////////// MESSAGE ///////////////////////////////////////////////
	    else if( stanza.getName().equals("message") ){
            // Only normal messages from senders starting with "zedalert_" are acted on; other
            // normal messages fall through with no effect.
            if(stanza.getAttribute("type").equals("normal") ){
                if( stanza.getAttribute("from").startsWith("zedalert_") ) {                   	
	              	AppState.showAlert(stanza.getChildText("body"));
				    return;                	
                }
            }
            else if ( stanza.getAttribute("type").equals("widgetiam") ){	    	
    	    	// A sender already known by name only gets its display name replaced with the
    	    	// body.
    	    	int i= AppState.contactsScreen.indexOfKnownName(stanza.getAttribute("from").toLowerCase());
    	    	if(i != -1 ){
    	    		AppState.contactsScreen.setContactName(stanza.getAttribute("from").toLowerCase(),stanza.getChildText("body")) ;
               	 	return;
    	    	}
    	    	// An unknown sender is added with the body as its name and the last argument true.
    	    	AppState.contactsScreen.updateContactPresence(stanza.getAttribute("from").toLowerCase(),stanza.getChildText("body"), stanza.getAttribute("type").equals("")?"":stanza.getAttribute("type"), "", true) ; 	    		
            }
            else if(stanza.getAttribute("type").equals("chat")){
	    	    // senderKind 0 marks a web sender, detected by the resource after '/'; 1 is any
	    	    // other sender.
	    	    PackedRecord talkToMe=null; int senderKind; 
	    	    try{
	    	    talkToMe = new PackedRecord(stanza.getAttribute("from").substring(stanza.getAttribute("from").indexOf("/") + 1));
	    	    // Upper-casing makes the TALKTOME test case-insensitive; any exception leaves
	    	    // talkToMe null and the sender treated as kind 1.
	    	    talkToMe.text=talkToMe.text.toUpperCase();
	    	    }catch(Exception e) {}
	    	    
	    	    // A composing notice without a body sets the typing flag; the third argument tells
	    	    // the contacts screen whether the sender is a web sender.
	    	    if ( stanza.hasChild("composing") && !stanza.hasChild("body") ){
					senderKind=1;
	    		   if (talkToMe!=null )
	    	    	   if ( talkToMe.text.equals("TALKTOME") ) senderKind=0;
	    		   AppState.contactsScreen.setContactFlag(stanza.getAttribute("from").toLowerCase(), true, senderKind==0);
                }
	    	    else if ( stanza.hasChild("inactive") && !stanza.hasChild("body") ){
					senderKind=1;
	    		   if (talkToMe!=null )
	    	    	   if ( talkToMe.text.equals("TALKTOME") ) senderKind=0;
	    		   AppState.contactsScreen.setContactFlag(stanza.getAttribute("from").toLowerCase(), false, senderKind==0);	    	    		
	    		   }
	    	    else{
					senderKind=1;
	    		   if (talkToMe!=null )
	    	    	   if ( talkToMe.text.equals("TALKTOME") ) senderKind=0;
	    		    // The known-name lookup runs only for web senders, and -1 means unknown.
	    		    int i= senderKind==0 ? AppState.contactsScreen.indexOfKnownName(stanza.getAttribute("from").toLowerCase()) : -1;
	    		    if (i == -1 && senderKind==0 )
	    		    	// el nombre tiene que ser talktome web  
	    		    	AppState.contactsScreen.updateContactPresence(stanza.getAttribute("from").toLowerCase(), "TalkTo Me Web", stanza.getAttribute("type").equals("")?"":stanza.getAttribute("type"), "" , true);
	    		    if ( senderKind==0)
	    		    	AppState.contactsScreen.receiveMessageText(stanza.getAttribute("from").toLowerCase(),stanza.getChildText("body"),stanza.getAttribute("id"));
	    		    else if (stanza.getAttribute("from").equals("aolsystemmsg@aim."+ Painter.settings.domain )){
	    		        if(stanza.getChildText("body").equals("Your screen name ("+ AppState.getAccount((short)3).username +") is now signed into AOL(R) Instant Messenger (TM) in 2 locations. To sign off the other location(s), reply to this message with the number 1. Click here for more information.")){
	    		        	// Replying "1" to the first notice signs off the other location.
	    		        	send("<message to = \"aolsystemmsg@aim." + Painter.settings.domain + "\" type = \"chat\" > <body>1</body> </message> ");
	    		        }
	    		        else if(stanza.getChildText("body").equals("Your screen name ("+ AppState.getAccount((short)3).username +") has signed in from another location. This screen name is currently signed in at 2 locations. To sign off the other location(s), reply to this message with the number 1. Click here for more information.")){
	    		            // The second notice drops account 3 on this side instead.
	    		            AppState.disconnectAccount((short)3);
	    		        }
                    }
                    else if(stanza.getAttribute("from").startsWith("station2") )
                        AppState.contactsScreen.addPrivateMessage(stanza.getAttribute("from").toLowerCase(), stanza.getChildText("body"));
	    		    else
	    	            AppState.contactsScreen.receiveMessage(stanza.getAttribute("from").toLowerCase(),stanza.getChildText("body"),stanza.getAttribute("id"));
	    	    }	    	    
	        }
	        else if (stanza.getAttribute("type").equals("groupchat") ){
	            AppState.contactsScreen.receiveRoomMessage(stanza.getAttribute("from").toLowerCase(), stanza.getChildText("body"), stanza.getAttribute("to"), stanza.getAttribute("id"));
	    	    return;
	    	}
	        else if (stanza.getAttribute("type").equals("invitetochatroom") ){
	    		// Joins the invited room by sending presence to the room jid with this client's
	    		// resource appended after '/'.
	    		send("<presence to=\"" + escapeXml(stanza.getChild("x").getAttribute("jid"))+ "/" + Painter.settings.resource + "\"></presence>");	    	
	    	    return;
	        }
	        else if( stanza.getAttribute("type").equals("error") ){ 
	    	    if(stanza.getAttribute("from").equals("msn." + Painter.settings.domain)){
                    // The error code sits inside the body text as an error_login attribute; a code
                    // not listed keeps the previous badLoginMessage.
                    if(extractAttribute("error_login",stanza.getChildText("body")).equals("password_incorrect") )
                        ContactsScreen.badLoginMessage = "Your User ID and password  do not match. Please try again.";
                    else if(extractAttribute("error_login",stanza.getChildText("body")).equals("illegal_account") )
                        ContactsScreen.badLoginMessage = "Your User ID do not match. Please try again.";
                    else if(extractAttribute("error_login",stanza.getChildText("body")).equals("disconnected") )
                        ContactsScreen.badLoginMessage = "You have been disconnected";
                    // Every transport error from slots 1 to 4 resets login state and connect
                    // attempts, opens the dialog and records the protocol index, which is the slot
                    // number minus one.
                    Painter.loginState = 0;
				    Painter.connectAttempts = 0;
				    ContactsScreen.dialogOpen = true;
				    AppState.activeProtocol = 0; //MSN protocol
				    return;
    	        } 
	    	    else if(stanza.getAttribute("from").equals("yahoo." + Painter.settings.domain)){
				    if(extractAttribute("error_login",stanza.getChildText("body")).equals("password_incorrect") )
					    ContactsScreen.badLoginMessage = "Your User ID and password  do not match. Please try again.";
				    else if(extractAttribute("error_login",stanza.getChildText("body")).equals("unknown_user") )
					    ContactsScreen.badLoginMessage = "Your User ID do not match. Please try again.";
				    else if(extractAttribute("error_login",stanza.getChildText("body")).equals("disconnected") )
					    ContactsScreen.badLoginMessage = "You have been disconnected";
				    else if(extractAttribute("error_login",stanza.getChildText("body")).equals("login_refused") )
					    ContactsScreen.badLoginMessage = "Your User ID do not match. Please try again.";
	
				    Painter.loginState = 0;
				    Painter.connectAttempts = 0;
				    ContactsScreen.dialogOpen = true;
				    AppState.activeProtocol = 1; //Yahoo protocol
				    return;
	    	    }
	    	    else if(stanza.getAttribute("from").equals("aim." + Painter.settings.domain)){
	    	        if(extractAttribute("error_login",stanza.getChildText("body")).equals("password_incorrect") )
	                    ContactsScreen.badLoginMessage = "Your User ID and password  do not match. Please try again.";
	                else if(extractAttribute("error_login",stanza.getChildText("body")).equals("unknown_error") )
	                    ContactsScreen.badLoginMessage = "Your User ID do not match. Please try again.";
	                else if(extractAttribute("error_login",stanza.getChildText("body")).equals("disconnected") )
	                    ContactsScreen.badLoginMessage = "You have been disconnected";

                    Painter.loginState = 0;
                    Painter.connectAttempts = 0;
                    ContactsScreen.dialogOpen = true;
	                AppState.activeProtocol = 2; //Aim protocol
	                return;
	    	    }
	    	    else if(stanza.getAttribute("from").equals("gtalk." + Painter.settings.domain)){
	    	        if(extractAttribute("error_login",stanza.getChildText("body")).equals("password_incorrect") )
                        ContactsScreen.badLoginMessage = "Your User ID and password  do not match. Please try again.";
                    else if(extractAttribute("error_login",stanza.getChildText("body")).equals("unknown_error") )
                        ContactsScreen.badLoginMessage = "Your User ID do not match. Please try again.";

                    Painter.loginState = 0;
                    Painter.connectAttempts = 0;
                    ContactsScreen.dialogOpen = true;
                    AppState.activeProtocol = 3; //Gtalk protocol
                    return;
	    	    }
	        }
	        else if(stanza.getAttribute("type").equals("headline") ){
                // The server name is the sender up to its first '.', so "abc.dom" gives "abc".
                String server = stanza.getAttribute("from").substring(0, stanza.getAttribute("from").indexOf("."));
        
                String value = "";
                // A sender without '@' is a transport host sending mail notices; other headline
                // senders go to the nudge check.
                if( stanza.getAttribute("from").indexOf('@') == -1 ){
                    
                    value = extractAttribute( "newmail", stanza.getChildText("body"));
                    
                    // Any newmail value other than "false" ends handling here: "true" shows the
                    // sender and subject, and anything else, including "" when the attribute is
                    // missing, is silently dropped.
                    if( !value.equals("false") ){
                        if( value.equals("true") ){
                            String sender = extractAttribute( "sender", stanza.getChildText("body"));
                            String subject = extractAttribute( "subject", stanza.getChildText("body"));
                            
                            if (server.indexOf(".") != -1)
                                server = server.substring(0,server.indexOf("."));
                            
        	                AppState.showNotification("You have a new message from " + server.toUpperCase() + " " + sender + "\n " + "Subject" + " " + subject, 57);
	                    }
                        return;
    	    	    }
                    
                    // Reached only when newmail is "false"; Integer.valueOf throws
                    // NumberFormatException when the count attribute is absent, since
                    // extractAttribute then returns "".
                    Integer count = Integer.valueOf(extractAttribute( "count", stanza.getChildText("body")));
                    
    	            AppState.showNotification("You have " + count + " " + "new mails of" + " " + server.toUpperCase(), 56);
                    
                    // The count is stored on the first slot whose protocol name equals the server
                    // name; with no match it is only shown.
                    if( server.equals(AppState.getAccount((short)1).getProtocolName()) ){
                        AppState.getAccount((short)1).unreadCount = count;    		        
                    } else if( server.equals(AppState.getAccount((short)2).getProtocolName()) ){
                        AppState.getAccount((short)2).unreadCount = count;    		        
                    } else if( server.equals(AppState.getAccount((short)3).getProtocolName()) ){
                        AppState.getAccount((short)3).unreadCount = count;    		        
                    } else if( server.equals(AppState.getAccount((short)4).getProtocolName()) ){
                        AppState.getAccount((short)4).unreadCount = count;    		        
                    }
                    
	            } else {
	                // Only the two exact nudge bodies produce the buzz message and a 500 ms
	                // vibration; other headlines are ignored.
	                if (stanza.getChildText("body").equals("Has recibido un zumbido de MSN!.") || 
	        			    stanza.getChildText("body").equals("You have received an MSN nudge.") ){
	            	    AppState.contactsScreen.receiveMessage(stanza.getAttribute("from").toLowerCase(),"You received a buzzing.","");
	            	    AppState.device.display.vibrate(500);
	                }
	            }
                return;
	        }	    
	        else if( stanza.getChild("event").getAttribute("xmlns").equals("http://jabber.org/protocol/pubsub#event") ){
                if (stanza.getChild("event").getChild("items").getChild("item").hasChild("changeNick")) {
                      AppState.contactsScreen.updateContactPresence(stanza.getAttribute("from").toLowerCase(), stanza.getChild("event").getChild("items").getChild("item").getChild("changeNick").getChildText("valor"), null, null, false);
                }
                else if (stanza.getChild("event").getChild("items").getChild("item").hasChild("webcam")) {
                      // The second argument is the part of the sender before '@', or null when
                      // there is none; the webcam is on only when valor is exactly "true".
                      AppState.contactsScreen.updateContactEmit(stanza.getAttribute("from").toLowerCase(),  stanza.getAttribute("from").indexOf("@") != -1 ? stanza.getAttribute("from").substring(0,stanza.getAttribute("from").indexOf("@")) : null , stanza.getChild("event").getChild("items").getChild("item").getChild("webcam").getChildText("valor").equals("true") );        	                            	  
                }
	        }		
	    }
	    //////////////////////////////////// (06) VERSION QUERY ///////////////////////////////////////
        else if( stanza.getName().equals("iq") && 
                 stanza.getChild("query").getAttribute("xmlns").equals("jabber:iq:version") ){
		    // Every version query is answered with a 501 feature-not-implemented error, with the
		    // sender and id escaped before they are echoed.
		    send("<iq type=\"error\" to=\"" +  escapeXml(stanza.getAttribute("from")) + "\" id=\"" + escapeXml(stanza.getAttribute("id")) + "\">" + 
    	            "<query xmlns=\"jabber:iq:version\"/>" +
        	        "<error code=\"501\" type=\"cancel\">" +  
        	            "<feature-not-implemented xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>" +
                    "</error>" +
                "</iq>");
        }
	    else if( stanza.getName().equals("iq") && 
                    stanza.getAttribute("type").equals("error") && 
                    stanza.getChild("query").getAttribute("xmlns").equals("jabber:iq:privacy") && 
                    stanza.getChild("error").getAttribute("code").equals("404") &&
                    stanza.getChild("error").getAttribute("type").equals("cancel") ){
    	    // On the first pass a missing list just means the block is off; nothing is created.
    	    if(firstPrivacyPass){
                ContactsScreen.webChatEnabled = false;
                firstPrivacyPass = false;
                return;
    	    }
    	    else if(!privacyJid.equals("") && ContactsScreen.webChatEnabled){
    	        sendBlock(privacyJid);
    	        return;
    	    }
        }		
        /////////////////////////////////////////// (07) RECEIVED LIST ///////////////////////////////////////
        else if( stanza.getName().equals("iq") && 
                    stanza.getAttribute("type").equals("result") && 
                    stanza.getChild("query").getAttribute("xmlns").equals("jabber:iq:privacy") &&
                stanza.getChild("query").getChild("list").getAttribute("name").equals("block_talktome") &&
               stanza.getChild("query").getChild("list").hasChild("item") ){
    	
    	    // Only result lists that contain at least one item reach this branch; an empty result
    	    // matches nothing below, so firstPrivacyPass stays true.
    	    Vector items = stanza.getChild("query").getChild("list").children;
            for(int i=0;i<stanza.getChild("query").getChild("list").children.size();i++){
                // With the block on, the order of each item that has one is kept, so the last
                // order in the list wins.
                if(ContactsScreen.webChatEnabled)
                    if(((TreeNode)items.elementAt(i)).getAttribute("order")!=null)
                        privacyOrder = Integer.parseInt(((TreeNode)items.elementAt(i)).getAttribute("order"));
                
                if(ContactsScreen.webChatEnabled && 
                   ((TreeNode)items.elementAt(i)).getAttribute("value").equals(privacyJid) &&
                   ((TreeNode)items.elementAt(i)).getAttribute("action").equals("deny")){
                    jidDenied = true;
                }
                
                // With the block off, an existing allow for privacyJid is noted, and a deny for it
                // supplies the order that sendAllow will reuse.
                if(!ContactsScreen.webChatEnabled && 
                        ((TreeNode)items.elementAt(i)).getAttribute("value").equals(privacyJid) &&
                        ((TreeNode)items.elementAt(i)).getAttribute("action").equals("allow") ){
                        jidAllowed = true;
                }
                
                if(!ContactsScreen.webChatEnabled && 
                        ((TreeNode)items.elementAt(i)).getAttribute("value").equals(privacyJid) &&
                        ((TreeNode)items.elementAt(i)).getAttribute("action").equals("deny") ){
                        privacyOrder = Integer.parseInt(((TreeNode)items.elementAt(i)).getAttribute("order"));
                }
                
                // On the first pass the list decides the block state; it can change inside the
                // loop and affect the tests for later items.
                if( ((TreeNode)items.elementAt(i)).getAttribute("value").equals(privacyJid) &&
                    ((TreeNode)items.elementAt(i)).getAttribute("action").equals("deny") && 
                    firstPrivacyPass ){
                    ContactsScreen.webChatEnabled = true;
                } 
            																																				
                if( ((TreeNode)items.elementAt(i)).getAttribute("value").equals(privacyJid) &&
                    ((TreeNode)items.elementAt(i)).getAttribute("action").equals("allow") && 
                    firstPrivacyPass ){
                    ContactsScreen.webChatEnabled = false;
                }
            }
		    // Example: on a later pass with the block on and items of order 3 and 7 for other
		    // jids, privacyOrder ends at 7 and a deny with order 7 is sent, because no deny for
		    // privacyJid was found.
		    if ( ContactsScreen.webChatEnabled && !jidDenied && !firstPrivacyPass) 
    	        sendBlock(privacyJid);//block
		    else if (!ContactsScreen.webChatEnabled && !jidAllowed && !firstPrivacyPass) 
    	        sendAllow(privacyJid); //allow
		        
		    // The flags are reset so the next list is judged on its own.
		    jidDenied = false;                 
		    jidAllowed = false;
            
		    firstPrivacyPass = false;
            return;                    
        }                    
	    else if( stanza.getName().equals("iq") && 
                stanza.getAttribute("type").equals("set") && 
                stanza.getChild("query").getAttribute("xmlns").equals("jabber:iq:privacy") &&
                stanza.getChild("query").getChild("list").getAttribute("name").equals("block_talktome") ){
    	    // A server push that clears the list makes this client set it as default again and
    	    // then resend its presence.
    	    if (!stanza.getChild("query").getChild("list").hasChild("item")){
    	        sendDefaultPrivacy();
    	        sendPresence();
    	    }
	    }	
    }

	/**
	 * Loops until a parse yields a node with a name or the stream closes; callers must check
	 * closed or an empty name to tell a failure from a stanza.
	 */
	public final TreeNode readStanza()
	{
		reading=true;
		
		TreeNode reader=new TreeNode();
		
		if(closed)
		{
			// A stream already closed is reported through disconnect, and an empty node is
			// returned.
			disconnect();
			return reader;
		}

		do
		{
			if(!closed)
			{
				try
				{
					reader.parse("",input);
				}
				catch(Exception e)
				{
					closed=true;
				}
				
				reading=false;
			}
		}
		while(reader.getName().equals("") && !closed);

		return reader;
	}

    /**
     * Same as readStanza but makes a single attempt, so it may return an unnamed node while the
     * stream is still open.
     */
    public final TreeNode readStanzaOnce(){
        
        reading = true;
        
        TreeNode reader = new TreeNode();
        
        if (closed) {
            disconnect();
            return reader;
        }
        
        if (!closed) {
            try {
                reader.parse("", input);
            } catch (Exception e) {
                closed = true;
            }
            reading = false;
        }
        return reader;
    }
        
	/**
	 * Closed streams trigger disconnect instead of a write.
	 */
	public final void send(String text)
	{
		if (closed)
		{
			disconnect();
			return;
		}

		try
		{
			if(output!=null)
			{
				// The text passes through Painter.encodeText, and getBytes() then uses the
				// platform default charset.
				String eText = Painter.encodeText(text);
				output.write(eText.getBytes());
				output.flush();
			}
		}
		catch(Exception e) {closed=true;}
	}

	public final void sendPresence(){                
	    String prBuffer="";
	    // statusId 0 maps to xa, 2 to away and 3 to dnd; any other value, such as 1, sends no show
	    // element.
	    if(Painter.settings.statusId == 0)
			prBuffer = "xa";
		else if(Painter.settings.statusId == 2)
			prBuffer = "away";
		else if(Painter.settings.statusId == 3)
			prBuffer = "dnd";		
		String buffer;
		String status;
		
		// add presence state
		buffer=prBuffer.equals("")?
				"":
				"<show>"+prBuffer+"</show>";

		// An empty status message omits the status element; otherwise the text is inserted as it
		// is.
		status = Painter.settings.statusMessage.equals("")?
		         "":
		         "<status>"+Painter.settings.statusMessage+"</status>";
		
		// Priority is always 5.
		send("<presence>"+buffer+  status+"<priority>"+5+"</priority>"+ "</presence>");
	    
	    ChatWindow tempChat = null;
	    // send the state to web contacts
        for(int i = 0; i < AppState.contactsScreen.contacts.size(); i++){
            if(((ChatWindow)AppState.contactsScreen.contacts.elementAt(i)).jid.startsWith("web_")){
                tempChat = (ChatWindow)AppState.contactsScreen.contacts.elementAt(i);
                send("<message to = \"" + tempChat.jid + "\" type = \"state\" > " +
                        "<body>" + prBuffer+ "</body> " +
                    "</message> ");                
            }
        }
	}

	// Encodes bytes as Base64 text
	public static String base64Encode(byte[] data) {
        // Index 64 is '=', used as padding.
        final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".toCharArray();
        // Output length is ceil(n/3)*4, so 4 bytes give 8 characters and an empty array gives an
        // empty string.
        char[] encoded = new char[((data.length + 2) / 3) * 4];
        int i = 0;
        int p = 0;
        while (i < data.length) {
            boolean one;
            boolean two;
            // Packs up to three bytes into 24 bits, filling missing bytes with zero.
            int buffer = data[i++] & 0xff;
            one = i < data.length;
            buffer = (buffer << 8) | (one ? (data[i++] & 0xff) : 0);
            two = i < data.length;
            buffer = (buffer << 8) | (two ? (data[i++] & 0xff) : 0);
            // Sextets are written from last to first; a missing second or third byte writes '=' in
            // its place, so the single byte 0x4D encodes as "TQ==".
            encoded[p + 3] = ALPHABET[two ? (buffer & 0x3f) : 64];
            buffer >>= 6;
            encoded[p + 2] = ALPHABET[one ? (buffer & 0x3f) : 64];
            buffer >>= 6;
            encoded[p + 1] = ALPHABET[buffer & 0x3f];
            buffer >>= 6;
            encoded[p] = ALPHABET[buffer & 0x3f];
            p += 4;
        }
        return new String(encoded);
    }

	/**
	 * Uses the current privacyOrder; sendAllow reuses the same iq id.
	 */
	public final void sendBlock(String jid){
		send("<iq type=\"set\" id=\"ab32a\" ><query xmlns=\"jabber:iq:privacy\"><list name=\"block_talktome\" >" +
                "<item action=\"deny\" order=\"" + privacyOrder + "\" type=\"jid\" value=\""+ jid +"\" /></list></query></iq>");		
	}
	
	public final void sendAllow(String jid) {
		send("<iq type=\"set\" id=\"ab32a\" ><query xmlns=\"jabber:iq:privacy\"><list name=\"block_talktome\" >" + 
			   "<item action=\"allow\" order=\"" + privacyOrder + "\" type=\"jid\" value=\""+ jid +"\" /></list></query></iq>");           	
	}
	
	public final void sendDefaultPrivacy() {
		send("<iq type=\"set\" id=\"ab1fa\" ><query xmlns=\"jabber:iq:privacy\"><default name=\"block_talktome\" /></query></iq>");
	}

	// Escapes the XML special characters of a value placed into markup
	private static String escapeXml(String s)
	{
		// A null value is returned as null.
		if(s==null) return s;
		// Each of the five XML special characters becomes its entity, so "a<b" becomes "a&lt;b";
		// all other characters are copied unchanged.
		StringBuffer sb=new StringBuffer(s.length());
		for(int i=0;i<s.length();i++)
		{
			char c=s.charAt(i);
			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Returns the content of a xml field
	public static String extractAttribute(String attr,String text)
	{
		// Values are read as attr="value" with exactly one character between the name and the
		// quote.
		int start=0;
		int end=0;
		
		// Empty or null text gives "".
		if(text==null || text.equals("")) return "";
		
		for(int i=0; i<text.length();i++)
		{			
			// The first occurrence of attr wins, even inside a longer name or another value.
			if(text.charAt(i)==attr.charAt(0) && text.startsWith(attr,i))
			{
				// start points at the opening quote: for count="5" it is 6, just past "count=".
				start=i+attr.length()+1;		
				break;
			}
		}
		// A text where attr is never found returns "".
		if(start==0) return "";
		
		boolean flag=false;
		
		// Searches for the closing double quote (character 34) after the opening one.
		for(int i=start+1; i<text.length() && flag==false; i++) {
			if(text.charAt(i)==34) {
				end=i; flag=true;
			}
		}
		
		// For count="5" the closing quote is at 8, giving substring(7,8) = "5"; with no closing
		// quote end stays 0 and substring throws StringIndexOutOfBoundsException.
		return text.substring(start+1,end);
	}
	
}
