/*
 * Gathers stateless helpers that screens apply to items and albums: picking and mapping elements,
 * ordering and filtering lists, and turning item fields into display values such as an icon, a
 * colour or a detail line. The accept*Feature methods decide which actions a selection offers.
 * Most rest on onServer, and the single-file ones also go through oneFile. withItemCreator sets
 * each item's creator, and sortByName reorders the caller's list in place; the other methods leave
 * their input unchanged.
 */
package com.ixlalor.mobile.android.sharebox.model.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.format.Formatter;

import com.ixlalor.mobile.android.sharebox.R;
import com.ixlalor.mobile.android.sharebox.model.bean.Album;
import com.ixlalor.mobile.android.sharebox.model.bean.Item;
import com.ixlalor.mobile.android.sharebox.model.bean.ItemCreator;
import com.ixlalor.mobile.android.sharebox.utils.FileUtils;

import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Static helpers over items: copies, ids, sorting, gallery filters, list details and the rules of
 * which actions a selection allows.
 */
public final class ItemUtils {

    public enum ItemMimeType {
        IMAGE,
        VIDEO,
        OTHER
    }

    /** Shown behind a picture whose predominant colour is unknown. */
    private static final int DEFAULT_COLOR = Color.DKGRAY;

    private ItemUtils() {
    }

    /**
     * The result is a new list holding the same Item objects, so the caller can change the list
     * without touching the original collection.
     */
    public static ArrayList<Item> copy(final Collection<Item> items) {
        return new ArrayList<>(items);
    }

    /**
     * Returns null for an empty collection; otherwise returns the first element in the
     * collection's iteration order.
     */
    public static Item first(final Collection<Item> items) {
        return items.isEmpty() ? null : items.iterator().next();
    }

    public static Album firstAlbum(final Collection<Album> albums) {
        return albums.isEmpty() ? null : albums.iterator().next();
    }

    public static ArrayList<Integer> toItemIds(final Collection<Item> items) {
        final ArrayList<Integer> ids = new ArrayList<>();
        for (final Item item : items) {
            ids.add(item.id);
        }
        return ids;
    }

    public static ArrayList<Integer> toAlbumIds(final Collection<Album> albums) {
        final ArrayList<Integer> ids = new ArrayList<>();
        for (final Album album : albums) {
            // An album's entry in the list is taken from its itemId field.
            ids.add(album.itemId);
        }
        return ids;
    }

    /**
     * Returns true for an empty collection, since no item fails the check.
     */
    public static boolean hasAllSyncState(final Collection<Item> items) {
        for (final Item item : items) {
            if (!item.hasSyncState()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false for an empty collection, and returns as soon as one item needs syncing.
     */
    public static boolean containsToSync(final Collection<Item> items) {
        for (final Item item : items) {
            if (item.isToSync()) {
                return true;
            }
        }
        return false;
    }

    public static void sortByName(final List<Item> items) {
        Collections.sort(items, new Comparator<Item>() {
            @Override
            public int compare(final Item a, final Item b) {
                // Letter case is ignored, so "beta" sorts before "Charlie".
                return String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name);
            }
        });
    }

    /**
     * Gives rows read from the database their creator object back from the creator columns.
     */
    public static List<Item> withItemCreator(final List<Item> items) {
        // Each item gets a new ItemCreator built from its flat creator columns, which replaces any
        // creator it already had.
        for (final Item item : items) {
            final ItemCreator creator = new ItemCreator();
            creator.email = item.creatorEmail;
            creator.firstName = item.creatorFirstname;
            creator.lastName = item.creatorLastname;
            creator.initials = item.creatorInitials;
            creator.isMe = item.creatorIsMe;
            item.creator = creator;
        }
        return items;
    }

    public static List<Item> getGalleryableItems(final List<Item> items) {
        final List<Item> galleryable = new ArrayList<>();
        for (final Item item : items) {
            if (item.isGalleryable) {
                galleryable.add(item);
            }
        }
        return galleryable;
    }

    public static List<Item> filterIsGalleryable(final List<Item> items) {
        return getGalleryableItems(items);
    }

    public static ItemMimeType getItemType(final Item item) {
        String mimeType = item.mimeType;
        // With no stored mime type the file name decides: "photo.jpg" maps to "image/jpeg" and so
        // to IMAGE. An item with neither a mime type nor a name is OTHER.
        if (mimeType == null && item.name != null) {
            mimeType = URLConnection.guessContentTypeFromName(item.name);
        }
        if (mimeType == null) {
            return ItemMimeType.OTHER;
        } else if (mimeType.startsWith("image/")) {
            return ItemMimeType.IMAGE;
        } else if (mimeType.startsWith("video/")) {
            return ItemMimeType.VIDEO;
        }
        return ItemMimeType.OTHER;
    }

    public static int getItemIconResource(final Item item) {
        // Folders always get the folder icon; files take their icon from the extension of their
        // name.
        return item.isDir ? R.drawable.ic_type_folder : FileUtils.getIconResourceByExtension(item.name);
    }

    public static int getPredominantColor(final Item item) {
        return parseColor(item.predominantColor);
    }

    public static int getPredominantColor(final Album album) {
        return parseColor(album.predominantColor);
    }

    private static int parseColor(final String color) {
        if (color == null || color.isEmpty()) {
            return DEFAULT_COLOR;
        }
        try {
            // A missing '#' is added, so "FF8800" and "#FF8800" give the same colour. Text that
            // Color.parseColor rejects falls back to DEFAULT_COLOR, as does a null or empty value.
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (final IllegalArgumentException e) {
            return DEFAULT_COLOR;
        }
    }

    /**
     * Size and modification time of a file, e.g. "1.2 MB, 03/04/20 10:20".
     */
    public static String fileDetails(final Context context, final Item item, final DateFormat dateFormat,
            final DateFormat timeFormat) {
        final StringBuilder details = new StringBuilder();
        // A missing size or date is left out together with its separator; with neither, the result
        // is the empty string.
        if (item.size != null) {
            details.append(Formatter.formatShortFileSize(context, item.size));
        }
        if (item.modificationDate != null) {
            if (details.length() > 0) {
                details.append(", ");
            }
            details.append(dateFormat.format(item.modificationDate)).append(' ')
                    .append(timeFormat.format(item.modificationDate));
        }
        return details.toString();
    }

    /**
     * How many folders and files a folder holds, e.g. "2 folders, 5 files".
     */
    public static String directoryDetails(final Context context, final Item item) {
        // Null counts are shown as zero, and each count chooses its plural form and also fills the
        // placeholder.
        final int folders = item.foldersCount != null ? item.foldersCount : 0;
        final int files = item.filesCount != null ? item.filesCount : 0;
        return context.getResources().getQuantityString(R.plurals.FOLDERS_COUNT, folders, folders) + ", "
                + context.getResources().getQuantityString(R.plurals.FILES_COUNT, files, files);
    }

    /**
     * Favourite marks are set on the chosen items themselves, not inside a favourite folder, whose
     * content follows the folder.
     */
    public static boolean acceptSyncFeature(final Collection<Item> items, final Item currentParent) {
        // Example: two items with ids inside a parent that has a sync state give false. The same
        // items at the top level, with a null parent, give true.
        return onServer(items) && (currentParent == null || !currentParent.hasSyncState());
    }

    public static boolean acceptOpenWithFeature(final Collection<Item> items) {
        return oneFile(items);
    }

    public static boolean acceptEditPhotoFeature(final Collection<Item> items) {
        // oneFile has already checked that there is exactly one element, so first cannot return
        // null here.
        return oneFile(items) && getItemType(first(items)) == ItemMimeType.IMAGE;
    }

    public static boolean acceptDeleteFeature(final Collection<Item> items) {
        return onServer(items);
    }

    public static boolean acceptDownloadFeature(final Collection<Item> items) {
        // A single folder in the selection disables download, even when files are selected beside
        // it.
        if (!onServer(items)) {
            return false;
        }
        for (final Item item : items) {
            if (item.isDir) {
                return false;
            }
        }
        return true;
    }

    public static boolean acceptShareByMailFeature(final Collection<Item> items) {
        return onServer(items);
    }

    public static boolean acceptShareByLinkFeature(final Collection<Item> items) {
        return onServer(items);
    }

    public static boolean acceptPropertiesFeature(final Collection<Item> items) {
        // Properties, like rename, accepts only a single item that has an id.
        return items.size() == 1 && onServer(items);
    }

    public static boolean acceptRenameFeature(final Collection<Item> items) {
        return items.size() == 1 && onServer(items);
    }

    public static boolean acceptMoveFeature(final Collection<Item> items) {
        return onServer(items);
    }

    private static boolean oneFile(final Collection<Item> items) {
        // Example: one file with an id is accepted; one folder, two files, or one file with a null
        // id are not.
        return items.size() == 1 && onServer(items) && !first(items).isDir;
    }

    /**
     * A selection the server can act on: not empty, and no item still waiting for its server id.
     */
    private static boolean onServer(final Collection<Item> items) {
        // An empty selection never allows an action.
        if (items.isEmpty()) {
            return false;
        }
        for (final Item item : items) {
            if (item.id == null) {
                return false;
            }
        }
        return true;
    }
}
