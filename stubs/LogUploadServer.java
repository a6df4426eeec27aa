// Stand-in for the log-collection server, which can't be had here: saves each POSTed body
// as DIR/upload-N.zip, answers 200 and prints the file and its size.
// Run: java stubs/LogUploadServer.java PORT DIR
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class LogUploadServer {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[1]);
        dir.mkdirs();
        AtomicInteger count = new AtomicInteger(0);
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            File file = new File(dir, "upload-" + count.incrementAndGet() + ".zip");
            Files.write(file.toPath(), body);
            System.out.println("SAVED " + file + " " + body.length + " bytes");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("LogUploadServer listening on port " + args[0]);
    }
}
