package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// A plain local stand-in for the game's rankings server, not the real one: it speaks the protocol
// the client code (RequestTask, GameMenu) uses, keeps everything in memory and forgets it when it
// stops. Start it by hand with: java stubs/RankingServer.java [port]  (default 8765, as game.jad).
//
// POST /pg/mi, body 05 05 05 | int32 L | op | 00 | zedid | tail, where the client counts L as
// 37 + tail length (44 framing-and-zedid bytes less the 7 of the marker and L), so the zedid is
// whatever lies between byte 9 and the last L - 37 bytes. The zedid is the only thing every request
// carries, so here it tells the players apart: one zedid, one player.
//   op 03 register          -> 4 + name when this zedid already has one, else 0 (the client then asks)
//   op 01 name bytes        -> 0 accepted, 2 when another zedid holds the name (any case)
//   op 07 22 01 msgId 01 01 03 int64 score int64 level 0A
//                           -> 0, msgId (echoed), list 1; 7 when this zedid has no name yet
//   op 07 22 02 type 0A     -> 0, list 1 (best scores) or list 2 (highest levels)
//   anything else           -> 1
// Answer: HTTP 200, body 05 05 05 | int32 N | N bytes, the first of them the code.
// List: int8 count (0 = none), int32 own rank (1-based, 0 = not ranked), then count x (int8 len,
// name, 3-byte tag, int64 score, int64 level); a player past the top rows takes the last row.
// GET /pg/gw?dat=... (the web link) answers a small HTML page.
public final class RankingServer implements AutoCloseable
{
	public static final int DEFAULT_PORT = 8765;
	private static final int LIST_ROWS = 10;

	private static final class Player
	{
		final String zedid;
		// a player is made when its first name is accepted
		String name;
		boolean scored;
		long score;
		long level;

		Player(String zedid)
		{
			this.zedid = zedid;
		}
	}

	private final HttpServer server;
	// kept in arrival order, so players with equal results rank in the order they came
	private final Map<String, Player> players = new LinkedHashMap<>();

	private RankingServer(HttpServer server)
	{
		this.server = server;
	}

	// port 0 takes a free port; getPort tells which
	public static RankingServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		RankingServer rankings = new RankingServer(server);
		server.createContext("/pg/mi", rankings::handleRequest);
		server.createContext("/pg/gw", rankings::handleWebLink);
		// no executor: one thread answers every exchange in turn, so the maps need no locking
		server.start();
		return rankings;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	@Override
	public void close()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		RankingServer rankings = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Rankings stand-in on http://127.0.0.1:" + rankings.getPort() + "/pg/mi and /pg/gw");
	}

	private void handleRequest(HttpExchange exchange) throws IOException
	{
		byte[] answer;
		try
		{
			answer = answer(readAll(exchange.getRequestBody()));
		}
		catch (IOException | RuntimeException e)
		{
			// not a frame the client builds
			send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.ISO_8859_1));
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(5);
		out.writeByte(5);
		out.writeByte(5);
		out.writeInt(answer.length);
		out.write(answer);
		send(exchange, 200, "application/octet-stream", bytes.toByteArray());
	}

	private byte[] answer(byte[] body) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		if (in.readByte() != 5 || in.readByte() != 5 || in.readByte() != 5)
		{
			throw new IOException("no 05 05 05 marker");
		}
		int tail = in.readInt() - 37;
		int op = in.readByte();
		in.readByte();
		int zedidLength = body.length - 9 - tail;
		if (tail < 0 || zedidLength < 0)
		{
			throw new IOException("length does not match the body");
		}
		String zedid = new String(body, 9, zedidLength, StandardCharsets.ISO_8859_1);
		in.skipBytes(zedidLength);
		Player player = players.get(zedid);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		switch (op)
		{
			case 3:
				if (player != null)
				{
					out.writeByte(4);
					writeName(out, player.name);
				}
				else
				{
					out.writeByte(0);
				}
				break;
			case 1:
			{
				String name = new String(body, body.length - tail, tail, StandardCharsets.ISO_8859_1);
				boolean held = false;
				for (Player other : players.values())
				{
					held |= other != player && name.equalsIgnoreCase(other.name);
				}
				if (held)
				{
					out.writeByte(2);
					break;
				}
				if (player == null)
				{
					player = new Player(zedid);
					players.put(zedid, player);
				}
				player.name = name;
				out.writeByte(0);
				break;
			}
			case 7:
				in.readByte();
				switch (in.readByte())
				{
					case 1:
					{
						byte messageId = in.readByte();
						in.skipBytes(3);
						long score = in.readLong();
						long level = in.readLong();
						if (player == null)
						{
							out.writeByte(7);
							break;
						}
						// best score and highest level are kept apart, one for each list
						player.score = player.scored ? Math.max(player.score, score) : score;
						player.level = player.scored ? Math.max(player.level, level) : level;
						player.scored = true;
						out.writeByte(0);
						out.writeByte(messageId);
						writeList(out, 1, player);
						break;
					}
					case 2:
					{
						int type = in.readByte();
						if (type != 1 && type != 2)
						{
							out.writeByte(1);
							break;
						}
						out.writeByte(0);
						writeList(out, type, player);
						break;
					}
					default:
						out.writeByte(1);
						break;
				}
				break;
			default:
				out.writeByte(1);
				break;
		}
		return bytes.toByteArray();
	}

	// list 1 ranks by best score, list 2 by highest level; each breaks ties with the other value
	private void writeList(DataOutputStream out, int type, Player player) throws IOException
	{
		List<Player> ranked = new ArrayList<>();
		for (Player p : players.values())
		{
			if (p.scored)
			{
				ranked.add(p);
			}
		}
		Comparator<Player> byScore = Comparator.comparingLong(p -> -p.score);
		Comparator<Player> byLevel = Comparator.comparingLong(p -> -p.level);
		ranked.sort(type == 2 ? byLevel.thenComparing(byScore) : byScore.thenComparing(byLevel));
		int own = ranked.indexOf(player) + 1;
		int count = Math.min(ranked.size(), LIST_ROWS);
		out.writeByte(count);
		out.writeInt(own);
		for (int i = 0; i < count; i++)
		{
			Player p = i == count - 1 && own > count ? player : ranked.get(i);
			writeName(out, p.name);
			// three characters of the player's zedid stand for the tag the real server sent
			out.write((p.zedid + "   ").substring(0, 3).getBytes(StandardCharsets.ISO_8859_1));
			out.writeLong(p.score);
			out.writeLong(p.level);
		}
	}

	// as RequestTask.readString reads it: one signed length byte, then the bytes
	private static void writeName(DataOutputStream out, String name) throws IOException
	{
		byte[] bytes = name.getBytes(StandardCharsets.ISO_8859_1);
		out.writeByte(bytes.length);
		out.write(bytes);
	}

	private void handleWebLink(HttpExchange exchange) throws IOException
	{
		readAll(exchange.getRequestBody());
		String query = exchange.getRequestURI().getRawQuery();
		String dat = "";
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				if (pair.startsWith("dat="))
				{
					dat = pair.substring(4);
				}
			}
		}
		String page = "<!DOCTYPE html>\n<html><head><title>Hyper Blocks</title></head><body>\n"
				+ "<h1>Hyper Blocks</h1>\n"
				+ "<p>Local stand-in for the game's web page, not the real one.</p>\n"
				+ "<p>dat: " + escape(dat) + " (" + dat.length() + " characters)</p>\n"
				+ "</body></html>\n";
		send(exchange, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; )
		{
			bytes.write(buffer, 0, n);
		}
		in.close();
		return bytes.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
