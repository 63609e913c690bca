// Stand-in for the app's own server, which no registry serves here: its upload endpoints (a file into a folder, a camera file into the instant-upload folder).
package sharebox.server;

import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app posts the raw bytes, the file's name in the Content-Disposition header
 * ({@code attachment; filename*=UTF-8''<form-encoded name>}); the answer is the new Item.
 */
final class UploadEndpoints {

    /** The account's folder that camera files go to. */
    static final String INSTANT_UPLOAD_FOLDER = "Instant upload";

    private final ShareBoxServer server;

    private UploadEndpoints(final ShareBoxServer server) {
        this.server = server;
    }

    static void register(final ShareBoxServer server) {
        final UploadEndpoints uploads = new UploadEndpoints(server);
        server.route("POST", "items/{}/upload", uploads::upload);
        server.route("POST", "instantupload", uploads::instantUpload);
    }

    private void upload(final ShareBoxServer.Request request) throws IOException {
        final File folder = server.fileOf(request.intParam(0));
        if (folder == null || !folder.isDirectory()) {
            request.sendError(404, ErrorCode.ITEM_NOT_EXISTS, "no folder " + request.param(0));
            return;
        }
        store(request, folder);
    }

    private void instantUpload(final ShareBoxServer.Request request) throws IOException {
        final File folder = new File(server.root, INSTANT_UPLOAD_FOLDER);
        folder.mkdirs();
        store(request, folder);
    }

    /** Writes the body under the sent name in the folder (replacing a file of that name, whose content is kept as an old version). */
    private void store(final ShareBoxServer.Request request, final File folder) throws IOException {
        final String name = nameOf(request.header("Content-Disposition"));
        if (name == null || name.isEmpty()) {
            request.sendError(400, ErrorCode.UNKNOWN, "no file name");
            return;
        }
        final File file = new File(folder, name);
        final File part = new File(folder, "." + name + ".part");
        Files.copy(request.bodyStream(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (file.isFile()) {
            server.items.keepVersion(file);
        }
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        request.sendJson(200, server.itemOf(file));
        server.contentChanged(folder);
    }

    static String nameOf(final String disposition) {
        final String marker = "filename*=UTF-8''";
        final int start = disposition == null ? -1 : disposition.indexOf(marker);
        if (start < 0) {
            return null;
        }
        return new File(URLDecoder.decode(disposition.substring(start + marker.length()).trim(), StandardCharsets.UTF_8)).getName();
    }
}
