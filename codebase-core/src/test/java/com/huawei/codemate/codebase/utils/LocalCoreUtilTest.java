package com.huawei.codemate.codebase.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalCoreUtilTest {
    @TempDir
    Path root;

    @Test
    void analysesASmallTwoFileProject() throws IOException {
        Files.writeString(root.resolve("Service.java"), String.join("\n",
                "package demo;",
                "",
                "import java.util.List;",
                "",
                "public class Service extends Base implements Runnable, AutoCloseable {",
                "    private final String name;",
                "    int count, total;",
                "",
                "    public Service(String name) { this.name = name; }",
                "    Service(int count, String name) { this(name); this.count = count; }",
                "",
                "    public void run() { String label = name; helper(label); run(); }",
                "    private void helper(String text) { System.out.println(text); List.of(text).size(); }",
                "    public void close() {}",
                "}"));
        Files.writeString(root.resolve("Base.java"), String.join("\n",
                "package demo;",
                "public class Base {",
                "    @Test",
                "    void runsService() { new Service(\"x\").run(); }",
                "}"));
        Project project = root::toString;
        String file = "Service.java";

        assertEquals("demo", LocalCoreUtil.getPackageName(project, file));
        assertEquals("Base", LocalCoreUtil.getSuperClass(project, file));
        assertEquals(List.of("Runnable", "AutoCloseable"), LocalCoreUtil.getImplementedInterfaces(project, file));
        assertEquals(List.of("public Service(String name)", "Service(int count, String name)"),
                LocalCoreUtil.getConstructorSignatures(project, file));
        assertEquals(List.of("private final String name", "int count", "int total"),
                LocalCoreUtil.getMemberFields(project, file));
        assertTrue(LocalCoreUtil.getPsiTree(project, file)
                .contains("\n  ClassOrInterfaceDeclaration Service [5-15]\n"));
        assertEquals("String label = name", LocalCoreUtil.resolveIdentifierDefinition("label", file, project));
        assertEquals("private final String name;", LocalCoreUtil.resolveIdentifierDefinition("name", file, project));
        assertTrue(LocalCoreUtil.resolveIdentifierDefinition("Base", file, project).startsWith("public class Base"));
        assertNull(LocalCoreUtil.resolveIdentifierDefinition("missing", file, project));
        assertEquals(List.of("helper", "System.out.println", "List.of", "List.of(text).size", "run"),
                LocalCoreUtil.resolveCalleeCallChain(project, "run()", file));
        assertEquals(List.of("Base.runsService"), LocalCoreUtil.resolveTestCallers(project, "run()", file));
        assertNull(LocalCoreUtil.getPackageName(project, "Missing.java"));
    }
}
