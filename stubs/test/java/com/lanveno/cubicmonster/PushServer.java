/* Stand-in for the game's push server: serves /game/c2dm/register on a loopback port (the app's register URL setting
 * points there), keeps each registration it is sent and answers "true" when a registration id came, else "false". */
package com.lanveno.cubicmonster;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.http.client.utils.URLEncodedUtils;

public class PushServer {
	
	final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();
	
	PushServer(Context context) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/game/c2dm/register", exchange -> {
			Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			registrations.add(fields);
			byte[] reply = String.valueOf(!fields.getOrDefault("registrationid", "").isEmpty()).getBytes(UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		new GCMPreferences(context).putRegisterURL("http://127.0.0.1:" + server.getAddress().getPort() + "/game/c2dm/register");
	}
	
	/** Decodes URL-encoded key=value pairs joined by '&', as a form post or a push message line holds them. */
	static Map<String, String> form(String pairs) {
		Map<String, String> fields = new LinkedHashMap<>();
		URLEncodedUtils.parse(pairs, UTF_8).forEach(pair -> fields.put(pair.getName(), pair.getValue()));
		return fields;
	}
	
	/** Waits, ten seconds at the most, for what the app's registration thread does. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
	}
}
