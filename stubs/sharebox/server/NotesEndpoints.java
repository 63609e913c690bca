// Stand-in for the app's own server, which no registry serves here: its notes endpoints, the account's notes kept in memory.
package sharebox.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The notes the app's notes sync sends and takes: list, create, write (one version up) and delete.
 */
public final class NotesEndpoints {

    /** A note of the account. */
    public static class Note {
        public String id;
        public String content;
        public int color;
        public long version;
        public long modificationDate;
    }

    /** The account's notes by id; lock it to read or change it. */
    public final Map<String, Note> byId = new LinkedHashMap<>();

    private int nextId = 1;

    static NotesEndpoints register(final ShareBoxServer server) {
        final NotesEndpoints notes = new NotesEndpoints();
        server.route("GET", "notes", notes::list);
        server.route("POST", "notes", notes::create);
        server.route("PUT", "notes/{}", notes::write);
        server.route("DELETE", "notes/{}", notes::delete);
        return notes;
    }

    private void list(final ShareBoxServer.Request request) throws IOException {
        synchronized (byId) {
            request.sendJson(200, new ArrayList<>(byId.values()));
        }
    }

    /** A new note: answered with its id and first version. */
    private void create(final ShareBoxServer.Request request) throws IOException {
        final Note note = request.bodyAs(Note.class);
        synchronized (byId) {
            note.id = String.valueOf(nextId++);
            note.version = 1;
            byId.put(note.id, note);
            request.sendJson(200, note);
        }
    }

    /** The note's new text and colour, one version up; a note deleted meanwhile comes back. */
    private void write(final ShareBoxServer.Request request) throws IOException {
        final Note note = request.bodyAs(Note.class);
        synchronized (byId) {
            final Note stored = byId.get(request.param(0));
            note.id = request.param(0);
            note.version = (stored != null ? stored.version : note.version) + 1;
            byId.put(note.id, note);
            request.sendJson(200, note);
        }
    }

    private void delete(final ShareBoxServer.Request request) throws IOException {
        synchronized (byId) {
            byId.remove(request.param(0));
        }
        request.send(204, null, new byte[0]);
    }
}
