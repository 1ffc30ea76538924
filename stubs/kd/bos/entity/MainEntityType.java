// Stand-in for the platform's entity metadata.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType {

    private LocaleString displayName;

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }
}
