package com.zaldetra.mainview.dataserver;

/**
 * An exit script (.bsh) loaded from an exit or add-on folder. It is known by the id its id()
 * function returns, and run from its file by the monitors.
 */
public class Exit {
    /** Identifier returned by the script's id() */
    private final String id;
    /** Absolute path of the script file */
    private final String file;

    /**
     * Describe a loaded exit<br>
     *
     * @param id - identifier returned by the script
     * @param path - path of the script file
     */
    public Exit(String id, String path) {
        this.id = id;
        this.file = path;
    }

    /**
     * @return identifier of the exit
     */
    public String getId() {
        return id;
    }

    /**
     * @return path of the script file
     */
    public String getFile() {
        return file;
    }

    /**
     * The exit is listed by its identifier
     */
    public String toString() {
        return id;
    }
}
