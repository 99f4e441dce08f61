// Stand-in for the crash report server. Arguments: port (0: any), block on (true|false), threshold
// (ms, -1 keeps), records file. GET answers that strategy; POST appends the record, one line, to the
// file and answers 200. It prints its URL.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.*;

public class ReportServer {
    public static void main(String[] args) throws Exception {
        byte[] strategy = ("{\"enableBlock\":" + args[1] + ",\"blockThreshold\":" + args[2] + "}").getBytes();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestMethod().equals("POST")) {
                String record = new String(exchange.getRequestBody().readAllBytes()) + "\n";
                Files.writeString(Path.of(args[3]), record, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(200, strategy.length);
                exchange.getResponseBody().write(strategy);
            }
            exchange.close();
        });
        server.start();
        System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
