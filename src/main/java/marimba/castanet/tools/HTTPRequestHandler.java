/*
 * Serves one accepted client socket of a local HTTP proxy on a pooled thread. It reads the request
 * line and MIME header, then either answers a GET from a channel of a transmitter the workspace
 * already knows, or forwards the GET or POST to the network and relays the reply. A forwarded
 * reply whose content-type is "application/marimba" is read as a tuner URL and channel name
 * instead, and that channel is created, started and redirected to its controls page. The
 * constructor counts the request and queues the handler, and run's finally block closes the socket
 * and request and undoes the counters. The reply helpers all build on httpReply, which leaves the
 * header block open for the caller to finish.
 */
package marimba.castanet.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Enumeration;

import marimba.castanet.client.CastanetChannel;
import marimba.castanet.client.CastanetConstants;
import marimba.castanet.client.CastanetFile;
import marimba.castanet.client.CastanetObject;
import marimba.castanet.client.CastanetTransmitter;
import marimba.castanet.http.HTTPRequest;
import marimba.io.FastInputStream;
import marimba.io.FastOutputStream;

/**
 * Extends URLConnection with a null URL, so connect does nothing and the inherited static
 * guessContentTypeFromName is used for local content; as a Runnable it is executed by the proxy's
 * pool.
 */
final class HTTPRequestHandler extends URLConnection implements Runnable, CastanetConstants {

  // Ctor

  HTTPRequestHandler(HTTPProxy proxy, Socket socket) {
    super(null);
    this.proxy = proxy;
    this.socket = socket;
    // Balanced by addRequest(-1) in run's finally block once the pool has run this handler.
    proxy.addRequest(1);
    proxy.pool.add(this, null, "HTTPRequestHandler", 5);
  }

  public void connect() {
    // required by URLConnection
  }

  // Main

  public void run() {
    HTTPRequest request = null;
    boolean connection = false;
    // Read once per request; it decides whether traffic may be forwarded and whether the subscribe
    // and update commands are accepted.
    boolean net = proxy.ws.getEnvironment().networkEnabled();
    try {
      // Read client request
      FastInputStream input = new FastInputStream(socket.getInputStream(), 4096);
      String header = input.readLine();
      int space = header.indexOf(' ');
      int next = header.indexOf(' ', space + 1);
      URL url = new URL(header.substring(space + 1, next).trim());

      proxy.ws.notify(703, url);

      // Create HTTP request
      request = proxy.ws.getHTTPManager().create(url);

      // Read the MIME header
      int length = -1;
      String line = input.readLine();
      while (line != null && line.length() > 0) {
        int i = line.indexOf(':');
        if (i > 0) {
          String key = line.substring(0, i).trim();
          String val = line.substring(i + 1).trim();
          String lower = key.toLowerCase();
          // Proxy-* headers are dropped unless request.proxy() reports true; Content-Length is
          // kept aside rather than forwarded.
          if (!lower.startsWith("proxy-") || request.proxy()) {
            if (lower.startsWith("content-length")) {
              try {
                // An unparsable value leaves length at -1, which later turns a POST into the
                // IOException branch and a 400 reply.
                length = Integer.parseInt(val);
              }
              catch (NumberFormatException e) {
              }
            } else {
              request.addField(key, val);
            }
          }
        }
        line = input.readLine();
      }

      // Handshake with net
      int reply;
      // Only GET requests are checked against local transmitters; POST always goes to the network.
      if (header.startsWith("GET")) {
        // Get the transmitter
        String host = url.getHost();
        int port = url.getPort();
        // With no port in the URL, 80 is used, so the transmitter lookup key looks like "h:80".
        if (port < 0) {
          port = 80;
        }
        CastanetTransmitter transmitter = proxy.ws.getTransmitter(host + ":" + port);
        if (transmitter != null) {
          String file = url.getFile();
          // Example: file "/news/dir/a.html?start" gives path "news/dir/a.html" and subcmd
          // "start", then cname "news" and fname "dir/a.html".
          String path = file.substring(1);
          String subcmd = null;
          int queryIdx = path.indexOf('?');
          if (queryIdx >= 0) {
            subcmd = path.substring(queryIdx + 1);
            path = path.substring(0, queryIdx);
          }
          int i = path.indexOf('/');
          String cname = path;
          String fname = "";
          if (i >= 0) {
            fname = path.substring(i + 1);
            cname = path.substring(0, i);
          }
          if (cname.length() == 0) {
            cname = "index";
          }
          CastanetChannel chan = transmitter.getChannel(cname);
          if (chan != null ) { 
            // Every subcommand branch ends at the return below it; without network, "subscribe"
            // and "update" fall to the last branch and get 403 unless they start with "log=".
            if (subcmd != null) {
              if ("controls".equals(subcmd)) {
                successReply(chan.getName());
                controlReply(chan);
                tuneinReply();
              } else if ("start".equals(subcmd)) {
                chan.start();
                redirectControls(chan);
              } else if ("restart".equals(subcmd)) {
                chan.restart();
                redirectControls(chan);
              } else if ("stop".equals(subcmd)) {
                chan.stop();
                redirectControls(chan);
              } else if ("unsubscribe".equals(subcmd)) {
                chan.unsubscribe();
                redirectControls(chan);
              } else if (net && "subscribe".equals(subcmd)) {
                chan.subscribe();
                redirectControls(chan);
              } else if (net && "update".equals(subcmd)) {
                chan.update();
                redirectControls(chan);
              } else {
                String logQuery = subcmd;
                if (logQuery.startsWith("log=")) {
                  // form query is "log=string,/relative/url"
                  String logString = logQuery = logQuery.substring(4);
                  int commaIdx = logQuery.indexOf(',');
                  if (commaIdx >= 0) {
                    // a goto url is passed after the comma
                    logQuery = logQuery.substring(commaIdx + 1);
                    logString = logString.substring(0, commaIdx);
                  }
                  int len = logString.length();
                  byte[] log = new byte[len];
                  // This String.getBytes form keeps only the low eight bits of each char.
                  logString.getBytes(0, len, log, 0);
                  chan.appendLog(log);
                  if (logQuery.indexOf(':') < 0) {
                    // a relative goto url is passed
                    int slash = fname.lastIndexOf('/');
                    if (slash >= 0) {
                      logQuery = fname.substring(0, slash+1) + logQuery;
                    }
                    port = (port == 80) ? -1 : port;
                    logQuery = "http://" + host + ((port < 0) ? "" : ":" + port) + "/" + cname + "/" + logQuery;
                  }
                  System.out.println("LOG: " + logString);
                  System.out.println("GOTO: " + logQuery);
                  redirectReply(logQuery);
                } else {
                  errorReply(403, "Invalid command: " + subcmd);
                }
              }
              return;
            } else {
              // A non-empty fname not ending in "/" names a file; otherwise the request falls
              // through to the index or start redirect below.
              if (!fname.endsWith("/") && fname.length() != 0) {
                switch (chan.getChannelStatus()) {
                  case 401:
                  case 402:
                    errorReply(403, "Channel not subscribed");
                    return;
                }
                // Each pass strips leading slashes and either serves the file or follows one "../"
                // hop to a sibling channel of the same transmitter.
                while (true) {
                  // remove all the leading "/"
                  while (fname.startsWith("/")) {
                    fname = fname.substring(1);
                  }
                  if (!fname.startsWith("../")) {
                    // Content request
                    CastanetFile cfile = chan.getFile(fname);
                    if (cfile == null) {
                      errorReply(404, "File not found: " + fname);
                      return;
                    }
                    // When the name gives no type, a channel property "mime.type.<ext>" is tried
                    // if the last dot comes after the last slash, e.g. "a/b.vrml" looks up
                    // "mime.type.vrml"; a null type leaves the Content-type header out.
                    String type = URLConnection.guessContentTypeFromName(fname);
                    if (type == null) {
                      // fall back to the channel's mime type for the extension
                      int slash = fname.lastIndexOf('/');
                      int dot = fname.lastIndexOf('.');
                      if (slash < dot) {
                        type = chan.getChannelProperty("mime.type." + fname.substring(dot + 1));
                      }
                    }
                    contentReply(cfile, fname, type);
                    // With the channel property http.log set to "true", each served path is
                    // appended to the channel log.
                    if ("true".equals(chan.getChannelProperty("http.log"))) {
                      int len = fname.length();
                      byte[] log = new byte[len];
                      fname.getBytes(0, len, log, 0);
                      chan.appendLog(log);
                    }
                    return;
                  }
                  // "../" refers to another channel of the same transmitter
                  fname = fname.substring(3);
                  i = fname.indexOf('/');
                  cname = (i < 0) ? fname : fname.substring(0, i);
                  fname = fname.substring(i + 1);
                  chan = transmitter.getChannel(cname);
                  if (chan == null) {
                    errorReply(404, "Channel not found: " + cname);
                    return;
                  }
                }
              }
              // A directory or empty path on an on-demand or html-type channel redirects to its
              // index page, e.g. cname "news" and fname "" give "news/index.html"; other channels
              // are started and sent to their controls page.
              if (chan.getOnDemand() || "html".equalsIgnoreCase(chan.getChannelProperty("type"))) {
                redirectReply(url.getHost(), url.getPort(), cname + "/" + fname + "index.html");
              } else {
                // Implicitly start the channel
                chan.start();
                redirectControls(chan);
              }
              return;
            }
          } else {
            // A channel unknown to a known transmitter is forwarded to the network like any other
            // URL.
            if (!net) {
              errorReply(400, "Network disabled");
              return;
            }
            // Connect to the server
            connection = true;
            proxy.ws.addConnection(1);
            // Reconnects and resends until reply() returns something other than -1.
            while (true) {
              request.connect();
              request.get();
              reply = request.reply();
              if (reply != -1) {
                break;
              }
            }          
          }
        } else {
          if (!net) {
            errorReply(400, "Network disabled");
            return;
          }
          // Connect to the server
          connection = true;
          proxy.ws.addConnection(1);
          while (true) {
            request.connect();
            request.get();
            reply = request.reply();
            if (reply != -1) {
              break;
            }
          }          
        }
      } else if (header.startsWith("POST") && length >= 0) {
        if (!net) {
          errorReply(400, "Network disabled");
          return;
        }
        // Get the POST data
        byte[] post = new byte[length];
        input.readFully(post, 0, length);

        // Connect to the server
        connection = true;
        proxy.ws.addConnection(1);
        while (true) {
          request.connect();
          request.post(length);
          OutputStream out = request.getOutputStream();
          out.write(post, 0, length);
          out.flush();
          reply = request.reply();
          if (reply != -1) {
            break;
          }
        }                    
      } else {
        // Other methods, and POST without a usable length, end up in the IOException handler and
        // get a 400 reply.
        throw new IOException("ex.http.req");
      }

      // Is this a Marimba reply?
      try {
        // An IOException while relaying just returns without an error page, because a status line
        // may already be on the socket.
        if (!"application/marimba".equals(request.getField("content-type"))) {

          // No, this is a client request => proxy it
          FastOutputStream out = new FastOutputStream(socket.getOutputStream(), 4096);
          out.print("HTTP/1.0 " + reply + " " + request.getMessage() + "\r\n");
          Enumeration en = request.getFields();
          while (en.hasMoreElements()) {
            String key = (String)en.nextElement();
            // The relayed status line is always HTTP/1.0 and the upstream Connection header is
            // left out.
            if (!key.equalsIgnoreCase("Connection")) {
              out.print(key);
              out.print(": ");
              out.print(request.getField(key));
              out.print("\r\n");
            }
          }
          out.print("\r\n");
          out.flush();

          // Proxy the server
          byte[] buf = new byte[4096];
          InputStream in = request.getInputStream();
          while (true) {
            // Copies until read returns zero or -1, flushing each chunk to the client.
            length = in.read(buf, 0, buf.length);
            if (length <= 0) {
              break;
            }
            out.write(buf, 0, length);
            out.flush();
          }
          return;
        }
      } catch (IOException e) {
        return;
      }

      // Subscribe to the channel named in the reply
      input = new FastInputStream(request.getInputStream());
      input.readLine();
      input.readLine();
      String tunerURL = input.readLine();
      String desc = input.readLine();
      if (tunerURL == null || desc == null) {
        errorReply(403, "Invalid reply");
        return;
      }
      // Names containing '/' or '.' are refused before any transmitter or channel is created.
      if (desc.indexOf('/') >= 0 || desc.indexOf('.') >= 0) {
        errorReply(403, "Invalid channel: " + desc);
        return;
      }
      // If either the transmitter or the channel cannot be created, control reaches the 403 reply
      // below.
      CastanetTransmitter trans = proxy.ws.getTransmitterCreate(tunerURL);
      if (trans != null) {
        CastanetChannel chan = trans.getChannelCreate(desc);
        if (chan != null) {
          chan.start();
          redirectControls(chan);
          return;
        }
      }
      errorReply(403, "Bad channel http://" + tunerURL + "/" + desc);
    }
    catch (MalformedURLException e) {
      errorReply(400, "Bad URL: " + e.getMessage());
    } catch (UnknownHostException e) {
      URL u = request.getURL();
      String h = u.getHost();
      if (h.indexOf('.') >= 0) {
        errorReply(503, "Unknown Host: " + e.getMessage());          
      } else {
        redirectReply("www." + h + ".com", u.getPort(), u.getFile());
      }
    } catch (IOException e) {
      errorReply(400, "I/O Error");
    } catch (Throwable t) {
      // Any other failure is printed and reported as 500 with the throwable's text.
      t.printStackTrace();
      errorReply(500, "Exception: " + t);
    } finally {
      // Runs on every exit path, including the early returns, so the socket is always closed and
      // both counters are restored.
      try {
        socket.close();
      } catch (IOException e) {
      }
      if (request != null) {
        request.close();
      }
      proxy.addRequest(-1);
      if (connection) {
        proxy.ws.addConnection(-1);
      }
    }
  }

  /**
   * Writes the status line, User-Agent, an optional Content-type and, when expire is set,
   * "Expires: 0"; the blank line ending the header is left to the caller, and nothing is flushed
   * here.
   */
  FastOutputStream httpReply(int code, String reason, String content, boolean expire) throws IOException {
    FastOutputStream out = new FastOutputStream(socket.getOutputStream(), 4096);
    out.print("HTTP/1.0 ");
    out.print(code);
    out.print(' ');
    out.print(reason);
    out.print("\r\n");
    out.print("User-Agent: ");
    out.print(proxy.ws.getEnvironment().getHTTPUserAgent());
    out.print("\r\n");
    if (content != null) {
      out.print("Content-type: ");
      out.print(content);
      out.print("\r\n");
    }
    if (expire) {
      out.print("Expires: 0\r\n");
    }
    return out;
  }

  /**
   * The target URL ends in "?controls", so following it re-enters run and renders the controls
   * page for this channel.
   */
  void redirectControls(CastanetChannel chan) {
    CastanetTransmitter trans = chan.getTransmitter();
    redirectReply(trans.getHost(), trans.getPort(), chan.getEncodedName() + "?controls");
  }

  void redirectReply(String host, int port, String path) {
    StringBuffer u = new StringBuffer();
    u.append("http://").append(host);
    if (port >= 0 && port != 80) {
      u.append(':').append(port);
    }
    if (!path.startsWith("/")) {
      u.append('/');
    }
    u.append(path);
    redirectReply(u.toString());
  }

  /**
   * Sends 302 with the Location header as given and a small HTML body carrying the escaped link.
   */
  void redirectReply(String path) {
    try {
      FastOutputStream out = httpReply(302, "Found", "text/html", true);
      out.print("Location: ");
      out.print(path);
      out.print("\r\n");
      out.print("\r\n");
      out.println("<title>Document Moved</title>");
      out.print("<h1><a href=\"");
      out.print(escapeHTML(path));
      out.print("\">");
      out.print(escapeHTML(path));
      out.println("</a></h1>");
      out.flush();
    } catch (IOException e) {
    }
  }

  /**
   * Ends the header at once and writes an escaped message; an IOException is ignored and the
   * socket is still closed by run's finally block.
   */
  void errorReply(int code, String error) {
    try {
      FastOutputStream out = httpReply(code, "Error from Proxy", "text/html", true);
      out.print("\r\n");
      out.println("<title>Vendor Tuner Proxy - Error Reply</title>");
      out.println("<h1><a href=\"http://www.vendor.example/\">Vendor</a> - Error</h1>");
      out.println(escapeHTML(error));
      out.flush();
    } catch (IOException e) {
    }
  }

  /**
   * Opens the page that controlReply and tuneinReply then extend; each writes through its own
   * stream and flushes, so the parts reach the socket in call order.
   */
  void successReply(String desc) {
    try {
      FastOutputStream out = httpReply(200, "Document follows", "text/html", true);
      out.print("\r\n");
      out.println("<title>Vendor Tuner Proxy</title>");
      out.print("<h1><a href=\"http://www.vendor.example/\">Vendor</a> - ");
      out.print(escapeHTML(desc));
      out.println("</h1>");
      out.flush();
    } catch (IOException e) {
    }
  }

  void tuneinReply() {
    try {
      FastOutputStream out = new FastOutputStream(socket.getOutputStream(), 4096);
      out.println("<p>");
      out.println("<hr>");
      out.println("<a href=\"http://www.vendor.example/tunein/\">");
      out.println("<img src=\"http://www.vendor.example/images/tune_in.gif\" Width=90 HEIGHT=33 border=0>");
      out.println("</a>");
      out.flush();
    } catch (IOException e) {
    }
  }

  void controlReply(CastanetChannel chan) {
    try {
      // The transmitter's name forms the host part of each command link, followed by the channel's
      // encoded name.
      String url = "http://" + ((CastanetObject)chan.getTransmitter()).getName() + "/" + chan.getEncodedName();
      FastOutputStream out = new FastOutputStream(socket.getOutputStream(), 4096);
      out.println("<hr>");
      out.println("<ul>");
      out.println("<li><b><a href=\"" + url + "?subscribe\">subscribe </a></b>");
      out.println("<li><b><a href=\"" + url + "?start\">start</a></b>");
      out.println("<li><b><a href=\"" + url + "?restart\">restart</a></b>");
      out.println("<li><b><a href=\"" + url + "?update\">update</a></b>");
      out.println("<li><b><a href=\"" + url + "?stop\">stop</a></b>");
      out.println("<li><b><a href=\"" + url + "?unsubscribe\">unsubscribe</a></b>");
      out.println("</ul>");
      out.flush();
    } catch (IOException e) {
    }
  }

  void contentReply(CastanetFile file, String desc, String content) {
    try {
      // The file length is cast to int and sent as Content-length; the copy loop never asks for
      // more than remains and stops early if the stream ends, and a null stream sends headers
      // only.
      int length = (int)file.length();

      // Reply
      FastOutputStream out = httpReply(200, "Document follows", content, true);
      out.print("Content-length: ");
      out.print(length);
      out.print("\r\n");
      out.print("\r\n");
      out.flush();

      // Content
      InputStream in = file.getInputStream();
      if (in != null) {
        try {
          byte[] buf = new byte[4096];
          while (length > 0) {
            int len = in.read(buf, 0, Math.min(buf.length, length));
            if (len < 0) {
              break;
            }
            out.write(buf, 0, len);
            out.flush();
            length -= len;
          }
        }
        finally {
          in.close();
        }
      }
    } catch (IOException e) {
    }
  }

  /**
   * Escapes the five HTML-special characters, e.g. "a<b" becomes "a&lt;b"; null stays null.
   */
  private static String escapeHTML(String s) {
    if (s == null) {
      return null;
    }
    StringBuffer buf = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '&': buf.append("&amp;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&#39;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

  // Vars
  HTTPProxy proxy;
  Socket socket;
}
