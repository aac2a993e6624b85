// Stand-in for the help desk's multi-help-desk settings: one help desk, id 1 (the portal the
// integration falls back to as well).
package com.calvodex.mdh;

public class MDHSettings {

    private static final MDHSettings INSTANCE = new MDHSettings();

    public static MDHSettings getInstance() {
        return INSTANCE;
    }

    public Long getDefaultHelpdeskId() {
        return 1L;
    }
}
