/*
 * Serializable options built through a fluent builder; the fields are package-private, so
 * FolderPickerActivity reads them directly, and unset ones stay null or false.
 */
package i.gh.mt.am.dc;

import java.io.Serializable;

/**
 * The folder picker's settings, passed to FolderPickerActivity as the extra "config".
 */
public final class FolderPickerIntent implements Serializable {
    String newFolderName;
    boolean allowCreate;
    boolean selectFolders;
    String startPath;

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * build returns this same instance, so setter calls after build still change the object
         * already returned.
         */
        private final FolderPickerIntent config = new FolderPickerIntent();

        public Builder setNewFolderName(String name) {
            config.newFolderName = name;
            return this;
        }

        public Builder setAllowCreate(boolean allow) {
            config.allowCreate = allow;
            return this;
        }

        public Builder setSelectFolders(boolean select) {
            config.selectFolders = select;
            return this;
        }

        public Builder setStartPath(String path) {
            config.startPath = path;
            return this;
        }

        public FolderPickerIntent build() {
            return config;
        }
    }
}
