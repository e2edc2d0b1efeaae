/*
 * Stand-in for the expense server's receipt endpoints, which can't be had here. It answers the
 * requests that ReceiptUploadService makes, on 127.0.0.1 at the port it is given, and keeps each
 * receipt it takes in the folder it is given: the file, and beside it a .properties file with the
 * form fields and the file's content type.
 */
package receiptserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * GET AUTH_PATH: 200 when the Authorization header is the token, else 401.
 * POST to a path ending in /uploadReceipts, or to any other path with the token: a multipart form
 * with a "file" part is kept and answered 200; without one, 400. Any other POST: 401.
 */
public class ReceiptServer {

	public static final String AUTH_PATH = "/receiptsAuth";

	private final HttpServer server;
	private final File folder;
	private final String token;
	private int received;

	public ReceiptServer(int port, File folder, String token) throws IOException {
		this.folder = folder;
		this.token = token;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean authorised = token.equals(exchange.getRequestHeaders().getFirst("Authorization"));
		int status = 404;
		if ("GET".equals(exchange.getRequestMethod()) && AUTH_PATH.equals(path)) {
			status = authorised ? 200 : 401;
		} else if ("POST".equals(exchange.getRequestMethod())) {
			status = path.endsWith("/uploadReceipts") || authorised ? receive(exchange) : 401;
		}
		byte[] body = String.valueOf(status).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private int receive(HttpExchange exchange) {
		try {
			Map<String, List<FileItem>> parts = new FileUpload(new DiskFileItemFactory()).parseParameterMap(new RequestContext() {
				@Override
				public String getCharacterEncoding() {
					return StandardCharsets.UTF_8.name();
				}

				@Override
				public int getContentLength() {
					return -1;
				}

				@Override
				public String getContentType() {
					return exchange.getRequestHeaders().getFirst("Content-Type");
				}

				@Override
				public InputStream getInputStream() {
					return exchange.getRequestBody();
				}
			});
			if (!parts.containsKey("file")) {
				return 400;
			}
			FileItem file = parts.remove("file").get(0);
			Properties fields = new Properties();
			for (List<FileItem> field : parts.values()) {
				fields.setProperty(field.get(0).getFieldName(), field.get(0).getString());
			}
			String name;
			synchronized (this) {
				name = ++received + "-" + new File(file.getName()).getName();
			}
			file.write(new File(folder, name));
			fields.setProperty("contentType", file.getContentType());
			try (OutputStream out = new FileOutputStream(new File(folder, name + ".properties"))) {
				fields.store(out, null);
			}
			return 200;
		} catch (Exception e) {
			return 400;
		}
	}

	/**
	 * Arguments: port, folder, token.
	 */
	public static void main(String[] args) throws IOException {
		File folder = new File(args[1]);
		folder.mkdirs();
		ReceiptServer server = new ReceiptServer(Integer.parseInt(args[0]), folder, args[2]);
		server.start();
		System.out.println("Receipt server on " + server.url("/") + ", auth path " + AUTH_PATH + ", receipts in " + folder);
	}
}
