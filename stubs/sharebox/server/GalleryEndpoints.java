// Stand-in for the app's own server, which no registry serves here: its gallery endpoints (albums, their items, items by month,
// album search, thumbnails, previews and video streams), read from the account's folder.
package sharebox.server;

import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.AlbumItemsByMonth;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * An album is a folder that holds photos or videos; its items are those files. Each gallery item
 * carries the URLs of its thumbnail, preview and (videos) stream, served below "gallery/".
 */
final class GalleryEndpoints {

    private static final int THUMBNAIL_SIZE = 256;
    private static final int PREVIEW_SIZE = 1024;

    private final ShareBoxServer server;

    private GalleryEndpoints(final ShareBoxServer server) {
        this.server = server;
    }

    static void register(final ShareBoxServer server) {
        final GalleryEndpoints gallery = new GalleryEndpoints(server);
        server.route("GET", "gallery/albums", gallery::albums);
        server.route("GET", "gallery/albums/search", gallery::searchAlbums);
        server.route("GET", "gallery/albums/{}/items", gallery::albumItems);
        server.route("GET", "gallery/months", gallery::months);
        server.route("GET", "gallery/months/{}", gallery::month);
        server.route("GET", "gallery/thumbnail/{}", request -> gallery.image(request, THUMBNAIL_SIZE));
        server.route("GET", "gallery/preview/{}", request -> gallery.image(request, PREVIEW_SIZE));
        server.route("GET", "gallery/stream/{}", gallery::stream);
    }

    private void albums(final ShareBoxServer.Request request) throws IOException {
        request.sendJson(200, albumsNamed(null));
    }

    private void searchAlbums(final ShareBoxServer.Request request) throws IOException {
        final String query = request.query("query");
        request.sendJson(200, albumsNamed(query == null ? "" : query.toLowerCase(Locale.ROOT)));
    }

    private void albumItems(final ShareBoxServer.Request request) throws IOException {
        final File folder = server.fileOf(request.intParam(0));
        if (folder == null || !folder.isDirectory()) {
            request.sendJson(404, Collections.emptyList());
            return;
        }
        request.sendJson(200, galleryItems(folder));
    }

    private void months(final ShareBoxServer.Request request) throws IOException {
        request.sendJson(200, new ArrayList<>(byMonth().values()));
    }

    private void month(final ShareBoxServer.Request request) throws IOException {
        final AlbumItemsByMonth month = byMonth().get(request.param(0));
        request.sendJson(200, month != null ? month.items : Collections.emptyList());
    }

    /** The photo scaled down to fit size x size as JPEG; a video or an unreadable image as it is. */
    private void image(final ShareBoxServer.Request request, final int size) throws IOException {
        final File file = server.fileOf(request.intParam(0));
        if (file == null || file.isDirectory()) {
            request.send(404, null, new byte[0]);
            return;
        }
        final BufferedImage source = ImageIO.read(file);
        if (source == null) {
            request.send(200, mimeType(file), Files.readAllBytes(file.toPath()));
            return;
        }
        final double scale = Math.min(1.0, (double) size / Math.max(source.getWidth(), source.getHeight()));
        final int width = Math.max(1, (int) (source.getWidth() * scale));
        final int height = Math.max(1, (int) (source.getHeight() * scale));
        final BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        scaled.getGraphics().drawImage(source.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", out);
        request.send(200, "image/jpeg", out.toByteArray());
    }

    private void stream(final ShareBoxServer.Request request) throws IOException {
        final File file = server.fileOf(request.intParam(0));
        if (file == null || file.isDirectory()) {
            request.send(404, null, new byte[0]);
            return;
        }
        request.send(200, mimeType(file), Files.readAllBytes(file.toPath()));
    }

    /** The albums below the account's folder, those whose name holds the query when one is given. */
    private List<Album> albumsNamed(final String query) {
        final List<Album> albums = new ArrayList<>();
        final List<File> folders = new ArrayList<>();
        folders.add(server.root);
        while (!folders.isEmpty()) {
            final File folder = folders.remove(0);
            final List<Item> items = galleryItems(folder);
            if (!items.isEmpty() && (query == null || folder.getName().toLowerCase(Locale.ROOT).contains(query))) {
                albums.add(albumOf(folder, items));
            }
            for (final File child : server.children(folder)) {
                if (child.isDirectory()) {
                    folders.add(child);
                }
            }
        }
        return albums;
    }

    private Album albumOf(final File folder, final List<Item> items) {
        final Album album = new Album();
        album.itemId = server.idOf(folder);
        album.parentId = folder.equals(server.root) ? null : server.idOf(folder.getParentFile());
        album.name = folder.getName();
        album.imageCount = 0;
        album.videoCount = 0;
        Item newest = items.get(0);
        for (final Item item : items) {
            if (item.mimeType.startsWith("video/")) {
                album.videoCount++;
            } else {
                album.imageCount++;
            }
            if (item.modificationDate.after(newest.modificationDate)) {
                newest = item;
            }
        }
        album.modificationDate = newest.modificationDate;
        album.preview = newest.preview;
        album.mediumLargeThumbnail = newest.mediumLargeThumbnail;
        album.read = true;
        return album;
    }

    /** The photos and videos right in the folder, as items with their image URLs. */
    private List<Item> galleryItems(final File folder) {
        final List<Item> items = new ArrayList<>();
        for (final File child : server.children(folder)) {
            final String mimeType = child.isFile() ? mimeType(child) : null;
            if (mimeType == null || !(mimeType.startsWith("image/") || mimeType.startsWith("video/"))) {
                continue;
            }
            items.add(server.itemOf(child));
        }
        return items;
    }

    /** A photo or a video gets its type, its gallery mark and the URLs of its images (and stream). */
    static void describeMedia(final ShareBoxServer server, final File file, final Item item) {
        final String mimeType = mimeType(file);
        if (mimeType == null || !(mimeType.startsWith("image/") || mimeType.startsWith("video/"))) {
            return;
        }
        item.mimeType = mimeType;
        item.isGalleryable = true;
        final String base = server.getBaseUrl() + "gallery/";
        item.thumbnail = base + "thumbnail/" + item.id;
        item.mediumThumbnail = item.thumbnail;
        item.mediumLargeThumbnail = item.thumbnail;
        item.preview = base + "preview/" + item.id;
        if (mimeType.startsWith("video/")) {
            item.stream = base + "stream/" + item.id;
        }
    }

    /** Every photo and video of the account, grouped by the month of its date, newest first. */
    private Map<String, AlbumItemsByMonth> byMonth() {
        final List<Item> items = new ArrayList<>();
        for (final Album album : albumsNamed(null)) {
            items.addAll(galleryItems(server.fileOf(album.itemId)));
        }
        items.sort(Comparator.comparing((Item item) -> item.modificationDate).reversed());
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM", Locale.US);
        final Map<String, AlbumItemsByMonth> months = new LinkedHashMap<>();
        for (final Item item : items) {
            final String date = format.format(item.modificationDate);
            AlbumItemsByMonth month = months.get(date);
            if (month == null) {
                month = new AlbumItemsByMonth();
                month.date = date;
                months.put(date, month);
            }
            month.items.add(item);
        }
        return months;
    }

    private static String mimeType(final File file) {
        final String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".webm") || name.endsWith(".mkv")) {
            return "video/" + name.substring(name.lastIndexOf('.') + 1);
        }
        return java.net.URLConnection.guessContentTypeFromName(file.getName());
    }
}
