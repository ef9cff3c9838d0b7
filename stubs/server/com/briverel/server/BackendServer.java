// Part of the stand-in for the app's backend (stubs/server, test code), written for this project.
package com.briverel.server;

import com.baidu.mapapi.search.PlaceList;
import com.briverel.api.model.RequestResult;
import com.briverel.hessian.IBusinessAPI;
import com.briverel.hessian.IMessageAPI;
import com.briverel.hessian.IPayAPI;
import com.briverel.hessian.IPublicAPI;
import com.briverel.hessian.IRatingAPI;
import com.briverel.hessian.IUserAPI;
import com.briverel.hessian.IUserLineAPI;
import com.briverel.utils.LocalPrefs;
import com.caucho.hessian.io.HessianInput;
import com.caucho.hessian.io.HessianOutput;
import com.caucho.hessian.server.HessianSkeleton;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend, written for this project (test code): an in-memory server on
 * 127.0.0.1 that serves the app's own I*API interfaces with Hessian 3.1.5, one path per wrapper
 * (public, user, userline, pay, message, rating, business). Each path's calls go to the method of
 * the same name and parameter types on the first of that path's service classes that has it; a
 * method none of them has is answered with code 4404 "暂不支持". Every answer is HTTP 200. The path "geocoder" answers
 * address lookups as the web geocoder does, from the map stand-in's place list; the path "alipay" takes the payment
 * service's paid notices (PayService.alipayNotify); "pic" serves the uploaded pictures.
 */
public class BackendServer {
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Store store = new Store();
	private final PublicService publicService = new PublicService(store);
	private final HelpService helpService = new HelpService(store);
	private final GroundService groundService = new GroundService(store);
	private final FriendService friendService = new FriendService(store);
	private final InviteService inviteService = new InviteService(store);
	private final CentreService centre = new CentreService(store);
	private final PointsService pointsService = new PointsService(store, centre, inviteService);

	private BackendServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(pool);
		serve("public", IPublicAPI.class, publicService);
		PayService pay = new PayService(store, url() + "alipay");
		serve("user", IUserAPI.class, new UserService(store), helpService, groundService, new CoinService(store, pay),
				friendService, centre, pointsService, inviteService);
		LineService line = new LineService(store);
		OrderService order = new OrderService(store, line);
		serve("userline", IUserLineAPI.class, line, groundService, friendService,
				new PublishService(store), order);
		serve("pay", IPayAPI.class, pay);
		serve("message", IMessageAPI.class, new MessageService(store), friendService);
		serve("rating", IRatingAPI.class, centre, order);
		http.createContext("/pic", centre::servePicture);
		serve("business", IBusinessAPI.class, pointsService);
		http.createContext("/geocoder", ex -> {
			byte[] body = geocode(ex.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.createContext("/alipay", ex -> {
			byte[] body = pay.alipayNotify(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		http.start();
	}

	/** Starts on a free port. */
	public static BackendServer start() throws IOException {
		return new BackendServer(0);
	}

	public static BackendServer start(int port) throws IOException {
		return new BackendServer(port);
	}

	/** "http://127.0.0.1:PORT/" */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** the accounts and SMS state, for seeding and reading in tests */
	public Store store() {
		return store;
	}

	public PublicService publicService() {
		return publicService;
	}

	public HelpService helpService() {
		return helpService;
	}

	public GroundService groundService() {
		return groundService;
	}

	/** the chat, friends and call-back line, for seeding and reading in tests */
	public FriendService friendService() {
		return friendService;
	}

	/** profiles, verification and car information, for seeding in tests */
	public CentreService centreService() {
		return centre;
	}

	public PointsService pointsService() {
		return pointsService;
	}

	/** the SMS invitations, for reading in tests */
	public InviteService inviteService() {
		return inviteService;
	}

	/** Points the app's settings (LocalPrefs) at this server. */
	public BackendServer useInApp() {
		LocalPrefs.hessianUrl = url();
		LocalPrefs.geocoderUrl = url() + "geocoder?output=json&address=%s&city=%s";
		LocalPrefs.picUrl = url() + "pic/";
		LocalPrefs.photoBaseUrl = url() + "pic";
		return this;
	}

	static RequestResult ok(String msg) {
		RequestResult r = new RequestResult(false);
		r.setCode(1000);
		r.setMsg(msg);
		return r;
	}

	static RequestResult error(int code, String msg) {
		RequestResult r = new RequestResult(false);
		r.setCode(code);
		r.setMsg(msg);
		return r;
	}

	/**
	 * The web geocoder's JSON for the query's address and city (a Baidu city code or name): status 0
	 * with result.location of the first place whose name or address matches, else status 1.
	 */
	static String geocode(String rawQuery) {
		HashMap<String, String> q = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String kv : rawQuery.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0)
					q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		List<PlaceList.Place> found = PlaceList.find(q.get("address"), q.get("city"));
		if (found.isEmpty())
			return "{\"status\":1,\"msg\":\"无相关结果\"}";
		PlaceList.Place p = found.get(0);
		return String.format(Locale.US,
				"{\"status\":0,\"result\":{\"location\":{\"lng\":%.6f,\"lat\":%.6f}}}",
				p.lng, p.lat);
	}

	private void serve(String path, final Class<?> api, final Object... services) {
		Object proxy = Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[] { api },
				(p, m, args) -> dispatch(services, m, args));
		final HessianSkeleton skeleton = new HessianSkeleton(proxy, api);
		final ClassLoader loader = getClass().getClassLoader();
		http.createContext("/" + path, ex -> {
			// Hessian resolves the app's model classes through the context class loader
			Thread.currentThread().setContextClassLoader(loader);
			try {
				ex.sendResponseHeaders(200, 0);
				skeleton.invoke(new HessianInput(ex.getRequestBody()), new HessianOutput(ex.getResponseBody()));
			} catch (Throwable t) {
				t.printStackTrace();
			} finally {
				ex.close();
			}
		});
	}

	private static Object dispatch(Object[] services, Method m, Object[] args) throws Throwable {
		Method impl = null;
		Object service = null;
		for (int i = 0; impl == null && i < services.length; i++) {
			try {
				impl = services[i].getClass().getMethod(m.getName(), m.getParameterTypes());
				service = services[i];
			} catch (NoSuchMethodException e) {
			}
		}
		if (impl == null) {
			if (m.getReturnType() == RequestResult.class)
				return error(4404, "暂不支持");
			throw new UnsupportedOperationException("暂不支持: " + m.getName());
		}
		try {
			return impl.invoke(service, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
