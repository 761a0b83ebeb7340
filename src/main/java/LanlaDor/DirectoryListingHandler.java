/*
 * Turns listing callbacks into entries on the inherited target, and drops them once the session is
 * marked cancelled. A folder callback adds a bare folder entry. An entry callback is filtered by
 * the session's path mask, trimmed, and given a formatted time. Metadata and progress messages are
 * ignored.
 */
package LanlaDor;

class DirectoryListingHandler extends ListingHandlerBase implements ListingCallback {
    private RemoteSession session;

    public DirectoryListingHandler(ListingOutput outputPort) {
        super(outputPort);
    }

    public void setSession(RemoteSession session) {
        this.session = session;
    }

    @Override
    protected boolean isActive() {
        // Active only while a session is attached and not yet closed.
        return session != null && !session.isClosed();
    }

    @Override
    public void onFolder(String parent, String name, String targetUri, long listToken) {
        // The session must be set before callbacks arrive, because it is read whenever target is
        // non-null.
        if (target != null && !session.cancelled)
            target.addEntry(name, true, 0L, "", "");
    }

    @Override
    public void onEntry(String parent, String name, String targetUri, long size,
                        String type, long lastModified, long created, String kind, String linkTarget) {
        if (target != null && !session.cancelled) {
            PathFilter filter = new PathFilter();
            filter.setMask(session.getPathMask());
            if (filter.isExcluded(name))
                return;
            boolean folder = kind.equals("folder");
            // For example, kind "folder" with name "docs/" is added as "docs".
            if (folder && name.endsWith("/"))
                name = name.substring(0, name.length() - 1);
            // A non-empty filter prefix is cut from the front, so prefix "logs/" turns
            // "logs/a.txt" into "a.txt".
            if (filter.getPrefixLength() > 0 && name.startsWith(filter.getPrefix()))
                name = name.substring(filter.getPrefixLength());
            target.addEntry(name, folder, size, session.formatTime(lastModified), "");
        }
    }

    @Override
    public void onMetadata(String parent, String name, String attribute, String value) {
    }

    @Override
    public void onMessage(int code, String text, long listToken, long progressPercent, String progress) {
    }
}
