/*
 * A small working replacement for the packages' server downloads.example: serves a folder's files
 * by request path, or a 404. The code's links reach it through the proxy that proxy() sets.
 */
package example.downloads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.Executors;

public class PackageServer {
	private HttpServer server;

	public PackageServer(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(
				InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(folder, exchange.getRequestURI().getPath());
				byte body[] = file.isFile() ? Files.readAllBytes(file.toPath())
						: "404 Not Found".getBytes();
				// -1: no body, sent as Content-Length 0
				exchange.sendResponseHeaders(file.isFile() ? 200 : 404,
						body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void proxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	public void stop() {
		server.stop(0);
	}
}
