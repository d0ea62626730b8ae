package ohos.autosdk.ace.processor;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.element.VariableElement;

import ohos.annotation.f2pautogen.ContextInject;
import ohos.annotation.f2pautogen.ExportIgnore;
import ohos.annotation.f2pautogen.InternalAbility;
import ohos.autosdk.ace.spec.ClassInfo;
import ohos.autosdk.ace.spec.MethodInfo;
import ohos.autosdk.ace.spec.ParamInfo;

/**
 * This is a utility class for getting all the important information of an annotated ability.
 */
public class JavaSourceLoader {
    /**
     * Qualified type name of the field that receives the injected ability context
     */
    private static final String ABILITY_CONTEXT_TYPE_NAME = "ohos.app.AbilityContext";

    /**
     * Get all the information of an annotated ability.
     *
     * @param classElement An annotated ability
     * @return The class information of an annotated ability, including its methods
     */
    public static ClassInfo fromJavaSource(TypeElement classElement) {
        ClassInfo classInfo = new ClassInfo();
        // A null element yields an empty ClassInfo with no register target or methods.
        if (classElement == null) {
            return classInfo;
        }
        // Precondition: classElement carries InternalAbility. Otherwise the annotation is null and
        // reading registerTo throws.
        InternalAbility internalAbility = classElement.getAnnotation(InternalAbility.class);

        String registerTo = internalAbility.registerTo();
        classInfo.setRegisterTo(registerTo);
        classInfo.setBundleName(getBundleName(registerTo));
        classInfo.setSimpleName(classElement.getSimpleName().toString());
        classInfo.setMethodInfos(methodsFromTypeElement(classElement.getEnclosedElements()));
        // ctxName stays unset when no field qualifies.
        getFieldsFromBodyDecls(classElement.getEnclosedElements()).ifPresent(classInfo::setCtxName);

        return classInfo;
    }

    /**
     * Get all field information from body<br>
     * {@code @ContextInject}<br>
     * {@code private AbilityContext ctx;}<br>
     * to<br>
     * {@code private ctxName="ctx"}
     *
     * @param enclosedElements body Elements
     * @return Optional value of context name
     */
    private static Optional<String> getFieldsFromBodyDecls(Iterable<? extends Element> enclosedElements) {
        // Only the first qualifying field in declaration order is used. Later ones are ignored.
        return StreamSupport.stream(enclosedElements.spliterator(), false)
                .filter(JavaSourceLoader::isTargetField)
                .map(x -> x.getSimpleName().toString())
                .findFirst();
    }

    private static boolean isTargetField(Element element) {
        // Both the annotation and the exact type name, ignoring case, are required. An annotated
        // field of any other type is not injected.
        return element.getAnnotation(ContextInject.class) != null
                && ABILITY_CONTEXT_TYPE_NAME.equalsIgnoreCase(element.asType().toString());
    }

    /**
     * Get all method information from the enclosed elements
     * {@code int add(int a, int b);}<br>
     * {@code native void print(String string);}<br>
     * {@code @Override public void onStart(Intent);}<br>
     * to<br>
     * {@code int add(int a, int b); retType="int" formalParams="int a, int b"}
     *
     * @param enclosedElements enclosed elements
     * @return all method information, except void, static, non-public and ExportIgnore methods
     */

    private static List<MethodInfo> methodsFromTypeElement(Collection<? extends Element> enclosedElements) {
        return enclosedElements.stream()
                .filter(JavaSourceLoader::isTargetMethod)
                .map(JavaSourceLoader::fromMethodDecl)
                .collect(Collectors.toList());
    }

    private static MethodInfo fromMethodDecl(Element element) {
        MethodInfo method = new MethodInfo();
        if (!(element instanceof ExecutableElement)) {
            return method;
        }
        ExecutableElement executeElement = (ExecutableElement) element;
        method.setName(element.getSimpleName().toString());
        // Parameters are kept in declaration order, with the name and type string taken from the
        // source.
        method.setParams(executeElement.getParameters().stream()
                .filter(JavaSourceLoader::isTargetParameter)
                .map(JavaSourceLoader::fromParameter)
                .collect(Collectors.toList()));
        // The return type is the type mirror's string, for example "int" or "java.lang.String".
        method.setRetType(executeElement.getReturnType().toString());
        return method;
    }

    private static boolean isTargetParameter(VariableElement variableElement) {
        return variableElement.getKind().toString().equals(ElementKind.PARAMETER.toString());
    }

    private static ParamInfo fromParameter(VariableElement ve) {
        ParamInfo param = new ParamInfo();
        param.setName(ve.getSimpleName().toString());
        param.setType(ve.asType().toString());
        return param;
    }

    private static boolean isTargetMethod(Element element) {
        // Kind is compared by its string form. Void, ExportIgnore, non-public and static methods
        // are never exported.
        return element.getKind().toString().equals(ElementKind.METHOD.toString())
                && (element instanceof ExecutableElement)
                && !"void".equalsIgnoreCase(((ExecutableElement) element).getReturnType().toString())
                && element.getAnnotation(ExportIgnore.class) == null
                && element.getModifiers().contains(Modifier.PUBLIC)
                && !element.getModifiers().contains(Modifier.STATIC);
    }

    private static String getBundleName(String qualified) {
        // For example "com.example.MainAbility" gives "com.example", and a name with no dot is
        // returned unchanged.
        int index = qualified.lastIndexOf('.');
        if (index == -1) {
            return qualified;
        }
        return qualified.substring(0, index);
    }
}
