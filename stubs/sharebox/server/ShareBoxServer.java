// Stand-in for the app's own server, which no registry serves here: one account, its files kept in a folder, the endpoints the app calls.
package sharebox.server;

import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils.ErrorCode;
import com.ixlalor.mobile.android.sharebox.model.bean.Config;
import com.ixlalor.mobile.android.sharebox.model.bean.FileSizeLimits;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.Product;
import com.ixlalor.mobile.android.sharebox.model.json.JsonTransformer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The server on this machine: one account (login and password given at start, checked on every
 * request through the Basic Authorization header), whose files and folders are those of a folder
 * given at start. Answers are the JSON that the app's JsonTransformer reads.
 * <p>
 * An endpoint is one line in {@link #registerEndpoints()} plus its handler method. A path segment
 * "{}" matches any value, which the handler reads with {@link Request#param(int)}.
 * <p>
 * Started alone: {@code ShareBoxServer [port] [login] [password] [folder]}.
 */
public class ShareBoxServer {

    public static final long GB = 1024L * 1024 * 1024;

    /** Paths below this one are served without signing in (share links). */
    public static final String PUBLIC = "public/";

    /** Handles one request whose method and path matched. */
    public interface Endpoint {
        void handle(Request request) throws IOException;
    }

    private final HttpServer http;

    public SharingEndpoints sharing;

    /** Takes the port: the push channel, handing HTTP requests on to {@link #http}. */
    private final MessagesChannel channel;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final String login;

    private final String password;

    /** The account's folder. */
    protected final File root;

    /** The account's quota in bytes. */
    protected final long maxSpace;

    /** The largest file the account may hold, in bytes. */
    public long maxFileSize = 512L * 1024 * 1024;

    protected final JsonTransformer json = new JsonTransformer();

    /** The item endpoints. */
    public ItemEndpoints items;

    private final Map<String, Endpoint> routes = new LinkedHashMap<>();

    private final Map<Integer, File> filesById = new HashMap<>();

    private final Map<File, Integer> idsByFile = new HashMap<>();

    private int nextId = 1;

    /**
     * @param port 0 for a free port
     */
    public ShareBoxServer(final int port, final String login, final String password, final File root, final long maxSpace)
            throws IOException {
        this.login = login;
        this.password = password;
        this.root = root.getCanonicalFile();
        this.maxSpace = maxSpace;
        this.root.mkdirs();
        idOf(this.root);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::dispatch);
        http.setExecutor(executor);
        channel = new MessagesChannel(this, port, http.getAddress().getPort());
        registerEndpoints();
    }

    /** One line per endpoint: method, path below the base URL, handler. */
    private void registerEndpoints() {
        route("GET", "config", this::getConfig);
        items = new ItemEndpoints(this);
        items.register();
        GalleryEndpoints.register(this);
        UploadEndpoints.register(this);
        sharing = new SharingEndpoints(this);
        notes = NotesEndpoints.register(this);
    }

    /** The account's notes. */
    public NotesEndpoints notes;

    public ShareBoxServer start() {
        http.start();
        channel.start();
        return this;
    }

    public void stop() {
        channel.stop();
        http.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return channel.getPort();
    }

    /** The base URL the app's Configuration points at, ending with "/". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    protected void route(final String method, final String path, final Endpoint endpoint) {
        routes.put(method + " " + path, endpoint);
    }

    // region Endpoints

    /** Sign-in: the credentials were checked by the dispatch; answers the account's Config. */
    private void getConfig(final Request request) throws IOException {
        final Config config = new Config();
        config.userName = login;
        config.userMail = login.contains("@") ? login : null;
        config.rootItem = itemOf(root);
        config.rootItemId = config.rootItem.id;
        config.maxSpace = maxSpace;
        config.usedSpace = sizeOf(root);
        config.product = new Product();
        config.product.sizeInGb = (int) (maxSpace / GB);
        config.fileSizeLimits = new FileSizeLimits();
        config.fileSizeLimits.maxFileSize = maxFileSize;
        request.sendJson(200, config);
    }

    // endregion

    /**
     * The one hook every endpoint that changes the account's content calls (upload, rename, move,
     * delete...): the apps listening on the push channel hear that this folder changed.
     */
    public void contentChanged(final File folder) {
        channel.contentChanged(idOf(folder));
    }

    // region Items of the account's folder

    /** The id of a file of the account's folder; a file seen for the first time gets the next id. */
    public synchronized int idOf(final File file) {
        Integer id = idsByFile.get(file);
        if (id == null) {
            id = nextId++;
            idsByFile.put(file, id);
            filesById.put(id, file);
        }
        return id;
    }

    /** The file of an id, or null when it is unknown or no longer exists. */
    public synchronized File fileOf(final int id) {
        final File file = filesById.get(id);
        return file != null && file.exists() ? file : null;
    }

    /** After a rename or move: the file keeps its id. */
    public synchronized void moved(final File from, final File to) {
        final Integer id = idsByFile.remove(from);
        if (id != null) {
            idsByFile.put(to, id);
            filesById.put(id, to);
        }
    }

    /** The item the app sees for a file of the account's folder. */
    public Item itemOf(final File file) {
        final Item item = new Item();
        item.id = idOf(file);
        item.parentId = file.equals(root) ? null : idOf(file.getParentFile());
        item.name = file.getName();
        item.isDir = file.isDirectory();
        item.modificationDate = new Date(file.lastModified());
        if (item.isDir) {
            int files = 0;
            int folders = 0;
            for (final File child : children(file)) {
                if (child.isDirectory()) {
                    folders++;
                } else {
                    files++;
                }
            }
            item.filesCount = files;
            item.foldersCount = folders;
            item.size = sizeOf(file);
        } else {
            item.size = file.length();
            item.mimeType = URLConnection.guessContentTypeFromName(file.getName());
            GalleryEndpoints.describeMedia(this, file, item);
        }
        return item;
    }

    public File[] children(final File dir) {
        final File[] children = dir.listFiles();
        return children != null ? children : new File[0];
    }

    public long sizeOf(final File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        for (final File child : children(file)) {
            size += sizeOf(child);
        }
        return size;
    }

    // endregion

    // region Dispatch

    private void dispatch(final HttpExchange exchange) throws IOException {
        final Request request = new Request(exchange);
        try {
            if (!request.path.startsWith(PUBLIC) && !authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"account\"");
                request.sendError(401, ErrorCode.BAD_CREDENTIALS, "wrong login or password");
                return;
            }
            final Endpoint endpoint = match(exchange.getRequestMethod(), request.path, request.params);
            if (endpoint == null) {
                request.sendError(404, ErrorCode.UNKNOWN, "no endpoint " + exchange.getRequestMethod() + " " + request.path);
                return;
            }
            endpoint.handle(request);
        } catch (RuntimeException e) {
            request.sendError(500, ErrorCode.UNKNOWN, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    boolean authorized(final String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        final String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return decoded.equals(login + ":" + password);
    }

    private Endpoint match(final String method, final String path, final List<String> params) {
        final String[] segments = path.split("/", -1);
        for (final Map.Entry<String, Endpoint> route : routes.entrySet()) {
            final String[] key = route.getKey().split(" ", 2);
            final String[] pattern = key[1].split("/", -1);
            if (!key[0].equals(method) || pattern.length != segments.length) {
                continue;
            }
            final List<String> values = new ArrayList<>();
            boolean matches = true;
            for (int i = 0; i < pattern.length && matches; i++) {
                if (pattern[i].equals("{}")) {
                    values.add(segments[i]);
                } else {
                    matches = pattern[i].equals(segments[i]);
                }
            }
            if (matches) {
                params.addAll(values);
                return route.getValue();
            }
        }
        return null;
    }

    /** One request: its path below the base URL, the values of its "{}" segments, and the answers. */
    public class Request {

        public final HttpExchange exchange;

        /** The path below the base URL, without the leading "/" and the query. */
        public final String path;

        public final List<String> params = new ArrayList<>();

        private final Map<String, String> query = new HashMap<>();

        Request(final HttpExchange exchange) {
            this.exchange = exchange;
            final String rawPath = exchange.getRequestURI().getRawPath();
            path = decode(rawPath.startsWith("/") ? rawPath.substring(1) : rawPath);
            final String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (final String pair : rawQuery.split("&")) {
                    final int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
        }

        public String param(final int index) {
            return params.get(index);
        }

        public int intParam(final int index) {
            return Integer.parseInt(params.get(index));
        }

        public String query(final String name) {
            return query.get(name);
        }

        public String header(final String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public InputStream bodyStream() {
            return exchange.getRequestBody();
        }

        public String body() throws IOException {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = bodyStream().read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }

        public <T> T bodyAs(final Class<T> type) throws IOException {
            return json.transform(body(), type);
        }

        public void sendJson(final int status, final Object bean) throws IOException {
            send(status, "application/json; charset=UTF-8", json.transform(bean).getBytes(StandardCharsets.UTF_8));
        }

        public void sendError(final int status, final ErrorCode errorCode, final String message) throws IOException {
            final Map<String, String> error = new LinkedHashMap<>();
            error.put("errorCode", errorCode.name());
            error.put("message", message);
            sendJson(status, error);
        }

        public void send(final int status, final String contentType, final byte[] body) throws IOException {
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        }
    }

    private static String decode(final String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    // endregion

    /** Starts the server alone: [port] [login] [password] [folder], by default 8080 demo demo ./server-data. */
    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final String login = args.length > 1 ? args[1] : "demo";
        final String password = args.length > 2 ? args[2] : "demo";
        final File folder = new File(args.length > 3 ? args[3] : "server-data");
        final ShareBoxServer server = new ShareBoxServer(port, login, password, folder, 2 * GB).start();
        System.out.println("Server on " + server.getBaseUrl() + " for " + login + ", files in " + server.root);
    }
}
