// Stand-in for the app's own server, which no registry serves here: its sharing endpoints (share links, shares by mail,
// the account's contacts).
package sharebox.server;

import com.ixlalor.mobile.android.sharebox.http.ErrorCodeUtils.ErrorCode;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemLink;
import com.ixlalor.mobile.android.sharebox.model.bean.SBContact;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByLinkCreation;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareByMailFileCreation;
import com.ixlalor.mobile.android.sharebox.model.bean.ShareRecipient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A share link names items (or albums, which are folders); anyone with the link gets their content
 * below "public/links/", without signing in: one file as it is, several or a folder as a zip. A
 * share by mail is recorded with its recipients and items, and recipients not yet among the
 * account's contacts join them.
 */
public final class SharingEndpoints {

    private final ShareBoxServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<File>> links = new ConcurrentHashMap<>();

    /** The shares by mail, in the order they were made. */
    public final List<ShareByMailFileCreation> sharesByMail = new CopyOnWriteArrayList<>();

    private final List<SBContact> contacts = new CopyOnWriteArrayList<>();

    SharingEndpoints(final ShareBoxServer server) {
        this.server = server;
        server.route("PUT", "share/link/item", this::shareByLink);
        server.route("PUT", "share/link/album", this::shareByLink);
        server.route("GET", ShareBoxServer.PUBLIC + "links/{}", this::link);
        server.route("PUT", "share/mail", this::shareByMail);
        server.route("GET", "contacts", this::contacts);
    }

    private void shareByLink(final ShareBoxServer.Request request) throws IOException {
        final List<File> files = files(request.bodyAs(ShareByLinkCreation.class).itemIds);
        if (files == null) {
            request.sendError(404, ErrorCode.ITEM_NOT_EXISTS, "no such item");
            return;
        }
        final String token = String.format(Locale.ROOT, "%016x", random.nextLong());
        links.put(token, files);
        final ItemLink link = new ItemLink();
        link.url = server.getBaseUrl() + ShareBoxServer.PUBLIC + "links/" + token;
        request.sendJson(200, link);
    }

    private void link(final ShareBoxServer.Request request) throws IOException {
        final List<File> files = links.get(request.param(0));
        if (files == null) {
            request.sendError(404, ErrorCode.ITEM_NOT_EXISTS, "no such link");
            return;
        }
        if (files.size() == 1 && files.get(0).isFile()) {
            final File file = files.get(0);
            request.exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
            final String type = URLConnection.guessContentTypeFromName(file.getName());
            request.send(200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
            return;
        }
        final ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (final File file : files) {
                zip(out, file, file.getName());
            }
        }
        request.send(200, "application/zip", zip.toByteArray());
    }

    private void zip(final ZipOutputStream out, final File file, final String path) throws IOException {
        if (file.isDirectory()) {
            for (final File child : server.children(file)) {
                zip(out, child, path + "/" + child.getName());
            }
            return;
        }
        out.putNextEntry(new ZipEntry(path));
        Files.copy(file.toPath(), out);
        out.closeEntry();
    }

    private void shareByMail(final ShareBoxServer.Request request) throws IOException {
        final ShareByMailFileCreation share = request.bodyAs(ShareByMailFileCreation.class);
        if (share.recipients == null || share.recipients.isEmpty()) {
            request.sendError(400, ErrorCode.UNKNOWN, "no recipient");
            return;
        }
        for (final ShareRecipient recipient : share.recipients) {
            if (recipient.email == null || !recipient.email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                request.sendError(400, ErrorCode.UNKNOWN, "not an email: " + recipient.email);
                return;
            }
        }
        if (files(share.itemIds) == null) {
            request.sendError(404, ErrorCode.ITEM_NOT_EXISTS, "no such item");
            return;
        }
        sharesByMail.add(share);
        for (final ShareRecipient recipient : share.recipients) {
            addContact(recipient);
        }
        request.send(200, null, new byte[0]);
    }

    private synchronized void addContact(final ShareRecipient recipient) {
        final String email = recipient.email.trim();
        for (final SBContact contact : contacts) {
            if (contact.email.equalsIgnoreCase(email)) {
                return;
            }
        }
        final SBContact contact = new SBContact();
        contact.email = email;
        contact.firstName = recipient.firstName;
        contact.lastName = recipient.lastName;
        contacts.add(contact);
    }

    /** The contacts whose email or name holds the query (none: all). */
    private void contacts(final ShareBoxServer.Request request) throws IOException {
        final String query = request.query("query");
        final List<SBContact> found = new ArrayList<>();
        for (final SBContact contact : contacts) {
            if (query == null || (contact.email + " " + contact.firstName + " " + contact.lastName).toLowerCase(Locale.ROOT)
                    .contains(query.toLowerCase(Locale.ROOT))) {
                found.add(contact);
            }
        }
        request.sendJson(200, found);
    }

    /** The files of the ids, or null when one is unknown or none is given. */
    private List<File> files(final List<Integer> ids) {
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        final List<File> files = new ArrayList<>();
        for (final Integer id : ids) {
            final File file = id == null ? null : server.fileOf(id);
            if (file == null) {
                return null;
            }
            files.add(file);
        }
        return files;
    }
}
