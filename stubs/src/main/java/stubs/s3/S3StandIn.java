/*
 * Stand-in for Amazon S3, which cannot be had here: a small HTTP server on localhost that keeps
 * objects in memory, in buckets made on first use, and serves (path-style, /bucket/key) only the
 * calls the portal's S3 client makes through the AWS SDK:
 *   PUT    /b/k                      put an object (also with the SDK's aws-chunked payload)
 *   PUT    /b/k + x-amz-copy-source  copy an object
 *   GET    /b/k, HEAD /b/k           read an object, its metadata (404 NoSuchKey if none)
 *   DELETE /b/k                      delete an object
 *   POST   /b/k?uploads              start a multipart upload
 *   PUT    /b/k?partNumber&uploadId  upload a part
 *   POST   /b/k?uploadId             complete a multipart upload (parts in the order given)
 *   DELETE /b/k?uploadId             abort a multipart upload
 * Signatures are not checked. ETags are the MD5 of the content (of a multipart object: the MD5 of
 * the parts' MD5s, "-" and the part count), as the SDK checks them.
 * Run alone: S3StandIn <port> (prints its endpoint, the setting secsignidportal.s3.endpoint).
 */
package stubs.s3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class S3StandIn
{
	private static final Pattern PART = Pattern.compile("<PartNumber>(\\d+)</PartNumber>");

	/** "bucket/key" -> content */
	private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
	private final Map<String, String> etags = new ConcurrentHashMap<>();
	/** upload ID -> part number -> content */
	private final Map<String, Map<Integer, byte[]>> uploads = new ConcurrentHashMap<>();
	private HttpServer server;

	public static void main(String[] args) throws IOException
	{
		System.out.println("S3 stand-in: " + new S3StandIn().start(Integer.parseInt(args[0])).getEndpoint());
	}

	/**
	 * Starts the server on localhost at the port (0: any free one).
	 */
	public S3StandIn start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	/**
	 * The endpoint to give the S3 client, e.g. http://localhost:4566.
	 */
	public String getEndpoint()
	{
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/**
	 * The content of the object, or null if there is none.
	 */
	public byte[] getObject(String bucket, String key)
	{
		return objects.get(bucket + "/" + key);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getRawPath();
			String name = URLDecoder.decode(path.substring(1), StandardCharsets.UTF_8);
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			String method = exchange.getRequestMethod();
			if (name.indexOf('/') <= 0)
			{
				// bucket level (e.g. does-bucket-exist): every bucket exists
				send(exchange, 200, new byte[0], null);
			}
			else if (method.equals("POST") && query.containsKey("uploads"))
			{
				String uploadId = UUID.randomUUID().toString();
				uploads.put(uploadId, new TreeMap<>());
				String[] bk = name.split("/", 2);
				sendXml(exchange, 200, "<InitiateMultipartUploadResult><Bucket>" + bk[0] + "</Bucket><Key>" + bk[1] + "</Key><UploadId>" + uploadId
						+ "</UploadId></InitiateMultipartUploadResult>");
			}
			else if (method.equals("PUT") && query.containsKey("uploadId"))
			{
				Map<Integer, byte[]> parts = uploads.get(query.get("uploadId"));
				if (parts == null)
				{
					sendError(exchange, 404, "NoSuchUpload");
					return;
				}
				byte[] data = body(exchange);
				parts.put(Integer.valueOf(query.get("partNumber")), data);
				exchange.getResponseHeaders().set("ETag", "\"" + hex(md5(data)) + "\"");
				send(exchange, 200, new byte[0], null);
			}
			else if (method.equals("POST") && query.containsKey("uploadId"))
			{
				Map<Integer, byte[]> parts = uploads.remove(query.get("uploadId"));
				if (parts == null)
				{
					sendError(exchange, 404, "NoSuchUpload");
					return;
				}
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				ByteArrayOutputStream md5s = new ByteArrayOutputStream();
				// Parts are joined in the order the request lists them. Nothing checks that part
				// numbers ascend, that each listed ETag matches its part, or that every part but
				// the last reaches 5 MiB. S3 refuses such a request with InvalidPartOrder,
				// InvalidPart or EntityTooSmall.
				Matcher m = PART.matcher(new String(body(exchange), StandardCharsets.UTF_8));
				int count = 0;
				while (m.find())
				{
					byte[] part = parts.get(Integer.valueOf(m.group(1)));
					if (part == null)
					{
						sendError(exchange, 400, "InvalidPart");
						return;
					}
					content.write(part);
					md5s.write(md5(part));
					count++;
				}
				String etag = hex(md5(md5s.toByteArray())) + "-" + count;
				objects.put(name, content.toByteArray());
				etags.put(name, etag);
				String[] bk = name.split("/", 2);
				sendXml(exchange, 200, "<CompleteMultipartUploadResult><Bucket>" + bk[0] + "</Bucket><Key>" + bk[1] + "</Key><ETag>\"" + etag
						+ "\"</ETag></CompleteMultipartUploadResult>");
			}
			else if (method.equals("DELETE") && query.containsKey("uploadId"))
			{
				// An unknown upload ID is aborted with 204 here, where S3 answers 404
				// NoSuchUpload.
				uploads.remove(query.get("uploadId"));
				send(exchange, 204, null, null);
			}
			else if (method.equals("PUT") && exchange.getRequestHeaders().containsKey("x-amz-copy-source"))
			{
				String source = URLDecoder.decode(exchange.getRequestHeaders().getFirst("x-amz-copy-source"), StandardCharsets.UTF_8);
				source = source.startsWith("/") ? source.substring(1) : source;
				body(exchange);
				byte[] data = objects.get(source);
				if (data == null)
				{
					sendError(exchange, 404, "NoSuchKey");
					return;
				}
				objects.put(name, data);
				etags.put(name, etags.get(source));
				sendXml(exchange, 200, "<CopyObjectResult><ETag>\"" + etags.get(source) + "\"</ETag></CopyObjectResult>");
			}
			else if (method.equals("PUT"))
			{
				byte[] data = body(exchange);
				objects.put(name, data);
				etags.put(name, hex(md5(data)));
				exchange.getResponseHeaders().set("ETag", "\"" + etags.get(name) + "\"");
				send(exchange, 200, new byte[0], null);
			}
			else if (method.equals("GET") || method.equals("HEAD"))
			{
				// A Range header is ignored and the whole object is sent, unlike S3, which answers
				// 206 with just the range asked for.
				byte[] data = objects.get(name);
				if (data == null)
				{
					sendError(exchange, 404, "NoSuchKey");
					return;
				}
				exchange.getResponseHeaders().set("ETag", "\"" + etags.get(name) + "\"");
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				if (method.equals("HEAD"))
				{
					exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
					exchange.sendResponseHeaders(200, -1);
					exchange.close();
				}
				else
				{
					send(exchange, 200, data, null);
				}
			}
			else if (method.equals("DELETE"))
			{
				objects.remove(name);
				etags.remove(name);
				send(exchange, 204, null, null);
			}
			else
			{
				sendError(exchange, 405, "MethodNotAllowed");
			}
		}
		catch (RuntimeException e)
		{
			sendError(exchange, 500, "InternalError");
		}
	}

	/**
	 * The request body; an aws-chunked body (the SDK's signed chunks) is taken apart.
	 */
	private static byte[] body(HttpExchange exchange) throws IOException
	{
		byte[] raw;
		try (InputStream in = exchange.getRequestBody())
		{
			raw = in.readAllBytes();
		}
		String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
		if (sha == null || !sha.startsWith("STREAMING-"))
		{
			return raw;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		while (pos < raw.length)
		{
			int lineEnd = indexOfCrlf(raw, pos);
			String header = new String(raw, pos, lineEnd - pos, StandardCharsets.US_ASCII);
			int size = Integer.parseInt(header.split(";", 2)[0].trim(), 16);
			pos = lineEnd + 2;
			if (size == 0)
			{
				break;
			}
			out.write(raw, pos, size);
			pos += size + 2;
		}
		return out.toByteArray();
	}

	private static int indexOfCrlf(byte[] data, int from)
	{
		for (int i = from; i + 1 < data.length; i++)
		{
			if (data[i] == '\r' && data[i + 1] == '\n')
			{
				return i;
			}
		}
		throw new IllegalArgumentException("A chunk header without its line end");
	}

	private static Map<String, String> query(String rawQuery)
	{
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null)
		{
			for (String pair : rawQuery.split("&"))
			{
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static void sendXml(HttpExchange exchange, int status, String xml) throws IOException
	{
		send(exchange, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8), "application/xml");
	}

	private static void sendError(HttpExchange exchange, int status, String code) throws IOException
	{
		sendXml(exchange, status, "<Error><Code>" + code + "</Code><Message>" + code + "</Message><RequestId>stand-in</RequestId></Error>");
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String contentType) throws IOException
	{
		if (contentType != null)
		{
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0)
		{
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		}
		exchange.close();
	}

	private static byte[] md5(byte[] data)
	{
		try
		{
			return MessageDigest.getInstance("MD5").digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] data)
	{
		return HexFormat.of().formatHex(data);
	}
}
