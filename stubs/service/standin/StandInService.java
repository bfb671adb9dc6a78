// Stand-in for the Drasatia content web service, written from the library's callers
// (AbstractClient, WebClient, ClientContentService, ClientStorage and the search code).
// In memory, on 127.0.0.1 only, with the JDK's com.sun.net.httpserver; for the library's tests.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StandInService implements HttpHandler {
  static final String ENTRY = "application/atom+xml;type=entry", FEED = "application/atom+xml",
      CONTENT = "application/vnd.drasatia.content+xml", DESCRIPTION = "application/vnd.drasatia.content-description",
      MODEL = "application/vnd.vizrt.model+xml", GROUPS = "application/vnd.drasatia.content-groups+xml",
      URIS = "text/uri-list", BINARY = "application/octet-stream", READ = "GET, HEAD, OPTIONS";
  private static final Pattern TERM = Pattern.compile("([A-Za-z][\\w.-]*):(\"[^\"]*\"|\\[[^\\]]*]|[^\\s()]+)");
  private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|([^\\s()\"]+)");

  /** A content type: its "name:string|link" fields, descriptor formats, what its collection accepts (null: none), group. */
  static final class Type {
    final String name, group;
    final String[] fields, formats, accepts;

    Type(String pName, String pGroup, String pFields, String pFormats, String pAccepts) {
      name = pName;
      group = pGroup;
      fields = pFields.split(" ");
      formats = pFormats.split(" ");
      accepts = pAccepts == null ? null : pAccepts.split(" ");
    }
  }

  /** A stored resource: content/N, binaries/N, preview/N, confirmations/N, or a roaming-profile file. */
  static final class Res {
    final int id;
    final String path;
    String type, media, title, editor, filename, action, pendingMedia;
    byte[] body, pending;
    int version = 1, owner, target, targetVersion;
    long created = System.currentTimeMillis(), modified = created;
    boolean readOnly;

    Res(int pId, String pPath) {
      id = pId;
      path = pPath;
    }

    String etag() {
      return "\"" + id + "." + version + "\"";
    }

    boolean is(String pKind) {
      return path.startsWith(pKind + "/");
    }
  }

  static final class Req {
    String method, path, base, user, allow;
    Map<String, String> query;
    Headers headers;
    byte[] body;

    String header(String pName) {
      return headers.getFirst(pName);
    }
  }

  static final class Reply {
    final int status;
    final String type;
    final byte[] body;
    final Headers headers = new Headers();
    String etag;

    Reply(int pStatus, String pType, Object pBody) {
      status = pStatus;
      type = pType;
      body = pBody instanceof String ? ((String) pBody).getBytes(UTF_8) : (byte[]) pBody;
    }

    Reply with(String pName, String pValue) {
      headers.add(pName, pValue);
      return this;
    }

    Reply tag(String pETag) {
      etag = pETag;
      return this;
    }
  }

  /** An error answer: its status, and the exception whose stack trace is the text/plain body. */
  static final class Fail extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int status;
    final Throwable shown;

    Fail(int pStatus, Throwable pShown) {
      super(pShown.getMessage(), null, false, false);
      status = pStatus;
      shown = pShown;
    }
  }

  private final String mUser, mPassword;
  private final Map<String, Type> mTypes = new LinkedHashMap<String, Type>();
  private final Map<String, Res> mRes = new LinkedHashMap<String, Res>();
  private final AtomicInteger mActive = new AtomicInteger();
  private final List<String> mRequests = new ArrayList<String>();
  private Map<String, List<String>> mLastHeaders = Collections.emptyMap();
  private final List<String> mRemovedServices = new ArrayList<String>();
  private int mNext = 1;
  private Res mCurrentUser;
  private HttpServer mServer;
  private ExecutorService mExecutor;

  private StandInService(String pUser, String pPassword) {
    mUser = pUser;
    mPassword = pPassword;
    for (Type t : new Type[] {new Type("article", "Stories", "title:string body:string photo:link", DESCRIPTION, ENTRY),
        new Type("note", "Stories", "title:string text:string", DESCRIPTION + " " + MODEL, CONTENT),
        new Type("image", "Media", "title:string binary:link", MODEL, ENTRY + " image/* " + BINARY),
        new Type("person", null, "title:string name:string email:string", DESCRIPTION, null),
        new Type("confirmation", null, "title:string message:string action:string target:string", DESCRIPTION, null)}) {
      mTypes.put(t.name, t);
    }
  }

  public static StandInService start(int pPort) throws IOException {
    return start(pPort, "admin", "secret");
  }

  /** Starts the service on 127.0.0.1 at the port (0: a free one) for the user and password. */
  public static StandInService start(int pPort, String pUser, String pPassword) throws IOException {
    StandInService s = new StandInService(pUser, pPassword);
    s.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), pPort), 0);
    s.mServer.createContext("/", s);
    s.mExecutor = Executors.newCachedThreadPool(task -> {
      Thread thread = new Thread(task, "stand-in-service");
      thread.setDaemon(true);
      return thread;
    });
    s.mServer.setExecutor(s.mExecutor);
    Req r = new Req();
    r.base = s.getBaseURL();
    r.user = pUser;
    s.mCurrentUser = s.add("content", "person");
    s.store(r, s.mCurrentUser, ENTRY, entry(r, "person", pUser, "title", pUser, "name", pUser, "email", pUser + "@localhost"));
    s.mCurrentUser.readOnly = true;
    s.mServer.start();
    return s;
  }

  /** Arguments: port [user [password]]. */
  public static void main(String[] pArgs) throws Exception {
    StandInService s = start(pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : 0,
        pArgs.length > 1 ? pArgs[1] : "admin", pArgs.length > 2 ? pArgs[2] : "secret");
    System.out.println("Stand-in Drasatia web service: " + s.getEndpointURL());
    Thread.currentThread().join();
  }

  public int getPort() {
    return mServer.getAddress().getPort();
  }

  public String getBaseURL() {
    return "http://127.0.0.1:" + getPort() + "/";
  }

  public String getEndpointURL() {
    return getBaseURL() + "endpoint";
  }

  public void stop() {
    mServer.stop(0);
    mExecutor.shutdownNow();
  }

  /** Makes a stored content (by URI or path, e.g. "content/3") read-only (no PUT, DELETE, POST) or writable. */
  public synchronized void setReadOnly(String pURIOrPath, boolean pReadOnly) throws FileNotFoundException {
    Res res = mRes.get(pURIOrPath.replaceFirst("^[a-z]+://[^/]*/", "").replaceFirst("^/", ""));
    if (res == null) {
      throw new FileNotFoundException(pURIOrPath);
    }
    res.readOnly = pReadOnly;
  }

  /** Leaves the named service (e.g. "default-roaming-profile") out of the endpoint document from now on. */
  public synchronized void removeService(String pRelation) {
    mRemovedServices.add(pRelation);
  }

  /** The headers of the last request that arrived (case-insensitive names). */
  public synchronized Map<String, List<String>> getLastRequestHeaders() {
    return mLastHeaders;
  }

  /** The requests that arrived, as "METHOD /path?query", oldest first. */
  public synchronized List<String> getRequests() {
    return new ArrayList<String>(mRequests);
  }

  public void handle(HttpExchange pExchange) throws IOException {
    mActive.incrementAndGet();
    try {
      Req r = new Req();
      r.method = pExchange.getRequestMethod().toUpperCase();
      r.path = pExchange.getRequestURI().getRawPath().substring(1);
      r.headers = pExchange.getRequestHeaders();
      r.body = readAll(pExchange.getRequestBody());
      r.base = "http://" + (r.header("Host") == null ? "127.0.0.1:" + getPort() : r.header("Host")) + "/";
      Reply reply;
      try {
        r.query = query(pExchange.getRequestURI().getRawQuery());
        synchronized (this) {
          mRequests.add(r.method + " " + pExchange.getRequestURI());
          mLastHeaders = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
          mLastHeaders.putAll(r.headers);
          if (pExchange.getRequestURI().isAbsolute()) {
            authenticate(r, "Proxy-Authorization", 407); // asked as a proxy: answers as the origin once authenticated
          }
          if (!r.path.equals("redirect")) {
            authenticate(r, "Authorization", 401);
          }
          reply = route(r);
        }
      } catch (Fail f) {
        reply = error(f.status, f.shown);
        if (f.status == 401 || f.status == 407) {
          reply.with(f.status == 401 ? "WWW-Authenticate" : "Proxy-Authenticate", "Basic realm=\"Drasatia\"");
        }
      } catch (Exception e) {
        reply = error(500, e);
      }
      send(pExchange, r, reply);
    } finally {
      mActive.decrementAndGet();
      pExchange.close();
    }
  }

  private void authenticate(Req r, String pHeader, int pStatus) {
    String auth = r.header(pHeader);
    String pair = auth != null && auth.matches("(?i)basic +[A-Za-z0-9+/=]+") ? auth.replaceFirst("(?i)basic +", "") : "";
    if (new String(Base64.getDecoder().decode(pair.length() % 4 == 0 ? pair : ""), UTF_8).equals(mUser + ":" + mPassword)) {
      r.user = mUser;
      return;
    }
    throw fail(pStatus, new SecurityException("Authentication failed for /" + r.path));
  }

  private void send(HttpExchange pExchange, Req r, Reply p) throws IOException {
    Headers h = pExchange.getResponseHeaders();
    h.putAll(p.headers);
    if (r.allow != null) {
      h.set("Allow", r.allow);
    }
    h.set("X-ECE-Active-Connections", String.valueOf(mActive.get()));
    boolean read = r.method.equals("GET") || r.method.equals("HEAD");
    if (read && p.status == 200 && p.etag == null && p.body != null) {
      p.etag = "\"" + Integer.toHexString(Arrays.hashCode(p.body)) + "-" + p.body.length + "\"";
    }
    if (p.etag != null) {
      h.set("ETag", p.etag);
    }
    if (p.type != null) {
      h.set("Content-Type", p.type);
    }
    int status = read && p.status == 200 && p.etag != null && tagMatches(r.header("If-None-Match"), p.etag) ? 304 : p.status;
    boolean empty = r.method.equals("HEAD") || status == 204 || status == 304 || p.body == null || p.body.length == 0;
    pExchange.sendResponseHeaders(status, empty ? -1 : p.body.length);
    if (!empty) {
      pExchange.getResponseBody().write(p.body);
    }
  }

  static Fail fail(int pStatus, Throwable pShown) {
    return new Fail(pStatus, pShown);
  }

  static Reply error(int pStatus, Throwable pShown) {
    StringWriter trace = new StringWriter();
    pShown.printStackTrace(new PrintWriter(trace));
    return new Reply(pStatus, "text/plain;charset=UTF-8", trace.toString());
  }

  /** Sets the resource's Allow; 405 for a method not in it; true for OPTIONS (answered with just the Allow). */
  private static boolean allow(Req r, String pAllow) {
    r.allow = pAllow;
    if (!Arrays.asList(pAllow.split(", ")).contains(r.method)) {
      throw fail(405, new UnsupportedOperationException(r.method + " is not allowed on /" + r.path));
    }
    return r.method.equals("OPTIONS");
  }

  private static Reply ok() {
    return new Reply(200, null, null);
  }

  private Reply route(Req r) throws Exception {
    String p = r.path, head = p.replaceFirst("/.*", ""), rest = p.substring(p.indexOf('/') + 1);
    Res res = mRes.get(p);
    if (p.equals("redirect")) {
      if (r.query.get("to") == null) {
        throw fail(400, new IllegalArgumentException("redirect needs a 'to' parameter"));
      }
      return new Reply(number(r.query.get("status"), 302), null, null).with("Location", r.query.get("to"));
    }
    if (p.equals("error")) {
      try {
        failingStorage();
      } catch (IOException e) {
        int status = number(r.query.get("status"), 500);
        throw fail(status >= 400 && status < 600 ? status : 500, new IllegalStateException("The stand-in failed on purpose", e));
      }
    }
    if (p.equals("endpoint")) {
      return allow(r, READ) ? ok() : new Reply(200, "application/xml", endpoint(r));
    }
    if (p.equals("descriptors/")) {
      StringBuilder list = new StringBuilder();
      for (Type t : mTypes.values()) {
        list.append(r.base).append("descriptors/").append(t.name).append("\r\n");
      }
      return allow(r, READ) ? ok() : new Reply(200, URIS, list.toString());
    }
    if (head.equals("descriptors") && mTypes.containsKey(rest)) {
      return allow(r, READ) ? ok() : descriptor(r, mTypes.get(rest));
    }
    if (p.equals("content-groups")) {
      return allow(r, READ) ? ok() : new Reply(200, GROUPS, groups(r));
    }
    if (head.equals("collections") && mTypes.containsKey(rest) && mTypes.get(rest).accepts != null) {
      return allow(r, "GET, HEAD, POST, OPTIONS") ? ok() : collection(r, mTypes.get(rest));
    }
    if (p.matches("content/\\d+/usage") && mRes.containsKey(p.substring(0, p.length() - 6))) {
      StringBuilder list = new StringBuilder();
      for (Res user : usersOf(mRes.get(p.substring(0, p.length() - 6)))) {
        list.append(r.base).append(user.path).append("\r\n");
      }
      return allow(r, READ) ? ok() : new Reply(200, URIS, list.toString());
    }
    if (head.equals("content") && res != null) {
      return allow(r, res.readOnly ? READ : "GET, HEAD, PUT, DELETE, POST, OPTIONS") ? ok() : content(r, res);
    }
    if (head.equals("confirmations") && res != null) {
      return allow(r, "GET, HEAD, PUT, DELETE, OPTIONS") ? ok() : confirmation(r, res);
    }
    if (p.equals("upload") || (head.equals("binaries") && res != null)) {
      if (allow(r, res == null ? "POST, OPTIONS" : "GET, HEAD, POST, OPTIONS")) {
        return ok();
      }
      if (r.method.equals("POST")) {
        Res binary = binary(r, r.header("Content-Type"), filename(r), res == null ? 0 : res.owner);
        return new Reply(201, null, null).with("Location", r.base + binary.path).tag(binary.etag());
      }
      return new Reply(200, res.media, res.body).tag(res.etag());
    }
    if (p.equals("preview") || (head.equals("preview") && res != null)) {
      return allow(r, res == null ? "POST, OPTIONS" : READ) ? ok() : res != null ? new Reply(200, res.media, res.body) : preview(r);
    }
    if (p.matches("(default-)?roaming-profile/.*[^/]")) {
      return allow(r, "GET, HEAD, PUT, DELETE, OPTIONS") ? ok() : file(r, head);
    }
    if (p.equals("search/description")) {
      return allow(r, READ) ? ok() : new Reply(200, "application/opensearchdescription+xml", Xml.DECL
          + "<OpenSearchDescription xmlns=\"" + Xml.OPENSEARCH + "\" xmlns:ece=\"" + Xml.ECE + "\">\n"
          + "  <ShortName>Drasatia</ShortName>\n  <Description>Search the stored contents</Description>\n  <Url type=\"" + FEED
          + "\" template=\"" + Xml.esc(r.base) + "search?q={searchTerms}&amp;startPage={startPage?}&amp;count={count?}"
          + "&amp;type={ece:type?}\"/>\n</OpenSearchDescription>\n");
    }
    if (p.equals("search")) {
      return allow(r, READ) ? ok() : search(r);
    }
    throw notFound(r);
  }

  private static void failingStorage() throws IOException {
    throw new IOException("The stand-in's storage is unavailable");
  }

  private static Fail unsupported(Req r, String pMedia) {
    return fail(415, new IllegalArgumentException("/" + r.path + " does not take " + pMedia));
  }

  private static Fail notFound(Req r) {
    return fail(404, new FileNotFoundException("No resource at /" + r.path));
  }

  private String endpoint(Req r) {
    StringBuilder b = new StringBuilder(Xml.DECL).append("<endpoint xmlns=\"http://www.drasatia.com/2008/endpoint\" xml:base=\"")
        .append(Xml.esc(r.base)).append("\">\n");
    String[] services = {"preview", "preview", ENTRY, "upload", "upload", BINARY, "current-user", mCurrentUser.path, ENTRY,
        "content-groups", "content-groups", GROUPS, "content-descriptions", "descriptors/", URIS,
        "roaming-profile", "roaming-profile/", BINARY, "default-roaming-profile", "default-roaming-profile/", BINARY,
        "search", "search/description", "application/opensearchdescription+xml"};
    for (int i = 0; i < services.length; i += 3) {
      if (mRemovedServices.contains(services[i])) {
        continue;
      }
      b.append("  <service rel=\"").append(services[i]).append("\" href=\"").append(services[i + 1]).append("\" type=\"")
          .append(services[i + 2]).append("\"/>\n");
    }
    for (Type t : mTypes.values()) {
      if (t.accepts != null) {
        b.append("  <collection rel=\"").append(t.name).append("\" href=\"collections/").append(t.name)
            .append("\" content-descriptor=\"descriptors/").append(t.name).append("\" pub=\"publications/daily\">");
        for (String accept : t.accepts) {
          b.append("<accept>").append(accept).append("</accept>");
        }
        b.append("</collection>\n");
      }
    }
    return b.append("</endpoint>\n").toString();
  }

  private Reply descriptor(Req r, Type t) {
    String format = negotiate(r.header("Accept"), t.formats);
    if (format == null) {
      throw fail(406, new IllegalArgumentException("descriptors/" + t.name + " is served as " + Arrays.toString(t.formats)));
    }
    boolean model = format.equals(MODEL);
    StringBuilder b = new StringBuilder(Xml.DECL).append(model ? "<model name=\"" + t.name + "\">\n"
        : "<content-descriptor>\n  <id>" + Xml.esc(r.base) + "descriptors/" + t.name + "</id>\n  <content-type>" + t.name + "</content-type>\n");
    for (String field : t.fields) {
      String[] f = field.split(":");
      b.append(model ? "  <field name=\"" + f[0] + "\" type=\"" + f[1] + "\"/>\n" : "  <property><name>" + f[0] + "</name><type>"
          + (f[1].equals("link") ? "com.drasatia.domain.Link" : "java.lang.String") + "</type></property>\n");
    }
    return new Reply(200, format, b.append(model ? "</model>\n" : "</content-descriptor>\n").toString()).with("Vary", "Accept");
  }

  private String groups(Req r) {
    Map<String, StringBuilder> groups = new LinkedHashMap<String, StringBuilder>();
    for (Type t : mTypes.values()) {
      if (t.group != null) {
        if (!groups.containsKey(t.group)) {
          groups.put(t.group, new StringBuilder());
        }
        groups.get(t.group).append("<string>").append(t.name).append("</string>");
      }
    }
    StringBuilder b = new StringBuilder(Xml.DECL).append("<list>\n");
    for (Map.Entry<String, StringBuilder> group : groups.entrySet()) {
      b.append("  <content-group><name>").append(group.getKey()).append("</name><content-types>").append(group.getValue())
          .append("</content-types>\n    <publication><href>").append(Xml.esc(r.base)).append("publications/daily</href>")
          .append("<relation><string>publication</string></relation><title>Daily</title></publication>\n  </content-group>\n");
    }
    return b.append("</list>\n").toString();
  }

  private Res add(String pKind, String pType) {
    Res res = new Res(mNext, pKind + "/" + mNext++);
    res.type = pType;
    mRes.put(res.path, res);
    return res;
  }

  /** Checks and stores a content body; an Atom entry gets its atom:id and edit/self links set to the content's URI. */
  private void store(Req r, Res c, String pMedia, byte[] pBody) {
    try {
      Document document = Xml.parse(pBody);
      Xml.Parsed parsed = Xml.read(document);
      if (parsed.atom != isAtom(pMedia)) {
        throw new IllegalArgumentException("The body is not what its media type says: " + pMedia);
      }
      if (parsed.descriptor != null && !parsed.descriptor.endsWith("/descriptors/" + c.type)) {
        throw new IllegalArgumentException("The body is described by " + parsed.descriptor + ", not by descriptors/" + c.type);
      }
      c.title = parsed.title;
      c.modified = System.currentTimeMillis();
      c.editor = r.user;
      c.version++;
      c.media = parsed.atom ? ENTRY : CONTENT;
      if (parsed.atom) {
        Xml.fixEntry(document, r.base + c.path, c.title, c.modified);
        pBody = (Xml.DECL + Xml.write(document.getDocumentElement())).getBytes(UTF_8);
      }
      c.body = pBody;
    } catch (Exception e) {
      throw fail(400, new IllegalArgumentException("Unusable content body for /" + c.path, e));
    }
  }

  private static boolean isContent(String pMedia) {
    return pMedia != null && (isAtom(pMedia) || base(pMedia).equals(CONTENT));
  }

  private Reply collection(Req r, Type t) throws Exception {
    if (!r.method.equals("POST")) {
      List<Res> contents = new ArrayList<Res>();
      for (Res c : mRes.values()) {
        if (c.is("content") && c.type.equals(t.name)) {
          contents.add(c);
        }
      }
      return new Reply(200, FEED, feed(r, r.base + r.path, t.name, contents, ""));
    }
    String media = r.header("Content-Type");
    boolean accepted = false;
    for (String accept : t.accepts) {
      accepted |= media != null && covers(base(accept), media) && !(isAtom(media) && media.matches(".*type=.*") && !media.matches(".*type=\"?entry.*"));
    }
    if (!accepted) {
      throw unsupported(r, media);
    }
    Res c = add("content", t.name);
    try {
      if (isContent(media)) {
        store(r, c, media, r.body);
      } else {
        c.filename = filename(r) == null ? "upload-" + c.id : filename(r);
        Res binary = binary(r, media, c.filename, c.id);
        String link = null;
        for (String field : t.fields) {
          link = link == null && field.endsWith(":link") ? field.split(":")[0] : link;
        }
        store(r, c, ENTRY, entry(r, t.name, c.filename, "title", c.filename, link,
            new String[] {r.base + binary.path, "edit-media", media.trim(), c.filename}));
      }
    } catch (RuntimeException e) {
      delete(c);
      throw e;
    }
    return new Reply(201, null, null).with("Location", r.base + c.path).tag(c.etag());
  }

  private Reply content(Req r, Res c) throws Exception {
    if (r.method.equals("GET") || r.method.equals("HEAD")) {
      return serve(r, c);
    }
    String media = r.header("Content-Type");
    if (!r.method.equals("DELETE") && !isContent(media)) {
      throw unsupported(r, media);
    }
    if (!r.method.equals("POST")) {
      checkIfMatch(r, c);
    }
    if (r.method.equals("PUT")) {
      store(r, c, media, r.body);
      return new Reply(204, null, null).tag(c.etag());
    }
    List<Res> users = usersOf(c);
    if (!users.isEmpty()) {
      if (r.method.equals("POST")) {
        readable(r, "an update");
      }
      return confirm(r, c, r.method.equals("DELETE") ? "delete" : "update", users, media);
    }
    if (r.method.equals("DELETE")) {
      delete(c);
      return new Reply(204, null, null);
    }
    store(r, c, media, r.body);
    return serve(r, c);
  }

  private Reply serve(Req r, Res c) {
    if (negotiate(r.header("Accept"), new String[] {c.media}) == null) {
      throw fail(406, new IllegalArgumentException("/" + c.path + " is served as " + c.media + " only"));
    }
    Reply reply = new Reply(200, c.media, c.body).tag(c.etag());
    if (c.is("content")) {
      reply.with("Link", "<" + r.base + c.path + "/usage>; rel=\"usage\"; type=\"" + URIS + "\"");
    }
    return reply.with("Link", "<" + r.base + "descriptors/" + c.type + ">; rel=\"describedby\"; type=\"" + mTypes.get(c.type).formats[0] + "\"");
  }

  /** The other contents whose stored body refers to this content or to a binary it owns. */
  private List<Res> usersOf(Res c) {
    List<Pattern> refs = new ArrayList<Pattern>();
    for (Res res : mRes.values()) {
      if (res == c || (res.is("binaries") && res.owner == c.id)) {
        refs.add(Pattern.compile(Pattern.quote("/" + res.path) + "(?![\\w/])"));
      }
    }
    List<Res> users = new ArrayList<Res>();
    for (Res other : mRes.values()) {
      for (Pattern ref : refs) {
        if (other != c && other.is("content") && ref.matcher(new String(other.body, UTF_8)).find() && !users.contains(other)) {
          users.add(other);
        }
      }
    }
    return users;
  }

  private void delete(Res c) {
    mRes.values().removeIf(res -> res == c || (res.is("binaries") && res.owner == c.id));
  }

  private void checkIfMatch(Req r, Res c) {
    String ifMatch = r.header("If-Match");
    if (ifMatch != null && !tagMatches(ifMatch, c.etag())) {
      throw fail(412, new IllegalStateException("Precondition failed: /" + c.path + " is at " + c.etag() + ", not " + ifMatch));
    }
  }

  private Reply confirm(Req r, Res c, String pAction, List<Res> pUsers, String pMedia) {
    Res confirmation = add("confirmations", "confirmation");
    confirmation.action = pAction;
    confirmation.target = c.id;
    confirmation.targetVersion = c.version;
    confirmation.pending = r.body;
    confirmation.pendingMedia = pMedia;
    StringBuilder message = new StringBuilder(r.base + c.path + " is used by");
    for (Res user : pUsers) {
      message.append(' ').append(r.base).append(user.path);
    }
    String title = "Confirm " + pAction + " of " + (c.title == null ? r.base + c.path : c.title);
    store(r, confirmation, ENTRY, entry(r, "confirmation", title, "title", title, "message", message.toString(), "action", pAction,
        "target", r.base + c.path));
    return new Reply(202, ENTRY, confirmation.body).with("Location", r.base + confirmation.path).tag(confirmation.etag());
  }

  private Reply confirmation(Req r, Res confirmation) {
    if (r.method.equals("GET") || r.method.equals("HEAD")) {
      return serve(r, confirmation);
    }
    checkIfMatch(r, confirmation);
    if (r.method.equals("PUT")) {
      if (r.header("Content-Type") == null || !isAtom(r.header("Content-Type"))) {
        throw unsupported(r, r.header("Content-Type"));
      }
      Res target = mRes.get("content/" + confirmation.target);
      if (target == null) {
        throw fail(404, new FileNotFoundException("The content to " + confirmation.action + " is gone: /content/" + confirmation.target));
      }
      if (target.version != confirmation.targetVersion) {
        throw fail(409, new IllegalStateException("/" + target.path + " changed since the confirmation was asked"));
      }
      if (confirmation.action.equals("delete")) {
        delete(target);
      } else {
        store(r, target, confirmation.pendingMedia, confirmation.pending);
      }
    }
    mRes.remove(confirmation.path);
    return new Reply(204, null, null);
  }

  /** An Atom entry of the type with the fields (name, value, ...); store() sets its id and links. */
  private static byte[] entry(Req r, String pType, String pTitle, Object... pFields) {
    Map<String, Object> fields = new LinkedHashMap<String, Object>();
    for (int i = 0; i < pFields.length; i += 2) {
      fields.put((String) pFields[i], pFields[i + 1]);
    }
    return Xml.entry("", r.base + "descriptors/" + pType, pTitle, 0, fields).getBytes(UTF_8);
  }

  private static void readable(Req r, String pWhat) {
    try {
      Xml.read(Xml.parse(r.body));
    } catch (Exception e) {
      throw fail(400, new IllegalArgumentException("Unusable content body for " + pWhat, e));
    }
  }

  private static String filename(Req r) throws IOException {
    String name = r.header("X-Drasatia-media-filename");
    return name == null ? null : URLDecoder.decode(name, "UTF-8");
  }

  private Res binary(Req r, String pMedia, String pName, int pOwner) {
    Res binary = add("binaries", null);
    binary.media = pMedia == null ? BINARY : pMedia.trim();
    binary.body = r.body;
    binary.filename = pName;
    binary.owner = pOwner;
    return binary;
  }

  private Reply preview(Req r) throws Exception {
    if (!isContent(r.header("Content-Type"))) {
      throw unsupported(r, r.header("Content-Type"));
    }
    readable(r, "a preview");
    Res preview = add("preview", null);
    preview.media = r.header("Content-Type");
    preview.body = r.body;
    return new Reply(201, null, null).with("Location", r.base + preview.path);
  }

  /** A roaming-profile file: the user's own under roaming-profile/, the system's under default-roaming-profile/. */
  private Reply file(Req r, String pService) {
    String key = (pService.equals("roaming-profile") ? "user:" + r.user : "system:") + r.path.substring(pService.length());
    Res file = mRes.get(key);
    if (file == null && !r.method.equals("PUT")) {
      throw notFound(r);
    }
    if (r.method.equals("GET") || r.method.equals("HEAD")) {
      return new Reply(200, file.media, file.body).tag(file.etag());
    }
    if (file != null) {
      checkIfMatch(r, file);
    }
    if (r.method.equals("DELETE")) {
      mRes.remove(key);
      return new Reply(204, null, null);
    }
    Res created = file == null ? new Res(mNext++, key) : null;
    file = created == null ? file : created;
    mRes.put(key, file);
    file.media = r.header("Content-Type") == null ? BINARY : r.header("Content-Type");
    file.body = r.body;
    file.version++;
    return new Reply(created != null ? 201 : 204, null, null).tag(file.etag());
  }

  /** The OpenSearch feed: q (free text matched in titles, meta-contenttype:X terms), startPage, count, type. */
  private Reply search(Req r) throws Exception {
    String text = r.query.containsKey("q") ? r.query.get("q") : "";
    int count = number(r.query.get("count"), 10), page = number(r.query.get("startPage"), 1);
    if (count < 1 || page < 1) {
      throw fail(400, new IllegalArgumentException("count and startPage must be positive"));
    }
    List<String> types = new ArrayList<String>();
    Matcher m = TERM.matcher(text);
    StringBuffer free = new StringBuffer();
    while (m.find()) {
      if (m.group(1).equals("meta-contenttype")) {
        types.add(m.group(2).replace("\"", ""));
      }
      m.appendReplacement(free, " ");
    }
    m.appendTail(free);
    if (r.query.get("type") != null && !r.query.get("type").trim().isEmpty()) {
      types.addAll(Arrays.asList(r.query.get("type").trim().split("\\s*,\\s*")));
    }
    List<Pattern> words = new ArrayList<Pattern>();
    for (m = WORD.matcher(free); m.find(); ) {
      String word = m.group(1) != null ? m.group(1) : m.group(2);
      if (!word.matches("AND|OR|NOT|\\**")) {
        words.add(Pattern.compile(Pattern.quote(word).replace("*", "\\E.*\\Q"), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE));
      }
    }
    List<Res> hits = new ArrayList<Res>();
    for (Res c : mRes.values()) {
      boolean match = c.is("content") && (types.isEmpty() || types.contains(c.type));
      for (Pattern word : words) {
        match &= c.title != null && word.matcher(c.title).find();
      }
      if (match) {
        hits.add(c);
      }
    }
    int from = Math.min(hits.size(), (page - 1) * count), to = Math.min(hits.size(), from + count);
    String self = r.base + "search?q=" + URLEncoder.encode(text, "UTF-8") + "&count=" + count + "&startPage=";
    String open = "<opensearch:totalResults>" + hits.size() + "</opensearch:totalResults><opensearch:startIndex>" + (from + 1)
        + "</opensearch:startIndex><opensearch:itemsPerPage>" + count + "</opensearch:itemsPerPage><opensearch:Query role=\"request\""
        + " searchTerms=\"" + Xml.esc(text) + "\" startPage=\"" + page + "\" totalResults=\"" + hits.size() + "\"/>"
        + (to < hits.size() ? "<link rel=\"next\" href=\"" + Xml.esc(self + (page + 1)) + "\"/>" : "");
    return new Reply(200, FEED, feed(r, self + page, "Search results", hits.subList(from, to), open));
  }

  /** An Atom feed of contents: each its stored entry (Drasatia XML made into one) with ECE and DC-terms elements. */
  private String feed(Req r, String pId, String pTitle, List<Res> pContents, String pExtra) throws Exception {
    StringBuilder b = new StringBuilder(Xml.DECL).append("<feed xmlns=\"" + Xml.ATOM + "\" xmlns:opensearch=\"" + Xml.OPENSEARCH + "\"><id>")
        .append(Xml.esc(pId)).append("</id><title>").append(Xml.esc(pTitle)).append("</title><updated>")
        .append(Xml.date(System.currentTimeMillis())).append("</updated><author><name>Drasatia</name></author><link rel=\"self\" href=\"")
        .append(Xml.esc(pId)).append("\"/>").append(pExtra);
    for (Res c : pContents) {
      Xml.Parsed parsed = Xml.read(Xml.parse(c.body));
      Element entry = Xml.parse(parsed.atom ? c.body
          : Xml.entry(r.base + c.path, parsed.descriptor, c.title, c.modified, parsed.fields).getBytes(UTF_8)).getDocumentElement();
      boolean media = false;
      for (Element link : Xml.children(entry, Xml.ATOM, "link")) {
        if (c.readOnly && link.getAttribute("rel").equals("self")) {
          entry.removeChild(link);
        }
        media |= link.getAttribute("rel").equals("edit-media");
      }
      for (Object value : parsed.fields.values()) {
        if (!media && value instanceof String[] && (" " + ((String[]) value)[1] + " ").contains(" edit-media ")) {
          Element link = entry.getOwnerDocument().createElementNS(Xml.ATOM, entry.getPrefix() == null ? "link" : entry.getPrefix() + ":link");
          link.setAttribute("rel", "edit-media");
          link.setAttribute("href", ((String[]) value)[0]);
          link.setAttribute("type", ((String[]) value)[2] == null ? BINARY : ((String[]) value)[2]);
          entry.appendChild(link);
          media = true;
        }
      }
      Xml.add(entry, Xml.ECE, "ece:type", c.type);
      Xml.add(entry, Xml.ECE, "ece:state", "published");
      Xml.add(entry, Xml.ECE, "ece:last_edited_by", c.editor);
      if (c.filename != null && c.filename.contains(".")) {
        Xml.add(entry, Xml.ECE, "ece:extension", c.filename.substring(c.filename.lastIndexOf('.') + 1));
      }
      Xml.add(entry, Xml.DCTERMS, "dcterms:created", Xml.date(c.created));
      Xml.add(entry, Xml.DCTERMS, "dcterms:modified", Xml.date(c.modified));
      b.append('\n').append(Xml.write(entry));
    }
    return b.append("\n</feed>\n").toString();
  }

  static boolean isAtom(String pMedia) {
    return base(pMedia).equals(FEED);
  }

  static String base(String pMedia) {
    return pMedia.split(";")[0].trim().toLowerCase();
  }

  static boolean covers(String pRange, String pMedia) {
    String media = base(pMedia);
    return pRange.equals("*/*") || pRange.equals(media) || (pRange.endsWith("/*") && media.startsWith(pRange.substring(0, pRange.length() - 1)));
  }

  /** The first offered type that the Accept header's ranges (by q, then in order) cover; null when none does. */
  static String negotiate(String pAccept, String[] pOffered) {
    List<String[]> ranges = new ArrayList<String[]>();
    for (String part : (pAccept == null || pAccept.trim().isEmpty() ? "*/*" : pAccept).split(",")) {
      Matcher q = Pattern.compile(";\\s*q=([0-9.]+)").matcher(part);
      ranges.add(new String[] {base(part), q.find() ? q.group(1) : "1"});
    }
    ranges.sort((a, b) -> Double.compare(Double.parseDouble(b[1]), Double.parseDouble(a[1])));
    for (String[] range : ranges) {
      for (String offered : pOffered) {
        if (Double.parseDouble(range[1]) > 0 && covers(range[0], offered)) {
          return offered;
        }
      }
    }
    return null;
  }

  static boolean tagMatches(String pHeader, String pTag) {
    for (String tag : pHeader == null ? new String[0] : pHeader.split(",")) {
      if (tag.trim().equals("*") || tag.trim().replaceFirst("^W/", "").equals(pTag)) {
        return true;
      }
    }
    return false;
  }

  static int number(String pValue, int pDefault) {
    try {
      return pValue == null || pValue.isEmpty() ? pDefault : Integer.parseInt(pValue.trim());
    } catch (NumberFormatException e) {
      throw fail(400, new IllegalArgumentException("Not a number: " + pValue, e));
    }
  }

  static Map<String, String> query(String pRaw) throws IOException {
    Map<String, String> query = new LinkedHashMap<String, String>();
    for (String pair : pRaw == null || pRaw.isEmpty() ? new String[0] : pRaw.split("&")) {
      int eq = pair.indexOf('=');
      query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return query;
  }

  static byte[] readAll(InputStream pIn) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = pIn.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

}
