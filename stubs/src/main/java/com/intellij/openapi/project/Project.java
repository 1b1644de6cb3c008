package com.intellij.openapi.project;

/**
 * Stand-in for the IDE host's (IntelliJ platform) project: only the member that this code calls.
 */
public interface Project {
    String getBasePath();
}
