package de.garderix.terratestapp;

/**
 * One entry of the import list: a folder (type 0, path ends with "/") or a .TTD file (type 1).
 * ImportDataAdapter reads and writes selected directly.
 */
public class FileSelection {

    private String filePath;
    private int fileType;
    private String fileCreateDate;
    boolean selected;

    public FileSelection(String filePath, int fileType, String fileCreateDate) {
        this.filePath = filePath;
        this.fileType = fileType;
        this.fileCreateDate = fileCreateDate;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getFileType() {
        return fileType;
    }

    public String getFileCreateDate() {
        return fileCreateDate;
    }

    public boolean isSelected() {
        return selected;
    }
}
