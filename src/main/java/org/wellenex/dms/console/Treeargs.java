/*
 * Holds a tree's current root node id, which the setter can replace, together with the query Args,
 * which never change.
 */
package org.wellenex.dms.console;

import org.wellenex.core.Args;

/**
 * 生成树时的当前根节点与查询参数。
 */
class Treeargs {
    private String rootId;
    private final Args args;

    Treeargs(String rootId, Args args) {
        this.rootId = rootId;
        this.args = args;
    }

    String getRootId() {
        return rootId;
    }

    void setRootId(String rootId) {
        this.rootId = rootId;
    }

    Args getArgs() {
        return args;
    }
}
