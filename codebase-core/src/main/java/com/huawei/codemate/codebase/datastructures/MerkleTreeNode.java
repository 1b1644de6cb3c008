package com.huawei.codemate.codebase.datastructures;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents a node in a Merkle Tree.
 *
 * <p>Each node stores a hash computed from its file content (for leaf nodes)
 * or from the combined hashes of children (for directory nodes). This allows efficient
 * detection of changes anywhere in the file system hierarchy.</p>
 */
public class MerkleTreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The file path or directory path this node represents. */
    private final String path;

    /** The hash of this node. */
    private String hash;

    /** Whether this node represents a directory. */
    private final boolean isDirectory;

    /** Child nodes (empty for file nodes). */
    private final Map<String, MerkleTreeNode> children;

    /**
     * Creates a new MerkleTreeNode.
     *
     * @param path         the file/directory path
     * @param isDirectory  whether this is a directory node
     */
    public MerkleTreeNode(String path, boolean isDirectory) {
        this.path = path;
        this.isDirectory = isDirectory;
        // File nodes get an immutable empty map, so callers must not add through getChildren;
        // addChild ignores file nodes instead.
        this.children = isDirectory ? new LinkedHashMap<>() : Collections.emptyMap();
    }

    /**
     * Gets the path of this node.
     *
     * @return the file/directory path
     */
    public String getPath() {
        return path;
    }

    /**
     * Gets the hash of this node.
     *
     * @return the hash string
     */
    public String getHash() {
        return hash;
    }

    /**
     * Sets the hash for this node.
     *
     * @param hash the hash to set
     */
    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * Checks if this node is a directory.
     *
     * @return true if this is a directory node
     */
    public boolean isDirectory() {
        return isDirectory;
    }

    /**
     * Gets the children of this node.
     *
     * @return a map of child names to child nodes
     */
    public Map<String, MerkleTreeNode> getChildren() {
        // Returns the live map; LinkedHashMap keeps insertion order, though combined hashes sort
        // and don't depend on it.
        return children;
    }

    /**
     * Adds a child node to this node; ignored for file nodes.
     *
     * @param name  the child's name
     * @param child the child node to add
     */
    public void addChild(String name, MerkleTreeNode child) {
        // Empty or null names are dropped, which is why the root, named "", is never added as a
        // child.
        if (isDirectory && name != null && !name.isEmpty()) {
            children.put(name, child);
        }
    }
}
