package com.huawei.localcore.common.util;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.TokenRange;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Modifier;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.ConstructorDeclaration;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.Parameter;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.ThisExpr;
import com.github.javaparser.ast.nodeTypes.NodeWithName;
import com.github.javaparser.ast.nodeTypes.NodeWithSimpleName;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the maker's code-analysis library (com.huawei.localcore), which no registry serves.
 * It answers the calls that LocalCoreUtil makes by parsing Java source with JavaParser instead of
 * the IDE's PSI. A file path is absolute or relative to the project's base path; a file that is
 * missing or does not parse gives null or an empty list.
 */
public final class JetBrainsFuncUtil {
    private JetBrainsFuncUtil() {
    }

    public static String getPackageName(Project project, String filePath) {
        return parse(project, filePath)
                .map(cu -> cu.getPackageDeclaration().map(NodeWithName::getNameAsString).orElse(""))
                .orElse(null);
    }

    public static String getDirectSuperClass(Project project, String filePath) {
        return parse(project, filePath)
                .flatMap(cu -> cu.findFirst(ClassOrInterfaceDeclaration.class, c -> !c.isInterface()))
                .flatMap(c -> c.getExtendedTypes().getFirst())
                .map(ClassOrInterfaceType::toString)
                .orElse(null);
    }

    public static List<String> getDirectlyImplementedInterfaces(Project project, String filePath) {
        return parse(project, filePath)
                .flatMap(cu -> cu.findFirst(ClassOrInterfaceDeclaration.class))
                .map(c -> (c.isInterface() ? c.getExtendedTypes() : c.getImplementedTypes()).stream()
                        .map(ClassOrInterfaceType::toString).collect(Collectors.toList()))
                .orElse(List.of());
    }

    public static List<String> getConstructorSignatures(Project project, String filePath) {
        return parse(project, filePath)
                .map(cu -> cu.findAll(ConstructorDeclaration.class).stream()
                        .map(c -> c.getDeclarationAsString(true, false, true).trim()).collect(Collectors.toList()))
                .orElse(List.of());
    }

    public static List<String> getFieldDetails(Project project, String filePath) {
        List<String> fields = new ArrayList<>();
        parse(project, filePath).ifPresent(cu -> {
            for (FieldDeclaration field : cu.findAll(FieldDeclaration.class)) {
                String modifiers = field.getModifiers().stream()
                        .map(m -> m.getKeyword().asString() + " ").collect(Collectors.joining());
                for (VariableDeclarator variable : field.getVariables()) {
                    fields.add(modifiers + variable.getTypeAsString() + " " + variable.getNameAsString());
                }
            }
        });
        return fields;
    }

    public static String getFormattedPsiTree(Project project, String filePath) {
        return parse(project, filePath).map(cu -> {
            StringBuilder tree = new StringBuilder();
            appendTree(cu, 0, tree);
            return tree.toString();
        }).orElse(null);
    }

    public static String resolveIdentifierDefinition(String symbolName, String filePath, Project project) {
        Optional<Node> local = parse(project, filePath)
                .flatMap(cu -> cu.findFirst(Node.class, n -> declares(n, symbolName)));
        if (local.isPresent()) {
            return declarationText(local.get());
        }
        return projectFiles(project).stream()
                .map(file -> parse(project, file.toString()))
                .flatMap(Optional::stream)
                .map(cu -> cu.findFirst(TypeDeclaration.class, t -> t.getNameAsString().equals(symbolName)))
                .flatMap(Optional::stream)
                .findFirst()
                .map(JetBrainsFuncUtil::sourceText)
                .orElse(null);
    }

    public static List<String> resolveCalleeCallChain(Project project, String methodSignature, String filePath) {
        List<String> chain = new ArrayList<>();
        Optional<CompilationUnit> unit = parse(project, filePath);
        if (unit.isEmpty()) {
            return chain;
        }
        String name = methodName(methodSignature);
        List<String> types = parameterTypes(methodSignature);
        unit.get().findFirst(MethodDeclaration.class, m -> m.getNameAsString().equals(name)
                        && (types == null || m.getParameters().stream().map(Parameter::getTypeAsString)
                        .collect(Collectors.toList()).equals(types)))
                .ifPresent(method -> expandCalls(unit.get(), method, new HashSet<>(), chain));
        return chain;
    }

    public static List<String> resolveTestCallers(Project project, String methodSignature, String filePath) {
        String name = methodName(methodSignature);
        List<String> callers = new ArrayList<>();
        for (Path file : projectFiles(project)) {
            parse(project, file.toString()).ifPresent(cu -> {
                for (MethodDeclaration test : cu.findAll(MethodDeclaration.class,
                        m -> m.isAnnotationPresent("Test"))) {
                    if (test.findFirst(MethodCallExpr.class, c -> c.getNameAsString().equals(name)).isPresent()) {
                        String type = test.findAncestor(TypeDeclaration.class)
                                .map(t -> ((TypeDeclaration<?>) t).getNameAsString()).orElse("");
                        callers.add(type + "." + test.getNameAsString());
                    }
                }
            });
        }
        return callers;
    }

    private static void expandCalls(CompilationUnit cu, MethodDeclaration method, Set<MethodDeclaration> expanded,
                                    List<String> chain) {
        expanded.add(method);
        List<MethodCallExpr> calls = method.findAll(MethodCallExpr.class);
        calls.sort(Comparator.comparing(c -> c.getName().getBegin().orElseThrow()));
        for (MethodCallExpr call : calls) {
            chain.add(call.getScope().map(s -> s + "." + call.getNameAsString()).orElse(call.getNameAsString()));
            boolean onThis = call.getScope().map(s -> s instanceof ThisExpr).orElse(true);
            if (!onThis) {
                continue;
            }
            cu.findFirst(MethodDeclaration.class, m -> m.getNameAsString().equals(call.getNameAsString())
                            && m.getParameters().size() == call.getArguments().size())
                    .filter(callee -> !expanded.contains(callee))
                    .ifPresent(callee -> expandCalls(cu, callee, expanded, chain));
        }
    }

    private static boolean declares(Node node, String name) {
        if (node instanceof VariableDeclarator || node instanceof MethodDeclaration || node instanceof Parameter
                || node instanceof TypeDeclaration) {
            return ((NodeWithSimpleName<?>) node).getNameAsString().equals(name);
        }
        return false;
    }

    private static String declarationText(Node node) {
        if (node instanceof VariableDeclarator) {
            return sourceText(node.getParentNode().orElse(node));
        }
        return sourceText(node);
    }

    private static String sourceText(Node node) {
        return node.getTokenRange().map(TokenRange::toString).orElse(node.toString());
    }

    private static void appendTree(Node node, int depth, StringBuilder tree) {
        tree.append("  ".repeat(depth)).append(node.getClass().getSimpleName());
        if (node instanceof NodeWithSimpleName) {
            tree.append(' ').append(((NodeWithSimpleName<?>) node).getNameAsString());
        } else if (node instanceof NodeWithName) {
            tree.append(' ').append(((NodeWithName<?>) node).getNameAsString());
        } else if (node instanceof Modifier) {
            tree.append(' ').append(((Modifier) node).getKeyword().asString());
        }
        node.getRange().ifPresent(r -> tree.append(" [").append(r.begin.line).append('-').append(r.end.line)
                .append(']'));
        tree.append('\n');
        for (Node child : node.getChildNodes()) {
            appendTree(child, depth + 1, tree);
        }
    }

    private static String methodName(String methodSignature) {
        int paren = methodSignature.indexOf('(');
        return (paren < 0 ? methodSignature : methodSignature.substring(0, paren)).trim();
    }

    /**
     * The parameter types of "name(Type, Type)", or null for a bare name.
     */
    private static List<String> parameterTypes(String methodSignature) {
        int paren = methodSignature.indexOf('(');
        if (paren < 0) {
            return null;
        }
        String inside = methodSignature.substring(paren + 1, methodSignature.lastIndexOf(')')).trim();
        if (inside.isEmpty()) {
            return List.of();
        }
        return Stream.of(inside.split(",")).map(String::trim).collect(Collectors.toList());
    }

    private static List<Path> projectFiles(Project project) {
        if (project == null || project.getBasePath() == null) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(Path.of(project.getBasePath()))) {
            return files.filter(f -> f.toString().endsWith(".java") && Files.isRegularFile(f)).sorted()
                    .collect(Collectors.toList());
        } catch (IOException e) {
            return List.of();
        }
    }

    private static Optional<CompilationUnit> parse(Project project, String filePath) {
        Path path = Path.of(filePath);
        if (!path.isAbsolute() && project != null && project.getBasePath() != null) {
            path = Path.of(project.getBasePath()).resolve(path);
        }
        if (!Files.isRegularFile(path)) {
            return Optional.empty();
        }
        try {
            ParseResult<CompilationUnit> result = new JavaParser(new ParserConfiguration()
                    .setLanguageLevel(ParserConfiguration.LanguageLevel.JAVA_17)).parse(path);
            return result.isSuccessful() ? result.getResult() : Optional.empty();
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
