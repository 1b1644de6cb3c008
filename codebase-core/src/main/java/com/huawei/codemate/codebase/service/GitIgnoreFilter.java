/*
 * Turns the lines of a project's .gitignore and of .codebaseignore under a hidden directory into
 * compiled regular expressions, then tests relative paths against them. The constructor resolves
 * both paths and loads them. reloadIgnore clears the shared rule set and reads .gitignore first,
 * then .codebaseignore, so rules from the second file come later. shouldIgnore walks all rules in
 * insertion order and lets the last match decide, and filter applies it to a list. Each line is
 * trimmed, stripped of a leading '!' and translated by convertGlobToRegex before being compiled.
 */
package com.huawei.codemate.codebase.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GitIgnore 规则过滤器
 * 解析并应用 .gitignore 规则过滤文件
 */
public class GitIgnoreFilter {

    private static final Logger log = LoggerFactory.getLogger(GitIgnoreFilter.class);

    // 保持规则的加载顺序，后匹配的规则优先
    private final Set<IgnoreRule> rules = new LinkedHashSet<>();
    /**
     * Both paths are fixed here by the constructor, so reloadIgnore always rereads the same two
     * files.
     */
    private Path gitIgnoreFile = null;
    private Path codebaseIgnoreFile = null;

    /**
     * The ignore file is read from projectRoot/hiddenDir/.codebaseignore; hiddenDir is joined as a
     * path segment, so it must be relative to the root.
     */
    public GitIgnoreFilter(Path projectRoot, String hiddenDir) {
        gitIgnoreFile = projectRoot.resolve(".gitignore");
        // hiddenDir and the file name are joined with the platform separator into one string
        // before resolving against the root.
        codebaseIgnoreFile = projectRoot.resolve(hiddenDir + File.separator + ".codebaseignore");
        // Rules are loaded at once, so a new filter can be used without a separate reload call.
        reloadIgnore();
    }

    /**
     * 重新解析ignore
     */
    public void reloadIgnore() {
        // Clearing first keeps a reload from stacking a second copy of every rule. The load order
        // below gives .codebaseignore lines precedence over .gitignore lines when both match.
        rules.clear();
        loadIgnoreFile(gitIgnoreFile);
        loadIgnoreFile(codebaseIgnoreFile);
    }

    /**
     * 判断文件是否应该被忽略
     *
     * @param relativePath 相对路径
     * @return true 表示应该忽略，false 表示不应该忽略
     */
    public boolean shouldIgnore(String relativePath) {
        // A path that no rule matches is kept. Example: with "*.log" then "!keep.log",
        // "a/keep.log" matches the first rule (true) and then the second (false), so it is kept,
        // while "a/b.log" matches only the first and is ignored.
        boolean ignored = false;

        for (IgnoreRule rule : rules) {
            // matches() requires the whole path to fit, and the patterns only contain '/', so
            // paths must use '/' as separator.
            if (rule.pattern.matcher(relativePath).matches()) {
                // 如果是否定规则，取反
                ignored = !rule.negation;
            }
        }

        return ignored;
    }

    /**
     * 批量过滤文件列表
     */
    public List<String> filter(List<String> files) {
        // Input order is preserved, and every path is checked against every rule.
        return files.stream()
                .filter(f -> !shouldIgnore(f))
                .collect(Collectors.toList());
    }

    // ========== 私有方法 ==========

    private void loadIgnoreFile(Path ignoreFile) {
        // A missing file adds no rules and logs nothing.
        if (!Files.exists(ignoreFile)) {
            return;
        }

        try {
            int start = rules.size();
            // readAllLines reads the whole file before any line is parsed, so a read failure adds
            // no rules from that file.
            Files.readAllLines(ignoreFile)
                    .stream()
                    .forEach(this::parseAndAddRule);
            // The count is how much the rule set grew during this load.
            log.info("Loaded {} ignore rules from: {}", rules.size() - start, ignoreFile);
        } catch (IOException e) {
            log.error("Failed to read ignore file: {}", ignoreFile, e);
        }
    }

    private void parseAndAddRule(String line) {
        // Trimming drops leading and trailing whitespace, so indented comments are skipped and
        // trailing spaces never reach the pattern.
        String trimmed = line.trim();

        // 跳过空行和注释
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }

        // 处理否定规则
        boolean negation = trimmed.startsWith("!");
        if (negation) {
            // Only one leading '!' is removed; the rest of the line is converted as a normal
            // pattern.
            trimmed = trimmed.substring(1);
        }

        // 转换 glob 模式为正则表达式
        String regex = convertGlobToRegex(trimmed);
        rules.add(new IgnoreRule(Pattern.compile(regex), negation));
    }

    /**
     * 将 glob 模式转换为正则表达式
     */
    private String convertGlobToRegex(String glob) {
        StringBuilder regex = new StringBuilder();

        // 处理目录标记 (以 / 结尾)
        boolean dirOnly = glob.endsWith("/");
        // The trailing '/' is removed and recorded, so the loop never sees it and the suffix
        // chosen below requires something beneath the directory.
        if (dirOnly) {
            glob = glob.substring(0, glob.length() - 1);
        }

        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);

            switch (c) {
                case '*':
                    if (i + 2 < glob.length() && glob.charAt(i + 1) == '*' && glob.charAt(i + 2) == '/') {
                        // "**/" matches zero or more directories, so "**/foo" also matches "foo"
                        // at the root.
                        regex.append("(.*/)?");
                        i += 2;
                    } else if (i + 1 < glob.length() && glob.charAt(i + 1) == '*') {
                        // ** 匹配任意层级目录
                        regex.append(".*");
                        i++; // 跳过下一个 *
                    } else {
                        // * 匹配当前层级任意字符
                        regex.append("[^/]*");
                    }
                    break;
                case '?':
                    // A '?' stands for exactly one character inside a single path segment.
                    regex.append("[^/]");
                    break;
                case '.':
                    // The dot is escaped so "*.java" cannot match a name like "Ajava".
                    regex.append("\\.");
                    break;
                case '/':
                    regex.append("/");
                    break;
                case '[':
                    // A closed class such as "[cod]" in "*.py[cod]" stays a class; a lone "[" is
                    // a literal.
                    int close = glob.indexOf(']', i + 2);
                    // indexOf returns -1 when no ']' follows, and any found index is at least i +
                    // 2, so close > 0 only tests presence and at least one character sits inside
                    // the class. Without a closing bracket, control falls through to the escape
                    // case below.
                    if (close > 0) {
                        // The class body is copied verbatim, so characters inside it are not
                        // escaped, e.g. "*.py[cod]" keeps "[cod]".
                        regex.append(glob, i, close + 1);
                        i = close;
                        break;
                    }
                // Also reached by fall-through from an unclosed '['; each metacharacter listed
                // here is escaped to match itself.
                case ']':
                case '{':
                case '}':
                case '(':
                case ')':
                case '^':
                case '$':
                case '|':
                case '+':
                case '\\':
                    regex.append("\\").append(c);
                    break;
                default:
                    regex.append(c);
            }
        }

        // 不含 / 时可匹配任意层级目录下的同名项
        if (!glob.startsWith("/") && !glob.contains("/")) {
            return "(.*/)?" + regex.toString() + (dirOnly ? "/.*" : "(/.*)?") + "$";
        } else if (glob.startsWith("/")) {
            // The regex starts with the "/" appended for the leading slash, so substring(1) drops
            // it and anchors at the project root: "/target" gives "^target(/.*)?$".
            return "^" + regex.substring(1) + (dirOnly ? "/.*" : "(/.*)?") + "$";
        } else {
            return "^" + regex.toString() + (dirOnly ? "/.*" : "(/.*)?") + "$";
        }
    }

    // ========== 内部类 ==========

    private static class IgnoreRule {
        final Pattern pattern;
        final boolean negation;

        IgnoreRule(Pattern pattern, boolean negation) {
            this.pattern = pattern;
            this.negation = negation;
        }

        @Override
        public int hashCode() {
            // The hash combines the pattern text with the negation flag.
            return (this.pattern.toString()+this.negation).hashCode();
        }
    }
}
