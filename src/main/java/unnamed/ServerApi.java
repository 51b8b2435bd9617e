/*
 * Client side of a request/reply protocol with one server. Each public call opens an
 * HttpConnection, sets every request header (including the encrypted "dat"), reads the status, and
 * for status 200 parses the XML body. Most calls accept a reply only when the root is "rp" and the
 * "op" child's "cd" text equals the command code that method expects; any other shape yields 3,
 * and extra children are read into Vectors, nodes, images, counters or stored credentials. The
 * calls overwrite the shared static resultCode, statusMessage and progressState, so callers must
 * read them right after one call returns and before starting another. Every call closes its
 * streams and connection in a finally block and, on an exception, appends its text to
 * statusMessage, sets 5 and rethrows, so callers get both the flag and the exception.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
ServerApi — encrypts protocol fields, builds HTTP headers, sends requests
and maps server responses.

<p>Each call encodes the supplied {@link MessageEncoder}, opens an
{@link javax.microedition.io.HttpConnection}, parses the returned XML body
into an {@link TreeNode} tree and interprets the {@code rs} response code
as a numeric {@link #resultCode}.

<p>Result-code convention used by {@code resultCode} after each call:
<ul>
<li>0 — success</li>
<li>3 — HTTP redirect / unexpected response structure</li>
<li>4 — any other non-200 HTTP status</li>
<li>5 — exception thrown during the call</li>
</ul>

<p>Encryption is done with a 128-bit XTEA cipher in ECB mode.  Two keys
are maintained: the <em>primary</em> key used by most requests and
the <em>secondary</em> key used for the second data block and for the
ZEDID data returned by the server.
@see MessageEncoder
@see TreeNode
*/
public final class ServerApi {

	/** Primary XTEA key used by default to encrypt outgoing fields (placeholder values). */
	public static int[] primaryKey = new int[] {
		0x00000000,
		0x00000000,
		0x00000000,
		0x00000000
	};

	/**
	 * Secondary XTEA key used for the second data block and to decrypt
	 * the ZEDID data returned by the server (placeholder values).
	 */
	public static int[] secondaryKey = new int[] {
		0x00000000,
		0x00000000,
		0x00000000,
		0x00000000
	};

	/** Result from last operation (0 = success). */
	public static int resultCode;
	/** Status message in case of errors. */
	public static String statusMessage = "";
	/**
	 * Indicates the current state of the process.<br/>
	 * Starts with the encoder's suffix, gets an "L" appended before the
	 * response is read and is reset to "-" when the call ends.
	 */
	public static String progressState = "";

	/** Sends an invitation to the given destination. */
	public static void sendInvitation(String url,
	                                  MessageEncoder requestEncoder,
	                                  String destination,
	                                  String application,
	                                  int invitationType) throws Exception {

		// Both handles start null so the finally block closes only what was actually opened; if
		// Connector.open throws, neither is set and nothing is closed.
		InputStream inputStream = null;
		HttpConnection connection = null;
		progressState = requestEncoder.suffix;
		// Cleared at the start so text from an earlier call does not mix into this call's report;
		// the catch block later appends the exception text to it.
		statusMessage = "";

		try{
			//Create HTTP connection
			connection = (HttpConnection) Connector.open(url);

			// getResponseCode overwrites this initial value before any comparison, so it never
			// reaches the status checks.
			int statusCode = -1000;
			TreeNode responseNode = null;

			//Encode XML DATA
			String encodedPlain = requestEncoder.joinFields();
			// joinFields yields hex digits, and hexToBytes reads them in pairs and drops a lone
			// last digit, so an odd count gets a "0" appended. For example "ABC" becomes "ABC0",
			// which converts to the two bytes 0xAB and 0xC0.
			if (encodedPlain.length()%2 != 0) {
				encodedPlain = encodedPlain + "0";
			}

			//Encrypt data
			byte[] bytes = hexToBytes(encodedPlain);
			// encrypt zero-pads to whole 8-byte blocks and encrypts them under primaryKey, so the
			// two bytes above become one 8-byte block and dat is 16 uppercase hex digits.
			byte[] ciphertext = encrypt( bytes );
			String dat = toHex(ciphertext);
			// MIDP only allows request headers while the connection is still in its setup state,
			// so every header must be set before getResponseCode, which sends the request and
			// moves the connection to the connected state.
			connection.setRequestProperty("dat", dat);

			//Set request properties
			connection.setRequestProperty("codapporig", application);
			// The same application value goes out as both the origin header and the
			// invited-application header.
			connection.setRequestProperty("codappinvit", application);
			// invitationType travels as its decimal text, so 2 is sent as "2".
			connection.setRequestProperty("type", String.valueOf(invitationType));
			connection.setRequestProperty("destination", destination);
			// Asks the server to close the socket after this one exchange; every call opens a
			// fresh connection and closes it in finally.
			connection.setRequestProperty("Connection", "close");
			// Appended just before getResponseCode, which blocks until the server answers, so a
			// screen polling progressState can show that the request is in flight.
			progressState += "L";

			statusCode = connection.getResponseCode();

			//If everything is OK, process response
			if (statusCode != HttpConnection.HTTP_OK) {
					// Statuses 300 to 399 give 3 and every other non-200 status, such as 404 or
					// 500, gives 4. The return still runs the finally block, so the connection is
					// closed and progressState goes back to "-".
					if (statusCode >= HttpConnection.HTTP_MULT_CHOICE
							&& statusCode < HttpConnection.HTTP_BAD_REQUEST) {
							resultCode = 3;
							return;
					} else {
							resultCode = 4;
							return;
					}
			} else {
				// Set before parsing so a 200 status reads as success unless a reply branch below
				// replaces it.
				resultCode = 0;
				responseNode = new TreeNode();
				// Obtain HTTP input stream
				inputStream = connection.openInputStream();
				// Reads the whole XML body into responseNode; an I/O error or a malformed body
				// throws, and the catch block turns that into result code 5.
				responseNode.parse("" , inputStream);

				//XML Parsing
				String nodeName = responseNode.name();
				// Only an "rp" root whose "op" child carries command code "52" is accepted; any
				// other root or code sets 3.
				if (nodeName.equals("rp")) {
					TreeNode opNode = responseNode.child("op");
					// The code is compared with equals, so the cd text must match exactly, with no
					// extra spaces.
					String commandCode = opNode.text("cd");
					if (commandCode.equals("52")) {
						String rs = opNode.text("rs");
						String tx = opNode.text("tx");
						// The server's rs text becomes resultCode as is; a non-numeric rs throws
						// NumberFormatException, which the catch block turns into 5 and rethrows.
						resultCode = Integer.parseInt(rs);
					}else {
						resultCode = 3;
					}
				} else {
					resultCode = 3;
				}
			}

		} catch (Exception e) {
			// The exception is logged, flagged as 5 and rethrown unchanged, so callers see both
			// the exception and resultCode.
			statusMessage += e.toString();
			resultCode = 5;
			throw e;
		} finally {
			// Runs on every exit, including the early returns and the rethrow; the input stream is
			// closed before the connection that owns it.
			progressState = "-";
			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();

			// Requests a garbage collection after each exchange, once the streams and connection
			// are closed.
			System.gc();
		}
	}


	/** Downloads the home node of the named XML from the server. */
	public static TreeNode fetchHomeNode(String url,
	                                     MessageEncoder requestEncoder,
	                                     String xmlName) throws Exception {

		InputStream inputStream = null;
		HttpConnection connection = null;
		progressState = requestEncoder.suffix;
		statusMessage = "";
		// home starts as an empty node, so a normal return is never null: non-200 statuses and
		// unexpected replies return this empty node.
		TreeNode home = new TreeNode();

		try{
			connection = (HttpConnection) Connector.open(url);

			int statusCode = -1000;
			TreeNode responseNode = null;

			//Encode XML Data
			String encodedPlain = requestEncoder.joinFields();
			if (encodedPlain.length()%2 != 0) {
				encodedPlain = encodedPlain + "0";
			}

			//Encrypt data
			byte[] bytes = hexToBytes(encodedPlain);
			byte[] ciphertext = encrypt( bytes );
			String dat = toHex(ciphertext);

			//Set request properties
			connection.setRequestProperty("dat", dat);
			// xmlName tells the server which XML document's home node to send back.
			connection.setRequestProperty("xmlname", xmlName);
			connection.setRequestProperty("Connection", "close");
			// This call appends "L" twice, so while the reply is awaited progressState reads the
			// encoder suffix followed by "LL".
			progressState += "L";
			progressState += "L";


			//Store code
			statusCode = connection.getResponseCode();
			// The raw HTTP status is logged before any branching, so it stays in statusMessage
			// even when the reply is later rejected.
			statusMessage += "\nHTTP: " + statusCode;


			//If everything is OK, process request
			if (statusCode != HttpConnection.HTTP_OK) {
					// Unlike sendInvitation, a non-200 status does not return early; control falls
					// through to the finally block and the empty home node is returned.
					if (statusCode >= HttpConnection.HTTP_MULT_CHOICE
							&& statusCode < HttpConnection.HTTP_BAD_REQUEST) {
							resultCode = 3;
					} else {
							resultCode = 4;
					}
			} else {
				resultCode = 0;
				responseNode = new TreeNode();
				// Obtain HTTP input stream
				inputStream = connection.openInputStream();
				//Create XML parser and parse data
				responseNode.parse("" , inputStream);

				//XML Parsing
				String nodeName = responseNode.name();

				if (nodeName.equals("rp")) {
					TreeNode opNode = responseNode.child("op");
					String commandCode = opNode.text("cd");
					// Command code "55" marks the home-node reply.
					if (commandCode.equals("55")) {
						String rs = opNode.text("rs");
						String tx = opNode.text("tx");
						resultCode = Integer.parseInt(rs);
						statusMessage +="\nRS: " + rs
									  +"   TX: " + tx
									  +"\nCodigo" +resultCode;
						// An rs of -1 is turned into a thrown Exception, so the catch block sets 5
						// and the caller gets an exception instead of a node.
						if(resultCode==-1)
							throw new Exception();


						// The "home" child replaces the empty initial node; every rs except -1
						// reaches this line, so callers must still check resultCode.
						home = responseNode.child("home");

					}else {
						resultCode = 3;
						// RS and TX are logged as the literal text "null" because no reply fields
						// were read on this path.
						statusMessage +="\nRS: " + null
								  +"   TX: " + null
								  +"\nCodigo" +resultCode;
					}
				} else {
					resultCode = 3;
					statusMessage +="\nRS: " + null
							  +"   TX: " + null
							  +"\nCodigo" +resultCode;
				}
			}

		} catch (Exception e) {
			statusMessage += e.toString();
			resultCode = 5;
			throw e;
		} finally {
			progressState = "-";
			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();

			System.gc();
		}

		// The node returned here carries data only when the reply passed the "rp" and "55" checks;
		// otherwise it is the empty initial node.
		return home;
    }


	/** Retrieves an image associated with an element from the server. */
	public static Image fetchImage(String url,
	                               MessageEncoder requestEncoder,
	                               String imageId,
	                               int height,
	                               int width,
	                               int imageType) throws Exception {

		InputStream inputStream = null;
		HttpConnection connection = null;
		progressState = requestEncoder.suffix;
		statusMessage = "";
		// img stays null unless a 200 reply with a body of non-zero length is decoded, so callers
		// must handle a null image.
		Image img = null;

		try{
			connection = (HttpConnection) Connector.open(url);

			int statusCode = -1000;

			//Encode XML Data
			String encodedPlain = requestEncoder.joinFields();
			if (encodedPlain.length()%2 != 0) {
				encodedPlain = encodedPlain + "0";
			}

			//Encrypt data
			byte[] bytes = hexToBytes(encodedPlain);
			byte[] ciphertext = encrypt( bytes );
			String dat = toHex(ciphertext);

			//Set request properties
			connection.setRequestProperty("dat", dat);
			// imageId goes out in the id header; height, width and imageType follow as decimal
			// text.
			connection.setRequestProperty("id", imageId);
			// A height of 0 is sent as an empty header rather than "0"; width follows the same
			// rule below, so 0 by 120 sends h="" and w="120".
			if (height==0) {
				connection.setRequestProperty("h", "");
			}else {
				connection.setRequestProperty("h", String.valueOf(height));
			}
			if (width==0) {
				connection.setRequestProperty("w", "");
			}else {
				connection.setRequestProperty("w", String.valueOf(width));
			}
			// The png header is always sent as 0 by this method.
			connection.setRequestProperty("tipo", String.valueOf(imageType));
			connection.setRequestProperty("png", String.valueOf(0));
			connection.setRequestProperty("Connection", "close");
			progressState += "L";


			//Get code
			statusCode = connection.getResponseCode();

			//If everything is OK, process request
			if (statusCode != HttpConnection.HTTP_OK) {
					if (statusCode >= HttpConnection.HTTP_MULT_CHOICE
							&& statusCode < HttpConnection.HTTP_BAD_REQUEST) {
							resultCode = 3;
					} else {
							resultCode = 4;
					}
			} else {
				// This call expects raw image bytes in the body rather than XML, so no command
				// code is checked and resultCode stays 0 for any 200 reply.
				resultCode = 0;
				// Obtain HTTP input stream
				inputStream = connection.openInputStream();
				// HttpConnection.getLength returns -1 when the server sends no content length, so
				// only an explicit zero length skips decoding; an unknown length still reaches
				// createImage.
				if (connection.getLength()!=0) {
					// createImage reads the whole stream and throws when the bytes are not a
					// supported image format, which the catch block turns into 5.
					img = Image.createImage( inputStream );
				}
			}
		} catch (Exception e) {
			statusMessage += e.toString();
			resultCode = 5;
			throw e;
		}finally {
			progressState = "-";
			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();

			System.gc();
		}

		// Returns null for every non-200 status and for a zero-length body.
		return img;
    }

	/**
	 * Sends the encrypted dat plus the search string and fixed ind and ps headers, expects command
	 * code "58", and returns the reply's "home" child. An empty node comes back for non-200
	 * statuses and unexpected replies, null when rs is 3, and an exception when rs is -1 or any
	 * step fails.
	 */
	public static TreeNode searchProduct(String url, MessageEncoder requestEncoder, String searchString)
			throws Exception {
		TreeNode product = new TreeNode();
		InputStream httpInputStream = null;
		HttpConnection httpConn = null;
		int statusCode = -1000;

		progressState = requestEncoder.suffix;
		statusMessage = "";
		// The second assignment replaces the just-cleared message with a fixed prefix, so every
		// later entry for this call follows it.
		statusMessage = "\npeticionBusquedaProducto: ";

		try {

			//Abrir conexión
			httpConn = (HttpConnection) Connector.open(url);
			//Obtener datos de la solicitud
			String dataEncriptar = requestEncoder.joinFields();

			//El ultimo bloque siempre debe estar contenido con el tamaño justo
			if( dataEncriptar.length()%2 != 0 )
				dataEncriptar+="0";

			//Encriptar información
			byte[] b = hexToBytes( dataEncriptar );
			byte[] cifraEncriptar = encrypt( b );
			String cifraDatEncriptar = toHex( cifraEncriptar );

			// Logged only once encryption has succeeded, so its presence in statusMessage shows
			// the request got past that step.
			statusMessage += "\nEncriptacion ";
			//Agregar propiedades
			httpConn.setRequestProperty("dat",	cifraDatEncriptar);
			httpConn.setRequestProperty("cadena",	searchString);
			// ind and ps are always 54 and 9 here; callers cannot change them through this method.
			httpConn.setRequestProperty("ind",	String.valueOf(54));
			httpConn.setRequestProperty("ps",	String.valueOf(9));
			httpConn.setRequestProperty("Connection", "close");

			progressState+="L";

			//Verificar código de conexión
			statusCode = httpConn.getResponseCode();
			statusMessage += "\nHTTP: " + statusCode;
			//Si es 200 se procesa la respuesta
			if (statusCode != HttpConnection.HTTP_OK) {
				if(statusCode >= HttpConnection.HTTP_MULT_CHOICE &&
				   statusCode < HttpConnection.HTTP_BAD_REQUEST)
					resultCode = 3;
				else
					resultCode = 4;
			} else {
				resultCode = 0;

				TreeNode rootNode = new TreeNode();



				httpInputStream = httpConn.openInputStream();
				// Parses the whole body into rootNode before any check, so a malformed body ends
				// the call in the catch block with 5.
				rootNode.parse("" , httpInputStream);

				//Generar árbol
				String nodeName = rootNode.name();
				if (nodeName.equals("rp")) {
					TreeNode operacionNode =
					rootNode.child("op");
					String codigoOperacion =
					operacionNode.text("cd");
					//El código de operación debe coincidir
					if (codigoOperacion.equals("58")) {
						String rs = operacionNode.text("rs");
						String tx = operacionNode.text("tx");
						resultCode = Integer.parseInt(rs);
						// Appends the op node's whole text form after rs and tx, which lets a
						// reply be inspected from statusMessage alone.
						statusMessage +="\nRS: " + rs
									  +"   TX: " + tx
                                      +"\n"+operacionNode.toString()
									  +"\nCode"+resultCode;
						if(resultCode==-1)
							throw new Exception();

						// An rs of 3 makes the method return null instead of a node; finally still
						// runs and resultCode keeps the value 3.
						if(resultCode == 3 ){
							return null;
						}
						//El home se genera desde este nodo en adelante
						product = rootNode.child("home");

					}else {
						// Unlike most calls here, an unexpected command code or root sets 4 rather
						// than 3.
						resultCode = 4;
						statusMessage +="\nRS: " + null
								  +"   TX: " + null
								  +"\nCodigo: "+resultCode;

					}
				} else {
					resultCode = 4;
					statusMessage +="\nRS: " + null
							  +"   TX: " + null
							  +"\nCodigo: "+resultCode;
				}

			}
		} catch (Exception e) {
			statusMessage += e.toString();
			resultCode = 5;
			throw e;
		} finally {
			progressState = "-";
			if (httpInputStream != null)
                                httpInputStream.close();
			if (httpConn != null)
                                httpConn.close();

                        System.gc();
		}

		// The returned node carries data only when the reply passed the "rp" and "58" checks and
		// rs was neither -1 nor 3.
		return product;
	}


	/** Retrieves a paginated list of products from the server. */
	public static Vector fetchProductList(String url,
	                                      MessageEncoder requestEncoder,
	                                      int startIndex,
	                                      int maxResults) throws Exception {

		InputStream inputStream = null;
		HttpConnection connection = null;
		progressState = requestEncoder.suffix;
		statusMessage = "";
		// list starts empty and is returned even for non-200 statuses and unexpected replies; only
		// resultCode tells those cases from a genuinely empty page.
		Vector list = new Vector();


		try{
			connection = (HttpConnection) Connector.open(url);

			int statusCode = -1000;
			TreeNode responseNode = null;

			//Encode XML data
			String encodedPlain = requestEncoder.joinFields();
			if (encodedPlain.length()%2 != 0) {
				encodedPlain = encodedPlain + "0";
			}

			//Encrypt data
			byte[] bytes = hexToBytes(encodedPlain);
			byte[] ciphertext = encrypt( bytes );
			String dat = toHex(ciphertext);

			//Set request properties
			connection.setRequestProperty("dat", dat);
			// startIndex and maxResults travel as decimal text in the index and list headers; they
			// are not range-checked here.
			connection.setRequestProperty("index", String.valueOf(startIndex));
			connection.setRequestProperty("list", String.valueOf(maxResults));
			connection.setRequestProperty("Connection", "close");
			progressState += "L";
			//Store code
			statusCode = connection.getResponseCode();
			statusMessage += "\nHTTP: " + statusCode;

			//If everything is OK, process request
			if (statusCode != HttpConnection.HTTP_OK) {
					if (statusCode >= HttpConnection.HTTP_MULT_CHOICE
							&& statusCode < HttpConnection.HTTP_BAD_REQUEST) {
							resultCode = 3;
					} else {
							resultCode = 4;
					}
			} else {
				resultCode = 0;
				responseNode = new TreeNode();
				// Obtain HTTP input stream
				inputStream = connection.openInputStream();
				//Create XML parser and parse data
				responseNode.parse("" , inputStream);
				//XML Parsing
				String nodeName = responseNode.name();
				if (nodeName.equals("rp")) {
					TreeNode opNode = responseNode.child("op");
					String commandCode = opNode.text("cd");
					// Command code "35" marks a product list reply.
					if (commandCode.equals("35")) {
						String rs = opNode.text("rs");
						String tx = opNode.text("tx");

						resultCode = Integer.parseInt( rs );
						statusMessage +="\nRS: " + rs
								+"   TX: " + tx
								+"\n"+opNode.toString()
								+"\nCode"+resultCode;

						// The root's children are read directly; the loop starts at index 1, so
						// the first child is never read as a product and each later child becomes
						// one item.
						Vector childNodes = responseNode.children;

						for (int i = 1; i < childNodes.size(); i++) {
							TreeNode productNode = (TreeNode)childNodes.elementAt(i);

							String title = productNode.text("pn");

							String subtitle = productNode.text("pt");

							String description = productNode.child("tx").text();

							// Each item takes the pn text as title, pt as subtitle and the text of
							// the tx child as description, and is appended in reply order; a reply
							// with only one child gives an empty list.
							ProductItem item = new ProductItem(title,
									subtitle,
									description);


							list.addElement(item);
						}

					}else {
						resultCode = 3;
						statusMessage +="\nRS: " + null
								+"   TX: " + null
								+"\nCodigo: "+resultCode;
					}
				} else {
					resultCode = 3;
					statusMessage +="\nRS: " + null
							+"   TX: " + null
							+"\nCodigo: "+resultCode;
				}
			}
		} catch (Exception e) {
			statusMessage += e.toString();
			resultCode = 5;
			throw e;
		}finally {
			progressState = "-";
			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();

			System.gc();
		}

		// The Vector holds items only after a matching "35" reply; on every other path it is
		// empty.
		return list;
	}


	/** Retrieves the board counters and page list from the server. */
	public static UnreadCounter fetchBoardInfo(String url,
	                                           MessageEncoder requestEncoder,
	                                           int listType,
	                                           int pushRegistryId) throws Exception {

		InputStream inputStream = null;
		HttpConnection connection = null;
		progressState = requestEncoder.suffix;
		statusMessage = "";
		// counter is returned even when the reply is rejected, so only resultCode tells whether
		// its fields came from the server.
		UnreadCounter counter = new UnreadCounter();

		try{
			//Create HTTP connection
			connection = (HttpConnection) Connector.open(url);

			int statusCode = -1000;
			TreeNode responseNode = null;

			//Encode XML data
			String encodedPlain = requestEncoder.joinFields();
			if (encodedPlain.length()%2 != 0) {
				encodedPlain = encodedPlain + "0";
			}

			//Encrypt data
			byte[] bytes = hexToBytes(encodedPlain);
			byte[] ciphertext = encrypt( bytes );
			String dat = toHex(ciphertext);

			//Set request properties
			connection.setRequestProperty("dat", dat);
			// listType and pushRegistryId go out as decimal text in the list and pushregistry
			// headers.
			connection.setRequestProperty("list", String.valueOf(listType));
			connection.setRequestProperty("pushregistry", String.valueOf(pushRegistryId));
			connection.setRequestProperty("Connection", "close");
			progressState += "L";

			//Store code
			statusCode = connection.getResponseCode();

			//If everything is OK, process request
			if (statusCode != HttpConnection.HTTP_OK) {
					if (statusCode >= HttpConnection.HTTP_MULT_CHOICE
							&& statusCode < HttpConnection.HTTP_BAD_REQUEST) {
							resultCode = 3;
					} else {
							resultCode = 4;
					}
			} else {
				resultCode = 0;
				responseNode = new TreeNode();
				// Obtain HTTP input stream
				inputStream = connection.openInputStream();
				//Create XML parser and parse data
				responseNode.parse("" , inputStream);

				//XML Parsing
				String nodeName = responseNode.name();

				if (nodeName.equals("rp")) {
					TreeNode opNode = responseNode.child("op");
					String commandCode = opNode.text("cd");
					// Command code "32" marks the board information reply.
					if (commandCode.equals("32")) {
						String rs = opNode.text("rs");
						String tx = opNode.text("tx");

						resultCode = Integer.parseInt( rs );

						//Parse XML
						Vector childNodes = responseNode.children;

						// Child 1 holds the counters and entries start at child 2; child 0 is not
						// read here. A reply with 5 children yields 3 entries, built from children
						// 2, 3 and 4.
						TreeNode infoNode = (TreeNode)childNodes.elementAt(1);

						String unreadCount = infoNode.text("bd");
						String totalCount = infoNode.text("bg");
						String lastListId = infoNode.text("lw");
						// Only bv is trimmed, so surrounding whitespace is tolerated in that field
						// but makes parsing of the other fields throw.
						String banner = infoNode.text("bv").trim();
						String pushOptimization = infoNode.text("fv");
						String autoPush = infoNode.text("pv");
						String redMessage = infoNode.text("fd");


						// Only bd and bg are stored; each must be decimal text or
						// NumberFormatException ends the call with code 5.
						counter.unreadCount = Integer.parseInt(unreadCount);
						counter.totalCount = Integer.parseInt( totalCount );
						// The remaining counters are only validated
						Integer.parseInt(lastListId);
						Integer.parseInt(banner);
						Integer.parseInt(pushOptimization);
						Integer.parseInt(autoPush);
						Integer.parseInt(redMessage);

						// With exactly 2 children the array is not created, so entries keeps
						// whatever UnreadCounter gives it by default.
						if (childNodes.size() - 2 > 0) {
							counter.entries = new MessagePage[childNodes.size() - 2];
							for (int i = 2; i < childNodes.size(); i++) {
								TreeNode item = (TreeNode)childNodes.elementAt(i);

								// Each entry is an empty anonymous MessagePage; td, rd and nr are
								// parsed only so that non-numeric values throw, and their values
								// are not stored.
								counter.entries[i-2] = new MessagePage() {};
								Integer.parseInt( item.text("td") );
								Integer.parseInt( item.text("rd") );
								Integer.parseInt(item.text("nr"));
							}
						}
					}else {
						resultCode = 3;
					}
				} else {
					resultCode = 3;
				}
			}
		} catch (Exception e) {
			statusMessage += e.toString();
			resultCode = 5;
			throw e;
		}finally {
			progressState = "-";
			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();

			System.gc();
		}

		// counter holds server values only after a matching "32" reply; otherwise it is returned
		// with its defaults.
		return counter;
	}


	/** Sends the device's PushRegistry identifier to the server. */
	public static void updatePushRegistry(String url,
	                                      MessageEncoder requestEncoder,
	                                      short pushRegistryId) throws Exception {

		InputStream inputStream = null;
		HttpConnection connection = null;
		progressState = requestEncoder.suffix;
		statusMessage = "";

		try{
			//Create HTTP connection
			connection = (HttpConnection) Connector.open(url);

			int statusCode = -1000;

			//Encode XML data
			String encodedPlain = requestEncoder.joinFields();

			if (encodedPlain.length()%2 != 0) {
				encodedPlain = encodedPlain + "0";
			}

			//Encrypt data
			byte[] bytes = hexToBytes(encodedPlain);
			byte[] ciphertext = encrypt( bytes );
			String dat = toHex(ciphertext);

			//Set request properties
			connection.setRequestProperty("dat", dat);
			// String.valueOf on a short gives its signed decimal text, so -1 is sent as "-1".
			connection.setRequestProperty("pushregistry", String.valueOf(pushRegistryId));
			connection.setRequestProperty("Connection", "close");
			progressState += "L";

			//Store code
			statusCode = connection.getResponseCode();

			//If everything is OK, process request
			if (statusCode != HttpConnection.HTTP_OK) {
					// The early returns skip reading any body, and the finally block still closes
					// the connection.
					if (statusCode >= HttpConnection.HTTP_MULT_CHOICE
							&& statusCode < HttpConnection.HTTP_BAD_REQUEST) {
							resultCode = 3;
							return ;
					} else {
							resultCode = 4;
							return ;
					}
			} else {
				resultCode = 0;
				TreeNode responseNode = new TreeNode();
				// Obtain HTTP input stream
				inputStream = connection.openInputStream();
				//Create XML parser and parse data
				responseNode.parse("" , inputStream);

				//XML Parsing
				String nodeName = responseNode.name();
				if (nodeName.equals("rp")) {
					TreeNode opNode = responseNode.child("op");
					String commandCode = opNode.text("cd");
					// Command code "33" confirms the update; rs becomes resultCode and nothing
					// else is read.
					if (commandCode.equals("33")) {
						String rs = opNode.text("rs");
						String tx = opNode.text("tx");

						resultCode = Integer.parseInt( rs );
					}else {
						resultCode = 3;
					}
				} else {
					resultCode = 3;
				}
			}
		} catch (Exception e) {
			statusMessage += e.toString();
			resultCode = 5;
			throw e;
		}finally {
			progressState = "-";
			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();

			System.gc();
		}


	}

	 /**
     * Sends a detail request to the server.
     * @param url Server address
     * @param requestEncoder request encoder
     * @param dir value of the "d" header
     * @param name value of the "n" header
     */
    public static void sendDetailRequest(String url, MessageEncoder requestEncoder,String dir, String name) throws Exception {
    	InputStream httpInputStream = null;
		HttpConnection httpConn = null;
		int statusCode = -1000;
		progressState =requestEncoder.suffix;
		statusMessage = "";



		try {
            //Abrir conexión
			httpConn = (HttpConnection)Connector.open(url);
            //Obtener datos de la solicitud
			String dataEncriptar = requestEncoder.joinFields();

            //El ultimo bloque siempre debe estar contenido con el tamaño justo
			if( dataEncriptar.length()%2 != 0 )
				dataEncriptar+="0";

            //Encriptar información
			byte[] b = hexToBytes(dataEncriptar);
			byte[] cifraEncriptar = encrypt( b );
			String cifraDatEncriptar = toHex(cifraEncriptar);

            //Agregar propiedades
			httpConn.setRequestProperty("dat", cifraDatEncriptar);
			// dir and name go out as the one-letter d and n headers next to dat.
			httpConn.setRequestProperty("d", dir);
			httpConn.setRequestProperty("n", name);
			httpConn.setRequestProperty("Connection", "close");
			progressState += "L";

            //Verificar código de conexión
			statusCode = httpConn.getResponseCode();

            //Si es 200 se procesa la respuesta
			if (statusCode != HttpConnection.HTTP_OK) {
				if(statusCode >= HttpConnection.HTTP_MULT_CHOICE &&
                                   statusCode < HttpConnection.HTTP_BAD_REQUEST)
					resultCode = 3;
				else
					resultCode = 4;
			} else {
				resultCode = 0;

				TreeNode rootNode = new TreeNode();

                //Obtener input stream de la conexión
				httpInputStream = httpConn.openInputStream();
                //Crear objeto XMLparser y cargarle la información
				rootNode.parse("" , httpInputStream);

				String nodeName = rootNode.name();
				if (nodeName.equals("rp")) {
					TreeNode opNode = rootNode.child("op");
					String commandCode = opNode.text("cd");
					// Command code "48" is expected; only rs is used and tx is read but not
					// logged.
					if (commandCode.equals("48")) {
						String rs = opNode.text("rs");
						String tx = opNode.text("tx");
						resultCode = Integer.parseInt( rs );
					}else {
						resultCode = 3;
					}
				} else {
					resultCode = 3;
				}
			}
		}
		catch(Exception e) {
			statusMessage += e.toString();
			resultCode = 5;
			// The caught exception is rethrown after logging, so the caller must handle it as well
			// as check resultCode.
			throw e;
		} finally {
			progressState ="-";
			if(httpInputStream!=null)
				httpInputStream.close();
			if(httpConn!=null)
				httpConn.close();

			System.gc();
		}
    }


    /**
     * Parses the version descriptor at the given URL and extracts the bank information.
     * @param url address of the version descriptor
     */
    public static VersionInfo fetchBankData(String url)throws Exception{
    	// Unlike the other calls, no encoder or encryption is used: the URL is opened with a plain
    	// request and its XML read as is.
    	HttpConnection httpConn = null;
		InputStream httpInputStream = null;
		VersionInfo bankHolder = null;

		try {

			httpConn = ( HttpConnection ) Connector.open( url );

			// progressState and statusMessage are not reset here, so "L" is appended to the "-"
			// left by an earlier call's finally block, or to the initial empty string, and
			// statusMessage keeps earlier text.
			progressState+="L";

            //Verificar que el código de conexión sea OK
			int code = httpConn.getResponseCode();
			if(code == HttpConnection.HTTP_OK) {
				resultCode = 0;
				TreeNode rootNode = new TreeNode();


				String banco = null;
				String banco_Version = null;
				String logo_Version = null;
				String urlBannerBank = null;
				String textoBanner = null;
				String copyRigthText = null;
				String crVersion = null;
				String videoVersion = null;
				String block = null;
				String resources = null;

				httpInputStream = httpConn.openInputStream();

				rootNode.parse("" , httpInputStream);

				String nodeName = rootNode.name();
				// The descriptor root must be "dt"; the tp child gives the name and the bn child
				// all version fields.
				if (nodeName.equals("dt")) {

					TreeNode bnNodeHolder = rootNode.child("tp");
					banco = bnNodeHolder.text("tx");

					bnNodeHolder = rootNode.child("bn");
					banco_Version = bnNodeHolder.text("ct");
					logo_Version = bnNodeHolder.text("cf");
					urlBannerBank = bnNodeHolder.text("ur");
					textoBanner = bnNodeHolder.text("tx");
					copyRigthText = bnNodeHolder.text("dn");
					crVersion = bnNodeHolder.text("cr");
					videoVersion =  bnNodeHolder.text("ve");
					resources = bnNodeHolder.text("ra");
					block = bnNodeHolder.text("bl");

					// ct and cf must be integers or the call ends with 5. An empty cr becomes 0,
					// and bl counts as true for any value other than empty or "0", so "1" and "2"
					// both set it.
					bankHolder = new VersionInfo(
							banco, Integer.parseInt(banco_Version),
							Integer.parseInt(logo_Version),
							urlBannerBank, textoBanner, copyRigthText,
							(crVersion.equals(""))? 0 : Integer.parseInt(crVersion),
							videoVersion, resources,
							(!block.equals("") && !block.equals("0"))
							);

				}
				else {
					// A wrong root leaves bankHolder null, so callers get null together with code
					// 3.
					resultCode = 3;
				}
			}
            //El código es diferente de OK
			else {
				if (code >= HttpConnection.HTTP_MULT_CHOICE && code < HttpConnection.HTTP_BAD_REQUEST) {
					resultCode = 3;
				}
				else {
					resultCode = 4;
				}
			}
		} catch(Exception e) {
			statusMessage += e.toString();
			resultCode = 5;
			throw e;
		}
		finally {
			progressState ="-";
			if(httpInputStream!=null)
                                httpInputStream.close();
			if(httpConn!=null)
                                httpConn.close();
			System.gc();
		}
		// Also null for every non-200 status; a VersionInfo comes back only after a "dt" reply
		// parsed without error.
		return bankHolder;
    }


	/**
	 * This method returns an integer depending of the result from server
	 *
	 */
	public static int fetchStatusCode(String url, MessageEncoder requestEncoder)
			throws Exception {
		InputStream httpInputStream = null;
		HttpConnection httpConn = null;
		int statusCode = -1000;
		progressState = requestEncoder.suffix;
		statusMessage = "";
		// rs is the return value and starts at 1, so 1 comes back whenever the status is not 200
		// or the reply is not a matching "47" reply.
		int rs = 1;

		try {

			httpConn = (HttpConnection) Connector.open(url);
			String dataSinEncriptar = requestEncoder.joinFields();

			if ((dataSinEncriptar.length() % 2) != 0) {	dataSinEncriptar += "0"; }

			//Encriptar información
			byte[] b = hexToBytes(dataSinEncriptar);
			byte[] cifraEncriptar = encrypt( b );
			String cifraDatEncriptar = toHex(cifraEncriptar);

			//Ingresar las propiedades que debe tener la conexion
			httpConn.setRequestProperty("dat",	cifraDatEncriptar);
			progressState+="L";

			//Verificar código de conexión
			statusCode = httpConn.getResponseCode();

			if (statusCode != HttpConnection.HTTP_OK) {
				if(statusCode >= HttpConnection.HTTP_MULT_CHOICE &&
                                   statusCode < HttpConnection.HTTP_BAD_REQUEST)
					resultCode = 3;
				else
					resultCode = 4;
			} else {
				resultCode = 0;

				TreeNode rootNode = new TreeNode();


				httpInputStream = httpConn.openInputStream();

				rootNode.parse("", httpInputStream);

				String nodeName = rootNode.name();

				if (nodeName.equals("rp")) {
					TreeNode operacionNode =
					rootNode.child("op");
					String codigoOperacion =
					operacionNode.text("cd");
					//El código de operación debe coincidir
					if (codigoOperacion.equals("47")) {
						String resultado = operacionNode.text("rs");
						String nota = operacionNode.text("tx");
						// The server's rs is returned rather than stored, so on success resultCode
						// stays 0 and the caller must use the return value.
						rs = Integer.parseInt(resultado);
					}else {
							resultCode = 3;
					}
				} else {
					resultCode = 3;
				}

			}
		} catch (Exception e) {
			statusMessage += e.toString();
			resultCode = 5;
			throw e;
		} finally {
			progressState = "-";
			if (httpInputStream != null)
                                httpInputStream.close();
			if (httpConn != null)
                                httpConn.close();

                        System.gc();
		}

		// resultCode still reports the transport and reply-shape outcome, separate from the
		// returned value.
		return rs;
	}

    /**
     * Posts a multipart body: dat and the notification fields go in headers, the text is the
     * Comment part, and when filename is non-null a FileName part and a FileUp part holding data
     * follow. Expects command code "45".
     */
    public static void sendMessageWithFile(String url,
    									   MessageEncoder requestEncoder,
    									   int checkBuddys,
    									   String buddys,
    									   int checkCel,
    									   String cel,
    									   String title,
    									   String text,
    									   String filename,
    									   byte[] data) throws Exception{
    	InputStream httpInputStream = null;
        HttpConnection httpConn = null;
        OutputStream httpOutputStream = null;
        statusMessage = "";

        int statusCode = -1000;
        progressState = requestEncoder.suffix;
        // The boundary value itself starts with two dashes and each delimiter adds two more, so
        // every delimiter line is "--" followed by this whole value, as multipart requires for the
        // boundary declared in Content-Type.
        String boundary = "--token65tgbnhy7iko";
        TreeNode rootNode = null;

        try {
            //Abrir conexión
            httpConn = (HttpConnection)Connector.open(url);

    		String dataEncriptar = requestEncoder.joinFields();

            //El ultimo bloque siempre debe estar contenido con el tamaño justo
			if( dataEncriptar.length()%2 != 0 )
				dataEncriptar+="0";

			//Encriptar información
			byte[] b = hexToBytes(dataEncriptar);
			byte[] cifraEncriptar = encrypt( b );
			String cifraDatEncriptar = toHex(cifraEncriptar);

			//Ingresar propiedades de envío
			httpConn.setRequestMethod(HttpConnection.POST);
            httpConn.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);
            httpConn.setRequestProperty("dat", cifraDatEncriptar);
            httpConn.setRequestProperty("notificar_buddies", String.valueOf(checkBuddys));
            httpConn.setRequestProperty("buddies", buddys);
            httpConn.setRequestProperty("notificar_telefono", String.valueOf(checkCel));
            httpConn.setRequestProperty("telefonos", cel);
            httpConn.setRequestProperty("title", title);
            httpConn.setRequestProperty("Connection", "close");



            httpOutputStream = httpConn.openOutputStream();

            // The body opens with a CRLF before the first delimiter, which the receiver treats as
            // preamble before the first part.
            writeString(httpOutputStream,"\r\n--"+boundary+"\r\n");   //multiparts header
			writeString(httpOutputStream,"Content-Disposition: form-data; name=\"Comment\"\r\n\r\n"); //comment
			// getBytes uses the device's default character encoding, so non-ASCII text is sent in
			// that charset.
			httpOutputStream.write(text.getBytes());

            // data is written only inside this branch, so it is not touched when filename is null.
            if(filename!=null ){
            	writeString(httpOutputStream,"\r\n--"+boundary+"\r\n");
            	writeString(httpOutputStream,"Content-Disposition: form-data; name=\"FileName\"\r\n\r\n");//fileName
    			httpOutputStream.write(filename.getBytes());

    			writeString(httpOutputStream,"\r\n--"+boundary+"\r\n");
            	writeString(httpOutputStream,"Content-Disposition: form-data; name=\"FileUp\";"+"filename=\""+filename+"\"\r\n");//fileName
    			// The part's type comes from getMimeType, which picks it from the file extension.
    			writeString(httpOutputStream,"Content-Type:"+getMimeType(filename)+"\r\n\r\n");
    			httpOutputStream.write(data);
            }

            // The closing delimiter ends with two extra dashes, telling the server that no parts
            // follow.
            writeString(httpOutputStream,"\r\n--"+boundary+"--\r\n");

            // Appended only after the whole body is written; getResponseCode then sends the body
            // and waits for the reply.
            progressState+="L";

            //Verificar código de conexión
            statusCode = httpConn.getResponseCode();

            //Si es 200 se procesa la respuesta
			if (statusCode != HttpConnection.HTTP_OK) {
				if(statusCode >= HttpConnection.HTTP_MULT_CHOICE &&
                                   statusCode < HttpConnection.HTTP_BAD_REQUEST)
					resultCode = 3;
				else
					resultCode = 4;
				// The HTTP status is appended on both branches, so it is logged whatever the
				// outcome.
				statusMessage += "\nHTTP: " + statusCode;
			} else {
				resultCode = 0;
				statusMessage += "\nHTTP: " + statusCode;
				rootNode = new TreeNode();


				httpInputStream = httpConn.openInputStream();
				rootNode.parse("" , httpInputStream);

				String nodeName = rootNode.name();
				if (nodeName.equals("rp")) {
					TreeNode operacionNode =
					rootNode.child("op");
					String codigoOperacion =
					operacionNode.text("cd");
					//El código de operación debe coincidir
					if (codigoOperacion.equals("45")) {
						String rs = operacionNode.text("rs");
						String tx = operacionNode.text("tx");
						statusMessage +="\nRS: " + rs
									  +"   TX: " + tx
									  +"\n"+operacionNode.toString();
						resultCode = Integer.parseInt(rs);
						statusMessage +="\nCodigo: "+ resultCode;
					}
					else {
						// An unexpected reply replaces statusMessage with the whole parsed tree's
						// text, dropping the HTTP status logged just before.
						statusMessage = rootNode.toString();
						resultCode = 3;
					}
				}
				else {
					statusMessage = rootNode.toString();
					resultCode = 3;
				}
			}

		} catch (Exception e) {
			statusMessage += e.toString();
                        resultCode = 5;
			throw e;
		} finally {
			progressState = "-";
			if(httpInputStream!=null)
				httpInputStream.close();
            // The output stream is closed after the input stream and before the connection that
            // owns both.
            if(httpOutputStream!=null)
				httpOutputStream.close();
			if (httpConn != null)
				httpConn.close();
			System.gc();
		}
    }


	/** Uploads a file to the server as a multipart POST. */
	public static void uploadFile(String url,
	                              MessageEncoder requestEncoder,
	                              String filename,
	                              byte[] file) throws Exception {

		InputStream inputStream = null;
		HttpConnection connection = null;
		OutputStream outputStream = null;
		progressState = requestEncoder.suffix;
		statusMessage = "";

		String boundary = "--token65tgbnhy7iko";

		try {
			//Create HTTP connection
			connection = (HttpConnection) Connector.open(url);

			int statusCode = -1000;
			TreeNode responseNode = null;

			//Encode XML data
			String encodedPlain = requestEncoder.joinFields();
			if (encodedPlain.length()%2 != 0) {
				encodedPlain = encodedPlain + "0";
			}

			//Encrypt data
			byte[] bytes = hexToBytes(encodedPlain);
			byte[] ciphertext = encrypt( bytes );
			String dat = toHex(ciphertext);

			//Set request properties
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);
			connection.setRequestProperty("dat", dat);
			connection.setRequestProperty("Connection", "close");

			//Open connection
			outputStream = connection.openOutputStream();

			// When filename is null the body is only the opening CRLF and the closing delimiter,
			// so the request carries no parts.
			if(filename!=null ){
				writeString(outputStream,"\r\n--"+boundary+"\r\n");
				writeString(outputStream,"Content-Disposition: form-data; name=\"FileName\"\r\n\r\n");//fileName
				outputStream.write(filename.getBytes());

				writeString(outputStream,"\r\n--"+boundary+"\r\n");
				writeString(outputStream,"Content-Disposition: form-data; name=\"FileUp\";"+"filename=\""+filename+"\"\r\n");//fileName
				writeString(outputStream,"Content-Type:"+getMimeType(filename)+"\r\n\r\n");
				outputStream.write(file);
			}

			writeString(outputStream,"\r\n--"+boundary+"--\r\n");

			progressState+="L";

			//Store code
			statusCode = connection.getResponseCode();

			//If everything is OK, process request
			if (statusCode != HttpConnection.HTTP_OK) {
				if (statusCode >= HttpConnection.HTTP_MULT_CHOICE
						&& statusCode < HttpConnection.HTTP_BAD_REQUEST) {
					resultCode = 3;
					// This call replaces statusMessage with the HTTP line rather than appending,
					// so only the HTTP status and later reply details are kept.
					statusMessage = "\nHTTP: " + statusCode;
				} else {
					resultCode = 4;
					statusMessage = "\nHTTP: " + statusCode;
				}
			} else {
				resultCode = 0;
				statusMessage = "\nHTTP: " + statusCode;
				responseNode = new TreeNode();
				// Obtain HTTP input stream
				inputStream = connection.openInputStream();
				//Create XML parser and parse data
				responseNode.parse("" , inputStream);

				//XML Parsing
				String nodeName = responseNode.name();
				// Root name and command code "67" are tested in one condition, so either mismatch
				// sets 3; the op child is looked up again inside the branch.
				if (nodeName.equals("rp") && responseNode.child("op").text("cd").equals("67")) {
					TreeNode opNode = responseNode.child("op");
					String rs = opNode.text("rs");
					String tx = opNode.text("tx");

					resultCode = Integer.parseInt( rs );

					statusMessage +="\nRS: " + rs
								  +"   TX: " + tx
								  +"\n"+opNode.toString();
				} else {
					resultCode = 3;
					statusMessage +="\nRS: " + null
									  +"   TX: " + null
									  +"\nCodigo" +resultCode;
				}
			}
		} catch (Exception e) {
			statusMessage += e.toString();
			resultCode = 5;
			throw e;
		} finally {
			progressState = "-";
			if (inputStream != null)
				inputStream.close();
			if (outputStream != null)
				outputStream.close();
			if (connection != null)
				connection.close();

			System.gc();
		}
	}


	/** Registers an account on the server. */
	public static void registerAccount(String url,
	                                   MessageEncoder requestEncoder,
	                                   Account account) throws Exception {

		InputStream inputStream = null;
		HttpConnection connection = null;
		progressState = requestEncoder.suffix;
		statusMessage = "";

		try {
			connection = (HttpConnection) Connector.open(url);
			int statusCode = -1000;
			TreeNode responseNode = null;
			String encodedPlain = null;
			// Account type 0 sends the full field string; any other type sends only the encoder's
			// second pair, padded and encrypted the same way under primaryKey.
			if (account.type == 0) {
				encodedPlain = requestEncoder.joinFields();
			}else {
				encodedPlain = requestEncoder.encodeSecondPair();
			}
			if (encodedPlain.length()%2 != 0) {
				encodedPlain = encodedPlain + "0";
			}

			//Encrypt data
			byte[] bytes = hexToBytes(encodedPlain);
			byte[] ciphertext = encrypt( bytes );
			String dat = toHex(ciphertext);


			//Set request properties
			connection.setRequestProperty("dat", dat);
			// Each header takes one account field as it stands; the int fields port and serverPort
			// are turned into decimal text.
			connection.setRequestProperty("protocol", account.displayName);
			connection.setRequestProperty("input_server", account.statusText);
			connection.setRequestProperty("input_port", account.avatarUrl);
			connection.setRequestProperty("ssl", String.valueOf(account.port));
			connection.setRequestProperty("output_server", account.serverHost);
			connection.setRequestProperty("output_port", account.serverAddress);
			connection.setRequestProperty("output_ssl", String.valueOf(account.serverPort));
			connection.setRequestProperty("name", account.personalName);
			connection.setRequestProperty("Connection", "close");
			progressState+="L";

			//Store code
			statusCode = connection.getResponseCode();

			//If everything is OK, process request
			if (statusCode != HttpConnection.HTTP_OK) {
				if (statusCode >= HttpConnection.HTTP_MULT_CHOICE
						&& statusCode < HttpConnection.HTTP_BAD_REQUEST) {
						resultCode = 3;
						statusMessage += "\nHTTP: " + statusCode;

				} else {
						resultCode = 4;
						statusMessage += "\nHTTP: " + statusCode;
				}
			} else {
				// No resultCode is preset on a 200 status; whichever reply branch runs below
				// assigns it.
				statusMessage += "\nHTTP: " + statusCode;
				TreeNode inNode = null;
				responseNode = new TreeNode();
				// Obtain HTTP input stream
				inputStream = connection.openInputStream();
				//Create XML parser and parse data
				responseNode.parse("" , inputStream);

				//XML Parsing
				String nodeName = responseNode.name();
				if (nodeName.equals("rp")) {
					TreeNode opNode = responseNode.child("op");
					String commandCode = opNode.text("cd");
					if (commandCode.equals("11")) {
						String rs = opNode.text("rs");
						String tx = opNode.text("tx");

						resultCode = Integer.parseInt( rs );

						// Any rs other than -1 is handled as success: the in child's rf text
						// becomes lastStatus and its ur text is read here.
						if (resultCode != -1) {
							inNode = responseNode.child("in");

							String rf = inNode.text("rf");
							String ur = inNode.text("ur");
							account.lastStatus = rf;
							// ur is parsed only while unreadCount still holds -1, so a count set
							// by an earlier call is kept.
							if (account.unreadCount == -1) {
								account.unreadCount = Integer.parseInt(ur);
							}

							// hasError is set to true whenever a reply other than -1 is processed.
							account.hasError = true;

						}else {
							// Only the exact tx text "Error en credenciales" maps to -3; any other
							// failure text maps to 5, and both cases log rs, tx and the op node.
							if (tx.equals("Error en credenciales")) {
								resultCode = -3;
							}else {
								resultCode = 5;
							}

							statusMessage +="\nRS: " + rs
							  +"   TX: " + tx
							  +"\n"+opNode.toString();

						}



					}else {
						resultCode = 3;
						statusMessage +="\nRS: " + null
										  +"   TX: " + null
										  +"\nCodigo" +resultCode;
					}
				} else {
					resultCode = 3;
					statusMessage +="\nRS: " + null
									  +"   TX: " + null
									  +"\nCodigo" +resultCode;
				}
			}

		} catch (Exception e) {
			statusMessage += e.toString();

			// Wrong credentials keep their own code
			if (resultCode != -3) {
				resultCode = 5;

			}
			throw e;
		} finally {
			progressState = "-";
			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();

			System.gc();
		}

	}


	/** Sends the encoded request data and reads the returned result code. */
	public static void updateStatus(String url, MessageEncoder requestEncoder) throws Exception {
		InputStream inputStream = null;
		HttpConnection connection = null;
		progressState = requestEncoder.suffix;
		statusMessage = "";

		try{
			//Create HTTP connection
			connection = (HttpConnection) Connector.open(url);

			int statusCode = -1000;
			TreeNode responseNode = null;

			//Encode XML data
			String encodedPlain = requestEncoder.joinFields();
			if (encodedPlain.length()%2 != 0) {
				encodedPlain = encodedPlain + "0";
			}

			//Encrypt data
			byte[] bytes = hexToBytes(encodedPlain);
			byte[] ciphertext = encrypt( bytes );
			String dat = toHex(ciphertext);

			//Set request properties
			connection.setRequestProperty("dat", dat);
			connection.setRequestProperty("Connection", "close");

			progressState += "L";

			//Store code
			statusCode = connection.getResponseCode();

			//If everything is OK, process request
			if (statusCode != HttpConnection.HTTP_OK) {
					if (statusCode >= HttpConnection.HTTP_MULT_CHOICE
							&& statusCode < HttpConnection.HTTP_BAD_REQUEST) {
							resultCode = 3;
							return;
					} else {
							resultCode = 4;
							return;
					}
			} else {

				// No resultCode is preset on a 200 status; the reply branches below assign it.
				responseNode = new TreeNode();
				// Obtain HTTP input stream
				inputStream = connection.openInputStream();
				//Create XML parser and parse data
				responseNode.parse("" , inputStream);
				//XML Parsing
				String nodeName = responseNode.name();
				if (nodeName.equals("rp")) {
					TreeNode opNode = responseNode.child("op");
					String commandCode = opNode.text("cd");
					// Command code "17" is expected; rs becomes resultCode and tx is read but not
					// used.
					if (commandCode.equals("17")) {
						String rs = opNode.text("rs");
						String tx = opNode.text("tx");

						resultCode = Integer.parseInt( rs );

					}else {
						resultCode = 3;
					}
				} else {
					resultCode = 3;
				}
			}
		}catch (Exception e) {
			statusMessage += e.toString();
			resultCode = 5;
			throw e;
		}
		finally {
			progressState = "-";
			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();

			System.gc();
		}
	}


	/** Deletes a single inbox item from the server. */
	public static void deleteInboxItem(String url,
	                                   MessageEncoder requestEncoder,
	                                   String direction,
	                                   String id) throws Exception {

		InputStream inputStream = null;
		HttpConnection connection = null;
		progressState = requestEncoder.suffix;
		statusMessage = "";

		try{
			//Create HTTP connection
			connection = (HttpConnection) Connector.open(url);

			int statusCode = -1000;
			TreeNode responseNode = null;

			//Encode XML data
			String encodedPlain = requestEncoder.joinFields();
			if (encodedPlain.length()%2 != 0) {
				encodedPlain = encodedPlain + "0";
			}

			//Encrypt data
			byte[] bytes = hexToBytes(encodedPlain);
			byte[] ciphertext = encrypt( bytes );
			String dat = toHex(ciphertext);

			//Set request properties
			connection.setRequestProperty("dat", dat);
			// id names the item and direction goes out in the reference header.
			connection.setRequestProperty("id", id);
			connection.setRequestProperty("reference", direction);
			connection.setRequestProperty("Connection", "close");

			progressState += "L";

			//Store code
			statusCode = connection.getResponseCode();

			//If everything is OK, process request
			if (statusCode != HttpConnection.HTTP_OK) {
					if (statusCode >= HttpConnection.HTTP_MULT_CHOICE
							&& statusCode < HttpConnection.HTTP_BAD_REQUEST) {
							resultCode = 3;
							return;
					} else {
							resultCode = 4;
							return;
					}
			} else {

				responseNode = new TreeNode();
				// Obtain HTTP input stream
				inputStream = connection.openInputStream();
				//Create XML parser and parse data
				responseNode.parse("" , inputStream);
				//XML Parsing
				String nodeName = responseNode.name();
				if (nodeName.equals("rp")) {
					TreeNode opNode = responseNode.child("op");
					String commandCode = opNode.text("cd");
					// Command code "13" confirms the deletion; rs and tx are logged and rs becomes
					// resultCode.
					if (commandCode.equals("13")) {
						String rs = opNode.text("rs");
						String tx = opNode.text("tx");

						resultCode = Integer.parseInt( rs );

						statusMessage +="\nRS: " + rs
								+"   TX: " + tx
								+"\n";
					}else {
						resultCode = 3;
						statusMessage +="\nRS: " + null
								  +"   TX: " + null
								  +"\nCodigo" +resultCode;
					}
				} else {
					resultCode = 3;
					statusMessage +="\nRS: " + null
							  +"   TX: " + null
							  +"\nCodigo" +resultCode;
				}
			}
		}catch (Exception e) {
			statusMessage += e.toString();
			resultCode = 5;
			throw e;
		}
		finally {
			progressState = "-";
			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();

			System.gc();
		}
	}

	/** Returns the items associated with the given reference from the server. */
	public static Vector fetchPlaylists(String url,
	                                    MessageEncoder requestEncoder,
	                                    String id,
	                                    short playlistType) throws Exception {

		InputStream inputStream = null;
		HttpConnection connection = null;
		progressState = requestEncoder.suffix;
		statusMessage = "";
		// list is returned empty for non-200 statuses and unexpected replies, so resultCode must
		// be checked to tell those from an empty result.
		Vector list = new Vector();

		try{
			//Create HTTP connection
			connection = (HttpConnection) Connector.open(url);

			int statusCode = -1000;
			TreeNode responseNode = null;

			//Encode XML data
			String encodedPlain = requestEncoder.joinFields();
			if (encodedPlain.length()%2 != 0) {
				encodedPlain = encodedPlain + "0";
			}

			//Encrypt data
			byte[] bytes = hexToBytes(encodedPlain);
			byte[] ciphertext = encrypt( bytes );
			String dat = toHex(ciphertext);

			//Set request properties
			connection.setRequestProperty("dat", dat);
			// Only id goes out, as the reference header; playlistType is not sent but is stamped
			// on each returned Contact.
			connection.setRequestProperty("reference", id);
			connection.setRequestProperty("Connection", "close");
			progressState += "L";

			//Store code
			statusCode = connection.getResponseCode();

			//If everything is OK, process request
			if (statusCode != HttpConnection.HTTP_OK) {
					if (statusCode >= HttpConnection.HTTP_MULT_CHOICE
							&& statusCode < HttpConnection.HTTP_BAD_REQUEST) {
						resultCode = 3;
						statusMessage += "\nHTTP: " + statusCode;
					} else {
						resultCode = 4;
						statusMessage += "\nHTTP: " + statusCode;
					}
			} else {
				statusMessage += "\nHTTP: " + statusCode;

				responseNode = new TreeNode();
				// Obtain HTTP input stream
				inputStream = connection.openInputStream();
				//Create XML parser and parse data
				responseNode.parse("" , inputStream);
				//XML Parsing
				String nodeName = responseNode.name();
				if (nodeName.equals("rp")) {
					TreeNode opNode = responseNode.child("op");
					String commandCode = opNode.text("cd");
					if (commandCode.equals("18")) {
						String rs = opNode.text("rs");
						String tx = opNode.text("tx");

						resultCode = Integer.parseInt( rs );

						statusMessage +="\nRS: " + rs
									  +"   TX: " + tx
                                      +"\n"+opNode.toString();

						Vector childNodes = responseNode.children;

						// Every child after the first becomes a Contact built from its pn and mu
						// texts and the caller's playlistType, appended in reply order.
						for (int i = 1; i < childNodes.size(); i++) {
							TreeNode productNode = (TreeNode)childNodes.elementAt(i);

							String title = productNode.text("pn");
							String mediaUrl = productNode.text("mu");

							Contact item = new Contact(
									title,
									mediaUrl,
									playlistType);

							list.addElement(item);
						}


					}else {
						resultCode = 3;
						statusMessage +="\nRS: " + null
									  +"   TX: " + null
									  +"\nCodigo" +resultCode;
					}
				} else {
					resultCode = 3;
					statusMessage +="\nRS: " + null
								  +"   TX: " + null
								  +"\nCodigo" +resultCode;
				}
			}
		}catch (Exception e) {
			statusMessage += e.toString();
			resultCode = 5;
			throw e;
		}
		finally {
			progressState = "-";
			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();

			System.gc();
		}

		// The Vector holds Contacts only after a matching "18" reply.
		return list;
	}

	/** Marks an item on the server with the given status. */
	public static void markItem(String url, MessageEncoder requestEncoder, String direction, String id, int status) throws Exception {
		InputStream inputStream = null;
		HttpConnection connection = null;
		progressState = requestEncoder.suffix;
		statusMessage = "";

		try{
			//Create HTTP connection
			connection = (HttpConnection) Connector.open(url);

			int statusCode = -1000;
			TreeNode responseNode = null;

			//Encode XML data
			String encodedPlain = requestEncoder.joinFields();
			if (encodedPlain.length()%2 != 0) {
				encodedPlain = encodedPlain + "0";
			}

			//Encrypt data
			byte[] bytes = hexToBytes(encodedPlain);
			byte[] ciphertext = encrypt( bytes );
			String dat = toHex(ciphertext);

			//Set request properties
			connection.setRequestProperty("dat", dat);
			connection.setRequestProperty("id", id);
			connection.setRequestProperty("reference", direction);
			// status goes out as decimal text in the mark header, together with the id and
			// reference headers.
			connection.setRequestProperty("mark", String.valueOf(status));
			connection.setRequestProperty("Connection", "close");

			progressState += "L";

			//Store code
			statusCode = connection.getResponseCode();
			// The HTTP status is logged before the early returns, so it is kept even for a non-200
			// reply.
			statusMessage += "\nHTTP: " + statusCode;
			//If everything is OK, process request
			if (statusCode != HttpConnection.HTTP_OK) {
					if (statusCode >= HttpConnection.HTTP_MULT_CHOICE
							&& statusCode < HttpConnection.HTTP_BAD_REQUEST) {
							resultCode = 3;
							return ;
					} else {
							resultCode = 4;
							return ;
					}
			} else {

				responseNode = new TreeNode();
				// Obtain HTTP input stream
				inputStream = connection.openInputStream();
				//Create XML parser and parse data
				responseNode.parse("" , inputStream);
				//XML Parsing
				String nodeName = responseNode.name();
				if (nodeName.equals("rp")) {
					TreeNode opNode = responseNode.child("op");
					String codigoOperacion = opNode.text("cd");
					// Command code "14" is expected; only rs is used.
					if (codigoOperacion.equals("14")) {
						String rs = opNode.text("rs");
						String tx = opNode.text("tx");

						resultCode = Integer.parseInt( rs );
					}else {
						resultCode = 3;
					}
				} else {
					resultCode = 3;
				}
			}
		}catch (Exception e) {
			statusMessage += e.toString();
			resultCode = 5;
			throw e;
		}
		finally {
			progressState = "-";
			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();

			System.gc();
		}

	}


	/** Retrieves a page of message items from the server. */
	public static Vector fetchItemList(String url,
	                                   MessageEncoder requestEncoder,
	                                   int startIndex,
	                                   int maxResults,
	                                   String direction) throws Exception {

		InputStream inputStream = null;
		HttpConnection connection = null;
		progressState = requestEncoder.suffix;
		statusMessage = "";
		Vector list = new Vector();


		try{
			//Create HTTP connection
			connection = (HttpConnection) Connector.open(url);

			int statusCode = -1000;
			TreeNode responseNode = null;

			//Encode XML data
			String encodedPlain = requestEncoder.joinFields();
			if (encodedPlain.length()%2 != 0) {
				encodedPlain = encodedPlain + "0";
			}

			//Encrypt data
			byte[] bytes = hexToBytes(encodedPlain);
			byte[] ciphertext = encrypt( bytes );
			String dat = toHex(ciphertext);

			//Set request properties
			connection.setRequestProperty("dat", dat);
			// startIndex, maxResults and direction go out in the index, list and reference
			// headers.
			connection.setRequestProperty("index", String.valueOf(startIndex));
			connection.setRequestProperty("list", String.valueOf(maxResults));
			connection.setRequestProperty("reference", direction);
			connection.setRequestProperty("Connection", "close");
			progressState += "L";

			//Store code
			statusCode = connection.getResponseCode();
			statusMessage += "\nHTTP: " + statusCode;

			//If everything is OK, process request
			if (statusCode != HttpConnection.HTTP_OK) {
					if (statusCode >= HttpConnection.HTTP_MULT_CHOICE
							&& statusCode < HttpConnection.HTTP_BAD_REQUEST) {
							resultCode = 3;
					} else {
							resultCode = 4;
					}
			} else {
				responseNode = new TreeNode();
				// Obtain HTTP input stream
				inputStream = connection.openInputStream();
				//Create XML parser and parse data
				responseNode.parse("" , inputStream);

				//XML Parsing
				String nodeName = responseNode.name();
				if (nodeName.equals("rp")) {
					TreeNode opNode = responseNode.child("op");
					String commandCode = opNode.text("cd");
					// Command code "12" marks an item list reply.
					if (commandCode.equals("12")) {
						String rs = opNode.text("rs");
						String tx = opNode.text("tx");

						resultCode = Integer.parseInt( rs );

						statusMessage +="\nRS: " + rs
									  +"   TX: " + tx
                                      +"\n"+opNode.toString();

						Vector childNodes = responseNode.children;


						for (int i = 1; i < childNodes.size(); i++) {
							TreeNode messageNode = (TreeNode)childNodes.elementAt(i);

							String sender = messageNode.text("sd");

							String buddy = messageNode.text("pn");

							String subject = messageNode.text("sj");

							String bubbleColor = messageNode.text("mc");

							String date = messageNode.text("dt");
							// Keeps characters 0 to 5 and 8 to 9 of dt, dropping 6 and 7, so a
							// ten-character value "AAAAAABBCC" becomes "AAAAAACC". A shorter value
							// throws StringIndexOutOfBoundsException and ends the call with 5.
							date = date.substring(0,6) + date.substring(8, 10);

							String time = messageNode.text("hr");

							String attachmentId = messageNode.text("at");

							String read = messageNode.text("rd");

							String id = messageNode.text("id");

							String text = messageNode.child("tx").text();

							MessageRecord item = new MessageRecord(id,
									sender,
									buddy,
									subject,
									bubbleColor,
									text,
									date,
									time,
									read,
									attachmentId
									);

							// When maxItems is -1 the loop is skipped; otherwise children "at1" up
							// to "at" plus maxItems are added in order, so maxItems 2 reads at1
							// and at2.
							if (item.maxItems != -1) {
								for (int j = 1; j < item.maxItems + 1; j++) {
									item.addItem(messageNode.child("at"+j).text());
								}
							}


							// Items are appended in reply order, with their extra children already
							// added.
							list.addElement(item);
						}

					}else {
						resultCode = 3;
						statusMessage +="\nRS: " + null
										  +"   TX: " + null
										  +"\nCodigo" +resultCode;
					}
				} else {
					resultCode = 3;
					statusMessage +="\nRS: " + null
									  +"   TX: " + null
									  +"\nCodigo" +resultCode;
				}
			}
		}catch (Exception e) {
			statusMessage += e.toString();
			resultCode = 5;
			throw e;
		}finally {
			progressState = "-";
			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();

			System.gc();
		}

		// The Vector holds items only after a matching "12" reply; on every other path it is
		// empty.
		return list;
	}


	/** Publishes a post with an optional attached file on the server. */
	public static void publishPost(String url,
	                               MessageEncoder requestEncoder,
	                               int checkBuddys,
	                               String buddys,
	                               int checkCel,
	                               String cel,
	                               String title,
	                               String text,
	                               String filename,
	                               String tagsBrowser,
	                               String tagsPersonal,
	                               int privacy,
	                               byte[] data) throws Exception {

		InputStream inputStream = null;
		HttpConnection connection = null;
		OutputStream outputStream = null;
		progressState = requestEncoder.suffix;
		statusMessage = "";

		String boundary = "--token65tgbnhy7iko";

		try {

			connection = (HttpConnection) Connector.open(url);

			int statusCode = -1000;
			TreeNode responseNode = null;

			//Encode XML data
			String encodedPlain = requestEncoder.joinFields();
			if (encodedPlain.length()%2 != 0) {
				encodedPlain = encodedPlain + "0";
			}

			//Encrypt data
			byte[] bytes = hexToBytes(encodedPlain);
			byte[] ciphertext = encrypt( bytes );
			String dat = toHex(ciphertext);

			//Set request properties
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);
			connection.setRequestProperty("dat", dat);
			connection.setRequestProperty("notificar_buddies", String.valueOf(checkBuddys));
			connection.setRequestProperty("buddies", buddys);
			connection.setRequestProperty("notificar_telefono", String.valueOf(checkCel));
			connection.setRequestProperty("telefonos", cel);
			connection.setRequestProperty("title", title);
			// The tag strings and the privacy flag travel as headers next to the same notification
			// headers that sendMessageWithFile sends.
			connection.setRequestProperty("tags_browser", tagsBrowser);
			connection.setRequestProperty("tags_personal", tagsPersonal);
			connection.setRequestProperty("privacy", String.valueOf(privacy));
			connection.setRequestProperty("Connection", "close");

			//Open connection
			outputStream = connection.openOutputStream();

			writeString(outputStream,"\r\n--"+boundary+"\r\n");   //multiparts header
			writeString(outputStream,"Content-Disposition: form-data; name=\"Comment\"\r\n\r\n"); //comment
			// text is the Comment part and is always written, so it must not be null even when no
			// file is attached.
			outputStream.write(text.getBytes());



			if(filename!=null){
				writeString(outputStream,"\r\n--"+boundary+"\r\n");
				writeString(outputStream,"Content-Disposition: form-data; name=\"FileName\"\r\n\r\n");//fileName
				outputStream.write(filename.getBytes());

				writeString(outputStream,"\r\n--"+boundary+"\r\n");
				writeString(outputStream,"Content-Disposition: form-data; name=\"FileUp\";"+"filename=\""+filename+"\"\r\n");//fileName
				writeString(outputStream,"Content-Type:"+getMimeType(filename)+"\r\n\r\n");
				outputStream.write(data);
			}

			// The closing delimiter is written whether or not a file part was added.
			writeString(outputStream,"\r\n--"+boundary+"--\r\n");

			progressState+="L";

			//Store code
			statusCode = connection.getResponseCode();
			statusMessage += "\nHTTP: " + statusCode;

			//If everything is OK, process request
			if (statusCode != HttpConnection.HTTP_OK) {
					if (statusCode >= HttpConnection.HTTP_MULT_CHOICE
							&& statusCode < HttpConnection.HTTP_BAD_REQUEST) {
							resultCode = 3;
					} else {
							resultCode = 4;
					}
			} else {
				resultCode = 0;
				responseNode = new TreeNode();
				// Obtain HTTP input stream
				inputStream = connection.openInputStream();
				//Create XML parser and parse data
				responseNode.parse("" , inputStream);

				//XML Parsing
				String nodeName = responseNode.name();
				if (nodeName.equals("rp")) {
					TreeNode opNode = responseNode.child("op");
					String commandCode = opNode.text("cd");
					// Command code "44" is expected; rs, tx and the op node are logged.
					if (commandCode.equals("44")) {
						String rs = opNode.text("rs");
						String tx = opNode.text("tx");

						resultCode = Integer.parseInt( rs );

						statusMessage +="\nRS: " + rs
									  +"   TX: " + tx
                                      +"\n"+opNode.toString();

					}else {
						resultCode = 3;
						statusMessage +="\nRS: " + null
										  +"   TX: " + null
										  +"\nCodigo" +resultCode;
					}
				} else {
					resultCode = 3;
					statusMessage +="\nRS: " + null
									  +"   TX: " + null
									  +"\nCodigo" +resultCode;
				}
			}
		}catch (Exception e) {
			statusMessage += e.toString();
			resultCode = 5;
			throw e;
		} finally {
			progressState = "-";
			if (inputStream != null)
				inputStream.close();
			if (outputStream != null)
				outputStream.close();
			if (connection != null)
				connection.close();

			System.gc();
		}
    }


	/**
	 * Posts a "Text" part and, when filename is non-null, the FileName and FileUp parts holding
	 * file, with title, destination and reference as headers. Expects command code "46", the same
	 * code sendTextWithFile checks.
	 */
	public static void sendReferencedFile(String url,
	                                      MessageEncoder requestEncoder,
	                                      String title,
	                                      String destination,
	                                      String text,
	                                      byte[] file,
	                                      String filename,
	                                      String reference) throws Exception {

		InputStream inputStream = null;
		HttpConnection connection = null;
		OutputStream outputStream = null;
		progressState = requestEncoder.suffix;
		statusMessage = "";

		String boundary = "--token65tgbnhy7iko";

		try{
				//Create HTTP connection
			connection = (HttpConnection) Connector.open(url);

				int statusCode = -1000;
				TreeNode responseNode = null;

				//Encode XML data
				String encodedPlain = requestEncoder.joinFields();
				if (encodedPlain.length()%2 != 0) {
					encodedPlain = encodedPlain + "0";
				}

				//Encrypt data
				byte[] bytes = hexToBytes(encodedPlain);
				byte[] ciphertext = encrypt( bytes );
				String dat = toHex(ciphertext);


			//Set request properties
				connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);
                connection.setRequestProperty("dat", dat);
                // title and destination go out in the asunto and destinatario headers, reference
                // in its own header.
                connection.setRequestProperty("asunto", title);
                connection.setRequestProperty("destinatario", destination);
                connection.setRequestProperty("reference", reference);
                connection.setRequestProperty("Connection", "close");


								//Open connection
    		outputStream = connection.openOutputStream();

            writeString(outputStream,"\r\n--"+boundary+"\r\n");   //multiparts header
			// Unlike sendMessageWithFile, the text part here is named "Text" rather than
			// "Comment".
			writeString(outputStream,"Content-Disposition: form-data; name=\"Text\"\r\n\r\n"); //comment
			outputStream.write(text.getBytes());

            if(filename!=null ){
            	writeString(outputStream,"\r\n--"+boundary+"\r\n");
            	writeString(outputStream,"Content-Disposition: form-data; name=\"FileName\"\r\n\r\n");//fileName
    			outputStream.write(filename.getBytes());

    			writeString(outputStream,"\r\n--"+boundary+"\r\n");
            	writeString(outputStream,"Content-Disposition: form-data; name=\"FileUp\";"+"filename=\""+filename+"\"\r\n");//fileName
    			writeString(outputStream,"Content-Type:"+getMimeType(filename)+"\r\n\r\n");
    			outputStream.write(file);
            }

            writeString(outputStream,"\r\n--"+boundary+"--\r\n");
				progressState+="L";

				statusCode = connection.getResponseCode();
				// The output stream is closed here once the response code has been read, before
				// the reply body is parsed.
				if (outputStream != null)
					outputStream.close();
				statusMessage += "\nHTTP: " + statusCode;
				//If everything is OK, process request
			if (statusCode != HttpConnection.HTTP_OK) {
				if (statusCode >= HttpConnection.HTTP_MULT_CHOICE && statusCode < HttpConnection.HTTP_BAD_REQUEST) {
					resultCode = 3;
				} else {
					resultCode = 4;
				}
			} else {
				resultCode = 0;
				responseNode = new TreeNode();
				// Obtain HTTP input stream
				inputStream = connection.openInputStream();
				//Create XML parser and parse data
				responseNode.parse("" , inputStream);

				//XML Parsing
				String nodeName = responseNode.name();
				if (nodeName.equals("rp")) {
					TreeNode opNode = responseNode.child("op");
					String commandCode = opNode.text("cd");
					if (commandCode.equals("46")) {
						String rs = opNode.text("rs");
						String tx = opNode.text("tx");

						resultCode = Integer.parseInt( rs );

						statusMessage +="\nRS: " + rs
									  +"   TX: " + tx
                                      +"\n"+opNode.toString();
					}else {
						resultCode = 3;
						statusMessage +="\nRS: " + null
										  +"   TX: " + null
										  +"\nCodigo" +resultCode;
					}
				} else {
					resultCode = 3;
					statusMessage +="\nRS: " + null
									  +"   TX: " + null
									  +"\nCodigo" +resultCode;
				}
			}
		}catch (Exception e) {
			// resultCode is set before the message is appended; the values left for the caller are
			// the same as in the other calls.
			resultCode = 5;
			statusMessage += e.toString();
			throw e;
		} finally {
			progressState = "-";
			if (inputStream != null)
				inputStream.close();
			if (outputStream != null)
				outputStream.close();
			if (connection != null)
				connection.close();

			System.gc();
		}

	}

	/**
	 * Sends a text with an optional attached file.
	 * @param checkBuddys 1 to send the buddies header
	 * @param buddys buddies to notify
	 * @param checkCel 1 to send the phone numbers header
	 * @param cel phone numbers to notify
	 * @throws Exception
	 */
	public static void sendTextWithFile(String url,
                                       MessageEncoder requestEncoder,
                                       int checkBuddys,
                                       String buddys,
                                       int checkCel,
                                       String cel,
                                       String title,
                                       String destination,
                                       String text,
                                       byte[] file,
                                       String filename) throws Exception {

		InputStream inputStream = null;
		HttpConnection connection = null;
		OutputStream outputStream = null;
		progressState = requestEncoder.suffix;
		statusMessage = "";

		String boundary = "--token65tgbnhy7iko";

		try{
				//Create HTTP connection
				connection = (HttpConnection) Connector.open(url);

				int statusCode = -1000;
				TreeNode responseNode = null;

				//Encode
				String encodedPlain = requestEncoder.joinFields();
				if (encodedPlain.length()%2 != 0) {
					encodedPlain = encodedPlain + "0";
				}

				//Encrypt
				byte[] bytes = hexToBytes(encodedPlain);
				byte[] ciphertext = encrypt( bytes );
				String dat = toHex(ciphertext);


			//Set request properties
			connection.setRequestMethod(HttpConnection.POST);
                connection.setRequestProperty("Content-Type",
                                              "multipart/form-data; boundary="+
                                              boundary);
                connection.setRequestProperty("dat", dat);
                connection.setRequestProperty("notificar_buddies", String.valueOf(checkBuddys));
                // buddies is sent only when checkBuddys is exactly 1 and telefonos only when
                // checkCel is 1; any other flag value sends just the flag header.
                if (checkBuddys == 1) {
                	connection.setRequestProperty("buddies", buddys);
                }
                connection.setRequestProperty("notificar_telefono", String.valueOf(checkCel));
                if (checkCel == 1) {
                	connection.setRequestProperty("telefonos", cel);
                }
                connection.setRequestProperty("asunto", title);
                connection.setRequestProperty("destinatario", destination);
                connection.setRequestProperty("Connection", "close");


				//Open connection
				outputStream = connection.openOutputStream();

            	writeString(outputStream,"\r\n--"+boundary+"\r\n");   //multiparts header
				writeString(outputStream,"Content-Disposition: form-data; name=\"Text\"\r\n\r\n"); //comment
				outputStream.write(text.getBytes());

            	if(filename!=null ){
            		writeString(outputStream,"\r\n--"+boundary+"\r\n");
            		writeString(outputStream,"Content-Disposition: form-data; name=\"FileName\"\r\n\r\n");//fileName
    				outputStream.write(filename.getBytes());

    				writeString(outputStream,"\r\n--"+boundary+"\r\n");
            		writeString(outputStream,"Content-Disposition: form-data; name=\"FileUp\";"+"filename=\""+filename+"\"\r\n");//fileName
    				writeString(outputStream,"Content-Type:"+getMimeType(filename)+"\r\n\r\n");
    				outputStream.write(file);
            	}

            	writeString(outputStream,"\r\n--"+boundary+"--\r\n");
				progressState += "L";

				//Store code
				statusCode = connection.getResponseCode();
				statusMessage += "\nHTTP: " + statusCode;

				//If everything is OK, proceed
				if (statusCode != HttpConnection.HTTP_OK) {
					if (statusCode >= HttpConnection.HTTP_MULT_CHOICE
							&& statusCode < HttpConnection.HTTP_BAD_REQUEST) {
						resultCode = 3;
					} else {
						resultCode = 4;
					}
				} else {
					resultCode = 0;
					responseNode = new TreeNode();
					// Obtain HTTP input stream
					inputStream = connection.openInputStream();
					//Create XML parser and parse data
					responseNode.parse("" , inputStream);

					//XML Parsing
					String nodeName = responseNode.name();
					if (nodeName.equals("rp")) {
						TreeNode opNode = responseNode.child("op");
						String commandCode = opNode.text("cd");
						// Command code "46" is expected, as in sendReferencedFile; only rs is
						// read.
						if (commandCode.equals("46")) {
							String rs = opNode.text("rs");
							String tx = opNode.text("tx");

							resultCode = Integer.parseInt( rs );
						}else {
							resultCode = 3;
						}
					} else {
						resultCode = 3;
					}
				}

		} catch (Exception e) {
			resultCode = 5;
			statusMessage += e.toString();
			throw e;
		} finally {
			progressState = "-";
			if (inputStream != null)
				inputStream.close();
			if (outputStream != null)
				outputStream.close();
			if (connection != null)
				connection.close();

			System.gc();
		}
	}


	/** Sends both encrypted data blocks and stores the ZEDID credentials returned by the server. */
	public static void verifyZedIdWithMd5(String url,
	                                      MessageEncoder requestEncoder,
	                                      MessageEncoder requestCodeEncoder)
	                                      throws Exception {

		InputStream inputStream = null;
		HttpConnection connection = null;
		progressState = requestEncoder.suffix;
		statusMessage = "";

		try{
			//Create HTTP connection
			connection = (HttpConnection) Connector.open(url);

			int statusCode = -1000;
			TreeNode rootNode = null;
			String rs = "";

			// The first block uses the full field string of requestEncoder and is encrypted under
			// primaryKey through encrypt.
			String encodedPlain = requestEncoder.joinFields();

			if (encodedPlain.length()%2 != 0) {
				encodedPlain = encodedPlain + "0";
			}

			//Encrypt data
			byte[] bytes = hexToBytes(encodedPlain);
			byte[] ciphertext = encrypt( bytes );
			String dat = toHex(ciphertext);

			// The second block uses only the code encoder's first pair of fields, padded to even
			// length the same way.
			String encodedPlain2 = requestCodeEncoder.encodeFirstPair();

			if (encodedPlain2.length()%2 != 0) {
				encodedPlain2 = encodedPlain2 + "0";
			}

			byte[] bytes2 = hexToBytes(encodedPlain2);
			// dat2 is encrypted under secondaryKey while dat uses primaryKey, so the two headers
			// carry blocks under different keys.
			byte[] ciphertext2 = encryptBlocks(bytes2,secondaryKey);
			String dat2 = toHex(ciphertext2);

			//Set request properties
			connection.setRequestProperty("dat", dat);
			// dat2 is already a String, so String.valueOf returns the same text.
			connection.setRequestProperty("dat2", String.valueOf(dat2));

			progressState += "L";

			//Store code
			statusCode = connection.getResponseCode();
			statusMessage += "\nHTTP: " + statusCode;

			//If everything is OK, process request
			if (statusCode != HttpConnection.HTTP_OK) {
					if (statusCode >= HttpConnection.HTTP_MULT_CHOICE
							&& statusCode < HttpConnection.HTTP_BAD_REQUEST) {
							resultCode = 3;
					} else {
							resultCode = 4;
					}
			} else {
				resultCode = 0;
				rootNode = new TreeNode();
				// Obtain HTTP input stream
				inputStream = connection.openInputStream();
				//Create XML parser and parse data
				rootNode.parse("" , inputStream);
				//XML Parsing
				String nodeName = rootNode.name();
				if (nodeName.equals("rp")) {
					TreeNode opNode = rootNode.child("op");
					String commandCode = opNode.text("cd");
					// Command code "66" is expected here; verifyZedIdSimple expects "68" but
					// otherwise reads the reply the same way.
					if (commandCode.equals("66")) {
						rs = opNode.text("rs");
						String tx = opNode.text("tx");
						resultCode = Integer.parseInt( rs );

						// When zd is present and non-empty it is hex ciphertext, decrypted under
						// secondaryKey and turned back into lowercase hex.
						String encodedConfig = rootNode.optValue("zd");
						if (encodedConfig != null && !encodedConfig.equals("")) {
							byte[] bytesDatConfig = decryptBlocks(hexToBytes(encodedConfig),secondaryKey);
							String zedIdPassword =
							(toHex(bytesDatConfig)).toLowerCase();

							// Keeps the first 35 hex characters, so the decrypted data must give
							// at least 18 bytes or substring throws and the call ends with 5. The
							// first 3 characters, prefixed with "0", become icc, the other 32
							// become zedid, and pass and fullPass get all 35.
							String zedIdPass = zedIdPassword.substring(0, 35);
							AppState.credentials.pass = zedIdPass;
							AppState.credentials.icc = "0"+zedIdPass.substring(0, 3);
							AppState.credentials.zedid = zedIdPass.substring(3);
							AppState.credentials.fullPass = zedIdPass;
							// The credentials are saved through RmsStorage right after being set
							// in AppState.credentials.
							RmsStorage.saveZedid();

						}

						String md5String = rootNode.optValue("sc");
						if (md5String != null && !md5String.equals("")) {
						}

						// md5String is logged as read, which gives the text "null" when sc is
						// absent.
						statusMessage +="\nRS: " + rs
						  +"   TX: " + tx
						  +"\nmd5"+md5String;


					}else {
						resultCode = 3;
						statusMessage +="\nRS: " + null
										  +"   TX: " + null
										  +"\nCodigo" +resultCode;
					}
				} else {
					resultCode = 3;
					statusMessage +="\nRS: " + null
									  +"   TX: " + null
									  +"\nCodigo" +resultCode;
				}
			}

		} catch (Exception e) {
			statusMessage += e.toString();
			resultCode = 5;
			throw e;
		} finally {
			progressState = "-";
			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();

			System.gc();
		}
	}


	/** Sends both encrypted data blocks and stores the ZEDID credentials returned by the server. */
	public static void verifyZedIdSimple(String url,
	                                     MessageEncoder requestEncoder,
	                                     MessageEncoder requestCodeEncoder)
	                                     throws Exception {

		InputStream inputStream = null;
		HttpConnection connection = null;
		progressState = requestEncoder.suffix;
		statusMessage = "";

		try{
			//Create HTTP connection
			connection = (HttpConnection) Connector.open(url);

			int statusCode = -1000;
			TreeNode rootNode = null;

			String rs = "";

			String encodedPlain = requestEncoder.joinFields();

			if (encodedPlain.length()%2 != 0) {
				encodedPlain = encodedPlain + "0";
			}

			//Encrypt data
			byte[] bytes = hexToBytes(encodedPlain);
			byte[] ciphertext = encrypt( bytes );
			String dat = toHex(ciphertext);

			// As in verifyZedIdWithMd5, the second block holds only the code encoder's first pair
			// and is encrypted under secondaryKey.
			String encodedPlain2 = requestCodeEncoder.encodeFirstPair();

			if (encodedPlain2.length()%2 != 0) {
				encodedPlain2 = encodedPlain2 + "0";
			}

			byte[] bytes2 = hexToBytes(encodedPlain2);
			byte[] ciphertext2 = encryptBlocks(bytes2,secondaryKey);
			String dat2 = toHex(ciphertext2);

			//Set request properties
			connection.setRequestProperty("dat", dat);
			connection.setRequestProperty("dat2", String.valueOf(dat2));

			progressState += "L";

			//Store code
			statusCode = connection.getResponseCode();
			statusMessage += "\nHTTP: " + statusCode;

			//If everything is OK, process request
			if (statusCode != HttpConnection.HTTP_OK) {
					if (statusCode >= HttpConnection.HTTP_MULT_CHOICE
							&& statusCode < HttpConnection.HTTP_BAD_REQUEST) {
							resultCode = 3;
					} else {
							resultCode = 4;
					}
			} else {
				resultCode = 0;
				rootNode = new TreeNode();
				// Obtain HTTP input stream
				inputStream = connection.openInputStream();
				//Create XML parser and parse data
				rootNode.parse("" , inputStream);
				//XML Parsing
				String nodeName = rootNode.name();
				if (nodeName.equals("rp")) {
					TreeNode opNode = rootNode.child("op");
					String commandCode = opNode.text("cd");
					// Command code "68" is expected; the reply then goes through the same zd
					// handling as in verifyZedIdWithMd5, without logging rs and tx.
					if (commandCode.equals("68")) {
						rs = opNode.text("rs");
						String tx = opNode.text("tx");
						resultCode = Integer.parseInt( rs );

						// zd is decrypted only when present and non-empty; otherwise the stored
						// credentials are left unchanged.
						String encodedConfig = rootNode.optValue("zd");
						if (encodedConfig != null && !encodedConfig.equals("")) {
							byte[] bytesDatConfig = decryptBlocks(hexToBytes(encodedConfig),secondaryKey);
							String zedIdPassword =
							(toHex(bytesDatConfig)).toLowerCase();

							// The 35 lowercase hex characters are split into a 3-character prefix,
							// stored as icc with a leading "0", and a 32-character zedid.
							String zedIdPass = zedIdPassword.substring(0, 35);
							AppState.credentials.pass = zedIdPass;
							AppState.credentials.icc = "0"+zedIdPass.substring(0, 3);
							AppState.credentials.zedid = zedIdPass.substring(3);
							AppState.credentials.fullPass = zedIdPass;
							RmsStorage.saveZedid();

						}

						String md5String = rootNode.optValue("sc");
						if (md5String != null && !md5String.equals("")) {
						}
					}else {
						resultCode = 3;
					}
				} else {
					resultCode = 3;
				}
			}

		} catch (Exception e) {
			statusMessage += e.toString();
			resultCode = 5;
			throw e;
		} finally {
			progressState = "-";
			if (inputStream != null)
				inputStream.close();
			if (connection != null)
				connection.close();

			System.gc();
		}
	}

//---------------------------------------------------------------------------
//Java utility methods
//---------------------------------------------------------------------------


	private static void writeString(OutputStream stream, String str) throws Exception {
		// Uses the device's default encoding; the delimiters and part headers written through it
		// are plain ASCII.
		stream.write(str.getBytes());
	}

	/**
	 * Encrypt blocks of 8 bytes with the given key.
	 * @param data array with data to encrypt (zero-padded to a multiple of 8 bytes)
	 * @param key encryption key
	 * @return encrypted data
	 */
	private static byte[] encryptBlocks(byte[] data, int[] key) {
		int cifrarTemp;
		int blockSize = 8;
		byte[] temporal;
		// Rounds up to whole blocks: 10 bytes give 1 full block plus a remainder, so
		// blocksQuantity is 2 and the output is 16 bytes.
		int blocksQuantity = data.length/blockSize;

		if( data.length%blockSize > 0)
			blocksQuantity++;
		temporal = new byte[blocksQuantity* blockSize ];
		byte[] cifra = new byte[temporal.length];

		// The new array starts zero-filled, so the bytes after data stay 0 and are encrypted as
		// part of the last block.
		System.arraycopy(data,0,temporal,0,data.length);

		for (int i = 0; i < blocksQuantity; ++i) {
			cifrarTemp = i * blockSize;
			// Each block is encrypted on its own with the same key, so equal 8-byte plaintext
			// blocks give equal ciphertext blocks.
			byte[] bloqueTemporal = xteaBlock(temporal,cifrarTemp,false,key);
			System.arraycopy(bloqueTemporal,0,cifra,cifrarTemp,blockSize);
		}
		return cifra;
	}

	/**
	 * Same block loop as encryptBlocks but always under primaryKey; every request's dat header
	 * comes from here. An empty array gives zero blocks and an empty result, which toHex turns
	 * into an empty string.
	 */
	public static byte[] encrypt(byte[] data) {
		int cifrarTemp;
		int blockSize = 8;
		byte[] temporal;
		int blocksQuantity = data.length/blockSize;

		if( data.length%blockSize > 0)
			blocksQuantity++;
		temporal = new byte[blocksQuantity* blockSize ];
		byte[] cifra = new byte[temporal.length];

		System.arraycopy(data,0,temporal,0,data.length);

		for (int i = 0; i < blocksQuantity; ++i) {
			cifrarTemp = i * blockSize;
			byte[] bloqueTemporal = xteaBlock(temporal,cifrarTemp,false,primaryKey);
			System.arraycopy(bloqueTemporal,0,cifra,cifrarTemp,blockSize);
		}
		return cifra;

	}

	/**
	 * Decrypt blocks of 8 bytes with the given key.
	 * @param data array with data to decrypt (multiple of 8 bytes)
	 * @param key encryption key
	 * @return decrypted data
	 */
	private static byte[] decryptBlocks(byte[] data, int[] key) {
		// Output length equals input length and only whole 8-byte blocks are decrypted, so for a
		// 20-byte input the last 4 bytes stay 0.
		byte[] plainText = new byte[data.length];
		int blockSize = 8;
		int blocksQuantity = data.length / blockSize;

		for (int i = 0; i < blocksQuantity; ++i) {
			int cifrarTemp = i * blockSize;
			byte[] bloqueTemporal = xteaBlock(data,cifrarTemp,true,key);
			System.arraycopy(bloqueTemporal,0,plainText,cifrarTemp,blockSize);
		}
		return plainText;
	}

	/** Encrypts or decrypts one 8-byte XTEA block (32 rounds, little-endian words). */
    private static byte[] xteaBlock(byte[] data, int offset,boolean decrypt, int[] key){
        int i = offset;

        // Bytes are read little-endian, so 01 02 03 04 gives y = 0x04030201; the top byte needs no
        // mask because shifting it left by 24 drops its sign-extension bits.
        int y = data[i++] & 255 |(data[i++] & 255)<< 8 |(data[i++] & 255)<< 16|data[i++]<< 24;
        int z = data[i++] & 255 |(data[i++] & 255)<< 8 |(data[i++] & 255)<< 16|data[i  ]<< 24;

		// DELTA is the XTEA round constant; sum grows by it once per round.
		final int DELTA = 0x9e3779b9;
		int n = 32;
        int sum = 0;
        if (!decrypt) {
            // The loop body runs exactly 32 times; each pass updates y with the key word picked by
            // the low 2 bits of sum, then z with the word picked by bits 11 and 12 of the updated
            // sum.
            for (sum=0; n-->0; ) {
                y += (z<<4 ^ z>>5) + z ^ sum + key[sum & 3];
                sum += DELTA;
                z += (y<<4 ^ y>>5) + y ^ sum + key[(sum>>>11) & 3];
            }
        } else {
            // Decryption starts sum at 32 times DELTA modulo 2^32, the value encryption ends with,
            // and undoes the rounds in reverse, subtracting where encryption adds.
            for (sum=0xC6EF3720; n-->0; ) {
                z -= (y<<4 ^ y>>5) + y ^ sum + key[(sum>>>11) & 3];
                sum -= DELTA;
                y -= (z<<4 ^ z>>5) + z ^ sum + key[sum & 3];
            }
        }

        //Create eight bytes
        byte[] bloqueConstruido = new byte[8];
        int pos = 0;
        // y and z are written back little-endian, mirroring the read above, so decrypting a block
        // restores the original byte order.
        bloqueConstruido[pos++] = (byte)(y );
        bloqueConstruido[pos++] = (byte)(y >>> 8);
        bloqueConstruido[pos++] = (byte)(y >>> 16);
        bloqueConstruido[pos++] = (byte)(y >>> 24);
        bloqueConstruido[pos++] = (byte)(z );
        bloqueConstruido[pos++] = (byte)(z >>> 8);
        bloqueConstruido[pos++] = (byte)(z >>> 16);
        bloqueConstruido[pos++] = (byte)(z >>> 24);

        return bloqueConstruido;
    }
	/**
	 * Converts a byte array to string in hexdecimal format
	 * @param data byte array
	 */
	public static String toHex(byte[] data) {
		// Produces two uppercase hex digits per byte with no separators, the form the dat headers
		// carry and hexToBytes reads back.
		return bytesToHex(data, false);
	}

	/**
	 * Converts a byte array value to string to show
	 * as used hexdecimal format.
	 */
	private static String bytesToHex(byte[] data, boolean useSpace) {
		StringBuffer hex = new StringBuffer( 2 * data.length );
		for (int i = 0; i < data.length; ++i) {
			int b = data[i] & 0xff;
			// Values below 0x10 get a leading zero so every byte is two digits: byte 5 gives "05"
			// and byte -1 masks to 255 and gives "ff".
			if (b < 0x10) hex.append('0');
			hex.append( Integer.toHexString(b) );
			if (useSpace) hex.append(' ');
		}
		// Integer.toHexString yields lowercase digits, so the whole string is uppercased at the
		// end, turning "ff" into "FF".
		return hex.toString().toUpperCase();
	}

	/**
	 * Converts a hex string representing a byte array to real byte array
	 */
	public static byte[] hexToBytes(String hex) {
		// The length is halved with integer division, so a lone trailing digit is ignored: "ABC"
		// yields only 0xAB, which is why callers pad odd strings with "0".
		byte[] data = new byte[ hex.length()/2];
		// Each pair is parsed in base 16 and cast to byte, so "FF" gives 255 and stores -1; a pair
		// with a non-hex character throws NumberFormatException.
		for (int i = 0; i < data.length; ++i)
			data[i] = (byte) Integer.parseInt( hex.substring(2*i, 2*i+2), 16);
		return data;

	}

		//------------------------------------------------------------------

	/*	Determines the MIME type, based on file extension.
	* @param name filename
	* @return mime type
	*/
	private static String getMimeType(String name){
		// Without a dot lastIndexOf returns -1 and ext becomes the whole name, so "README" gives
		// "image/x-README".
		int posPunto = name.lastIndexOf('.');
		String ext = name.substring(posPunto+1);
		// The suffix match is case-sensitive: "a.jpg" gives "image/x-jpg" but "a.JPG" falls
		// through to the default branch.
		if(name.endsWith(".png") || name.endsWith(".jpg") ||
			 name.endsWith(".gif") || name.endsWith(".bmp"))
			return "image/x-"+ext;
		else if(name.endsWith(".mp3") || name.endsWith(".amr") ||
						name.endsWith(".awb") || name.endsWith(".mmf"))
			return "audio/x-"+ext;
		else if(name.endsWith(".3gp") || name.endsWith(".mp4"))
			return "video/x-"+ext;
		// Any other extension is labelled as an image too, so "notes.txt" gives "image/x-txt".
		return "image/x-"+ext;
	}

}
