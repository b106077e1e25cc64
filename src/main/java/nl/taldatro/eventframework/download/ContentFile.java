package nl.taldatro.eventframework.download;

/**
 * One entry of the content list JSON.
 */
public class ContentFile {

    /**
     * Path of the file under the content root.
     */
    private String name;
    private int version;
    /**
     * URL the file is downloaded from.
     */
    private String location;

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public String getLocation() {
        return location;
    }
}
