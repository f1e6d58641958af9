/*
 * Stand-in for the club's API server, for runs and tests on this machine.
 *
 * Answers POST (form fields, UTF-8) and GET requests on /w/wwa_API_<name>, whatever the host, with
 * the JSON the app reads ({"status":"OK"|"ERR","desc","retry"}; Accueil answers HTML). Data is read
 * from stubs/data.json (relative to the working directory) at start: every "day" offset there
 * counts from the day the server starts. What the app changes is kept in memory until stop().
 * Images: GET /images/... gives a small generated JPEG, GET /photos/<name> the uploaded photo (or a
 * generated one). Image and photo URLs use the host http://www.club-spectacles.example.
 * Bookings close by the server's clock (clo_heure, 17 if not given, on the day or its eve with clo_veille); a member
 * found by SearchContact stays a contact until deleted; forum topics come by latest activity; UpdateDeviceJson gives
 * data.json's mini_version and last_version.
 *
 * Run: java -cp <classes>:<android-all jar> stubs.StubServer 8642, then start the app with
 * -Dtatouvu.server=http://127.0.0.1:8642. Tests: StubServer s = StubServer.start(0); s.getUrl(); s.data(); s.stop().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

public class StubServer implements HttpHandler {

	/** Host written in image and photo URLs (the app rewrites it to this server). */
	public static final String HOST = "http://www.club-spectacles.example";
	public static final String DATA_FILE = "stubs/data.json";
	private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	private static final String[] GENRES = {"COMEDIE", "DRAMA", "CHANSONS", "TEXTES", "ENFANT", "SKETCHES", "MUSIQUE",
			"CLASSIQUE", "VISUEL", "CIRQUE", "DANSE", "TRAGEDIE", "CONTEMPORAIN"};

	private final HttpServer server;
	private final JSONObject data;
	private final LocalDate today = LocalDate.now();
	/** Bytes served under /photos/ and /images/, by path. */
	private final Map<String, byte[]> images = new HashMap<>();

	/** Thrown by an endpoint to answer {"status":"ERR","desc":desc,"retry":retry}. */
	private static class ApiError extends Exception {
		final boolean retry;
		ApiError(String desc, boolean retry) { super(desc); this.retry = retry; }
	}

	private StubServer(int port) throws IOException {
		try {
			data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
			load();
		} catch (JSONException e) {
			throw new IOException("bad " + DATA_FILE + ": " + e.getMessage(), e);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	/** Starts a server on port (0 = a free port) with the data of stubs/data.json. */
	public static StubServer start(int port) throws IOException { return new StubServer(port); }
	public int getPort() { return server.getAddress().getPort(); }
	public String getUrl() { return "http://127.0.0.1:" + getPort(); }
	public void stop() { server.stop(0); }
	/** The live data (same keys as data.json, with computed "date"s); tests read what the app changed. */
	public JSONObject data() { return data; }
	/** The day the "day" offsets count from. */
	public LocalDate today() { return today; }

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8642);
		System.out.println(s.getUrl());
	}

	/** Turns day offsets into dates and gives representations their prices. */
	private void load() throws JSONException {
		for (String name : new String[] {"representations", "articles", "critiques", "forum_messages", "messages", "notifications", "public_messages"})
			for (JSONObject o : all(name)) if (o.has("day")) o.put("date", fmt(today.plusDays(o.optInt("day"))));
		for (JSONObject r : all("representations")) {
			r.put("jour", jour(date(r)));
			JSONObject t = data.optJSONObject("tarifs").optJSONObject("" + r.optInt("spec"));
			for (Iterator<String> it = t == null ? null : t.keys(); it != null && it.hasNext(); ) {
				String k = it.next();
				if (!r.has(k)) r.put(k, t.get(k));
			}
		}
		for (JSONObject s : all("spectacles")) s.put("date_ajout", fmt(today.plusDays(s.optInt("ajout", 0))));
		for (JSONObject m : all("members")) m.put("expire", fmt(today.plusDays(m.optInt("expire_day", 365))));
		for (JSONObject f : all("forum_messages")) f.put("expire", f.has("expire_day") ? fmt(today.plusDays(f.optInt("expire_day"))) : "");
		if (!data.has("devices")) data.put("devices", new JSONObject());
	}

	//region HTTP
	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			if (path.startsWith("/images/") || path.startsWith("/photos/")) {
				byte[] b = images.get(path);
				if (b == null) images.put(path, b = jpeg(path.hashCode()));
				send(ex, 200, "image/jpeg", b);
				return;
			}
			if (!path.startsWith("/w/wwa_API_")) {
				send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			Map<String, String> p = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			Object reply;
			try {
				reply = call(path.substring("/w/wwa_API_".length()), p);
			} catch (ApiError e) {
				reply = err(e.getMessage(), e.retry);
			}
			if (reply instanceof String)
				send(ex, 200, "text/html; charset=utf-8", ((String) reply).getBytes(StandardCharsets.UTF_8));
			else
				send(ex, reply == null ? 404 : 200, "application/json; charset=utf-8",
						(reply == null ? err("Service inconnu.", false) : reply).toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
			p.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(body); }
	}

	/** A 160x120 JPEG of one colour chosen by seed. */
	private static byte[] jpeg(int seed) throws IOException {
		BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((seed & 0xff) / 255f, 0.5f, 0.8f);
		for (int y = 0; y < 120; y++) for (int x = 0; x < 160; x++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}
	//endregion

	//region Endpoints
	/** Answers one call: a JSONObject, an HTML String (Accueil), or null for an unknown name. */
	private Object call(String name, Map<String, String> p) throws Exception {
		JSONObject me;
		JSONObject r = ok();
		switch (name) {
			// --- Session ---
			case "LoginJson": {
				me = first("members", m -> m.optString("carte").equals(p.getOrDefault("carte", "").trim())
						&& m.optString("password").equalsIgnoreCase(p.getOrDefault("password", "")));
				if (me == null) throw new ApiError("Numéro de carte ou mot de passe incorrect.", false);
				String token = UUID.randomUUID().toString().replace("-", "");
				data.optJSONObject("tokens").put(token, me.optInt("id"));
				if (!p.getOrDefault("uuid", "").isEmpty()) data.optJSONObject("devices").put(p.get("uuid"), token);
				return loginReply(me, token);
			}
			case "ReloginJson":
				return loginReply(auth(p), p.get("token"));
			case "LogoutJson": {
				String token = data.optJSONObject("devices").optString(p.getOrDefault("uuid", ""), "");
				data.optJSONObject("devices").remove(p.getOrDefault("uuid", ""));
				data.optJSONObject("tokens").remove(token);
				if (p.containsKey("token")) data.optJSONObject("tokens").remove(p.get("token"));
				return r;
			}
			case "UpdateDeviceJson":
				return r.put("mini_version", data.optInt("mini_version")).put("last_version", data.optInt("last_version"));
			case "UpdateTokenJson":
				if (!data.has("push_tokens")) data.put("push_tokens", new JSONObject());
				data.optJSONObject("push_tokens").put(p.getOrDefault("uuid", ""), p.getOrDefault("token", ""));
				return r;
			case "ResetPass":
				if (first("members", m -> m.optString("email").equalsIgnoreCase(p.getOrDefault("email", "").trim())) == null)
					throw new ApiError("Aucun adhérent n'a cette adresse e-mail.", false);
				return r;

			// --- Catalogue ---
			case "GetConfig": {
				JSONArray specs = new JSONArray();
				for (JSONObject s : all("spectacles")) specs.put(specJson(s));
				return r.put("theatres", data.optJSONArray("theatres")).put("spectacles", specs).put("articles", arr(all("articles")))
						.put("nb_jours_repr", data.optInt("nb_jours_repr", 120)).put("delai_resa", data.optInt("delai_resa", 60));
			}
			case "GetSpec": {
				JSONObject s = need("spectacles", num(p, "spec"), "Spectacle introuvable.");
				return r.put("spec", specJson(s)).put("thea", find("theatres", s.optInt("theatre")));
			}
			case "GetThea":
				return r.put("thea", need("theatres", num(p, "thea"), "Théâtre introuvable."));
			case "GetArti":
				return r.put("arti", need("articles", num(p, "arti"), "Article introuvable."));
			case "Accueil":
				return accueil(member(p));
			case "ListeRepr": {
				int spec = num(p, "spec");
				auth(p);
				return r.put("repr", reprList(x -> x.optInt("spec") == spec && !date(x).isBefore(today)));
			}
			case "ListeReprDate": {
				auth(p);
				String d = p.getOrDefault("date", "");
				LocalDate day = d.length() == 8 ? LocalDate.of(Integer.parseInt(d.substring(0, 4)), Integer.parseInt(d.substring(4, 6)), Integer.parseInt(d.substring(6))) : today;
				return r.put("repr", reprList(x -> date(x).equals(day)));
			}
			case "ListeSpecNew":
				return specDates(s -> !s.has("ajout") || s.optInt("ajout") < -30 || next(s) == null ? null : s.optString("date_ajout"),
						Comparator.comparing((JSONObject o) -> LocalDate.parse(o.optString("date"), DMY)).reversed());
			case "ListeSpecUnique":
				return specDates(s -> reprs(s, true).size() == 1 ? reprs(s, true).get(0).optString("date") : null, byDate());
			case "ListeSpecPremiere":
				return specDates(s -> {
					List<JSONObject> l = reprs(s, false);
					return l.isEmpty() || date(l.get(0)).isBefore(today) ? null : l.get(0).optString("date");
				}, byDate());
			case "ListeSpecDerniere":
				return specDates(s -> {
					List<JSONObject> l = reprs(s, false);
					LocalDate last = l.isEmpty() ? null : date(l.get(l.size() - 1));
					return last == null || last.isBefore(today) || last.isAfter(today.plusDays(14)) ? null : fmt(last);
				}, byDate());
			case "ListeSpecTop": {
				JSONObject o = specDates(s -> stars(s)[0] > 0 ? next(s) : null,
						Comparator.comparingDouble((JSONObject x) -> -note(x.optInt("id"))));
				return cut(o, 10);
			}
			case "ListeSpecSelection": {
				String sel = p.getOrDefault("selection", "");
				return specDates(s -> s.optString("selection").isEmpty() || !(sel.isEmpty() || sel.equals(s.optString("selection"))) ? null : next(s), byDate());
			}
			case "ListeTopResa": {
				auth(p);
				return specDates(s -> booked(s.optInt("id")) > 0 ? next(s) : null,
						Comparator.comparingInt((JSONObject x) -> -booked(x.optInt("id"))));
			}
			case "RechercheSpec":
				return search(p);

			// --- Favourites ---
			case "ListeFavSpec": {
				JSONArray a = new JSONArray();
				for (int id : ints(auth(p), "fav_spec")) a.put(specFav(find("spectacles", id)));
				return r.put("spec", a);
			}
			case "ListeFavThea":
				return r.put("thea", theaFavs(auth(p)));
			case "ListeFavPers":
				return r.put("pers", persList(ints(auth(p), "fav_pers")));
			case "ListeFollowers": {
				int id = auth(p).optInt("id");
				List<Integer> l = new ArrayList<>();
				for (JSONObject m : all("members")) if (ints(m, "fav_pers").contains(id)) l.add(m.optInt("id"));
				return r.put("pers", persList(l));
			}
			case "AddFavSpec": return fav(auth(p), "fav_spec", "spectacles", num(p, "spec"), true);
			case "DeleteFavSpec": return fav(auth(p), "fav_spec", "spectacles", num(p, "spec"), false);
			case "AddFavThea": return fav(auth(p), "fav_thea", "theatres", num(p, "thea"), true);
			case "DeleteFavThea": return fav(auth(p), "fav_thea", "theatres", num(p, "thea"), false);
			case "AddFavPers": return fav(auth(p), "fav_pers", "members", num(p, "pers"), true);
			case "DeleteFavPers": return fav(auth(p), "fav_pers", "members", num(p, "pers"), false);
			case "AddFavRepr": return fav(auth(p), "fav_repr", "representations", num(p, "repr"), true);
			case "DeleteFavRepr": return fav(auth(p), "fav_repr", "representations", num(p, "repr"), false);

			// --- Bookings ---
			case "ListeResaJson": {
				me = auth(p);
				return r.put("resa", resaList(me, false));
			}
			case "ListeResaPast": {
				me = auth(p);
				return r.put("resa", resaList(me, true));
			}
			case "GetResa":
				return r.put("resa", resaJson(myResa(auth(p), num(p, "resa"))));
			case "CheckRepr": {
				me = auth(p);
				JSONObject repr = bookable(num(p, "repr"));
				JSONObject b = num(p, "resa") == 0 ? null : myResa(me, num(p, "resa"));
				if (b != null && b.optInt("repr") != repr.optInt("id")) throw new ApiError("Réservation introuvable.", false);
				int[] max = limits(repr, b);
				return r.put("repr", reprJson(repr)).put("max_inv", max[0]).put("max_tp1", max[1]).put("max_tp2", max[2])
						.put("max_tp3", max[3]).put("max_tp4", max[4]).put("max_places", max[5]);
			}
			case "AddResa": {
				me = auth(p);
				String uuid = p.getOrDefault("resa_uuid", "");
				int meId = me.optInt("id");
				JSONObject done = uuid.isEmpty() ? null : first("reservations", b -> b.optInt("pers") == meId && uuid.equals(b.optString("uuid")));
				if (done != null) return r.put("resa", done.optInt("id"));
				JSONObject repr = bookable(num(p, "repr"));
				int sc = num(p, "nosc");
				if (sc != 0 && first("sans_carte", g -> g.optInt("id") == sc && g.optInt("pers") == meId) == null)
					throw new ApiError("Invité introuvable.", false);
				if (first("reservations", b -> b.optInt("pers") == meId && b.optInt("repr") == repr.optInt("id") && b.optInt("sc") == sc) != null)
					throw new ApiError("Vous avez déjà une réservation pour cette représentation.", false);
				JSONObject b = new JSONObject().put("id", nextId("reservations")).put("pers", meId).put("repr", repr.optInt("id"))
						.put("sc", sc).put("uuid", uuid).put("withpart", "1".equals(p.get("withpart"))).put("comment", "");
				seats(repr, null, b, p);
				data.optJSONArray("reservations").put(b);
				return r.put("resa", b.optInt("id"));
			}
			case "ModResa": {
				JSONObject b = myResa(auth(p), num(p, "resa"));
				seats(bookable(b.optInt("repr")), b, b, p);
				return r;
			}
			case "SupResa": {
				JSONObject b = myResa(auth(p), num(p, "resa"));
				JSONObject repr = find("representations", b.optInt("repr"));
				if (date(repr).isBefore(today)) throw new ApiError("Une réservation passée ne peut pas être annulée.", false);
				repr.put("places_dispo", repr.optInt("places_dispo") + total(b)).put("inv_dispo", repr.optInt("inv_dispo") + b.optInt("inv"))
						.put("tp_dispo", repr.optInt("tp_dispo") + total(b) - b.optInt("inv"));
				remove("reservations", x -> x == b);
				return r;
			}

			// --- Guests without a card ---
			case "ListeSansCarte": {
				int id = auth(p).optInt("id");
				JSONArray a = new JSONArray();
				for (JSONObject g : sorted(filter("sans_carte", g -> g.optInt("pers") == id), Comparator.comparing((JSONObject g) -> g.optString("nom"))))
					a.put(copy(g, "id", "nom", "prenom", "tel", "email").put("locked", guestLocked(g.optInt("id"))));
				return r.put("sc", a);
			}
			case "AddSansCarte": {
				int id = auth(p).optInt("id");
				if (p.getOrDefault("nom", "").trim().isEmpty() || p.getOrDefault("prenom", "").trim().isEmpty())
					throw new ApiError("Merci d'indiquer le nom et le prénom de l'invité.", false);
				int sc = num(p, "sc");
				JSONObject g = sc == 0 ? new JSONObject().put("id", nextId("sans_carte")).put("pers", id)
						: first("sans_carte", x -> x.optInt("id") == sc && x.optInt("pers") == id);
				if (g == null) throw new ApiError("Invité introuvable.", false);
				for (String k : new String[] {"nom", "prenom", "tel", "email"}) g.put(k, p.getOrDefault(k, "").trim());
				if (sc == 0) data.optJSONArray("sans_carte").put(g);
				return r.put("id_sc", g.optInt("id"));
			}
			case "DeleteSansCarte": {
				int id = auth(p).optInt("id"), sc = num(p, "sc");
				if (first("sans_carte", x -> x.optInt("id") == sc && x.optInt("pers") == id) == null) throw new ApiError("Invité introuvable.", false);
				if (guestLocked(sc)) throw new ApiError("Cet invité a une réservation en cours.", false);
				remove("sans_carte", x -> x.optInt("id") == sc);
				return r;
			}

			// --- Critiques ---
			case "CheckCritique": {
				int id = auth(p).optInt("id");
				JSONObject s = need("spectacles", num(p, "spec"), "Spectacle introuvable.");
				JSONObject c = first("critiques", x -> x.optInt("pers") == id && x.optInt("spec") == s.optInt("id"));
				if (c != null) r.put("crit", critJson(c, false, false));
				boolean text = !List.of("CIRQUE", "DANSE", "MUSIQUE", "CLASSIQUE", "VISUEL").contains(s.optString("genre"));
				return r.put("type1", true).put("type2", true).put("type3", text).put("type4", true);
			}
			case "AddCritique": {
				int id = auth(p).optInt("id"), crit = num(p, "crit");
				JSONObject s = need("spectacles", num(p, "spec"), "Spectacle introuvable.");
				if (num(p, "star") < 1 || num(p, "star") > 5) throw new ApiError("Merci de donner une note de 1 à 5 étoiles.", true);
				JSONObject c;
				if (crit == 0) {
					if (first("critiques", x -> x.optInt("pers") == id && x.optInt("spec") == s.optInt("id")) != null)
						throw new ApiError("Vous avez déjà publié une critique de ce spectacle.", true);
					c = stamp(new JSONObject().put("id", nextId("critiques")).put("pers", id).put("spec", s.optInt("id")).put("reponse", ""));
					data.optJSONArray("critiques").put(c);
				} else if ((c = first("critiques", x -> x.optInt("id") == crit && x.optInt("pers") == id)) == null)
					throw new ApiError("Critique introuvable.", false);
				c.put("texte", p.getOrDefault("texte", "").trim());
				for (String k : new String[] {"smiley", "star", "type1", "type2", "type3", "type4"}) c.put(k, num(p, k));
				return r.put("id_crit", c.optInt("id"));
			}
			case "DeleteCritique": {
				int id = auth(p).optInt("id"), crit = num(p, "crit");
				if (!remove("critiques", x -> x.optInt("id") == crit && x.optInt("pers") == id)) throw new ApiError("Critique introuvable.", false);
				return r;
			}
			case "ListeCritJson": {
				int spec = num(p, "spec");
				return r.put("crit", critList(c -> c.optInt("spec") == spec, true, false, 0, 1000));
			}
			case "ListeCritAdh":
			case "ListeCritAmba": {
				boolean amba = name.equals("ListeCritAmba");
				return r.put("crit", critList(c -> find("members", c.optInt("pers")).optBoolean("amba") == amba, true, true, 0, 20));
			}
			case "ListeCritPers": {
				auth(p);
				int pers = num(p, "pers"), offset = num(p, "offset"), limit = p.containsKey("limit") ? num(p, "limit") : 10;
				return r.put("nb", filter("critiques", c -> c.optInt("pers") == pers).size()).put("offset", offset).put("limit", limit)
						.put("crit", critList(c -> c.optInt("pers") == pers, false, true, offset, limit));
			}

			// --- Profiles and personal data ---
			case "GetProfile": {
				auth(p);
				JSONObject m = need("members", num(p, "pers"), "Adhérent introuvable.");
				int id = m.optInt("id");
				int followers = filter("members", x -> ints(x, "fav_pers").contains(id)).size();
				return r.put("profile", new JSONObject().put("id", id).put("nom", pubName(m)).put("genre", m.optString("genre"))
						.put("desc", m.optString("presentation")).put("photo", pubPhoto(m))
						.put("intro", "Adhérent depuis " + m.optInt("adh1") + (m.optBoolean("amba") ? " · Ambassadeur" : ""))
						.put("nb_crit", filter("critiques", c -> c.optInt("pers") == id).size()).put("nb_follows", ints(m, "fav_pers").size())
						.put("nb_followers", followers).put("crit", critList(c -> c.optInt("pers") == id, false, true, 0, 10)));
			}
			case "GetProfilePerso": {
				me = auth(p);
				return r.put("profile", copy(me, "id", "genre", "pseudo", "presentation", "choix_photo")
						.put("nom", me.optString("prenom") + " " + me.optString("nom"))
						.put("photo_starter", url(me.optString("photo"))).put("photo_perso", url(me.optString("photo_profil"))));
			}
			case "UpdateProfile": {
				me = auth(p);
				int choix = num(p, "choix_photo");
				if ((choix == 1 && me.optString("photo").isEmpty()) || (choix == 2 && me.optString("photo_profil").isEmpty()))
					throw new ApiError("Aucune photo pour ce choix.", false);
				return put(me, "pseudo", p.getOrDefault("pseudo", "").trim(), "presentation", p.getOrDefault("presentation", "").trim(), "choix_photo", choix);
			}
			case "UpdatePhoto":
				return photo(auth(p), p, "photo", "/photos/" + member(p).optInt("id") + ".jpg");
			case "UpdatePhotoProfile":
				return photo(auth(p), p, "photo_profil", "/photos/p" + member(p).optInt("id") + ".jpg");
			case "GetPerso":
				me = auth(p);
				copyInto(me, r, "adr1", "adr2", "cp", "ville", "pays", "fixe", "pro", "mob", "email", "email_temp", "pass_perso");
				return r.put("photo", url(me.optString("photo")));
			case "UpdatePerso":
				me = auth(p);
				for (String k : new String[] {"adr1", "adr2", "cp", "ville", "pays", "mob"}) me.put(k, p.getOrDefault(k, "").trim());
				return r;
			case "UpdateEmail": {
				me = auth(p);
				String email = p.getOrDefault("email", "").trim();
				int id = me.optInt("id");
				if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError("Adresse e-mail invalide.", false);
				if (first("members", m -> m.optInt("id") != id && m.optString("email").equalsIgnoreCase(email)) != null)
					throw new ApiError("Cette adresse e-mail est déjà utilisée.", false);
				return put(me, "email", email, "email_temp", "");
			}
			case "UpdatePass": {
				me = auth(p);
				if (!me.optString("password").equalsIgnoreCase(p.getOrDefault("old", ""))) throw new ApiError("L'ancien mot de passe est incorrect.", false);
				if (!p.getOrDefault("new", "").matches("[0-9a-fA-F]{32}")) throw new ApiError("Nouveau mot de passe invalide.", false);
				return put(me, "password", p.get("new").toLowerCase(Locale.ROOT), "pass_perso", true);
			}
			case "GetPref":
				copyInto(auth(p).optJSONObject("pref"), r, "mail_resa", "notif_resa", "mail_hebdo", "promo_flash", "private_mess");
				return r;
			case "SetPref": {
				JSONObject pref = auth(p).optJSONObject("pref");
				for (String k : new String[] {"mail_resa", "notif_resa", "mail_hebdo", "promo_flash", "private_mess"}) pref.put(k, "1".equals(p.get(k)));
				return r;
			}

			// --- Notifications ---
			case "ListeNotif": {
				int id = auth(p).optInt("id");
				JSONArray a = new JSONArray();
				for (JSONObject n : newest(filter("notifications", n -> n.optInt("pers") == id)))
					a.put(copy(n, "id", "date", "heure", "type", "soustype", "titre", "texte", "thea", "spec", "repr", "resa", "lu"));
				return r.put("notif", a);
			}
			case "DeleteNotif": {
				int id = auth(p).optInt("id"), notif = num(p, "notif");
				if (!remove("notifications", n -> n.optInt("id") == notif && n.optInt("pers") == id)) throw new ApiError("Notification introuvable.", false);
				return r;
			}
			case "DeleteAllNotif": {
				int id = auth(p).optInt("id");
				remove("notifications", n -> n.optInt("pers") == id);
				return r;
			}

			// --- Forum ---
			case "Forum": {
				auth(p);
				JSONArray a = new JSONArray();
				for (JSONObject c : all("forum_categories")) {
					List<JSONObject> in = filter("forum_messages", f -> f.optInt("cat") == c.optInt("id"));
					int last = 0;
					for (JSONObject f : in) last = Math.max(last, f.optInt("id"));
					a.put(copy(c, "id", "niv1", "niv2", "titre", "sous_titre", "locked")
							.put("nb_mess", (int) in.stream().filter(f -> f.optInt("sujet") == 0).count()).put("last_mess", last));
				}
				return r.put("forum", a);
			}
			case "ForumListMess": {
				auth(p);
				int cat = num(p, "cat");
				return r.put("mess", topics(f -> f.optInt("cat") == cat));
			}
			case "ForumListAll":
				auth(p);
				return r.put("mess", topics(f -> true));
			case "ForumListRep": {
				auth(p);
				JSONObject f = need("forum_messages", num(p, "mess"), "Message introuvable.");
				JSONObject sujet = f.optInt("sujet") == 0 ? f : need("forum_messages", f.optInt("sujet"), "Message introuvable.");
				JSONArray a = new JSONArray();
				for (JSONObject x : sorted(filter("forum_messages", x -> x.optInt("sujet") == sujet.optInt("id")), byWhen())) a.put(forumJson(x));
				return r.put("sujet", forumJson(sujet)).put("reponses", a);
			}
			case "ForumAddMess": {
				me = auth(p);
				int id = me.optInt("id"), mess = num(p, "mess"), sujet = num(p, "sujet");
				String texte = p.getOrDefault("texte", "").trim(), titre = p.getOrDefault("titre", "").trim();
				if (texte.isEmpty()) throw new ApiError("Le message est vide.", true);
				JSONObject f;
				if (mess != 0) {
					if ((f = first("forum_messages", x -> x.optInt("id") == mess && x.optInt("pers") == id)) == null) throw new ApiError("Message introuvable.", false);
					if (!titre.isEmpty() && f.optInt("sujet") == 0) f.put("titre", titre);
					if (f.optInt("sujet") == 0 && p.containsKey("expire")) f.put("expire", p.get("expire"));
				} else {
					JSONObject topic = sujet == 0 ? null : need("forum_messages", sujet, "Sujet introuvable.");
					JSONObject cat = find("forum_categories", topic != null ? topic.optInt("cat") : num(p, "cat"));
					if (cat == null || cat.optInt("niv2") == 0) throw new ApiError("Catégorie introuvable.", false);
					if (cat.optBoolean("locked")) throw new ApiError("Cette catégorie est fermée.", true);
					if (topic == null && titre.isEmpty()) throw new ApiError("Merci de donner un titre au sujet.", true);
					f = stamp(new JSONObject().put("id", nextId("forum_messages")).put("cat", cat.optInt("id")).put("sujet", sujet).put("pers", id)
							.put("titre", topic == null ? titre : (titre.isEmpty() ? "Re" : titre)).put("expire", topic == null ? p.getOrDefault("expire", "") : ""));
					data.optJSONArray("forum_messages").put(f);
				}
				f.put("texte", texte);
				return r.put("id_mess", f.optInt("id"));
			}
			case "ForumDeleteMess": {
				int id = auth(p).optInt("id"), mess = num(p, "mess");
				if (!remove("forum_messages", f -> f.optInt("id") == mess && f.optInt("pers") == id)) throw new ApiError("Message introuvable.", false);
				remove("forum_messages", f -> f.optInt("sujet") == mess);
				return r;
			}

			// --- Private and public messages ---
			case "ListeContacts": {
				me = auth(p);
				int id = me.optInt("id");
				Map<Integer, JSONObject> last = new LinkedHashMap<>();
				Map<Integer, Integer> unread = new HashMap<>();
				for (JSONObject m : sorted(visible(id, 0), byId())) {
					int other = m.optInt("exp") == id ? m.optInt("dest") : m.optInt("exp");
					if (ints(me, "blocked").contains(other)) continue;
					last.put(other, m);
					if (m.optInt("dest") == id && !m.optBoolean("lu")) unread.merge(other, 1, Integer::sum);
				}
				JSONArray a = new JSONArray();
				for (Map.Entry<Integer, JSONObject> e : sorted(new ArrayList<>(last.entrySet()), Comparator.comparingInt((Map.Entry<Integer, JSONObject> e) -> -e.getValue().optInt("id"))))
					a.put(contactJson(find("members", e.getKey())).put("unread", unread.getOrDefault(e.getKey(), 0)).put("mess", messJson(e.getValue())));
				for (int other : ints(me, "contacts"))
					if (!last.containsKey(other) && !ints(me, "blocked").contains(other)) a.put(contactJson(find("members", other)).put("unread", 0));
				return r.put("contacts", a);
			}
			case "ListeMessages": {
				int id = auth(p).optInt("id"), other = num(p, "contact"), lastId = num(p, "last");
				JSONArray a = new JSONArray();
				for (JSONObject m : sorted(visible(id, other), byId())) {
					if (m.optInt("id") <= lastId) continue;
					if (m.optInt("dest") == id) m.put("lu", true);
					a.put(messJson(m));
				}
				return r.put("mess", a);
			}
			case "SendMessage": {
				me = auth(p);
				JSONObject dest = find("members", num(p, "contact"));
				if (dest == null || dest == me) throw new ApiError("Destinataire introuvable.", false);
				if (ints(dest, "blocked").contains(me.optInt("id"))) throw new ApiError("Ce membre ne reçoit plus vos messages.", true);
				String texte = p.getOrDefault("texte", "").trim();
				if (texte.isEmpty()) throw new ApiError("Le message est vide.", false);
				JSONObject m = stamp(new JSONObject().put("id", nextId("messages")).put("exp", me.optInt("id")).put("dest", dest.optInt("id"))
						.put("texte", texte).put("lu", false).put("del", new JSONArray()));
				data.optJSONArray("messages").put(m);
				return r.put("id_mess", m.optInt("id"));
			}
			case "BlockContact":
			case "UnblockContact": {
				me = auth(p);
				JSONObject other = find("members", num(p, "contact"));
				if (other == null || other == me) throw new ApiError("Adhérent introuvable.", false);
				setInt(me, "blocked", other.optInt("id"), name.equals("BlockContact"));
				return r;
			}
			case "DeleteContact": {
				me = auth(p);
				int id = me.optInt("id");
				for (JSONObject m : visible(id, num(p, "contact"))) m.optJSONArray("del").put(id);
				setInt(me, "contacts", num(p, "contact"), false);
				return r;
			}
			case "ListeBlocked": {
				JSONArray a = new JSONArray();
				for (int id : ints(auth(p), "blocked")) a.put(contactJson(find("members", id)).put("unread", 0));
				return r.put("blocked", a);
			}
			case "SearchContact": {
				me = auth(p);
				String nom = norm(p.getOrDefault("nom", "").trim()), carte = p.getOrDefault("carte", "").trim();
				JSONObject m = first("members", x -> x.optString("carte").equals(carte) && norm(x.optString("nom")).equals(nom));
				if (m == null || m == me) throw new ApiError("Aucun adhérent ne correspond à ce nom et ce numéro de carte.", false);
				setInt(me, "fav_pers", m.optInt("id"), true);
				setInt(me, "contacts", m.optInt("id"), true);
				return r.put("contact", persJson(m));
			}
			case "ListePublicMess": {
				auth(p);
				int lastId = num(p, "last");
				JSONArray a = new JSONArray();
				for (JSONObject m : sorted(filter("public_messages", m -> m.optInt("id") > lastId), byId())) {
					JSONObject who = find("members", m.optInt("pers"));
					a.put(copy(m, "id", "date", "heure", "texte", "pers").put("nom", pubName(who)).put("photo", pubPhoto(who)));
				}
				return r.put("mess", a);
			}
			case "SendPublicMess": {
				me = auth(p);
				String texte = p.getOrDefault("texte", "").trim();
				if (texte.isEmpty()) throw new ApiError("Le message est vide.", false);
				JSONObject m = stamp(new JSONObject().put("id", nextId("public_messages")).put("pers", me.optInt("id")).put("texte", texte));
				data.optJSONArray("public_messages").put(m);
				return r.put("id_mess", m.optInt("id"));
			}
			default:
				return null;
		}
	}
	//endregion

	//region Session and replies
	private static JSONObject ok() throws JSONException { return new JSONObject().put("status", "OK"); }

	private static JSONObject err(String desc, boolean retry) {
		try { return new JSONObject().put("status", "ERR").put("desc", desc).put("retry", retry); }
		catch (JSONException e) { throw new IllegalStateException(e); }
	}

	/** The member whose token the call carries, or null (no token or unknown token). */
	private JSONObject member(Map<String, String> p) throws JSONException {
		int id = data.optJSONObject("tokens").optInt(p.getOrDefault("token", ""), 0);
		return id == 0 ? null : find("members", id);
	}

	/** The member whose token the call carries; ERR with retry (= need login) otherwise. */
	private JSONObject auth(Map<String, String> p) throws Exception {
		JSONObject m = member(p);
		if (m == null) throw new ApiError("Votre session a expiré, merci de vous reconnecter.", true);
		return m;
	}

	private JSONObject loginReply(JSONObject m, String token) throws Exception {
		int id = m.optInt("id");
		int unread = 0;
		for (JSONObject x : visible(id, 0))
			if (x.optInt("dest") == id && !x.optBoolean("lu") && !ints(m, "blocked").contains(x.optInt("exp"))) unread++;
		JSONObject login = copy(m, "id", "nom", "prenom", "carte", "adh1", "expire", "cle", "part")
				.put("photo", url(m.optString("photo"))).put("token", token)
				.put("expired", LocalDate.parse(m.optString("expire"), DMY).isBefore(today))
				.put("nb_crit", filter("critiques", c -> c.optInt("pers") == id).size())
				.put("nb_past", resaList(m, true).length()).put("nb_resa", resaList(m, false).length())
				.put("nb_unread", unread).put("nb_notif", filter("notifications", n -> n.optInt("pers") == id).size());
		JSONArray spec = new JSONArray(), repr = new JSONArray();
		for (int s : ints(m, "fav_spec")) spec.put(specFav(find("spectacles", s)));
		for (int x : ints(m, "fav_repr")) repr.put(new JSONObject().put("id", x));
		return ok().put("login", login).put("spec", spec).put("thea", theaFavs(m)).put("pers", persList(ints(m, "fav_pers")))
				.put("repr", repr).put("resa", resaList(m, false));
	}

	private JSONObject fav(JSONObject me, String list, String target, int id, boolean add) throws Exception {
		if (add && (find(target, id) == null || (target.equals("members") && id == me.optInt("id"))))
			throw new ApiError("Élément introuvable.", false);
		setInt(me, list, id, add);
		return ok();
	}

	private JSONObject photo(JSONObject me, Map<String, String> p, String key, String path) throws Exception {
		byte[] b;
		try {
			b = Base64.getMimeDecoder().decode(p.getOrDefault("data", ""));
		} catch (IllegalArgumentException e) {
			b = new byte[0];
		}
		if (b.length < 4 || (b[0] & 0xff) != 0xff || (b[1] & 0xff) != 0xd8) throw new ApiError("Image invalide.", false);
		images.put(path, b);
		return put(me, key, path);
	}

	private String accueil(JSONObject me) throws Exception {
		StringBuilder h = new StringBuilder("<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"></head><body>");
		if (me != null) {
			h.append("<h2>Bonjour ").append(html(me.optString("prenom"))).append(" !</h2>");
			JSONArray mine = resaList(me, false);
			if (mine.length() > 0) {
				JSONObject b = mine.optJSONObject(0);
				h.append("<p>Votre prochaine sortie : <a href=\"tatouvu://spectacle/").append(b.optInt("spectacle")).append("\">")
						.append(html(find("spectacles", b.optInt("spectacle")).optString("titre"))).append("</a>, ")
						.append(b.optString("jour").toLowerCase(Locale.FRENCH)).append(" ").append(b.optString("date")).append(" à ").append(b.optString("heure")).append(".</p>");
			}
		}
		h.append("<h3>À l'affiche cette semaine</h3><ul>");
		for (JSONObject s : all("spectacles")) {
			String next = next(s);
			if (next == null || LocalDate.parse(next, DMY).isAfter(today.plusDays(7))) continue;
			JSONObject t = find("theatres", s.optInt("theatre"));
			h.append("<li><a href=\"tatouvu://spectacle/").append(s.optInt("id")).append("\">").append(html(s.optString("titre"))).append("</a> — <a href=\"tatouvu://theatre/")
					.append(t.optInt("id")).append("\">").append(html(t.optString("nom"))).append("</a>, prochaine le ").append(next).append("</li>");
		}
		h.append("</ul><h3>Articles</h3><ul>");
		for (JSONObject a : newest(all("articles")))
			h.append("<li><a href=\"tatouvu://article/").append(a.optInt("id")).append("\">").append(html(a.optString("titre"))).append("</a> (").append(a.optString("date")).append(")</li>");
		h.append("</ul>");
		if (me != null) h.append("<p><a href=\"tatouvu://preferences\">Gérer mes préférences</a></p>");
		return h.append("</body></html>").toString();
	}
	//endregion

	//region Shows, representations and bookings
	/** Spectacle as in GetConfig: stored keys plus note, votes, star1..5 and periods computed. */
	private JSONObject specJson(JSONObject s) throws JSONException {
		JSONObject o = new JSONObject(s.toString());
		int[] st = stars(s);
		o.put("note", note(s.optInt("id"))).put("votes", st[0]);
		for (int i = 1; i <= 5; i++) o.put("star" + i, st[i]);
		List<JSONObject> l = reprs(s, false);
		String periode = l.isEmpty() ? "" : l.size() == 1 ? "Le " + l.get(0).optString("date")
				: "Du " + l.get(0).optString("date") + " au " + l.get(l.size() - 1).optString("date");
		return o.put("periode_public", periode).put("periode_starter", periode);
	}

	private JSONObject specFav(JSONObject s) throws JSONException {
		return copy(specJson(s), "id", "titre", "genre", "genre-etendu", "periode_public", "periode_starter", "image", "note", "votes");
	}

	/** {votes, star1..star5} from the critiques of the show. */
	private int[] stars(JSONObject s) {
		int[] st = new int[6];
		for (JSONObject c : all("critiques"))
			if (c.optInt("spec") == s.optInt("id")) { st[0]++; st[Math.max(1, Math.min(5, c.optInt("star", 1)))]++; }
		return st;
	}

	private double note(int spec) {
		List<JSONObject> l = filter("critiques", c -> c.optInt("spec") == spec);
		double sum = 0;
		for (JSONObject c : l) sum += c.optInt("star");
		return l.isEmpty() ? 0 : Math.round(sum * 10 / l.size()) / 10.0;
	}

	/** Representations of the show by date; coming only (not cancelled, within nb_jours_repr) when coming. */
	private List<JSONObject> reprs(JSONObject s, boolean coming) {
		int id = s.optInt("id");
		LocalDate end = today.plusDays(data.optInt("nb_jours_repr", 120));
		return sorted(filter("representations", r -> r.optInt("spec") == id && !r.optBoolean("annulee")
				&& (!coming || (!date(r).isBefore(today) && !date(r).isAfter(end)))), byWhen());
	}

	/** Date of the next coming representation of the show, or null. */
	private String next(JSONObject s) {
		List<JSONObject> l = reprs(s, true);
		return l.isEmpty() ? null : l.get(0).optString("date");
	}

	private int booked(int spec) {
		int n = 0;
		for (JSONObject b : all("reservations")) if (find("representations", b.optInt("repr")).optInt("spec") == spec) n += total(b);
		return n;
	}

	private interface DateOf { String of(JSONObject s) throws JSONException; }

	/** {"status":"OK","spec":[{id,date}]} for the shows to which dateOf gives a date, in order. */
	private JSONObject specDates(DateOf dateOf, Comparator<JSONObject> order) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject s : all("spectacles")) {
			String d = dateOf.of(s);
			if (d != null) l.add(new JSONObject().put("id", s.optInt("id")).put("date", d));
		}
		return ok().put("spec", arr(sorted(l, order)));
	}

	private static JSONObject cut(JSONObject o, int n) throws JSONException {
		JSONArray a = o.optJSONArray("spec"), b = new JSONArray();
		for (int i = 0; i < Math.min(n, a.length()); i++) b.put(a.get(i));
		return o.put("spec", b);
	}

	private JSONObject reprJson(JSONObject r) throws JSONException {
		int places = r.optInt("places_dispo");
		return new JSONObject(r.toString()).put("complet", places <= 0).put("cloture", closed(r))
				.put("texte_dispo", places <= 0 ? "Complet" : places <= 3 ? "Dernières places" : "");
	}

	private JSONArray reprList(Predicate<JSONObject> which) throws JSONException {
		JSONArray a = new JSONArray();
		for (JSONObject r : sorted(filter("representations", which), byWhen())) a.put(reprJson(r));
		return a;
	}

	/** A representation that can still be booked; ERR otherwise. */
	private JSONObject bookable(int id) throws Exception {
		JSONObject r = need("representations", id, "Représentation introuvable.");
		if (date(r).isBefore(today)) throw new ApiError("Cette représentation est passée.", false);
		if (r.optBoolean("annulee")) throw new ApiError("Cette représentation est annulée.", false);
		if (closed(r)) throw new ApiError("Les réservations sont closes pour cette représentation.", false);
		return r;
	}

	/** Bookings close at clo_heure o'clock (17 if not given) on the representation's day, or on the day before with clo_veille. */
	private static boolean closed(JSONObject r) {
		LocalDate day = date(r).minusDays(r.optBoolean("clo_veille") ? 1 : 0);
		return !LocalDateTime.now().isBefore(day.atTime(r.optInt("clo_heure", 17), 0));
	}

	/** {max_inv, max_tp1..4, max_places} for representation r, counting back the seats of booking b (or null). */
	private int[] limits(JSONObject r, JSONObject b) throws JSONException {
		int inv = b == null ? 0 : b.optInt("inv"), seats = b == null ? 0 : total(b);
		int places = Math.min(data.optInt("max_places_resa", 4), r.optInt("places_dispo") + seats);
		String f = r.optString("formule");
		int[] max = new int[6];
		max[0] = Math.min(Math.min("2".equals(f) ? 2 : "1".equals(f) ? 1 : 0, r.optInt("inv_dispo") + inv), places);
		int tp = "2".equals(f) ? 0 : Math.min(r.optInt("tp_dispo") + seats - inv, places);
		for (int i = 1; i <= 4; i++) max[i] = r.optDouble("prix_tp" + i, 0) > 0 ? tp : 0;
		max[5] = places;
		return max;
	}

	/** Checks the seats asked in p against the limits of r (b = booking being changed), then sets them on target. */
	private void seats(JSONObject r, JSONObject b, JSONObject target, Map<String, String> p) throws Exception {
		int[] max = limits(r, b);
		int inv = num(p, "nbinv"), tp = 0;
		int[] tps = new int[5];
		for (int i = 1; i <= 4; i++) tp += tps[i] = num(p, "nbtp" + i);
		if (inv + tp <= 0) throw new ApiError("Choisissez au moins une place.", false);
		boolean over = inv < 0 || inv > max[0] || inv + tp > max[5] || tp > Math.max(max[1], Math.max(max[2], Math.max(max[3], max[4])));
		for (int i = 1; i <= 4; i++) over |= tps[i] < 0 || tps[i] > max[i];
		if (over) throw new ApiError(r.optInt("places_dispo") + (b == null ? 0 : total(b)) <= 0 ? "Cette représentation est complète."
				: "Il ne reste pas assez de places pour cette demande.", false);
		int oldInv = b == null ? 0 : b.optInt("inv"), oldTotal = b == null ? 0 : total(b);
		r.put("places_dispo", r.optInt("places_dispo") + oldTotal - inv - tp).put("inv_dispo", r.optInt("inv_dispo") + oldInv - inv)
				.put("tp_dispo", r.optInt("tp_dispo") + (oldTotal - oldInv) - tp);
		target.put("inv", inv);
		for (int i = 1; i <= 4; i++) target.put("tp" + i, tps[i]);
	}

	private static int total(JSONObject b) {
		return b.optInt("inv") + b.optInt("tp1") + b.optInt("tp2") + b.optInt("tp3") + b.optInt("tp4");
	}

	private JSONObject myResa(JSONObject me, int id) throws Exception {
		JSONObject b = first("reservations", x -> x.optInt("id") == id && x.optInt("pers") == me.optInt("id"));
		if (b == null) throw new ApiError("Réservation introuvable.", false);
		return b;
	}

	private boolean guestLocked(int sc) {
		return first("reservations", b -> b.optInt("sc") == sc && !date(find("representations", b.optInt("repr"))).isBefore(today)) != null;
	}

	/** Coming bookings of the member by date, or past ones (newest first) with the member's critique of the show. */
	private JSONArray resaList(JSONObject me, boolean past) throws JSONException {
		int id = me.optInt("id");
		List<JSONObject> l = sorted(filter("reservations", b -> b.optInt("pers") == id
				&& date(find("representations", b.optInt("repr"))).isBefore(today) == past),
				Comparator.comparingLong((JSONObject b) -> when(find("representations", b.optInt("repr")))));
		JSONArray a = new JSONArray();
		if (!past) {
			for (JSONObject b : l) a.put(resaJson(b));
			return a;
		}
		for (int i = l.size() - 1; i >= 0; i--) {
			JSONObject b = l.get(i), r = find("representations", b.optInt("repr")), s = find("spectacles", r.optInt("spec"));
			JSONObject t = find("theatres", s.optInt("theatre"));
			JSONObject c = first("critiques", x -> x.optInt("pers") == id && x.optInt("spec") == s.optInt("id"));
			JSONObject o = resaJson(b);
			o.put("repr", r.optInt("id")).put("spec", s.optInt("id")).put("titre_spec", s.optString("titre")).put("thea", t.optInt("id"))
					.put("nom_thea", t.optString("nom")).put("crit", c == null ? 0 : c.optInt("id")).put("star", c == null ? 0 : c.optInt("star"));
			a.put(o);
		}
		return a;
	}

	private JSONObject resaJson(JSONObject b) throws JSONException {
		JSONObject r = find("representations", b.optInt("repr"));
		JSONObject o = copy(b, "id", "inv", "tp1", "tp2", "tp3", "tp4", "comment").put("representation", r.optInt("id"))
				.put("spectacle", r.optInt("spec")).put("date", r.optString("date")).put("jour", r.optString("jour")).put("heure", r.optString("heure"))
				.put("cloture", closed(r)).put("annulee", r.optBoolean("annulee")).put("clo_heure", r.optInt("clo_heure", 17))
				.put("clo_veille", r.optBoolean("clo_veille")).put("retrait", 30).put("sc", b.optInt("sc") != 0).put("nomsc", "");
		for (int i = 1; i <= 4; i++) o.put("catego" + i, r.optString("catego_tp" + i)).put("tarif" + i, r.optDouble("prix_tp" + i, 0));
		JSONObject g = find("sans_carte", b.optInt("sc"));
		if (g != null) o.put("nomsc", g.optString("prenom") + " " + g.optString("nom"));
		return o;
	}

	/** RechercheSpec: the shows matching every criterion that is filled ("" and "0" are empty). */
	private JSONObject search(Map<String, String> p) throws Exception {
		Map<String, String> w = new HashMap<>();
		for (Map.Entry<String, String> e : p.entrySet())
			if (e.getKey().startsWith("w") && !e.getValue().trim().isEmpty() && !e.getValue().trim().equals("0")) w.put(e.getKey(), e.getValue().trim());
		if (w.isEmpty()) throw new ApiError("Merci de choisir au moins un critère.", false);
		List<String> genres = new ArrayList<>();
		for (String k : new String[] {"wGenre", "wGenre2", "wGenre3"}) if (w.containsKey(k)) genres.add(w.get(k));
		JSONArray found = new JSONArray();
		boolean member = member(p) != null;
		for (JSONObject s : all("spectacles")) {
			JSONObject t = find("theatres", s.optInt("theatre"));
			String genre = List.of(GENRES).contains(s.optString("genre")) ? s.optString("genre") : "DIVERS";
			boolean ok = (!w.containsKey("wTitre") || norm(s.optString("titre")).contains(norm(w.get("wTitre"))))
					&& (genres.isEmpty() || genres.contains(genre))
					&& (!w.containsKey("wDistri") || norm(s.optString("casting") + " " + s.optString("resume")).contains(norm(w.get("wDistri"))))
					&& (!w.containsKey("wAge") || (!s.optString("age").isEmpty() && Integer.parseInt(s.optString("age")) <= num(w, "wAge")))
					&& (!w.containsKey("wDuree") || compare(minutes(s.optString("duree")), w.get("wDuree"), false))
					&& (!w.containsKey("wCP") || cpMatches(t.optString("cp"), w.get("wCP"), w.get("wAutour")))
					&& (!w.containsKey("wAppelDirect") || s.optBoolean("direct"))
					&& (!w.containsKey("wHandi") || t.optBoolean("picto-handicape"))
					&& (!w.containsKey("wNote") || note(s.optInt("id")) >= Double.parseDouble(w.get("wNote").replace(',', '.')));
			for (int i = 1; i <= 4 && ok; i++) {
				String k = "wType" + i, f = "type" + i;
				if (w.containsKey(k)) ok = first("critiques", c -> c.optInt("spec") == s.optInt("id") && c.optInt(f) >= num(w, k)) != null;
			}
			if (!ok) continue;
			for (JSONObject r : reprs(s, true)) {
				if (reprMatches(r, w, member)) { found.put(new JSONObject().put("id", s.optInt("id"))); break; }
			}
		}
		return ok().put("spec", found);
	}

	/** wPrix is the TP price for a member (invitations count as free), the public price for a guest. */
	private boolean reprMatches(JSONObject r, Map<String, String> w, boolean member) throws JSONException {
		if (w.containsKey("wPopDate") && w.containsKey("wDate")) {
			int c = date(r).compareTo(LocalDate.parse(w.get("wDate"), DMY));
			String op = w.get("wPopDate");
			if (op.contains(">") ? c < 0 : op.contains("<") ? c > 0 : c != 0) return false;
		}
		if (w.containsKey("wPopHeure") && w.containsKey("wHeure")) {
			int c = Integer.compare(minutes(r.optString("heure")), minutes(w.get("wHeure")));
			String op = w.get("wPopHeure");
			if (op.contains(">") ? c < 0 : op.contains("<") ? c > 0 : c != 0) return false;
		}
		if (w.containsKey("wNbPlace") && r.optInt("places_dispo") < num(w, "wNbPlace")) return false;
		if (w.containsKey("wFormule") && !w.get("wFormule").equals(r.optString("formule"))) return false;
		if (w.containsKey("wTPSans") && !r.optBoolean("sans")) return false;
		if (w.containsKey("wPrix")) {
			String prix = member ? "prix_tp" : "prix_public";
			double max = Double.parseDouble(w.get("wPrix").replace(',', '.')), min = member && ("1".equals(r.optString("formule")) || "2".equals(r.optString("formule"))) ? 0 : Double.MAX_VALUE;
			for (int i = 1; i <= 4; i++) if (r.optDouble(prix + i, 0) > 0) min = Math.min(min, r.optDouble(prix + i, 0));
			if (min > max) return false;
		}
		return true;
	}

	/** value (minutes) against "90" (at most), "<90" (at most) or ">90" (at least); hours as "1h30" also read. */
	private static boolean compare(int value, String crit, boolean atLeast) {
		boolean least = crit.startsWith(">") || (atLeast && !crit.startsWith("<"));
		int m = minutes(crit.replaceAll("[<>=]", ""));
		return least ? value >= m : value <= m;
	}

	/** Postal code matches the prefix; with wAutour N (Paris only) the arrondissements within N also match. */
	private static boolean cpMatches(String cp, String wcp, String autour) {
		if (cp.startsWith(wcp)) return true;
		if (autour == null || !wcp.startsWith("75") || !cp.startsWith("75") || wcp.length() != 5) return false;
		int n = 1;
		try { n = Math.max(1, Integer.parseInt(autour)); } catch (NumberFormatException ignore) {}
		return Math.abs(Integer.parseInt(cp) - Integer.parseInt(wcp)) <= n;
	}
	//endregion

	//region Members, critiques, forum, messages
	private String pubName(JSONObject m) {
		if (m == null) return "";
		if (!m.optString("pseudo").isEmpty()) return m.optString("pseudo");
		String nom = m.optString("nom");
		return m.optString("prenom") + (nom.isEmpty() ? "" : " " + nom.charAt(0) + ".");
	}

	private String pubPhoto(JSONObject m) {
		if (m == null) return "";
		int choix = m.optInt("choix_photo");
		return url(choix == 1 ? m.optString("photo") : choix == 2 ? m.optString("photo_profil") : "");
	}

	private static String url(String path) { return path.startsWith("/") ? HOST + path : path; }

	private JSONObject persJson(JSONObject m) throws JSONException {
		return new JSONObject().put("id", m.optInt("id")).put("nom", pubName(m)).put("genre", m.optString("genre")).put("photo", pubPhoto(m));
	}

	private JSONArray persList(List<Integer> ids) throws JSONException {
		JSONArray a = new JSONArray();
		for (int id : ids) if (find("members", id) != null) a.put(persJson(find("members", id)));
		return a;
	}

	private JSONArray theaFavs(JSONObject m) throws JSONException {
		JSONArray a = new JSONArray();
		for (int id : ints(m, "fav_thea")) a.put(copy(find("theatres", id), "id", "nom"));
		return a;
	}

	private JSONObject contactJson(JSONObject m) throws JSONException {
		return new JSONObject().put("id", m.optInt("id")).put("nom", pubName(m)).put("photo", pubPhoto(m));
	}

	private static JSONObject messJson(JSONObject m) throws JSONException {
		return copy(m, "id", "date", "heure", "texte", "exp", "dest");
	}

	/** Private messages of member id not deleted by them, with member other (0 = with anyone). */
	private List<JSONObject> visible(int id, int other) {
		return filter("messages", m -> (m.optInt("exp") == id || m.optInt("dest") == id)
				&& (other == 0 || m.optInt("exp") == other || m.optInt("dest") == other)
				&& !(m.optInt("exp") == id && m.optInt("dest") == id) && !ints(m, "del").contains(id));
	}

	private JSONObject critJson(JSONObject c, boolean pers, boolean spec) throws JSONException {
		JSONObject o = copy(c, "id", "date", "heure", "texte", "reponse", "smiley", "star", "type1", "type2", "type3", "type4");
		if (pers) o.put("personne", c.optInt("pers")).put("nom", pubName(find("members", c.optInt("pers"))));
		if (spec) {
			JSONObject s = find("spectacles", c.optInt("spec")), t = find("theatres", s.optInt("theatre"));
			o.put("spec", s.optInt("id")).put("titre_spec", s.optString("titre")).put("thea", t.optInt("id")).put("nom_thea", t.optString("nom"));
		}
		return o;
	}

	private JSONArray critList(Predicate<JSONObject> which, boolean pers, boolean spec, int offset, int limit) throws JSONException {
		List<JSONObject> l = newest(filter("critiques", which));
		JSONArray a = new JSONArray();
		for (int i = Math.max(0, offset); i < Math.min(l.size(), offset + limit); i++) a.put(critJson(l.get(i), pers, spec));
		return a;
	}

	private JSONObject forumJson(JSONObject f) throws JSONException {
		JSONObject who = f.optInt("pers") == 999999 ? null : find("members", f.optInt("pers"));
		List<JSONObject> reps = f.optInt("sujet") == 0 ? sorted(filter("forum_messages", x -> x.optInt("sujet") == f.optInt("id")), byId()) : List.of();
		return copy(f, "id", "date", "heure", "titre", "texte", "pers", "expire")
				.put("nom", who == null ? f.optString("nom", "Le club") : pubName(who)).put("photo", pubPhoto(who))
				.put("nb_rep", reps.size()).put("last_rep", reps.isEmpty() ? 0 : reps.get(reps.size() - 1).optInt("id"))
				.put("locked", find("forum_categories", f.optInt("cat")).optBoolean("locked"));
	}

	/** Topics (not expired) chosen by which, the most recently active (the topic or its latest reply) first. */
	private JSONArray topics(Predicate<JSONObject> which) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject f : sorted(filter("forum_messages", f -> f.optInt("sujet") == 0 && which.test(f)
				&& (f.optString("expire").isEmpty() || !LocalDate.parse(f.optString("expire"), DMY).isBefore(today))),
				Comparator.comparingLong(this::lastActivity).reversed()))
			l.add(forumJson(f));
		return arr(l);
	}

	private long lastActivity(JSONObject topic) {
		long last = when(topic);
		for (JSONObject x : filter("forum_messages", x -> x.optInt("sujet") == topic.optInt("id"))) last = Math.max(last, when(x));
		return last;
	}
	//endregion

	//region Data helpers
	/** The objects of data[name], live. */
	private List<JSONObject> all(String name) {
		JSONArray a = data.optJSONArray(name);
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) l.add(a.optJSONObject(i));
		return l;
	}

	private List<JSONObject> filter(String name, Predicate<JSONObject> which) {
		List<JSONObject> l = all(name);
		l.removeIf(which.negate());
		return l;
	}

	private JSONObject first(String name, Predicate<JSONObject> which) {
		List<JSONObject> l = filter(name, which);
		return l.isEmpty() ? null : l.get(0);
	}

	private JSONObject find(String name, int id) {
		return first(name, o -> o.optInt("id") == id);
	}

	private JSONObject need(String name, int id, String desc) throws Exception {
		JSONObject o = find(name, id);
		if (o == null) throw new ApiError(desc, false);
		return o;
	}

	/** Removes the matching objects of data[name]; true if any. */
	private boolean remove(String name, Predicate<JSONObject> which) throws JSONException {
		List<JSONObject> l = all(name), keep = new ArrayList<>(l);
		keep.removeIf(which);
		data.put(name, arr(keep));
		return keep.size() < l.size();
	}

	private int nextId(String name) {
		int max = 0;
		for (JSONObject o : all(name)) max = Math.max(max, o.optInt("id"));
		return max + 1;
	}

	private static List<Integer> ints(JSONObject o, String key) {
		JSONArray a = o.optJSONArray(key);
		List<Integer> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) l.add(a.optInt(i));
		return l;
	}

	private static void setInt(JSONObject o, String key, int v, boolean present) throws JSONException {
		List<Integer> l = ints(o, key);
		if (!present) l.remove(Integer.valueOf(v));
		else if (!l.contains(v)) l.add(v);
		o.put(key, new JSONArray(l));
	}

	private static JSONArray arr(List<?> l) { return new JSONArray(l); }

	private static <T> List<T> sorted(List<T> l, Comparator<? super T> c) {
		List<T> s = new ArrayList<>(l);
		s.sort(c);
		return s;
	}

	/** New object with the given keys of o (those present). */
	private static JSONObject copy(JSONObject o, String... keys) throws JSONException {
		JSONObject c = new JSONObject();
		copyInto(o, c, keys);
		return c;
	}

	private static void copyInto(JSONObject from, JSONObject to, String... keys) throws JSONException {
		for (String k : keys) if (from.has(k)) to.put(k, from.get(k));
	}

	/** Sets key/value pairs on o and answers OK. */
	private static JSONObject put(JSONObject o, Object... kv) throws JSONException {
		for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
		return ok();
	}

	/** Dates an object created now. */
	private JSONObject stamp(JSONObject o) throws JSONException {
		LocalTime t = LocalTime.now();
		return o.put("date", fmt(today)).put("heure", String.format("%02dh%02d", t.getHour(), t.getMinute()));
	}

	private static int num(Map<String, String> p, String key) {
		try { return Integer.parseInt(p.getOrDefault(key, "0").trim()); } catch (NumberFormatException e) { return 0; }
	}

	private static String norm(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String fmt(LocalDate d) { return d.format(DMY); }

	private static LocalDate date(JSONObject o) { return LocalDate.parse(o.optString("date"), DMY); }

	private static String jour(LocalDate d) {
		String j = d.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.FRENCH);
		return j.substring(0, 1).toUpperCase(Locale.FRENCH) + j.substring(1);
	}

	/** "21h05", "21:05", "21" or "90" (minutes when above 23) as minutes. */
	private static int minutes(String h) {
		String[] x = h.trim().split("[h:]");
		try {
			int a = x.length > 0 && !x[0].isEmpty() ? Integer.parseInt(x[0]) : 0;
			if (x.length == 1 && !h.contains("h") && !h.contains(":") && a > 23) return a;
			return a * 60 + (x.length > 1 && !x[1].isEmpty() ? Integer.parseInt(x[1]) : 0);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static long when(JSONObject o) {
		return date(o).toEpochDay() * 1440 + minutes(o.optString("heure"));
	}

	private static Comparator<JSONObject> byWhen() { return Comparator.comparingLong(StubServer::when).thenComparingInt(o -> o.optInt("id")); }
	private static Comparator<JSONObject> byId() { return Comparator.comparingInt(o -> o.optInt("id")); }
	private static Comparator<JSONObject> byDate() { return Comparator.comparingLong(o -> date(o).toEpochDay()); }
	private static List<JSONObject> newest(List<JSONObject> l) { return sorted(l, byWhen().reversed()); }
	//endregion
}
