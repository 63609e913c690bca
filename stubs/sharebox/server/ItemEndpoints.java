// Stand-in for the app's own server, which no registry serves here: its item endpoints (list, search, create, rename, move, delete, content, versions).
package sharebox.server;

import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils.ErrorCode;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemVersion;
import com.ixlalor.mobile.android.sharebox.model.bean.SearchItemsResult;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The account's folders and files as the app's item calls see them, computed from the account's
 * folder. Old versions of a file are kept in the folder's hidden ".versions" folder, by file id.
 */
public class ItemEndpoints {

    /** Search answers hold at most this many items and say they were truncated. */
    static final int SEARCH_LIMIT = 100;

    private final ShareBoxServer server;

    /** What the app sends: a new name, or the ids of the items it acts on. */
    static class Body {
        String name;
        List<Integer> ids;
    }

    ItemEndpoints(final ShareBoxServer server) {
        this.server = server;
    }

    void register() {
        route("GET", "items/search", this::search);
        route("POST", "items/delete", this::delete);
        route("GET", "items/{}", r -> r.sendJson(200, item(existing(r, 0))));
        route("GET", "items/{}/children", r -> r.sendJson(200, items(server.children(folder(r, 0)), false)));
        route("GET", "items/{}/folders", r -> r.sendJson(200, items(server.children(folder(r, 0)), true)));
        route("GET", "items/{}/parents", r -> r.sendJson(200, path(existing(r, 0), false)));
        route("GET", "items/{}/path", r -> r.sendJson(200, path(existing(r, 0), true)));
        route("GET", "items/{}/content", this::content);
        route("GET", "items/{}/versions", this::versions);
        route("POST", "items/{}/folders", this::createFolder);
        route("PUT", "items/{}", this::rename);
        route("POST", "items/{}/move", this::move);
    }

    private void route(final String method, final String path, final ShareBoxServer.Endpoint endpoint) {
        server.route(method, path, refusable(endpoint));
    }

    /** A refused request: answered with its status and error code. */
    static class Refused extends RuntimeException {
        final int status;
        final ErrorCode errorCode;

        Refused(final int status, final ErrorCode errorCode, final String message) {
            super(message);
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    /** Runs an endpoint, answering its refusal. */
    static ShareBoxServer.Endpoint refusable(final ShareBoxServer.Endpoint endpoint) {
        return r -> {
            try {
                endpoint.handle(r);
            } catch (Refused e) {
                r.sendError(e.status, e.errorCode, e.getMessage());
            }
        };
    }

    private File existing(final ShareBoxServer.Request r, final int index) {
        final File file = server.fileOf(Integer.parseInt(r.param(index)));
        if (file == null) {
            throw new Refused(404, ErrorCode.ITEM_NOT_EXISTS, "no item " + r.param(index));
        }
        return file;
    }

    private File folder(final ShareBoxServer.Request r, final int index) {
        final File file = existing(r, index);
        if (!file.isDirectory()) {
            throw new Refused(400, ErrorCode.UNKNOWN, file.getName() + " is not a folder");
        }
        return file;
    }

    private List<Item> items(final File[] files, final boolean foldersOnly) {
        final List<Item> items = new ArrayList<>();
        for (final File file : files) {
            if (!file.getName().startsWith(".") && (!foldersOnly || file.isDirectory())) {
                items.add(item(file));
            }
        }
        return items;
    }

    private Item item(final File file) {
        final Item item = server.itemOf(file);
        item.isVersioned = !file.isDirectory() && versionsDir(item.id).isDirectory();
        return item;
    }

    /** The folders from the root (or from below it) down to the file itself. */
    private List<Item> path(final File file, final boolean withRoot) {
        final List<Item> path = new ArrayList<>();
        File f = file;
        while (withRoot || !f.equals(server.root)) {
            path.add(0, item(f));
            if (f.equals(server.root)) {
                break;
            }
            f = f.getParentFile();
        }
        return path;
    }

    private void search(final ShareBoxServer.Request r) throws IOException {
        final String query = r.query("query").toLowerCase(Locale.ROOT);
        final List<File> found = new ArrayList<>();
        find(server.root, query, found);
        final SearchItemsResult result = new SearchItemsResult();
        result.items = new ArrayList<>();
        for (final File file : found) {
            result.items.add(item(file));
        }
        result.items.sort("DATE".equals(r.query("sort"))
                ? Comparator.comparing((Item i) -> i.modificationDate).reversed()
                : Comparator.comparing((Item i) -> i.name.toLowerCase(Locale.ROOT)));
        result.isTruncated = result.items.size() > SEARCH_LIMIT;
        if (result.isTruncated) {
            result.items = new ArrayList<>(result.items.subList(0, SEARCH_LIMIT));
        }
        final Set<Integer> parentIds = new LinkedHashSet<>();
        result.parents = new ArrayList<>();
        for (final Item item : result.items) {
            if (parentIds.add(item.parentId)) {
                result.parents.add(item(server.fileOf(item.parentId)));
            }
        }
        r.sendJson(200, result);
    }

    private void find(final File dir, final String query, final List<File> found) {
        for (final File child : server.children(dir)) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.getName().toLowerCase(Locale.ROOT).contains(query)) {
                found.add(child);
            }
            if (child.isDirectory()) {
                find(child, query, found);
            }
        }
    }

    private String newName(final ShareBoxServer.Request r) throws IOException {
        final String name = r.bodyAs(Body.class).name;
        if (name == null || name.trim().isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            throw new Refused(400, ErrorCode.UNKNOWN, "invalid name " + name);
        }
        return name.trim();
    }

    private static void checkFree(final File target) {
        if (target.exists()) {
            throw new Refused(409, ErrorCode.UNKNOWN, target.getName() + " already exists");
        }
    }

    private void createFolder(final ShareBoxServer.Request r) throws IOException {
        final File dir = new File(folder(r, 0), newName(r));
        checkFree(dir);
        if (!dir.mkdir()) {
            throw new Refused(500, ErrorCode.UNKNOWN, "cannot create " + dir.getName());
        }
        server.contentChanged(dir.getParentFile());
        r.sendJson(200, item(dir));
    }

    private void rename(final ShareBoxServer.Request r) throws IOException {
        final File file = existing(r, 0);
        if (file.equals(server.root)) {
            throw new Refused(400, ErrorCode.UNKNOWN, "the root cannot be renamed");
        }
        final File target = new File(file.getParentFile(), newName(r));
        if (!target.getName().equals(file.getName())) {
            checkFree(target);
            moveTree(file, target);
            server.contentChanged(target.getParentFile());
        }
        r.sendJson(200, item(target));
    }

    private void move(final ShareBoxServer.Request r) throws IOException {
        final File dir = folder(r, 0);
        final List<File> files = new ArrayList<>();
        for (final Integer id : r.bodyAs(Body.class).ids) {
            final File file = server.fileOf(id);
            if (file == null) {
                throw new Refused(404, ErrorCode.ITEM_NOT_EXISTS, "no item " + id);
            }
            if (file.equals(server.root) || (dir.getPath() + File.separator).startsWith(file.getPath() + File.separator)) {
                throw new Refused(400, ErrorCode.UNKNOWN, file.getName() + " cannot go into itself");
            }
            if (!file.getParentFile().equals(dir)) {
                checkFree(new File(dir, file.getName()));
            }
            files.add(file);
        }
        final List<Item> moved = new ArrayList<>();
        for (final File file : files) {
            final File target = new File(dir, file.getName());
            if (!target.equals(file)) {
                final File from = file.getParentFile();
                moveTree(file, target);
                server.contentChanged(from);
                server.contentChanged(dir);
            }
            moved.add(item(target));
        }
        r.sendJson(200, moved);
    }

    /** Renames or moves a file or folder; it and all under it keep their ids. */
    private void moveTree(final File from, final File to) throws IOException {
        final List<File> tree = new ArrayList<>();
        collect(from, tree);
        Files.move(from.toPath(), to.toPath());
        final String prefix = from.getPath();
        for (final File old : tree) {
            server.moved(old, new File(to.getPath() + old.getPath().substring(prefix.length())));
        }
    }

    private void collect(final File file, final List<File> tree) {
        tree.add(file);
        for (final File child : server.children(file)) {
            collect(child, tree);
        }
    }

    private void delete(final ShareBoxServer.Request r) throws IOException {
        final List<File> files = new ArrayList<>();
        for (final Integer id : r.bodyAs(Body.class).ids) {
            final File file = server.fileOf(id);
            if (file == null) {
                throw new Refused(404, ErrorCode.ITEM_NOT_EXISTS, "no item " + id);
            }
            if (file.equals(server.root)) {
                throw new Refused(400, ErrorCode.UNKNOWN, "the root cannot be deleted");
            }
            files.add(file);
        }
        for (final File file : files) {
            deleteTree(file);
            server.contentChanged(file.getParentFile());
        }
        r.send(204, null, new byte[0]);
    }

    private void deleteTree(final File file) {
        for (final File child : server.children(file)) {
            deleteTree(child);
        }
        file.delete();
    }

    private void content(final ShareBoxServer.Request r) throws IOException {
        final File file = existing(r, 0);
        if (file.isDirectory()) {
            throw new Refused(400, ErrorCode.UNKNOWN, file.getName() + " is a folder");
        }
        final String type = URLConnection.guessContentTypeFromName(file.getName());
        r.send(200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private File versionsDir(final int id) {
        return new File(new File(server.root, ".versions"), String.valueOf(id));
    }

    /**
     * Keeps the file's present content as its next old version, before it is overwritten.
     */
    public void keepVersion(final File file) throws IOException {
        final File dir = versionsDir(server.idOf(file));
        dir.mkdirs();
        final File version = new File(dir, String.valueOf(server.children(dir).length + 1));
        Files.copy(file.toPath(), version.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
    }

    /** The file's old versions and its present one, newest first. */
    private void versions(final ShareBoxServer.Request r) throws IOException {
        final File file = existing(r, 0);
        final List<File> contents = new ArrayList<>();
        for (final File old : server.children(versionsDir(server.idOf(file)))) {
            contents.add(old);
        }
        contents.sort(Comparator.comparingInt((File f) -> Integer.parseInt(f.getName())));
        contents.add(file);
        final List<ItemVersion> versions = new ArrayList<>();
        for (int i = 0; i < contents.size(); i++) {
            final ItemVersion version = new ItemVersion();
            version.version = i + 1;
            version.size = contents.get(i).length();
            version.modificationDate = new Date(contents.get(i).lastModified());
            versions.add(version);
        }
        Collections.reverse(versions);
        r.sendJson(200, versions);
    }
}
