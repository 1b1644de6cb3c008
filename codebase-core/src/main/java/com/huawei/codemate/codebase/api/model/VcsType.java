/*
 * Lists version control system kinds; each constant carries a fixed lowercase name that getName
 * returns.
 */
package com.huawei.codemate.codebase.api.model;

/**
 * Version control system type identifier
 */
public enum VcsType {
    GIT("git"),
    SVN("svn"),
    HG("hg"),
    NONE("none");

    private final String name;

    VcsType(String name) {
        this.name = name;
    }

    /**
     * Returns the name given to the constant, such as "git" for GIT.
     */
    public String getName() {
        return name;
    }
}
