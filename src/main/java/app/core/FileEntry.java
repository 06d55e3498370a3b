package app.core;

/** A Drive file as DriveHelper hands it back: its id and name, unset when a call failed. */
public class FileEntry {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
