/*
 * Passes IntelliJ Project-based code analysis requests straight through to JetBrainsFuncUtil,
 * without checks, caching or conversion. Each result, including null or empty values and
 * exceptions, is whatever that call gives. Several methods map to targets with other names, so any
 * change in analysis behavior belongs in JetBrainsFuncUtil, not here.
 */
package com.huawei.codemate.codebase.utils;

import com.huawei.localcore.common.util.JetBrainsFuncUtil;
import com.intellij.openapi.project.Project;

import java.util.List;

public class LocalCoreUtil {
    public static List<String> resolveCalleeCallChain(Project project,
                                                      String methodSignature,
                                                      String filePath) {
        return JetBrainsFuncUtil.resolveCalleeCallChain(project, methodSignature, filePath);
    }

    /**
     * Unlike the other methods, this one takes the symbol name and file path before the project,
     * and passes them on in that same order.
     */
    public static String resolveIdentifierDefinition(String symbolName,
                                                     String filePath,
                                                     Project project) {
        return JetBrainsFuncUtil.resolveIdentifierDefinition(symbolName, filePath, project);
    }

    public static List<String> resolveTestCallers(Project project,
                                                  String methodSignature,
                                                  String filePath) {
        return JetBrainsFuncUtil.resolveTestCallers(project, methodSignature, filePath);
    }

    public static List<String> getConstructorSignatures(Project project, String filePath) {
        return JetBrainsFuncUtil.getConstructorSignatures(project, filePath);
    }

    /**
     * Delegates to getFieldDetails; the other calls with different names are getDirectSuperClass,
     * getDirectlyImplementedInterfaces and getFormattedPsiTree.
     */
    public static List<String> getMemberFields(Project project, String filePath) {
        return JetBrainsFuncUtil.getFieldDetails(project, filePath);
    }

    public static String getSuperClass(Project project, String filePath) {
        return JetBrainsFuncUtil.getDirectSuperClass(project, filePath);
    }

    public static List<String> getImplementedInterfaces(Project project, String filePath) {
        return JetBrainsFuncUtil.getDirectlyImplementedInterfaces(project, filePath);
    }

    public static String getPackageName(Project project, String filePath) {
        return JetBrainsFuncUtil.getPackageName(project, filePath);
    }

    public static String getPsiTree(Project project, String filePath) {
        return JetBrainsFuncUtil.getFormattedPsiTree(project, filePath);
    }
}
