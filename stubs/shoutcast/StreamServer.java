// Stand-in for the stations' SHOUTcast stream servers, which can't be had here. It serves, on
// loopback at the port of the setting "stream.port" (8957 by default, where the station data
// points), the stream list /listen.m3u, the live stream /stream, a file track /jingle.mp3 and
// the status page /7.html: <body>CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,
// UNIQUELISTENERS,BITRATE,SONGTITLE</body>, counted from the clients of /stream. Any other path
// gets a 404 page in text/html.
package shoutcast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class StreamServer
{
   /** Four silent MPEG-1 layer III frames at 128 kbps, 44.1 kHz. */
   static final byte[] AUDIO = new byte[4 * 417];
   static
   {
      for (int frame = 0; frame < 4; ++frame)
      {
         AUDIO[frame * 417] = (byte) 0xFF;
         AUDIO[frame * 417 + 1] = (byte) 0xFB;
         AUDIO[frame * 417 + 2] = (byte) 0x90;
      }
   }

   private final HttpServer server;
   private final int maxListeners;
   private final int bitrate;
   private volatile String songTitle;
   private int currentListeners;
   private int peakListeners;
   private final Set<InetAddress> uniqueListeners = new HashSet<>();

   private StreamServer(int port, int maxListeners, int bitrate, String songTitle) throws IOException
   {
      this.maxListeners = maxListeners;
      this.bitrate = bitrate;
      this.songTitle = songTitle;
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.createContext("/", this::handle);
      server.setExecutor(Executors.newCachedThreadPool());
      server.start();
   }

   /** Starts a server at the port of the setting "stream.port". */
   public static StreamServer start() throws IOException
   {
      return new StreamServer(Integer.getInteger("stream.port", 8957), 500, 128, "Cubaton Mix");
   }

   public int port()
   {
      return server.getAddress().getPort();
   }

   /** The song the stream plays now, shown on its status page. */
   public void setSongTitle(String title)
   {
      songTitle = title;
   }

   public void stop()
   {
      server.stop(0);
   }

   private void handle(HttpExchange exchange) throws IOException
   {
      String path = exchange.getRequestURI().getPath();
      String base = "http://127.0.0.1:" + port();
      switch (path)
      {
         case "/listen.m3u":
            send(exchange, "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:-1,Ritmo 95.7 live\n" + base + "/stream\n").getBytes(StandardCharsets.UTF_8));
            break;
         case "/stream":
            synchronized (this)
            {
               currentListeners++;
               peakListeners = Math.max(peakListeners, currentListeners);
               uniqueListeners.add(exchange.getRemoteAddress().getAddress());
            }
            try
            {
               // Sends four frames and closes, so each client counts only briefly, unlike a
               // SHOUTcast stream, which keeps playing.
               send(exchange, "audio/mpeg", AUDIO);
            }
            finally
            {
               synchronized (this)
               {
                  currentListeners--;
               }
            }
            break;
         case "/jingle.mp3":
            send(exchange, "audio/mpeg", AUDIO);
            break;
         case "/7.html":
            String status;
            synchronized (this)
            {
               // The stream status is always 1 here; a SHOUTcast server reports 0 while no source
               // is connected.
               status = currentListeners + ",1," + peakListeners + "," + maxListeners + "," + uniqueListeners.size() + "," + bitrate + "," + songTitle;
            }
            send(exchange, "text/html", ("<html><body>" + status + "</body></html>").getBytes(StandardCharsets.UTF_8));
            break;
         default:
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            byte[] page = "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, page.length);
            try (OutputStream out = exchange.getResponseBody())
            {
               out.write(page);
            }
      }
   }

   private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException
   {
      exchange.getResponseHeaders().set("Content-Type", contentType);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
         out.write(body);
      }
   }
}
