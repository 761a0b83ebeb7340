package LanlaDor;

class OneDrivePathClient extends OneDriveClient {
    private StorageProvider parent;
    public OneDrivePathClient(Object a, Object b, StorageProvider c) {
        super(a,b);
        parent = c;
    }

    /**
     * Selects the item at remote path s and loads it.
     */
    public void setValue(String s) {
        setRemotePath(s);
        deleteSelectedItem();
    }

    /**
     * Fetches the item at path s, makes it the only entry in the drive items, and downloads it.
     */
    public void replaceValue(String s) {
        DriveItem root = new DriveItem();
        fetchItem("",s,"",root);
        getDriveItems().clear();
        getDriveItems().add(root);
        setRemotePath(s);
        downloadFile();
    }

    /**
     * Returns false only on ApiException; other exceptions propagate.
     */
    public boolean tryParse(String s) {
        DriveItem root = new DriveItem();
        try {
            fetchItem("",s,"",root);
            return true;
        }
        catch (ApiException e) {
            return false;
        }
    }

    public void skipAll(String s) {
        setRemotePath(s);
        // Keeps listing pages until no next link is returned.
        do {
            listItems();
        } while (lengthOf(getChildrenNextLink()) > 0);
    }

    public void findItem(String s, String t) {
        setRemotePath(s);
        createFolder(t);
    }

    public void setSimple(String s) {
        setValue(s);
    }

    /**
     * The new name is set on the fetched item before it becomes the only selected item, so the update
     * sends it.
     */
    public void setWithKey(String s, String t) {
        DriveItem root = new DriveItem();
        fetchItem("",s,"",root);
        root.setName(t);
        getDriveItems().clear();
        getDriveItems().add(root);
        setRemotePath(s);
        updateSelectedItem();
    }

    public void setFlag(String s, String t) {
        setRemotePath(s);
        setOverwrite(true);
        createFile(t);
    }

    public void setTwoValues(String s, String v) {
        DriveItem root = new DriveItem();
        DriveItem value = new DriveItem();
        TextBuilder out = new TextBuilder();
        TextBuilder fn = new TextBuilder();
        // Splits v into a parent folder path and a file name; the parent's item is fetched and its
        // id is the copy source.
        PathUtil.splitPath(v,out,fn,true);
        fetchItem("",s,"",root);
        fetchItem("",out.get(),"",value);
        setRemotePath(s);
        // The remote id is the item at s; the copy uses that item, value's id and the split file
        // name.
        setRemoteId(root.getId());
        copyItem(value.getId(), fn.get());
    }

}
