package LanlaDor;

class ValueEntry extends OneDriveClient {
    private StorageProvider parent;
    public ValueEntry(Object owner, Object settings, StorageProvider provider) {
        super(owner,settings);
        parent = provider;
    }

    /**
     * Deletes the item at the remote path.
     */
    public void deleteItem(String path) {
        setRemotePath(path);
        deleteSelectedItem();
    }

    /**
     * Fetches the item at path, makes it the only entry in the drive items, and downloads it.
     */
    public void downloadItem(String path) {
        DriveItem item = new DriveItem();
        fetchItem("",path,"",item);
        getDriveItems().clear();
        getDriveItems().add(item);
        setRemotePath(path);
        downloadFile();
    }

    /**
     * Returns false only on ApiException; other exceptions propagate.
     */
    public boolean itemExists(String path) {
        DriveItem item = new DriveItem();
        try {
            fetchItem("",path,"",item);
            return true;
        }
        catch (ApiException e) {
            return false;
        }
    }

    public void listAll(String path) {
        setRemotePath(path);
        // Keeps listing pages until no next link is returned.
        do {
            listItems();
        } while (lengthOf(getChildrenNextLink()) > 0);
    }

    public void createFolderIn(String folderPath, String name) {
        setRemotePath(folderPath);
        createFolder(name);
    }

    public void deleteFolder(String path) {
        deleteItem(path);
    }

    /**
     * The new name is set on the fetched item before it becomes the only selected item, so the update
     * sends it.
     */
    public void renameItem(String path, String newName) {
        DriveItem item = new DriveItem();
        fetchItem("",path,"",item);
        item.setName(newName);
        getDriveItems().clear();
        getDriveItems().add(item);
        setRemotePath(path);
        updateSelectedItem();
    }

    public void createFileIn(String folderPath, String name) {
        setRemotePath(folderPath);
        setOverwrite(true);
        createFile(name);
    }

    public void copyItemTo(String path, String destPath) {
        DriveItem item = new DriveItem();
        DriveItem folder = new DriveItem();
        TextBuilder destFolder = new TextBuilder();
        TextBuilder destName = new TextBuilder();
        // Splits destPath into a parent folder path and a file name; the parent's item is fetched and
        // its id is the copy's destination folder.
        PathUtil.splitPath(destPath,destFolder,destName,true);
        fetchItem("",path,"",item);
        fetchItem("",destFolder.get(),"",folder);
        setRemotePath(path);
        // The remote id is the item at path; the copy uses that item, the folder's id and the split
        // file name.
        setRemoteId(item.getId());
        copyItem(folder.getId(), destName.get());
    }

}
