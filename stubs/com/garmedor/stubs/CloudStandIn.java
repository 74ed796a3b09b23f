/*
 * Serves Drive and sign-in requests on a loopback HTTP server. Every request goes through one
 * synchronized handler, which routes by path to the sign-in or Drive methods and turns a thrown
 * Fail into its JSON error. Drive state lives on disk plus two maps that translate ids and paths
 * both ways, filled lazily: an unknown id makes path walk the whole folder. Tokens, consent
 * tickets, codes and open uploads are held only in memory, so a restart forgets every grant.
 */
package com.garmedor.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.nio.file.attribute.FileTime;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

/**
 * A STAND-IN for tests and tries, not the real thing: Google's Drive v3 service and the Google and Dropbox
 * sign-in services (OAuth 2 authorize page whose Allow/Deny links redirect back with a code or an error, token
 * endpoint with refresh, revoke, account info) for one account, on loopback. The Drive files are those under a
 * local folder; *.gdoc, *.gsheet, *.gslides, *.gdraw are Google Docs, Sheets, Slides, Drawings holding their
 * .docx, .xlsx, .pptx, .pdf export. An id is derived from the path a file is first seen at and kept through
 * renames; a trashed file is hidden as ".trashed~name". Unlike Drive, a folder can't hold two files of one
 * name, metadata other than name, mimeType, modifiedTime, parents (create), trashed is refused as not writable,
 * and a list answers the query "'id' in parents and trashed=false" only; uploads are resumable ones.
 * Run: {@code CloudStandIn <folder> [port]}; it prints the system properties that point the plug-in at it.
 */
public final class CloudStandIn {
    private static final String APPS = "application/vnd.google-apps.", FOLDER = APPS + "folder", TRASHED = ".trashed~",
            OOXML = "application/vnd.openxmlformats-officedocument.";
    /** Disk ending -> Google type, export type. */
    private static final Map<String, String[]> DOCS = Map.of(
            ".gdoc", new String[] { APPS + "document", OOXML + "wordprocessingml.document" },
            ".gsheet", new String[] { APPS + "spreadsheet", OOXML + "spreadsheetml.sheet" },
            ".gslides", new String[] { APPS + "presentation", OOXML + "presentationml.presentation" },
            ".gdraw", new String[] { APPS + "drawing", "application/pdf" });
    private static final Set<String> CREATE = Set.of("name", "mimeType", "modifiedTime", "parents"),
            UPDATE = Set.of("name", "mimeType", "modifiedTime", "trashed");
    private static final DateTimeFormatter RFC3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(ZoneOffset.UTC);
    private static final Pattern DRIVE = Pattern.compile("/(download/|upload/)?drive/v3/files(?:/([^/]+))?(/export)?"),
            RANGE = Pattern.compile("bytes (?:(\\d+)-\\d+|\\*)/(\\d+|\\*)"),
            QUERY = Pattern.compile("'([^']+)' in parents (?i:and) trashed ?= ?false");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The app registered with the sign-in services, and the account. */
    public String clientId = "stand-in-client", clientSecret = "stand-in-secret";
    public String email = "demo@example.com", name = "Demo User", accountId = "1000001";
    /** The most files a list page holds, whatever the client asks (Drive too may answer with short pages). */
    public volatile int maxPageSize = 1000;

    private record Grant(String service, String refresh, long expires) { }
    private record Upload(String id, JsonObject meta, String fields, ByteArrayOutputStream data) { }

    private final Path root;
    private final Map<String, Path> paths = new HashMap<>();
    private final Map<Path, String> ids = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, Map<String, String>> tickets = new HashMap<>(), codes = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private HttpServer server;
    private String base;

    public CloudStandIn(Path folder) {
        root = folder.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        CloudStandIn s = new CloudStandIn(Paths.get(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Cloud stand-in for " + s.root + " at " + s.base + "; start the plug-in with:");
        s.systemProperties().forEach((k, v) -> System.out.println("  -D" + k + "=" + v));
    }

    public CloudStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // Because handle is synchronized, requests run one at a time even though the pool lends
        // each its own thread, unlike the real services, which answer concurrent calls in
        // parallel.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The system properties that point the plug-in (Drive client, sign-in flows) at this stand-in. */
    public Map<String, String> systemProperties() {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("vfs.google.rootUrl", base + "/");
        for (String s : new String[] { "google", "dropbox" }) {
            boolean g = s.equals("google");
            p.put("garmedor.oauth." + s + ".authorizeUrl", base + (g ? "/o/oauth2/v2/auth" : "/oauth2/authorize"));
            p.put("garmedor.oauth." + s + ".tokenUrl", base + (g ? "/token" : "/oauth2/token"));
            p.put("garmedor.oauth." + s + ".revokeUrl", base + (g ? "/revoke" : "/2/auth/token/revoke"));
            p.put("garmedor.oauth." + s + ".accountUrl", base + (g ? "/v1/userinfo" : "/2/users/get_current_account"));
            p.put("garmedor.oauth." + s + ".clientId", clientId);
            p.put("garmedor.oauth." + s + ".clientSecret", clientSecret);
        }
        return p;
    }

    /** The refresh token an offline sign-in to the service ("google" or "dropbox") grants. */
    public synchronized String grant(String service) {
        String token = random();
        refreshTokens.put(token, service);
        return token;
    }

    /** Lets every access token run out, as time would. */
    public synchronized void expireAccessTokens() {
        accessTokens.replaceAll((t, g) -> new Grant(g.service, g.refresh, 0));
    }

    private static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String json) {
            super(json, null, false, false);
            this.status = status;
        }
    }

    private static Fail driveError(int code, String reason, String message) {
        return new Fail(code, "{\"error\":{\"code\":" + code + ",\"message\":" + q(message)
                + ",\"errors\":[{\"domain\":\"global\",\"reason\":\"" + reason + "\",\"message\":" + q(message) + "}]}}");
    }

    private static Fail oauthError(int status, String error, String description) {
        return new Fail(status, "{\"error\":\"" + error + "\",\"error_description\":" + q(description) + "}");
    }

    private static String q(String s) {
        return new JsonPrimitive(s).toString();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String p = ex.getRequestURI().getPath(), override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            Matcher m = DRIVE.matcher(p);
            if (p.equals("/o/oauth2/v2/auth") || p.equals("/oauth2/authorize")) {
                authorize(ex, q, p.startsWith("/o/") ? "google" : "dropbox");
            } else if (p.matches("/consent/(allow|deny)/[^/]+")) {
                consent(ex, p.startsWith("/consent/allow/"), p.substring(p.lastIndexOf('/') + 1));
            } else if (p.equals("/token") || p.equals("/oauth2/token")) {
                json(ex, 200, token(form(new String(body(ex), UTF_8))));
            } else if (p.equals("/revoke")) { // Google: form or query token=
                if (!revoke(form(new String(body(ex), UTF_8)).getOrDefault("token", q.getOrDefault("token", "")))) {
                    throw oauthError(400, "invalid_token", "Token expired or revoked");
                }
                json(ex, 200, "{}");
            } else if (p.equals("/2/auth/token/revoke")) { // Dropbox: the token of the call
                revoke(bearer(ex, "dropbox"));
                json(ex, 200, "null");
            } else if (p.equals("/v1/userinfo")) {
                bearer(ex, "google");
                json(ex, 200, "{\"sub\":" + q(accountId) + ",\"name\":" + q(name) + ",\"email\":" + q(email) + "}");
            } else if (p.equals("/2/users/get_current_account")) {
                bearer(ex, "dropbox");
                json(ex, 200, "{\"account_id\":" + q("dbid:" + accountId) + ",\"name\":{\"display_name\":" + q(name)
                        + "},\"email\":" + q(email) + "}");
            } else if (m.matches()) {
                bearer(ex, "google");
                drive(ex, override != null ? override : ex.getRequestMethod(), m.group(1), m.group(2), m.group(3) != null, q);
            } else {
                // Any path not matched above, sign-in ones included, gets a Drive-shaped 404 body.
                throw driveError(404, "notFound", "Not found: " + p);
            }
        } catch (Fail f) {
            if (f.status == 401) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"stand-in\", error=\"invalid_token\"");
            }
            json(ex, f.status, f.getMessage());
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            json(ex, 500, driveError(500, "internalError", String.valueOf(e)).getMessage());
        }
    }

    // ---- sign-in ----

    private void authorize(HttpExchange ex, Map<String, String> q, String service) throws IOException {
        String redirect = q.getOrDefault("redirect_uri", ""), ticket = random();
        String error = !clientId.equals(q.get("client_id")) ? "invalid_client: the OAuth client was not found"
                : !redirect.matches("http://(localhost|127\\.0\\.0\\.1)(:\\d+)?/.*") ? "redirect_uri_mismatch: " + redirect
                : !"code".equals(q.get("response_type")) ? "unsupported_response_type"
                : q.containsKey("code_challenge") && !"S256".equals(q.get("code_challenge_method"))
                        ? "invalid_request: code_challenge_method" : null;
        q.put("service", service);
        tickets.put(ticket, q);
        send(ex, error != null ? 400 : 200, "text/html; charset=utf-8", ("<html><body><h1>Stand-in " + service
                + " sign-in</h1>" + (error != null ? "<p>Error 400: " + error + "</p>" : "<p>Allow " + clientId
                + " to see and change the files of " + email + "?</p><p><a href=\"/consent/allow/" + ticket
                + "\">Allow</a> <a href=\"/consent/deny/" + ticket + "\">Deny</a></p>") + "</body></html>").getBytes(UTF_8));
    }

    private void consent(HttpExchange ex, boolean allow, String ticket) throws IOException, Fail {
        Map<String, String> a = tickets.remove(ticket);
        if (a == null) {
            throw oauthError(400, "invalid_request", "Unknown or used consent page");
        }
        String code = random(), r = a.get("redirect_uri");
        if (allow) {
            codes.put(code, a);
        }
        ex.getResponseHeaders().set("Location", r + (r.contains("?") ? "&" : "?") + (allow ? "code=" + code
                : "error=access_denied") + (a.containsKey("state") ? "&state=" + URLEncoder.encode(a.get("state"), UTF_8) : ""));
        send(ex, 302, "text/plain", new byte[0]);
    }

    private String token(Map<String, String> f) throws Fail {
        String secret = f.get("client_secret");
        if (!clientId.equals(f.get("client_id")) || secret != null && !clientSecret.equals(secret)) {
            throw oauthError(401, "invalid_client", "The OAuth client was not found.");
        }
        String type = f.getOrDefault("grant_type", ""), refresh = f.getOrDefault("refresh_token", "");
        if (type.equals("refresh_token")) {
            if (!refreshTokens.containsKey(refresh)) {
                throw oauthError(400, "invalid_grant", "Token has been expired or revoked.");
            }
            return issue(refreshTokens.get(refresh), refresh, false);
        }
        Map<String, String> a = codes.remove(f.getOrDefault("code", ""));
        if (!type.equals("authorization_code") || a == null || !a.get("redirect_uri").equals(f.get("redirect_uri"))) {
            throw oauthError(400, "invalid_grant", "Unknown grant type, used code or other redirect_uri");
        }
        String challenge = a.get("code_challenge"), verifier = f.get("code_verifier"), service = a.get("service");
        // Without a PKCE challenge the code is redeemed only together with a client secret. With a
        // challenge, the verifier's SHA-256, in unpadded base64url, must equal the stored
        // challenge, and no secret is needed.
        if (challenge == null ? secret == null : verifier == null || !challenge.equals(base64(sha256(verifier)))) {
            throw oauthError(400, "invalid_grant", "Invalid code verifier.");
        }
        boolean offline = "offline".equals(a.get(service.equals("google") ? "access_type" : "token_access_type"));
        return issue(service, offline ? grant(service) : null, true);
    }

    private String issue(String service, String refresh, boolean withRefresh) {
        String access = random();
        accessTokens.put(access, new Grant(service, refresh, System.currentTimeMillis() + 3599_000));
        return "{\"access_token\":" + q(access) + ",\"token_type\":\"Bearer\",\"expires_in\":3599"
                + (withRefresh && refresh != null ? ",\"refresh_token\":" + q(refresh) : "") + "}";
    }

    /** Revokes the grant of an access or refresh token, with all its tokens. */
    private boolean revoke(String token) {
        Grant g = accessTokens.remove(token);
        String refresh = g != null ? g.refresh : refreshTokens.containsKey(token) ? token : null;
        if (refresh != null) {
            refreshTokens.remove(refresh);
            accessTokens.values().removeIf(a -> refresh.equals(a.refresh));
        }
        return g != null || refresh != null;
    }

    private String bearer(HttpExchange ex, String service) throws Fail {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        String t = h != null && h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : "";
        Grant g = accessTokens.get(t);
        // An access token stops working once expires is past the clock. expireAccessTokens sets
        // expires to 0, so the next call here answers 401 while the refresh token still works.
        if (g == null || !g.service.equals(service) || g.expires < System.currentTimeMillis()) {
            throw driveError(401, "authError", "Request had invalid authentication credentials.");
        }
        return t;
    }

    // ---- Drive ----

    private void drive(HttpExchange ex, String method, String prefix, String id, boolean export, Map<String, String> q)
            throws IOException, Fail {
        String fields = q.get("fields"), sid = q.get("upload_id");
        if ("upload/".equals(prefix) && sid != null && uploads.containsKey(sid) && method.equals("PUT")) {
            chunk(ex, sid, uploads.get(sid));
        } else if ("upload/".equals(prefix)) {
            if (sid != null || !"resumable".equals(q.get("uploadType")) || !method.equals(id == null ? "POST" : "PATCH")) {
                throw driveError(400, "badRequest", "No such upload, or not a resumable one (the stand-in's only kind)");
            }
            JsonObject meta = meta(ex, id == null ? CREATE : UPDATE);
            path(id != null ? id : "root");
            uploads.put(sid = random(), new Upload(id, meta, fields, new ByteArrayOutputStream()));
            ex.getResponseHeaders().set("Location", base + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + sid);
            send(ex, 200, "text/plain", new byte[0]);
        } else if (method.equals("GET") && id == null) {
            json(ex, 200, select(list(q), fields != null ? fields : "kind,nextPageToken,files(kind,id,name,mimeType)"));
        } else if (method.equals("GET") && (export || "media".equals(q.get("alt")))) {
            Path f = path(id);
            String[] doc = doc(f);
            if (export ? doc == null : doc != null || Files.isDirectory(f)) {
                throw driveError(403, export ? "fileNotExportable" : "fileNotDownloadable", export
                        ? "Export only supports Docs Editors files."
                        : "Only files with binary content can be downloaded. Use Export with Docs Editors files.");
            } else if (export && !doc[1].equals(q.get("mimeType"))) {
                // Each Docs type exports to exactly one type, the second entry of DOCS, where
                // Drive offers several, such as PDF for documents; any other requested mimeType
                // gets 400. The body sent below is the stored bytes, not a conversion.
                throw driveError(400, "badRequest", "The requested conversion is not supported.");
            }
            send(ex, 200, export ? doc[1] : mime(f), Files.readAllBytes(f));
        } else if (method.equals("GET")) {
            json(ex, 200, select(file(path(id)), fields));
        } else if (method.equals("POST") && id == null) {
            json(ex, 200, select(file(create(meta(ex, CREATE), null)), fields));
        } else if (method.equals("PATCH") && id != null) {
            json(ex, 200, select(file(update(id, meta(ex, UPDATE), null)), fields));
        } else if (method.equals("DELETE") && id != null) {
            Path f = path(id);
            try (Stream<Path> s = Files.walk(f)) {
                for (Path d : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(d);
                }
            }
            moved(f, null);
            send(ex, 204, "text/plain", new byte[0]);
        } else {
            throw driveError(400, "badRequest", "Not a Drive request the stand-in knows: " + method);
        }
    }

    /** A PUT of a resumable upload: "Content-Range: bytes a-b/total", total "*" while unknown. */
    private void chunk(HttpExchange ex, String sid, Upload u) throws IOException, Fail {
        byte[] bytes = body(ex);
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        Matcher m = RANGE.matcher(range != null ? range : "");
        boolean ok = m.matches();
        if (range != null && (!ok || m.group(1) != null && Long.parseLong(m.group(1)) != u.data.size())) {
            throw driveError(400, "badContentRange", "Bad Content-Range: " + range);
        }
        u.data.write(bytes);
        if (ok && (m.group(2).equals("*") || u.data.size() < Long.parseLong(m.group(2)))) {
            if (u.data.size() > 0) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (u.data.size() - 1));
            }
            send(ex, 308, "text/plain", new byte[0]);
            return;
        }
        uploads.remove(sid);
        byte[] content = u.data.toByteArray();
        json(ex, 200, select(file(u.id == null ? create(u.meta, content) : update(u.id, u.meta, content)), u.fields));
    }

    private JsonObject meta(HttpExchange ex, Set<String> writable) throws IOException, Fail {
        byte[] b = body(ex);
        JsonObject o = b.length == 0 ? new JsonObject() : JsonParser.parseString(new String(b, UTF_8)).getAsJsonObject();
        for (String k : o.keySet()) {
            if (!writable.contains(k)) {
                throw driveError(403, "fieldNotWritable", k.equals("parents") ? "The parents field is not directly "
                        + "writable in update requests. Use the addParents and removeParents parameters instead."
                        : "The resource body includes fields which are not directly writable.");
            }
        }
        return o;
    }

    private Path create(JsonObject meta, byte[] content) throws IOException, Fail {
        String parent = meta.has("parents") ? meta.getAsJsonArray("parents").get(0).getAsString() : "root";
        String type = str(meta, "mimeType", "application/octet-stream");
        Path dir = path(parent);
        if (!Files.isDirectory(dir) || trashed(dir)) {
            throw driveError(404, "notFound", "File not found: " + parent + ".");
        }
        Path f = target(dir, str(meta, "name", "Untitled") + DOCS.entrySet().stream()
                .filter(e -> e.getValue()[0].equals(type)).map(Map.Entry::getKey).findFirst().orElse(""), null);
        if (type.equals(FOLDER)) {
            Files.createDirectory(f);
        } else {
            Files.write(f, content != null ? content : new byte[0]);
        }
        return modified(f, meta);
    }

    private Path update(String id, JsonObject meta, byte[] content) throws IOException, Fail {
        Path f = path(id);
        if (content != null) {
            Files.write(f, content);
        }
        String n = f.getFileName().toString().replace(TRASHED, "");
        n = meta.has("name") ? str(meta, "name", "") + (doc(f) != null ? ending(f) : "") : n;
        if (meta.has("trashed") ? meta.get("trashed").getAsBoolean() : f.getFileName().toString().startsWith(TRASHED)) {
            n = TRASHED + n;
        }
        if (!n.equals(f.getFileName().toString())) {
            f = move(f, target(f.getParent(), n, f));
        }
        return modified(f, meta);
    }

    private Path target(Path dir, String diskName, Path self) throws Fail {
        Path f = dir.resolve(diskName).normalize();
        // Drive accepts any name, including one with a slash or a leading dot. Here a name that is
        // empty or starts with a dot once the trash marker is removed, or that resolves outside
        // dir, is refused with 400.
        if (diskName.replace(TRASHED, "").matches("|\\..*") || !dir.equals(f.getParent())) {
            throw driveError(400, "invalid", "The stand-in can't keep the name on disk: " + diskName);
        } else if (Files.exists(f) && !f.equals(self)) {
            throw driveError(409, "conflict", "The stand-in keeps files on disk: the folder already holds " + diskName);
        }
        return f;
    }

    private Path move(Path from, Path to) throws IOException {
        moved(from, Files.move(from, to));
        return to;
    }

    /** Moves the index entries of from and what is under it to to (null: forgets them). */
    private void moved(Path from, Path to) {
        for (Map.Entry<Path, String> e : new ArrayList<>(ids.entrySet())) {
            if (e.getKey().startsWith(from)) {
                ids.remove(e.getKey());
                paths.remove(e.getValue());
                if (to != null) {
                    ids.put(to.resolve(from.relativize(e.getKey())), e.getValue());
                    paths.put(e.getValue(), to.resolve(from.relativize(e.getKey())));
                }
            }
        }
    }

    private static Path modified(Path f, JsonObject meta) throws IOException {
        if (meta.has("modifiedTime")) {
            Files.setLastModifiedTime(f, FileTime.from(OffsetDateTime.parse(str(meta, "modifiedTime", "")).toInstant()));
        }
        return f;
    }

    private JsonObject list(Map<String, String> q) throws IOException, Fail {
        Matcher m = QUERY.matcher(q.getOrDefault("q", ""));
        if (!m.matches()) {
            throw driveError(400, "invalid", "Invalid Value: the stand-in knows only \"'id' in parents and trashed=false\"");
        }
        List<Path> all;
        try (Stream<Path> s = Files.list(path(m.group(1)))) {
            // Hiding dot files also hides trashed entries, whose disk names start with the trash
            // marker; the listing is sorted by lower-cased name.
            all = s.filter(f -> !f.getFileName().toString().startsWith("."))
                    .sorted(Comparator.comparing(f -> f.getFileName().toString().toLowerCase())).collect(Collectors.toList());
        }
        // A page token is only an offset into the sorted listing, where Drive's tokens are opaque,
        // so files added or removed between calls shift what the next page holds. A token that
        // isn't a number makes parseInt throw, which handle answers as a 500 internalError.
        int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
        int to = Math.min(all.size(), from + Math.min(maxPageSize, Integer.parseInt(q.getOrDefault("pageSize", "100"))));
        JsonObject r = new JsonObject();
        JsonArray files = new JsonArray();
        r.addProperty("kind", "drive#fileList");
        if (to < all.size()) {
            r.addProperty("nextPageToken", String.valueOf(to));
        }
        for (Path f : all.subList(from, to)) {
            files.add(file(f));
        }
        r.add("files", files);
        return r;
    }

    /** The full File resource of the path. */
    private JsonObject file(Path f) throws IOException {
        JsonObject o = new JsonObject();
        String[] doc = doc(f);
        boolean dir = Files.isDirectory(f);
        String n = f.equals(root) ? "My Drive" : f.getFileName().toString().replace(TRASHED, "");
        o.addProperty("kind", "drive#file");
        o.addProperty("id", id(f));
        o.addProperty("name", doc != null ? n.substring(0, n.length() - ending(f).length()) : n);
        o.addProperty("mimeType", dir ? FOLDER : doc != null ? doc[0] : mime(f));
        o.addProperty("modifiedTime", RFC3339.format(Files.getLastModifiedTime(f).toInstant()));
        if (!f.equals(root)) {
            JsonArray parents = new JsonArray();
            parents.add(id(f.getParent()));
            o.add("parents", parents);
        }
        o.addProperty("trashed", trashed(f));
        if (!dir && doc == null) {
            o.addProperty("size", String.valueOf(Files.size(f)));
        }
        o.addProperty("quotaBytesUsed", String.valueOf(dir ? 0 : Files.size(f)));
        return o;
    }

    /** Drive's fields selection, e.g. "nextPageToken,files(id,name)"; null: the default fields. */
    private static JsonObject select(JsonObject o, String fields) {
        // Fields split at commas outside parentheses: "nextPageToken,files(id,name)" yields
        // nextPageToken and files, and "id,name" is applied to each element of files. A name the
        // resource lacks is skipped silently, whereas Drive answers an invalid field selection
        // with 400, and the "a/b" sub-field syntax isn't parsed.
        if ("*".equals(fields)) {
            return o;
        }
        fields = fields != null ? fields + "," : "kind,id,name,mimeType,";
        JsonObject r = new JsonObject();
        for (int i = 0, depth = 0, start = 0; i < fields.length(); i++) {
            char c = fields.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                String f = fields.substring(start, i).trim();
                int par = f.indexOf('(');
                JsonElement v = o.get(par < 0 ? f : f.substring(0, par));
                start = i + 1;
                if (v != null && par >= 0) {
                    JsonArray a = new JsonArray();
                    v.getAsJsonArray().forEach(e -> a.add(select(e.getAsJsonObject(), f.substring(par + 1, f.length() - 1))));
                    v = a;
                }
                if (v != null) {
                    r.add(par < 0 ? f : f.substring(0, par), v);
                }
            }
        }
        return r;
    }

    private String id(Path f) {
        return ids.computeIfAbsent(f, p -> {
            // If another path already holds this 22-character prefix, the id is hashed again until
            // it is free. Ids thus stay unique but depend on the order in which paths are first
            // seen.
            String id = base64(sha256(root.relativize(p).toString())).substring(0, 22);
            while (paths.containsKey(id)) {
                id = base64(sha256(id)).substring(0, 22);
            }
            paths.put(id, p);
            return id;
        });
    }

    private Path path(String id) throws IOException, Fail {
        if (id.equals("root")) {
            return root;
        } else if (!paths.containsKey(id)) {
            try (Stream<Path> s = Files.walk(root)) { // the ids of files not seen yet
                s.forEach(this::id);
            }
        }
        Path f = paths.get(id);
        // An id whose file has since left the disk, for instance by a change made outside the
        // server, also gets 404, even though the maps still hold it.
        if (f == null || !Files.exists(f)) {
            throw driveError(404, "notFound", "File not found: " + id + ".");
        }
        return f;
    }

    /** Whether the file or a folder it is in is trashed. */
    private boolean trashed(Path f) {
        return root.relativize(f).toString().contains(TRASHED);
    }

    private static String[] doc(Path f) {
        return Files.isDirectory(f) ? null : DOCS.get(ending(f));
    }

    private static String ending(Path f) {
        String n = f.getFileName().toString();
        return n.lastIndexOf('.') > 0 ? n.substring(n.lastIndexOf('.')) : "";
    }

    private static String mime(Path f) {
        String t = URLConnection.guessContentTypeFromName(f.getFileName().toString());
        return t != null ? t : "application/octet-stream";
    }

    private static String str(JsonObject o, String key, String def) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    // ---- HTTP ----

    private static byte[] body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        return ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(in) : in)
                .readAllBytes();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            String[] p = kv.split("=", 2);
            m.put(URLDecoder.decode(p[0], UTF_8), p.length > 1 ? URLDecoder.decode(p[1], UTF_8) : "");
        }
        return m;
    }

    private static void json(HttpExchange ex, int status, Object json) throws IOException {
        send(ex, status, "application/json; charset=UTF-8", json.toString().getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static String random() {
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return base64(b);
    }

    private static String base64(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
